package com.drabenix.remotetlapi.xql;

/**
 * Represents a pipeline to TigerLogic.  Connection also extends the ability
 * to use transactions to the {@link Statement} if the user is logged in.
 *  
 *
 */
public interface Connection 
{
  /** Indicates that transactions are not supported. */
  public static int TRANSACTION_NONE             = 0;

  /** Indicates that dirty reads, non-repeatable reads and phantom reads can occur. */
  public static int TRANSACTION_READ_UNCOMMITTED = 1;

  /** Indicates that dirty reads are prevented; non-repeatable reads and phantom reads can occur. */
  public static int TRANSACTION_READ_COMMITTED   = 2;

  /** Indicates that dirty reads and non-repeatable reads are prevented; phantom reads can occur. */
  public static int TRANSACTION_REPEATABLE_READ  = 3;

  /** Indicates that dirty reads, non-repeatable reads and phantom reads are prevented. */
  public static int TRANSACTION_SERIALIZABLE     = 4;

  /**
   *
   * Log into a database with a name and password.
   *
   * <p>
   * Example: <code>
   * <pre>
   * logon ("user", "password", "clients");
   * </pre>
   * </code>
   *
   * @param userName A user name
   * @param password A user password
   * @param dbName A database name
   * @exception XQLAuthenticationException If error in logging on TigerLogic
   */
  public String logon (String userName, String password, String dbName)
    throws XQLException, XQLAuthenticationException;

  /**
   *
   * Log into a database with a name and password.
   *
   * <p>
   * Example: <code>
   * <pre>
   * logon ("user", "password");
   * </pre>
   * </code>
   *
   * @param userName A user name
   * @param password A user password
   * @exception XQLAuthenticationException If error in logging on TigerLogic
   */
  public String logon (String userName, String password)
    throws XQLException, XQLAuthenticationException;

  /**
   * Log off a user session.
   *
   * @exception XQLAuthenticationException If error in logging of TigerLogic
   */
  public void logoff ()
    throws XQLException, XQLAuthenticationException;


  /**
   * Creates a Statement for TigerLogic.
   *
   * @return A statement.
   * @exception XQLConnectionException If Connection is terminated
   */
  public Statement createStatement ()
    throws XQLException;

  /**
   * Creates a Statement for TigerLogic, such that it is possible to reuse the
   * resource reference.
   *
   * @return A statement.
   * @exception XQLConnectionException If Connection is terminated
   */
  public PreparedStatement createPreparedStatement (String queryExpr)
    throws XQLException;

  /**
   * Creates a CallableStatement for TigerLogic, such that it is possible to use stored-query.
   * Since stored-queries use a resource-argument, it make sense for the PreparedStatement
   * interface for being used if implemented.
   *
   * @return a CallableStatement
   * @exception XQLConnectionException If Connection is terminated
   */
  public CallableStatement createCallableStatement (String queryExpr) 
    throws XQLException;

  /**
   * Sets the autocommit behaviour. By default autocommit is always on for TigerLogic.
   *
   * @param autoCommit If true autocommit mode is on.
   * @exception XQLTransactionException If error governing the transaction.
   */
  public void setAutoCommit (boolean autoCommit)
    throws XQLException, XQLTransactionException;

  /**
   * Gets the autocommit behaviour. By default autocommit is always on for TigerLogic.
   * If the Driver/Server does not support transaction management, then an exception
   * is thrown.
   *
   * <p>We support only TRANSACTION_READ_UNCOMMITTED setting for transaction isolation
   * level.  Other options are not supported currently.
   *
   * @return true if the autocommit mode is on.
   * @exception XQLTransactionException If error governing the transaction.
   */
  public boolean getAutoCommit ()
    throws XQLException;

  /**
   * Sets the transaction isolation level.
   * The Driver (XQLServer) will throw an exception if the requested isolation
   * level is not supported by the database being used.
   *
   * @param level the isolation level.  One of the TRANSACTION_* constants.
   * @exception XQLTransactionException If error governing the transaction.
   */
  public void setTransactionIsolation (int level)
    throws XQLException;

  /**
   * Gets the transaction isolation level.
   *
   * @return The isolation level.
   * @exception XQLTransactionException If error governing the transaction.
   */
  public int getTransactionIsolation ()
    throws XQLException;


  /**
   * Begins a transaction.
   *
   * <P>If <code>setAutoCommit</code> is <code>false</code>, then a call
   * to <code>begin</code> again is meaningless, that is, a transaction is
   * already open by setting the above.
   *
   * <P>If the Driver does not support transactions, then an exception will
   * be thrown.  If the Server has transactions disabled an exception will
   * also be thrown.
   *
   * @see Statement#addBatch
   * @see Connection#setAutoCommit
   * @exception XQLTransactionException If error governing the transaction.
   */
  public void begin ()
    throws XQLException, XQLTransactionException;


  /**
   * Commits a transaction.
   *
   * <P>If <code>setAutoCommit</code> is <code>false</code>, then this
   * removes version information.
   *
   * <P>If the Driver does not support transactions, then an exception will
   * be thrown.
   *
   * @see Statement#addBatch
   * @see Connection#setAutoCommit
   * @exception XQLTransactionException If error governing the transaction.
   */
  public void commit ()
    throws XQLException, XQLTransactionException;

  /**
   * Rolls back a transaction.
   *
   * <P>If <code>setAutoCommit</code> is <code>false</code>, then this
   * rollbacks an active transaction.  However, the option for RollBack when
   * setAutoCommit is true is not supported.  If you have not set setAutoCommit
   * to false a call to this method will not perform any operation and a warning
   * will be posted.
   *
   * <P>If the Driver does not support transactions, then an exception will
   * be thrown.
   *
   * @see Statement#addBatch
   * @see Connection#setAutoCommit
   * @exception XQLTransactionException If error governing the transaction.
   */
  public void rollback ()
    throws XQLException, XQLTransactionException;

  /**
   * Closes this Connection session.  All statements created under
   * this Connection will be closed.
   * @exception XQLConnectionException
   */
  public void close () 
    throws XQLException;

  /**
   * Return a {@link DatabaseMetaData} object with access to metadata
   * of the connected database.
   *
   * @return the meta data
   * @exception XQLConnectionException
   */
   public DatabaseMetaData getMetaData ()
    throws XQLException;

 /**
  * Returns the session ID a unique ID generated by the server.
  *
  * @return the connection's session id
  * @exception XQLConnectionException
  */
  public String getSessionID()
    throws XQLException;
}
