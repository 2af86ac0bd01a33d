package com.drabenix.tlapi.boa.impl;

import com.drabenix.error.TLMessageEnabled;
import com.drabenix.error.boa.NotSupportedException;
import com.drabenix.error.server.InvalidLoginOrPasswordException;
import com.drabenix.error.server.LicenseExpiredException;
import com.drabenix.error.system.UnreachableHostException;
import com.drabenix.tlapi.boa.Database;
import com.drabenix.tlapi.boa.Group;
import com.drabenix.tlapi.boa.Log;
import com.drabenix.tlapi.boa.Server;
import com.drabenix.tlapi.boa.Session;
import com.drabenix.tlapi.boa.User;
import com.drabenix.tlapi.boa.exceptions.AuthenticationException;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.tlapi.boa.exceptions.ConnectionException;
import com.drabenix.tlapi.xql.Connection;
import com.drabenix.tlapi.xql.DataSource;
import com.drabenix.tlapi.xql.DataSourceFactory;
import com.drabenix.tlapi.xql.PreparedStatement;
import com.drabenix.tlapi.xql.ResultSet;
import com.drabenix.tlapi.xql.Statement;
import com.drabenix.tlapi.xql.XQLAuthenticationException;
import com.drabenix.tlapi.xql.XQLConnectionException;
import com.drabenix.tlapi.xql.XQLException;
import com.drabenix.tlapi.xql.impl.ResultSetImpl;
import com.drabenix.util.ISODateParser;
import com.drabenix.util.ntask.Processor;
import com.drabenix.util.ntask.ProcessorContext;
import com.drabenix.util.ntask.ProcessorFactory;
import com.drabenix.xml.io.OutputSequence;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import org.exolab.castor.xml.Marshaller;
import org.xml.sax.ContentHandler;

/**
 * A data manager class (DAO or Mapper) that performs various
 * data persistence operations on the objects stored in the
 * XML store of the server.
 */
public class DataManager implements DataManagerConstants {

  /** Lock guarding access to the server connections. */
  private static final boolean[] LOCK_CONNECTION = new boolean[0];

  private boolean m_defaultTransactionUsage = true;
  private Properties m_dsProperties;
  private DataSource m_xqlDataSource;
  private Connection m_xqlConnection;
  private final Vector _CXN_Library;
  /**
   * The query preparer is static and shared by all instances.
   */
  private static final PrepareQuery m_prepareQuery = new PrepareQuery();
  private String m_sessionId;
  private Map m_listWarnings;
  private static final boolean PRINT_QUERY_RESULTS;
  private Marshaller m_marshaller;
  private final Hashtable _QueryOptions;
  private String m_specVersion;
  private static PreparedStatement CONNECTION_TEST;
  private static PrintWriter m_logWriter;
  private static final boolean[] LOCK_LOGWRITER = new boolean[] { false };
  private static int UNIQUE_ID = 0;
  private static int WORKER_ID = 0;

  /**
   * Each processor keeps between one and three threads and lets idle ones go after 5000 ms. The
   * threads are daemons, so they never keep the JVM alive. Log messages are discarded.
   */
  protected static final ProcessorContext processor_context = new ProcessorContext() {
      public int getMaximumPoolSize() { return 3; }
      public int getMinimumPoolSize() { return 1; }
      public long getMaximumIdleTime() { return 5000; }
      public void logInfo(Object a_sourceObject, String a_message) { }
      public void logException(Exception a_exception, String a_message) { }
      public boolean isDaemon() {return true;}
  };

  /**
   * The static counter makes each processor name distinct. For example, the first instance gets
   * "DataManager.Processor[0]" and the next gets "[1]".
   */
  private final Processor m_processor = ProcessorFactory.getProcessorFactory().createProcessor(
      "DataManager.Processor[" + (UNIQUE_ID++) + "]", processor_context);

