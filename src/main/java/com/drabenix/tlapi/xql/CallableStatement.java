package com.drabenix.tlapi.xql;

import java.io.InputStream;

/**
 * A CallableStatement is used to execute stored-queries on TigerLogic.  It extends
 * a PreparedStatement which in turn extends Statement interface.
 *
 * <P>The createCallableStatement method of the {@link Connection} interface is used to create
 * CallableStatement.  The statement has a Resource Argument as specified in the
 * library module.
 *
 */
public interface CallableStatement extends PreparedStatement
{
  /**
   *
   * Execute this CallableStatement and set the resource argument.
   *
   * @param name This can either be a document name or subject URN of the resource.
   * @return A {@link ResultSet}.
   * @exception XQLParameterBindingException If error in binding parameter.
   * @exception XQLParameterBindingException If error in document parameter.
   * @exception XQLResultReturnException If error in handling result.
   * @exception XQLTransactionException If error governing the transaction.
   * @exception XQLTypeException If error in type casting.
   * @exception XQLXQueryException If error in the query.
   */
  public ResultSet execute (String name) throws XQLException;

  /**
   *
   * Execute the query bound to this CallableStatement and save it in a new document.
   *
   * <p>
   * Example: <code>
   * <pre>
   * stmt.execute ("doc[27]", "hello world");
   * </pre>
   * </code>
   *
   * @param name A document name.
   * @param iStream A InputStream.
   * @exception XQLParameterBindingException If error in binding parameter.
   * @exception XQLParameterBindingException If error in document parameter.
   * @exception XQLResultReturnException If error in handling result.
   * @exception XQLTransactionException If error governing the transaction.
   * @exception XQLTypeException If error in type casting.
   * @exception XQLXQueryException If error in the query.
   */
  public ResultSet execute (String name, InputStream iStream)
    throws XQLException;

  /**
   *
   * Execute the query bound to this PreparedStatement and save it in a new document.
   *
   * <p>
   * Example: <code>
   * <pre>
   * InputStream insList [] = {is1, is2, is3, is4, is5};
   * stmt.execute ("doc[27]", insList);
   * </pre>
   * </code>
   *
   * @param name A document name.
   * @param iStream A InputStream.
   * @exception XQLParameterBindingException If error in binding parameter.
   * @exception XQLParameterBindingException If error in document parameter.
   * @exception XQLResultReturnException If error in handling result.
   * @exception XQLTransactionException If error governing the transaction.
   * @exception XQLTypeException If error in type casting.
   * @exception XQLXQueryException If error in the query.
   */
  public ResultSet execute (String name, InputStream iStream [])
    throws XQLException;

  /**
   * Set the resource argument in this CallableStatement.
   *
   * @param name This can either be a document name or subject URN of the resource.
   * @exception XQLParameterBindingException If error in binding parameter.
   * @exception XQLTransactionException If error governing the transaction.
   */
  public void executeUpdate (String name)
    throws XQLException;


  /**
   * Execute the query bound to this PreparedStatement and set the resource argument.
   *
   * <p>
   * Example: <code>
   * <pre>
   * stmt.execute ("doc[27]", "input.xml");
   * </pre>
   * </code>
   *
   * @param name A document name.
   * @param iStream A InputStream.
   * @exception XQLParameterBindingException If error in binding parameter.
   * @exception XQLTransactionException If error governing the transaction.
   */
  public void executeUpdate (String name, InputStream iStream)
    throws XQLException;

  /**
   * Execute the query bound to this PreparedStatement and save it in a new document.
   *
   * <p>
   * Example: <code>
   * <pre>
   * InputStream insList [] = {"sh.xml", "ex.xml", "xy.xml"};
   * stmt.execute ("ex.xml", insList);
   * </pre>
   * </code>
   *
   * @param name A document name.
   * @param iStream A InputStream.
   * @exception XQLParameterBindingException If error in binding parameter.
   * @exception XQLTransactionException If error governing the transaction.
   */
  public void executeUpdate (String name, InputStream iStream [])
    throws XQLException;
}
