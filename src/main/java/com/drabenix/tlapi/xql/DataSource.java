package com.drabenix.tlapi.xql;

import java.io.PrintWriter;

/**
 * A DataSource interface is used for establishing connection with TigerLogic,
 * and it has the following attributes.
 *
 * name - name of the datasource
 * host - TigerLogic host
 * remotePort - remote port
 * userName - name of the user
 * userPassword - password for the user
 * logFile - filename for logging messages into
 *
 * The getConnection method has various forms in which users can connect to TigerLogic.
 *
 */
public interface DataSource
{
  /**
   *
   * Returns the connection handle to TigerLogic.
   *
   * <p>Example:<code><pre>
   * Connection connection = dataSource.getConnection (); </pre></code>
   * @exception XQLConnectionException If Connection is terminated.
   *
   */
  public Connection getConnection ()
    throws XQLException, XQLConnectionException;

  /**
   *
   * Returns the connection handle for the specified user name and password.
   *
   * <p>Example:<code><pre>
   * Connection connection = dataSource.getConnection ("user", "password"); </pre></code>
   *
   * @param userName A user name
   * @param password A user password
   * @exception XQLAuthenticationException If error in logging on TigerLogic.
   *
   */
  public Connection getConnection (String userName, String password)
    throws XQLException, XQLConnectionException;

  /**
   *
   * Returns the connection handle to the database for the specified user name
   * and password.
   *
   * <p>Example:<code><pre>
   * Connection connection = dataSource.getConnection ("user", "password", "social"); </pre></code>
   *
   * @param userName this is username for the database
   * @param password this is password for the database
   * @param database name of the database that you want to login into.  If not specified
   * it tries to connect the default database on TigerLogic.
   * @exception XQLAuthenticationException If error in logging on TigerLogic.
   *
   */
  public Connection getConnection (String userName, String password, String database)
    throws XQLException, XQLConnectionException;

  /**
   *
   * Returns the connection handle from a URL.  The connection string needs to be compliant
   * to the JDBC specification.<br />
   *
   * The general specification is jdbc:<subprotocol>:<subname>.  In the current implementation
   * the subprotocol can be one of xql:rdta:, xql:rdtae:, xql:rdtae: and the subname is ocjdbc.
   *
   * <p>Example:<code><pre>
   * Connection connection = dataSource.getConnection ("jdbc:xql:rdta:ocjdbc"); </pre></code>
   * <p>Example:<code><pre>
   * Connection connection = dataSource.getConnection ("jdbc:xql:rdtae:ocjdbc"); </pre></code>
   *
   *
   * 
   * @param connectionInfo Connection string in URL form
   * @return A Connection object
   * @exception XQLAuthenticationException If error in logging on TigerLogic.
   *
   */
  public Connection getConnection (String connectionInfo)
    throws XQLException, XQLConnectionException;

  /**
   *
   * Returns a PrintWriter for logging messages.  By default it logs to client.log.
   *
   * <p>Example:<code><pre>
   * DataSource dataSource = DataSourceFactory.getDataSource ();
   * PrintWriter pw =dataSource.getLogWriter ();
   *
   * pw.println ();
   * pw.write ("hello java world");</pre></code>
   *
   * @exception XQLJavaElementException If unable to open log file. 
   */
  public PrintWriter getLogWriter ()
    throws XQLException;

  /**
   *
   * Sets a PrintWriter for logging messages.
   *
   * <p>Example:<code><pre>
   * DataSource dataSource = DataSourceFactory.getDataSource ();
   *
   * // this will print to console.
   * PrintWriter pw = new PrintWriter (System.out, true);
   * dataSource.setLogWriter (pw);</pre></code>
   *
   * @param logWriter accepts a PrintWriter
   * @exception XQLJavaElementException If unable to open log file.
   */ 
  public void setLogWriter (PrintWriter logWriter)
    throws XQLException;

  /**
   * <p>Closes the logging instance provided by the data source. This frees up any and all
   * underlying contexts for this data source.
   *
   */
  public void close ()
    throws XQLException;

}