  public static final String QO_CHAR_ENCODING = "Character Encoding";
  public static final String QO_BINARY_ENCODING = "Binary Encoding";
  public static final String QO_VALIDATION_VERSION = "Validation Version";
  public static final String QO_ERROR_LEVEL = "Error Level";
  public static final String QO_XML_SPACE = "XML Whitespace Handling";
  public static final String QO_XQUERY_FLAGGER = "XQuery Flagger";
  public static final String QO_DECIMAL_SCALE = "Decimal Precision";
  public static final String QO_INBOUND_XFORMATION = "Inbound Transformation";
  public static final String QO_OUTBOUND_XFORMATION = "Outbound Transformation";
  public static final String QO_LOGGING_LEVEL = "Logging Level";
  public static final String QO_VALIDATION_MODE = "Validation Mode";
  public static final String QO_BASE_URI = "Base URI";
  public static final String QO_NO_RESULT = "Return No Results";
  private static final String[] QO_LIST;

  static {
    // Only "true", ignoring case, enables debug output. Any other value, or no property at all,
    // leaves it false.
    String debugString = System.getProperty("debug.boa", "false");
    PRINT_QUERY_RESULTS = Boolean.valueOf(debugString).booleanValue();
    QO_LIST = new String[] {
      QO_CHAR_ENCODING, QO_BINARY_ENCODING, QO_VALIDATION_VERSION, QO_ERROR_LEVEL,
      QO_XML_SPACE, QO_XQUERY_FLAGGER, QO_DECIMAL_SCALE, QO_INBOUND_XFORMATION,
      QO_OUTBOUND_XFORMATION, QO_LOGGING_LEVEL, QO_VALIDATION_MODE, QO_BASE_URI, QO_NO_RESULT
    };
  }


  /**
   * Constructs a DataManager object that can open and process connections
   * to a XML store.
   *
   * @param  remoteHost The hostname of the XML store.
   * @param  remotePort The port number to which the client requests are send.
   * @param  listenPort The port number to which the XML store responds back.
   */
  public DataManager(String remoteHost, int remotePort, int listenPort) {
    // this() creates the collections and replaces the shared static log writer. The marshaller
    // below is then built on that new writer.
    this();

       // Only this constructor creates the warnings map. An instance made with the package-private
       // constructor has m_listWarnings null.
       m_listWarnings = new HashMap();

    try {
       // If this throws, m_marshaller stays null.
       m_marshaller = new Marshaller(m_logWriter);
    }
    catch(IOException ioe) {
       System.err.println("Warning: Unable to print debugging for admin data: ");
    }

    m_dsProperties = new Properties();
    m_dsProperties.setProperty("remoteHost", remoteHost);
    m_dsProperties.setProperty("remotePort", String.valueOf(remotePort));
    // "port" is the listen port for replies, which is separate from remotePort for requests. logon
    // copies these properties for every data source.
    m_dsProperties.setProperty("port", String.valueOf(listenPort));
  }


  /**
   * Constructs a DataManager object that can open and process connections
   * to a XML store.
   */
  DataManager() {
    _CXN_Library = new Vector();
    _QueryOptions = new Hashtable();

    // m_logWriter is static, so each construction swaps the writer for every instance. It writes
    // to System.out with auto-flush on.
    m_logWriter = new PrintWriter(System.out, true);
  }


  /**
   * Returns the readable <code>InputStream</code> for
   * the underlying log file.
   *
   * @param  log  The <code>Log</code> object that
   *              identifies the log file.
   * @param  date The object that identifies
   *              the requested date
   * @param  handler The sequence receiving the log content,
   *              or <code>null</code> to obtain a stream
   * @return <code>InputStream</code> that represents the
   *         underlying content of the identified log file,
   *         or <code>null</code> when a handler is given
   *
   * @throws BusinessObjectException If an error occurs.
   */
  public final InputStream getLog(Log log, Calendar date, OutputSequence handler) throws BusinessObjectException {
    try {

      final String logID = log.getId();
      String query;

      // Only the audit and trace logs are supported. Any other id throws NotSupportedException
      // carrying that id.
      if ( "logmanager.loggers.auditlog".equals(logID) ) {
        query = m_prepareQuery.prepare("read-audit-log");
      }
      else if ( "logmanager.loggers.tracelog".equals(logID) ) {
        query = m_prepareQuery.prepare("read-trace-log");
      }
      else {
        NotSupportedException nse = new NotSupportedException();
        nse.setArguments(log.getId());
        throw new BusinessObjectException(nse);
      }


      final ISODateParser parser = ISODateParser.getInstance();
      final String parsedDate = parser.parse(date);
      // The first ten characters are the YYYY-MM-DD part of the ISO string, which the query binds
      // as xs:date. A parsed string shorter than ten characters makes substring throw.
      final String isoDate = parsedDate.substring(0, 10);

      InputStream logStream;
      final boolean[] lock_cxn = LOCK_CONNECTION;

      // LOCK_CONNECTION is static, so this serialises connection use across every DataManager
      // instance, not just this one.
      synchronized(lock_cxn) {

        Connection cxn = getPeerConnection(this);
        final Statement ps = cxn.createStatement();

        ps.setVariable("date", "xs:date", isoDate);
        final ResultSetImpl result = (ResultSetImpl)ps.execute(query);

        assert result != null : "Error: the result set should not be NULL.";

        if (handler == null) {
          // On this path the statement is not closed here. It is passed to DocumentInputStream
          // together with the result stream.
          final InputStream inputStream = processResultSet(query, result, true);
          logStream = new DocumentInputStream(inputStream, ps);
        }
        else {
          // Only the first item of the result is sent to the handler.
          if (result.next()) {
            result.processOutputSequence(handler);
          }
          ps.close();
          logStream = null;
        }

        // The connection is logged off and closed before returning, on both the stream and the
        // handler paths.
        cxn.logoff();
        cxn.close();
      }

      return logStream;
    }
    catch (XQLException xe) {
      throw new BusinessObjectException(xe);
    }
  }


