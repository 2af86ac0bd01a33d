package com.drabenix.tlapi.xql;

import java.io.InputStream;

/**
 * A PreparedStatement is used to execute Xquery statement.
 *
 * <P>The createPreparedStatement method of the {@link Connection} is used
 * to create PreparedStatement.
 *
 * <p>Example:<code><pre>
 * PreparedStatement ps = connection.createPreparedStatement (
 * "declare function f() {doc ('input.xml')}; f()");
 * </pre></code>
 *
 *
 */
public interface PreparedStatement extends Statement
{
  /**
   * Executes a XQuery within the Statement.
   *
   * @return A <code>ResultSet</code>.
   * @exception XQLConnectionException If the connection is terminated
   * @exception XQLParameterBindingException If error in binding parameter
   * @exception XQLParameterBindingException If error in document parameter
   * @exception XQLResultReturnException If error in handling result
   * @exception XQLTransactionException If error governing the transaction
   * @exception XQLTypeException If error in type casting
   * @exception XQLXQueryException If error in the query
   */
  public ResultSet execute ()
    throws XQLException;

  /**
   *
   * Execute the query bound to this PreparedStatement and save it in a new document.
   *
   * <p>
   * Example: <code>
   * <pre>
   * stmt.execute ("hello world");
   * </pre>
   * </code>
   *
   * @param iStream A InputStream.
   * @exception XQLConnectionException If the connection is terminated
   * @exception XQLParameterBindingException If error in binding parameter
   * @exception XQLParameterBindingException If error in document parameter
   * @exception XQLResultReturnException If error in handling result
   * @exception XQLTransactionException If error governing the transaction
   * @exception XQLTypeException If error in type casting
   * @exception XQLXQueryException If error in the query
   */
  public ResultSet execute (InputStream iStream)
    throws XQLException;

  /**
   *
   * Execute the query bound to this PreparedStatement and save it in a new document.
   *
   * <p>
   * Example: <code>
   * <pre>
   * InputStream insList [] = {is1, is2, is3, is4, is5};
   * stmt.execute (insList);
   * </pre>
   * </code>
   *
   * @param iStream A InputStream.
   * @exception XQLConnectionException If the connection is terminated
   * @exception XQLParameterBindingException If error in binding parameter
   * @exception XQLParameterBindingException If error in document parameter
   * @exception XQLResultReturnException If error in handling result
   * @exception XQLTransactionException If error governing the transaction
   * @exception XQLTypeException If error in type casting
   * @exception XQLXQueryException If error in the query
   */
  public ResultSet execute (InputStream iStream [])
    throws XQLException;


  /**
   * Execute a XQuery statement without returning a <code>ResultSet</code>.
   * You can use this method when you have updated a document using "do insert" etc.
   *
   * @exception XQLConnectionException If the connection is terminated
   * @exception XQLParameterBindingException If error in binding parameter
   * @exception XQLTransactionException If error governing the transaction
   */
  public void executeUpdate ()
    throws XQLException;


  /**
   *
   * Execute the query bound to this PreparedStatement and set the resource argument.
   *
   * <p>
   * Example: <code>
   * <pre>
   * stmt.execute (is1);
   * </pre>
   * </code>
   *
   * @param iStream A InputStream.
   * @exception XQLConnectionException If the connection is terminated
   * @exception XQLParameterBindingException If error in binding parameter
   * @exception XQLTransactionException If error governing the transaction
   */
  public void executeUpdate (InputStream iStream)
    throws XQLException;

  /**
   *
   * Execute the query bound to this PreparedStatement and save it in a new document.
   *
   * <p>
   * Example: <code>
   * <pre>
   * InputStream insList [] = {is1, is2, is3, is4, is5};
   * stmt.execute (insList);
   * </pre>
   * </code>
   *
   * @param iStream A InputStream.
   * @exception XQLConnectionException If the connection is terminated
   * @exception XQLParameterBindingException If error in binding parameter
   * @exception XQLTransactionException If error governing the transaction
   * @see Statement#addBatch
   * @see #executeBatch
   */
  public void executeUpdate (InputStream iStream [])
    throws XQLException;

  /**
   * Execute the query bound to this PreparedStatement with the given resource argument.
   *
   * @param name A document name.
   * @return A <code>ResultSet</code>.
   */
  public ResultSet execute (String name)
    throws XQLException;

  /**
   * Execute the query bound to this PreparedStatement with the given resource argument
   * and input stream.
   *
   * @param name A document name.
   * @param iStream A InputStream.
   * @return A <code>ResultSet</code>.
   */
  public ResultSet execute (String name, InputStream iStream)
    throws XQLException;

  /**
   * Execute the query bound to this PreparedStatement with the given resource argument
   * and input streams.
   *
   * @param name A document name.
   * @param iStream A list of InputStreams.
   * @return A <code>ResultSet</code>.
   */
  public ResultSet execute (String name, InputStream iStream [])
    throws XQLException;

  /**
   * Execute the query bound to this PreparedStatement with the given resource argument
   * without returning a <code>ResultSet</code>.
   *
   * @param name A document name.
   */
  public void executeUpdate (String name)
    throws XQLException;

  /**
   * Execute the query bound to this PreparedStatement with the given resource argument
   * and input stream, without returning a <code>ResultSet</code>.
   *
   * @param name A document name.
   * @param iStream A InputStream.
   */
  public void executeUpdate (String name, InputStream iStream)
    throws XQLException;

  /**
   * Execute the query bound to this PreparedStatement with the given resource argument
   * and input streams, without returning a <code>ResultSet</code>.
   *
   * @param name A document name.
   * @param iStream A list of InputStreams.
   */
  public void executeUpdate (String name, InputStream iStream [])
    throws XQLException;
}