  /**
   * Returns the readable <code>InputStream</code> for
   * the underlying log file.
   *
   * @param  log  The <code>Log</code> object that
   *              identifies the log file.
   * @param  date The object that identifies
   *              the requested date
   * @param  handler The handler receiving the log content,
   *              or <code>null</code> to obtain a stream
   * @return <code>InputStream</code> that represents the
   *         underlying content of the identified log file,
   *         or <code>null</code> when a handler is given
   *
   * @throws BusinessObjectException If an error occurs.
   */
  public final InputStream getLog(Log log, Calendar date, ContentHandler handler) throws BusinessObjectException {
    try {
      final String logID = log.getId();
      String query;

      if ( "logmanager.loggers.auditlog".equals(logID) ) {
        query = m_prepareQuery.prepare("read-audit-log");
      }
      else if ( "logmanager.loggers.tracelog".equals(logID) ) {
        query = m_prepareQuery.prepare("read-trace-log");
      }
      else {
        NotSupportedException nse = new NotSupportedException();
        nse.setArguments(log.getId());
        throw new BusinessObjectException(nse);
      }

      final ISODateParser parser = ISODateParser.getInstance();
      final String parsedDate = parser.parse(date);
      final String isoDate = parsedDate.substring(0, 10);

      InputStream logStream;
      final boolean[] lock_cxn = LOCK_CONNECTION;

      synchronized(lock_cxn) {
        Connection cxn = getPeerConnection(this);

        final Statement ps = cxn.createStatement();

        ps.setVariable("date", "xs:date", isoDate);
        final ResultSet result = ps.execute(query);

        assert result != null : "Error: the result set should not be NULL.";

        if (handler == null) {
          final InputStream inputStream = processResultSet(query, result, true);
          logStream = new DocumentInputStream(inputStream, ps);
        }
        else {
          // Only the first item of the result is sent to the handler.
          if (result.next()) {
            result.process(handler);
          }
          ps.close();
          logStream = null;
        }

        cxn.logoff();
        cxn.close();
      }

      return logStream;
    }
    catch (XQLException xe) {
      throw new BusinessObjectException(xe);
    }
  }


  /**
   * Clears Trace (or) Audit log depending upon the
   * <code>Log</code> object passed.
   *
   * @throws BusinessObjectException if any error occurs.
   */
  public final void clearLog(Log log) throws BusinessObjectException {
    // The query is chosen before the lock is taken, so an unsupported id fails without touching a
    // connection.
    final String logID = log.getId();
    String query;

    if ( "logmanager.loggers.auditlog".equals(logID) ) {
      query = m_prepareQuery.prepare("clear-audit-log");
    }
    else if ( "logmanager.loggers.tracelog".equals(logID) ) {
      query = m_prepareQuery.prepare("clear-trace-log");
    }
    else {
      NotSupportedException nse = new NotSupportedException();
      nse.setArguments(log.getId());
      throw new BusinessObjectException(nse);
    }

    final boolean[] lock_cxn = LOCK_CONNECTION;
    synchronized(lock_cxn) {
      Statement ps = null;
      Connection cxn = null;
      try {
        cxn = getPeerConnection(this);
        ps = cxn.createStatement();
        ps.executeUpdate(query);
      }
      catch (XQLException xe) {
        throw new BusinessObjectException(xe);
      }
      finally {
        // The statement is closed before its connection.
        closeStatement(ps);
        closeConnection(cxn);
      }
    }
  }


  /**
   * Gets a session object.
   *
   * @param  userId The user ID.
   * @param  password The password.
   * @return A Session object. null if no user ID is given.
   * @throws BusinessObjectException If an error  occurs.
   * @throws ConnectionException If an error occurs.
   * @throws AuthenticationException If an authentication error occurs.
   */
  public final Session logon(String userId, String password) throws BusinessObjectException {
    try {
      Session session = null;

      final boolean[] lock_cxn = LOCK_CONNECTION;
      synchronized(lock_cxn) {
        try {
          Properties dsProperties = new Properties();
          // The data source gets a copy, so the shared properties are not handed out.
          dsProperties.putAll(m_dsProperties);
          // The id goes into m_dsProperties, not the copy handed to the data source. It is kept so
          // saveUser can recognise the logged-on user.
          m_dsProperties.put("user-id", userId);
          m_xqlDataSource = DataSourceFactory.getDataSource(dsProperties);
          new com.drabenix.tlapi.boa.impl.DataObjectFactory();
        }
        catch (XQLException xe) {
          throw new BusinessObjectException(xe);
        }

        // A null or empty id opens an anonymous connection and returns a null session. In that
        // case m_sessionId is not set, so logoff later does nothing.
        if (userId != null && userId.length() > 0) {
          setConnection(m_xqlDataSource.getConnection(userId, password));
          m_sessionId = m_xqlConnection.getSessionID();
          session = new SessionImpl(m_sessionId, this, userId);
        }
        else {
          setConnection(m_xqlDataSource.getConnection());
        }

        // Isolation level 2 is used while m_defaultTransactionUsage is true, and 0 otherwise.
        m_xqlConnection.setTransactionIsolation(m_defaultTransactionUsage ? 2 : 0);
      }

      return session;
    }
    catch (XQLConnectionException e) {
      throw new ConnectionException(e);
    }
    catch (XQLAuthenticationException e) {
      // The server cause decides the exception. An expired licence and a failed login map to their
      // own types, an unreachable host becomes a ConnectionException, and anything else becomes a
      // BusinessObjectException.
      TLMessageEnabled cause = e.getTLException();

      if (cause instanceof LicenseExpiredException) {
        throw new com.drabenix.tlapi.boa.exceptions.LicenseExpiredException(e);
      }
      else if (cause instanceof InvalidLoginOrPasswordException) {
        throw new AuthenticationException(e);
      }
      else if (cause instanceof com.drabenix.error.system.AuthenticationException) {
        throw new AuthenticationException(e);
      }
      else if (cause instanceof UnreachableHostException) {
        throw new ConnectionException(e);
      }


      throw new BusinessObjectException(e);
    }
    catch (XQLException e) {
      throw new BusinessObjectException(e);
    }
  }


  /**
   * Logs off the user from all connections.
   *
   * @throws BusinessObjectException if any error occurs.
   */
  public final void logoff() throws BusinessObjectException {
    try {
      if (m_sessionId != null) {
        final boolean[] lock_cxn = LOCK_CONNECTION;
        synchronized(lock_cxn) {

          // The lock order is LOCK_CONNECTION and then _CXN_Library. Failures are swallowed so one
          // bad connection cannot stop the others from being logged off.
          synchronized(_CXN_Library) {
            for (int i = 0; i < _CXN_Library.size(); i++) {
              WeakReference ref = (WeakReference)_CXN_Library.get(i);
              Connection cxn = (Connection)ref.get();
              if (cxn != null) {
                try {
                  cxn.logoff();
                }
                catch (Throwable t) { }
              }
            }
          }

          m_xqlConnection.logoff();
          // Clearing the id makes a repeated call a no-op.
          m_sessionId = null;
        }
      }
    }
    catch (XQLException xe) {
      throw new BusinessObjectException(xe);
    }
  }


  /**
   * Logs off and closes all connections held by this manager.
   *
   * @throws BusinessObjectException if any error occurs.
   */
  public final void disconnect() throws BusinessObjectException {
    try {
      final boolean[] lock_cxn = LOCK_CONNECTION;
      synchronized(lock_cxn) {
        // logoff takes the same monitor again, which Java allows because monitors are re-entrant.
        logoff();
        while (0 < _CXN_Library.size()) {
          // Each entry is removed from the list and its reference cleared, whether or not the
          // connection was still reachable. Close errors are ignored so the loop always empties
          // the list.
          WeakReference ref = (WeakReference)_CXN_Library.remove(0);
          Connection cxn = (Connection)ref.get();
          if (cxn != null) {
            try {
              cxn.close();
            }
            catch (XQLException e) { }
          }
          ref.clear();
        }
        // The main connection is closed last, after the peer connections.
        if (m_xqlConnection != null) {
          m_xqlConnection.close();
        }
      }
    }
    catch (XQLException xe) {
      throw new BusinessObjectException(xe);
    }
  }


  /**
   * Registers a Java extension function with the server.
   *
   * @throws BusinessObjectException if any error occurs.
   */
  public final void registerJavaFunction(String id, String descriptorText) throws BusinessObjectException {
    Statement ps = null;
    final String[] variables = new String[] {
      id
    };
    final String query = m_prepareQuery.prepare("register-java-function", variables, null);
    // getBytes() uses the platform default charset.
    final BufferedInputStream stream = new BufferedInputStream(new ByteArrayInputStream(descriptorText.getBytes()));

    Connection cxn = null;
      try {
        cxn = getPeerConnection(this);
        ps = cxn.createStatement();

        // In debug mode the query is executed and its result drained so server errors surface.
        // Otherwise executeUpdate is used and no result is read.
        if (PRINT_QUERY_RESULTS) {
          ps.execute(query, stream);
          drainToCheckForException(ps.getResultSet(), query);
        }
        else {
          ps.executeUpdate(query, stream);
        }
      }
      catch (XQLException xe) {
        throw new BusinessObjectException(xe);
      }
      finally {
        closeStatement(ps);
        closeConnection(cxn);
      }
  }


  /**
   * Unregisters the Java extension functions with the given IDs.
   *
   * @throws BusinessObjectException if any error occurs.
   */
  public final void unregisterJavaFunction(String[] id) throws BusinessObjectException {
    // A null array does nothing. It does not send an empty unregister request.
    if (id == null) return;

    Connection cxn = null;
    Statement ps = null;

    final int idCnt = id.length;
    final StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < idCnt; i++) {
      if (i != 0) buffer.append(',');
      buffer.append("'");
      // quotes inside a string literal are escaped by doubling them
      buffer.append(String.valueOf(id[i]).replace("'", "''"));
      buffer.append("'");
    }
    final String idSequence = buffer.toString();

    final String[] vars = new String[] {
      idSequence,
      Integer.toString(idCnt)
    };


    final String query = m_prepareQuery.prepare("unregister-java-functions", vars, null);

      try {
        cxn = getPeerConnection(this);
        ps = cxn.createStatement();

        if (PRINT_QUERY_RESULTS) {
          ps.execute(query);
          drainToCheckForException(ps.getResultSet(), query);
        }
        else {
          ps.executeUpdate(query);
        }
      }
      catch (XQLException xe) {
        throw new BusinessObjectException(xe);
      }
      finally {
        closeStatement(ps);
        closeConnection(cxn);
      }
  }


  /**
   * Returns the default XQuery version of the server.
   *
   * @throws BusinessObjectException if any error occurs.
   */
  public String getServerXQueryVersion() throws BusinessObjectException {
    final boolean[] lock_cxn = LOCK_CONNECTION;
    synchronized(lock_cxn) {
      Connection cxn = null;
      Statement statement = null;
      ResultSet rs = null;
      final String query = "tig:default-xquery-version()";
      try {
        cxn = getPeerConnection(this);
        statement = cxn.createStatement();
        rs = statement.execute(query);

        // An empty result is reported as an error and never returned as null.
        if (rs.next()) {
          return rs.getString();
        }
        else {
          throw new BusinessObjectException(
              "Unable to obtain the Product Version of the Server.");
        }
      }
      catch (XQLException xe) {
        throw new BusinessObjectException(xe);
      }
      finally {
        closeStatement(statement);
        closeResultSet(rs);
        closeConnection(cxn);
      }
    }
  }


  /**
   * Returns the product version of the server.
   *
   * @throws BusinessObjectException if any error occurs.
   */
  public String getServerProductVersion() throws BusinessObjectException {
    final boolean[] lock_cxn = LOCK_CONNECTION;
    synchronized(lock_cxn) {
      Connection cxn = null;
      Statement statement = null;
      ResultSet rs = null;
      final String query = "tig:product-version()";

      try {
        cxn = getPeerConnection(this);
        statement = cxn.createStatement();
        rs = statement.execute(query);

        // An empty result is reported as an error and never returned as null.
        if (rs.next()) {
          return rs.getString();
        }
        else {
          throw new BusinessObjectException(
            "Unable to obtain the Product Version of the Server.");
        }
      }
      catch (XQLException xe) {
        throw new BusinessObjectException(xe);
      }
      finally {
        closeStatement(statement);
        closeResultSet(rs);
        closeConnection(cxn);
      }
    }
  }


  /**
   * Persists an instance of <code>User</code>
   * into the underlying XML store.
   *
   * @param user    The object to persist.
   * @param isUpdate A value of <code>true</code>
   *            indicates an existing user, otherwise the user is new
   * @throws BusinessObjectException if any error occurs.
   */
  public User saveUser(User user, boolean isUpdate) throws BusinessObjectException {
    StringBuffer buffer = new StringBuffer();
    Statement ps = null;
    if (isUpdate) {
      buffer.append(m_prepareQuery.prepare("alter-user"));
    }
    else {
      buffer.append(m_prepareQuery.prepare("create-user"));
    }
    final boolean[] lock_cxn = LOCK_CONNECTION;
    synchronized(lock_cxn) {
      Connection cxn = null;
      try {
        cxn  =getPeerConnection(this);
        ps = cxn.createStatement();
        // User ID
        final InputStream[] sensitiveData = new InputStream[3];
        sensitiveData[0] = new ByteArrayInputStream(user.getId().getBytes());
        // User Name
        sensitiveData[1] = new ByteArrayInputStream(user.getName().getBytes());

        // User Password: an unchanged password will be '<<<<>>>>'.
        // NULL password will be considered to be empty password
        final String checkPassword = user.getPassword();
        // "<<<<>>>>" is the marker for an unchanged password. Any other value, including null or
        // empty, counts as a new password and sets resetPwd.
        final boolean resetPwd = !"<<<<>>>>".equals(checkPassword);

        if (resetPwd == false) {
          //Password not changed. So only Id and Name for update
          final int beginAt = buffer.indexOf("input(3, 'text/plain')");
          final int endAt = beginAt + "input(3, 'text/plain')".length();
          buffer.replace(beginAt, endAt, "()");
          // An empty stream still fills slot 2 so the array always holds three entries, even
          // though the password input was replaced by "()".
          sensitiveData[2] = new ByteArrayInputStream(new byte[0]);
        }
        else {
          // A null or empty password is sent as zero bytes, which sets an empty password.
          final boolean isNull = (checkPassword==null || checkPassword.length()==0);
          final byte[] password = isNull?new byte[0]:checkPassword.getBytes();
          sensitiveData[2] = new ByteArrayInputStream(password);
        }

        // locked is the inverse of enabled.
        final String isLocked = String.valueOf(user.isEnabled() == false);
        ps.setVariable("locked", "xs:boolean", isLocked);
        final String defaultDB = user.getDefaultDatabaseURI();
        ps.setVariable("defaultURI", "xs:string", defaultDB);

        if (isUpdate == false) {
          //The user group is set only when creating a new user.
          //Other groups are associated through addGroupsToUser
          String group = null;
          // Only the first group is bound at creation. A null or empty group list binds null to
          // the group variable.
          if (user.getGroups() != null && user.getGroups().size() > 0) {
              group = ((Group)user.getGroups().get(0)).getId();
          }
          ps.setVariable("groups", "xs:string*", group);
        }

        final String query = buffer.toString();
        if (PRINT_QUERY_RESULTS) {
          final ResultSet rs = ps.execute(query, sensitiveData);
          drainToCheckForException(rs, query);
        }
        else {
          ps.executeUpdate(query, sensitiveData);
        }

        // Warnings are read from the statement after execution and before it is closed in finally.
        addWarningToBusinessObject(ps, user);

        if (isUpdate == false) {
          //A new user with more than one group gets the remaining
          //groups through addGroupsToUser
        	if (user.getGroups() != null ) {
        	  // This runs size minus one times, and each call passes the whole group list. For
        	  // example, three groups give two calls.
        	  for (int i=1;i<user.getGroups().size();i++) {
        	    addGroupsToUser(user, user.getGroups());
        	  }
        	}
        }
        else {
          //If the password of the current user changed,
          //log on again with the new password
          if(resetPwd && m_dsProperties.getProperty("user-id").equals(user.getId())) {
            logoff();
            logon(user.getId(), user.getPassword());
          }
        }
      }
      catch (XQLException xe) {
        throw new BusinessObjectException(xe);
      }
      finally {
        closeStatement(ps);
        closeConnection(cxn);
      }
    }
    return user;
  }


  /**
   * Persists an instance of <code>Group</code>
   * into the underlying XML store.
   *
   * @param group   The object to persist.
   * @param isUpdate A value of <code>true</code>
   *            indicates an existing group, otherwise the group is new
   * @throws BusinessObjectException if any error occurs.
   */
  public Group saveGroup(Group group, boolean isUpdate) throws BusinessObjectException {
    Statement ps = null;
    final String query;
    if (isUpdate) {
      query = m_prepareQuery.prepare("alter-group");
    }
    else {
      query = m_prepareQuery.prepare("create-group");
    }
    final boolean[] lock_cxn = LOCK_CONNECTION;
    synchronized(lock_cxn) {
      Connection cxn = null;
      try {
        cxn = getPeerConnection(this);
        ps = cxn.createStatement();
        // Group ID
        ps.setVariable("name", "xs:string", group.getId());
        ps.setVariable("comment", "xs:string", group.getDescription());

        if (PRINT_QUERY_RESULTS) {
          ps.execute(query);
          drainToCheckForException(ps.getResultSet(), query);
        }
        else {
          ps.executeUpdate(query);
        }

        addWarningToBusinessObject(ps, group);
      }
      catch (XQLException xe) {
        throw new BusinessObjectException(xe);
      }
      finally {
        closeStatement(ps);
        closeConnection(cxn);
      }
    }
    return group;
  }


  /**
   * Saving a <code>Server</code> is not supported.
   *
   * @return always <code>null</code>
   */
  public Server saveServer() {
     // Saving a server is not supported, so this always returns null.
     return null;
  }


  /**
   * Persists an instance of <code>Database</code>
   * into the underlying XML store.
   *
   * @param  db The object to persist.
   * @param  isUpdate  A value of <code>true</code>
   *         indicates the business object is to be updated, a <code>false</code>
   *         indicates it is new.
   *
   * @throws BusinessObjectException if any error occurs.
   */
  public Database saveDatabase(Database db, boolean isUpdate) throws BusinessObjectException {
    Statement ps = null;
    final String query;
    if (isUpdate) {
      query = m_prepareQuery.prepare("update-database");
    }
    else {
      query = m_prepareQuery.prepare("create-database");
    }

    final boolean[] lock_cxn = LOCK_CONNECTION;
    synchronized(lock_cxn) {
      Connection cxn = null;
      try {
        cxn = getPeerConnection(this);
        ps = cxn.createStatement();

        // Database URI
        ps.setVariable("name", "xs:string", db.getId());

        // Comment.
        ps.setVariable("comment", "xs:string", db.getDescription());

        if (isUpdate) {
          // new-name is bound only for updates. The create query receives just name and comment.
          ps.setVariable("new-name", "xs:string", db.getNewId());
        }

        if (PRINT_QUERY_RESULTS) {
          ResultSet rs = ps.execute(query);
          drainToCheckForException(rs, query);
          closeResultSet(rs);
        }
        else {
          // Unlike the other save methods, the non-debug path also uses execute. It prints the
          // first result item to standard output.
          ResultSet rs = ps.execute(query);
          if (rs.next()) {
            System.out.println(rs.getString());
          }
          closeResultSet(rs);
        }

        addWarningToBusinessObject(ps, db);
      }
      catch (XQLException xe) {
        throw new BusinessObjectException(xe);
      }
      finally {
        closeStatement(ps);
        closeConnection(cxn);
      }
    }
    return db;
  }
}
