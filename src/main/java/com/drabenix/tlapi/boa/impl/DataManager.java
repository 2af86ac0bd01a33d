/*
 * Maps administrative and document operations onto XQuery statements sent to an XML store server,
 * and turns the replies into business objects, streams and reports. Most public methods follow one
 * pattern: take a query template from the shared PrepareQuery, hold the static LOCK_CONNECTION
 * monitor, open a fresh peer connection through getPeerConnection, bind variables, run the
 * statement, copy server warnings onto the business object, and close the statement and connection
 * in finally. getPeerConnection connects on a helper thread and waits up to 90 seconds. logon must
 * run first: it builds the data source and the main connection, and every peer connection takes
 * its session test and isolation level from these. Peer connections are held through weak
 * references so logoff and disconnect can reach all of them. The system property debug.boa
 * switches many updates from executeUpdate to execute, so their results are read and echoed to the
 * shared log writer.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.error.TLMessageEnabled;
import com.drabenix.error.boa.ImplRequiredException;
import com.drabenix.error.boa.InvalidValidationTypeException;
import com.drabenix.error.boa.MarshalFailureException;
import com.drabenix.error.boa.MultipleSessionsForIdException;
import com.drabenix.error.boa.MultipleTransactionsForIdException;
import com.drabenix.error.boa.NoSessionFoundException;
import com.drabenix.error.boa.NoTransactionFoundException;
import com.drabenix.error.boa.NotSupportedException;
import com.drabenix.error.boa.ParsingFailedException;
import com.drabenix.error.boa.ResultNotReturnedException;
import com.drabenix.error.boa.UnknownListTypeException;
import com.drabenix.error.boa.UnknownOwnerException;
import com.drabenix.error.boa.ValidateFailureException;
import com.drabenix.error.server.InvalidLoginOrPasswordException;
import com.drabenix.error.server.LicenseExpiredException;
import com.drabenix.error.server.NoSuchSessionException;
import com.drabenix.error.system.UnreachableHostException;
import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.server.dataobjects.AdapterDescriptor;
import com.drabenix.server.dataobjects.BackupDescriptor;
import com.drabenix.server.dataobjects.CollectionDescriptor;
import com.drabenix.server.dataobjects.DatabaseDescriptor;
import com.drabenix.server.dataobjects.DatasourceDescriptor;
import com.drabenix.server.dataobjects.GroupDescriptor;
import com.drabenix.server.dataobjects.PathaliasDescriptor;
import com.drabenix.server.dataobjects.UserDescriptor;
import com.drabenix.server.dataobjects.WordIndex;
import com.drabenix.server.dataobjects.sql.SQLDatasourceInstanceData;
import com.drabenix.server.dataobjects.sql.SQLStorageData;
import com.drabenix.server.dataobjects.tlx.TLXDatasourceInstanceData;
import com.drabenix.tlapi.AnnotatedOutputSequence;
import com.drabenix.tlapi.XQueryContentHandler;
import com.drabenix.tlapi.boa.Adapter;
import com.drabenix.tlapi.boa.BackupInstruction;
import com.drabenix.tlapi.boa.BusinessObject;
import com.drabenix.tlapi.boa.BusinessObjectWarning;
import com.drabenix.tlapi.boa.Collection;
import com.drabenix.tlapi.boa.Configuration;
import com.drabenix.tlapi.boa.DataReport;
import com.drabenix.tlapi.boa.Database;
import com.drabenix.tlapi.boa.Document;
import com.drabenix.tlapi.boa.Group;
import com.drabenix.tlapi.boa.Log;
import com.drabenix.tlapi.boa.MiscDataSource;
import com.drabenix.tlapi.boa.NativeCollection;
import com.drabenix.tlapi.boa.NativeDataSource;
import com.drabenix.tlapi.boa.PathAlias;
import com.drabenix.tlapi.boa.SQLCollection;
import com.drabenix.tlapi.boa.SQLColumn;
import com.drabenix.tlapi.boa.SQLDataSource;
import com.drabenix.tlapi.boa.SQLTable;
import com.drabenix.tlapi.boa.Securable;
import com.drabenix.tlapi.boa.Server;
import com.drabenix.tlapi.boa.Session;
import com.drabenix.tlapi.boa.Transaction;
import com.drabenix.tlapi.boa.User;
import com.drabenix.tlapi.boa.ValidatingDocument;
import com.drabenix.tlapi.boa.WordList;
import com.drabenix.tlapi.boa.dataobjects.CallFunction;
import com.drabenix.tlapi.boa.dataobjects.Items;
import com.drabenix.tlapi.boa.dataobjects.Name;
import com.drabenix.tlapi.boa.dataobjects.PotentialPrimaryKeyColumns;
import com.drabenix.tlapi.boa.dataobjects.PrimaryKeys;
import com.drabenix.tlapi.boa.dataobjects.TableAndViewNames;
import com.drabenix.tlapi.boa.exceptions.AuthenticationException;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.tlapi.boa.exceptions.ConnectionException;
import com.drabenix.tlapi.xql.Connection;
import com.drabenix.tlapi.xql.DataSource;
import com.drabenix.tlapi.xql.DataSourceFactory;
import com.drabenix.tlapi.xql.PreparedStatement;
import com.drabenix.tlapi.xql.QueryOption;
import com.drabenix.tlapi.xql.ResultSet;
import com.drabenix.tlapi.xql.Statement;
import com.drabenix.tlapi.xql.XQLAuthenticationException;
import com.drabenix.tlapi.xql.XQLConnectionException;
import com.drabenix.tlapi.xql.XQLException;
import com.drabenix.tlapi.xql.XQLWarning;
import com.drabenix.tlapi.xql.impl.CachedResultSet;
import com.drabenix.tlapi.xql.impl.ResultSetImpl;
import com.drabenix.tlapi.xql.impl.StatementImpl;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.ISODateParser;
import com.drabenix.util.TypedArrayList;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.config.ConfigurationParser;
import com.drabenix.util.config.ConfigurationParserException;
import com.drabenix.util.config.ConfigurationProperties;
import com.drabenix.util.config.dataobject.ConfigurationSettings;
import com.drabenix.util.config.dataobject.Root;
import com.drabenix.util.exception.ChainableException;
import com.drabenix.util.io.StreamHelper;
import com.drabenix.util.ntask.Processor;
import com.drabenix.util.ntask.ProcessorContext;
import com.drabenix.util.ntask.ProcessorFactory;
import com.drabenix.util.ntask.Worker;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceByPass;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.ExternalVariable;
import com.drabenix.xquery.QueryContext;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputSourceStream;
import com.drabenix.xquery.io.QueryIOException;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import org.apache.xerces.parsers.SAXParser;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.ValidationException;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A data manager class (DAO or Mapper) that performs various
 * data persistence operations on the objects stored in the
 * XML store of the server.
 */
public class DataManager implements DataManagerConstants {

  /** Lock guarding access to the server connections. */
  private static final boolean[] LOCK_CONNECTION = new boolean[0];

  /**
   * Chooses the isolation level given to the main connection: true gives level 2 and false gives
   * 0, both at logon and in setDefaultTransactionUsage. Peer connections copy whatever level the
   * main connection has at the moment they are opened, so a change here reaches only connections
   * opened afterwards.
   */
  private boolean m_defaultTransactionUsage = true;
  /**
   * Connection settings filled by the public constructor with remoteHost, remotePort and port.
   * logon adds user-id, and saveUser reads it back to tell whether the user being saved is the one
   * logged on, which decides whether the session must be rebuilt.
   */
  private Properties m_dsProperties;
  /**
   * Built at logon from a copy of the settings. ConnectionDelegate opens every peer connection
   * from it and setCurrentSession reattaches through it, so logon must have run before any other
   * call that reaches the server.
   */
  private DataSource m_xqlDataSource;
  /**
   * Main connection that carries the session. logon and setCurrentSession replace it; transaction
   * control, killAllSessions and the session list in loadList use it directly and leave it open.
   * Peer connections copy its isolation level, and its prepared test statement checks that the
   * session exists.
   */
  private Connection m_xqlConnection;
  /**
   * Weak references to the peer connections registered by ConnectionDelegate. logoff logs off each
   * one that is still reachable, and disconnect closes every one and empties the list. Because the
   * references are weak, connections that callers have dropped can be collected without being
   * removed here first.
   */
  private final Vector _CXN_Library;
  /**
   * Template source shared by all instances. prepare(name) returns the query text for a named
   * operation, and the overloads that take arrays substitute values such as URIs or document
   * counts into that text before it is returned.
   */
  private static final PrepareQuery m_prepareQuery = new PrepareQuery();
  /**
   * Id of the session held by the main connection. It stays null until a logon with a user id, is
   * set by setCurrentSession, and is reset to null by logoff. manageTransaction refuses sessions
   * whose id differs from it.
   */
  private String m_sessionId;
  /**
   * Warnings from list queries, keyed by the returned list object itself. getListWarning removes
   * the entry, so each list's warning can be read once. Only the public constructor creates this
   * map.
   */
  private Map m_listWarnings;
  /**
   * True when the system property debug.boa reads as true. It switches many updates to
   * execute-and-drain, logs query results to the log writer, and makes logDataObject print
   * marshalled data objects.
   */
  private static final boolean PRINT_QUERY_RESULTS;
  /**
   * Marshaller bound to the log writer; it is rebuilt whenever setLogPrintWriter installs a new
   * writer.
   */
  private Marshaller m_marshaller;
  /**
   * Query options keyed by option name, each value an AbstractQueryOptionFactory.QueryOptionEntry.
   * executeQuery sends the active entries with each ad hoc query, and getQueryOptions fills in
   * defaults when the table is empty.
   */
  private final Hashtable _QueryOptions;
  /**
   * XQuery version name put in front of statements run by the two-argument executeQuery; null
   * means no version declaration is added.
   */
  private String m_specVersion;
  /**
   * Prepared true() statement on the main connection. ConnectionDelegate executes it before
   * handing out a peer connection and treats an empty or failed result as a missing session.
   * setConnection prepares it again each time the main connection changes.
   */
  private PreparedStatement CONNECTION_TEST;
  /**
   * Static, so every instance shares one writer. Each constructor call resets it to standard
   * output, and setLogPrintWriter replaces it for all instances at once.
   */
  private static PrintWriter m_logWriter;
  /**
   * Monitor held while a block of result lines is written, so the lines of two concurrent result
   * logs do not interleave; setLogPrintWriter also takes it while swapping the writer.
   */
  private static final boolean[] LOCK_LOGWRITER = new boolean[] { false };
  /**
   * Counter read and incremented when each instance's processor is created, so processors get
   * distinct names.
   */
  private static int UNIQUE_ID = 0;
  /**
   * Number placed in the names of worker threads that stream documents.
   */
  private static int WORKER_ID = 0;

  /**
   * Pool settings for the background processor that streams documents to pipes: at least one and
   * at most three daemon threads, idle threads retired after 5000 ms. Both log methods are empty,
   * so anything a worker reports through this context is discarded.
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
   * One processor per instance; the pipe mode of the context-taking loadDocuments hands DMWorker
   * tasks to it instead of reading the documents on the calling thread.
   */
  private final Processor m_processor = ProcessorFactory.getProcessorFactory().createProcessor(
      "DataManager.Processor[" + (UNIQUE_ID++) + "]", processor_context);

  /**
   * Option names. They double as keys in _QueryOptions, because initializeQueryOptionMap stores
   * its defaults under exactly these strings.
   */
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
  /**
   * All option names in a fixed order; getQueryOptionList hands out clones so callers cannot
   * change the shared array.
   */
  private static final String[] QO_LIST;

  static {
    // Boolean.valueOf accepts only the text true, in any letter case; any other value, including
    // the default false, leaves debug output off for the life of the class.
    String debugString = System.getProperty("debug.boa", "false");
    PRINT_QUERY_RESULTS = Boolean.valueOf(debugString).booleanValue();
    // The order here is the order callers of getQueryOptionList see; it matches the order of the
    // constants, not the codes used in initializeQueryOptionMap.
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
    // Runs the package constructor first, which creates the connection list and option table and
    // resets the shared log writer to standard output.
    this();

       // Only this constructor creates the warning map and the connection settings; the
       // no-argument constructor sets neither.
       m_listWarnings = new HashMap();

    try {
       // The Marshaller writes to the static log writer that the no-argument constructor has just
       // reset. If it cannot be created, only a warning is printed and construction goes on
       // without it.
       m_marshaller = new Marshaller(m_logWriter);
    }
    catch(IOException ioe) {
       System.err.println("Warning: Unable to print debugging for admin data: ");
    }

    // listenPort is stored under the key port. logon copies all three settings into each data
    // source it builds.
    m_dsProperties = new Properties();
    m_dsProperties.setProperty("remoteHost", remoteHost);
    m_dsProperties.setProperty("remotePort", String.valueOf(remotePort));
    m_dsProperties.setProperty("port", String.valueOf(listenPort));
  }


  /**
   * Constructs a DataManager object that can open and process connections
   * to a XML store.
   */
  DataManager() {
    // Vector and Hashtable are synchronized classes; the connection list is filled from
    // ConnectionDelegate threads while other threads read it.
    _CXN_Library = new Vector();
    _QueryOptions = new Hashtable();

    // The writer is static, so constructing any instance sends the logging of all instances back
    // to standard output, replacing a writer set earlier through setLogPrintWriter.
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

      // Only the audit and trace logs have read queries; any other log id is rejected with
      // NotSupportedException carrying that id, before any connection is opened.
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


      // The parsed timestamp's first ten characters are its YYYY-MM-DD date part, which is bound
      // below as an xs:date variable; a parsed string shorter than ten characters would make
      // substring throw.
      final ISODateParser parser = ISODateParser.getInstance();
      final String parsedDate = parser.parse(date);
      final String isoDate = parsedDate.substring(0, 10);

      InputStream logStream;
      // The static lock serializes this read with every other server call of every instance in the
      // process.
      final boolean[] lock_cxn = LOCK_CONNECTION;

      synchronized(lock_cxn) {

        Connection cxn = null;
        try {
        // Each call opens its own peer connection; the main connection is never used for reading
        // logs.
        cxn = getPeerConnection(this);
        final Statement ps = cxn.createStatement();

        ps.setVariable("date", "xs:date", isoDate);
        // The cast is needed because pushing results into an OutputSequence is offered by
        // ResultSetImpl, not by the ResultSet interface.
        final ResultSetImpl result = (ResultSetImpl)ps.execute(query);

        assert result != null : "Error: the result set should not be NULL.";

        if (handler == null) {
          // On this path the statement is not closed here; closing the connection below closes it.
          final InputStream inputStream = processResultSet(query, result, true);
          logStream = new DocumentInputStream(inputStream);
        }
        else {
          // With a handler, only the first result row is pushed into it. An empty result leaves
          // the handler untouched, and in both cases the method returns null.
          if (result.next()) {
            result.processOutputSequence(handler);
          }
          ps.close();
          logStream = null;
        }

        // The connection is logged off and closed here, then cxn is cleared so the finally block
        // does not repeat it. If anything above throws, cxn is still set and the finally block
        // does the cleanup instead.
        cxn.logoff();
        cxn.close();
        cxn = null;
        }
        finally {
          closeConnection(cxn);
        }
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
      // Same log choice and date handling as the OutputSequence variant; only the delivery of
      // results differs, here to a SAX ContentHandler.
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
        Connection cxn = null;
        try {
        cxn = getPeerConnection(this);

        final Statement ps = cxn.createStatement();

        ps.setVariable("date", "xs:date", isoDate);
        final ResultSet result = ps.execute(query);

        assert result != null : "Error: the result set should not be NULL.";

        // On the stream path the statement is handed to the DocumentInputStream together with the
        // content stream.
        if (handler == null) {
          final InputStream inputStream = processResultSet(query, result, true);
          logStream = new DocumentInputStream(inputStream, ps);
        }
        else {
          // Only the first row is given to the handler through process; an empty result leaves it
          // untouched.
          if (result.next()) {
            result.process(handler);
          }
          ps.close();
          logStream = null;
        }

        cxn.logoff();
        cxn.close();
        cxn = null;
        }
        finally {
          closeConnection(cxn);
        }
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
    final String logID = log.getId();
    String query;

    // Log ids map to clear queries the same way they map to read queries in getLog; unknown ids
    // are rejected before a connection is opened.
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
        // The update runs without reading results; the statement and connection are closed in
        // finally whether or not it fails.
        ps.executeUpdate(query);
      }
      catch (XQLException xe) {
        throw new BusinessObjectException(xe);
      }
      finally {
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
          // A copy of the settings is handed to the factory, so the user-id stored on the next
          // line is not part of this data source; it is kept for saveUser to compare against.
          Properties dsProperties = new Properties();
          dsProperties.putAll(m_dsProperties);
          m_dsProperties.put("user-id", userId != null ? userId : "");
          m_xqlDataSource = DataSourceFactory.getDataSource(dsProperties);
          // The factory instance is created and dropped at once; nothing keeps a reference to it.
          new com.drabenix.tlapi.boa.impl.DataObjectFactory();
        }
        catch (XQLException xe) {
          throw new BusinessObjectException(xe);
        }

        // A non-empty user id authenticates and yields a Session with the server's session id. A
        // null or empty id opens an anonymous main connection, returns null and leaves m_sessionId
        // as it was.
        if (userId != null && userId.length() > 0) {
          setConnection(m_xqlDataSource.getConnection(userId, password));
          m_sessionId = m_xqlConnection.getSessionID();
          session = new SessionImpl(m_sessionId, this, userId);
        }
        else {
          setConnection(m_xqlDataSource.getConnection());
        }

        // Applies the stored transaction preference to the new main connection; peer connections
        // opened later copy this level.
        m_xqlConnection.setTransactionIsolation(m_defaultTransactionUsage ? 2 : 0);
      }

      return session;
    }
    catch (XQLConnectionException e) {
      throw new ConnectionException(e);
    }
    catch (XQLAuthenticationException e) {
      // Authentication failures are sorted by their underlying cause: an expired licence gets its
      // own exception type, bad credentials and a general authentication error both become
      // AuthenticationException, and an unreachable host becomes ConnectionException. Any other
      // cause ends as a plain BusinessObjectException.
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
      // Nothing happens when no session is active, so a second call after a successful logoff does
      // nothing.
      if (m_sessionId != null) {
        final boolean[] lock_cxn = LOCK_CONNECTION;
        synchronized(lock_cxn) {

          // The list's own monitor is taken as well, because ConnectionDelegate threads add to it.
          // Errors from single connections are swallowed, so one dead connection does not stop the
          // others from being logged off.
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

          // The main connection is logged off last; if that throws, m_sessionId keeps its value
          // and the error is wrapped.
          m_xqlConnection.logoff();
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
        // logoff takes LOCK_CONNECTION again, which Java allows for the thread already holding it.
        logoff();
        // Every reference is removed and cleared whether or not its connection is still reachable,
        // and close errors are ignored, so the list always ends empty.
        while (0 < _CXN_Library.size()) {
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
        // The main connection is closed but the field keeps referring to the closed connection.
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
    // The id is substituted into the template text; the descriptor travels separately as an input
    // stream, encoded with the platform's default charset.
    final String[] variables = new String[] {
      id
    };
    final String query = m_prepareQuery.prepare("register-java-function", variables, null);
    final BufferedInputStream stream = new BufferedInputStream(new ByteArrayInputStream(descriptorText.getBytes()));

    // There is no LOCK_CONNECTION block in this method; getPeerConnection holds the lock only
    // while it connects.
    Connection cxn = null;
      try {
        cxn = getPeerConnection(this);
        ps = cxn.createStatement();

        // With debug output, the query runs through execute and every result row is read and
        // logged by drainToCheckForException; otherwise executeUpdate runs it without reading
        // results. The same choice recurs in most update methods below.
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
    // A null array does nothing. An empty array still runs the query, with an empty id list and a
    // count of 0.
    if (id == null) return;

    Connection cxn = null;
    Statement ps = null;

    final int idCnt = id.length;
    final StringBuffer buffer = new StringBuffer();
    // Builds an XQuery sequence of quoted literals. Ids {"a", "b'c"} give 'a','b''c' and the count
    // passed with it is 2; a null element is written as the text null.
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
      // A built-in function is queried directly, without a template.
      final String query = "tig:default-xquery-version()";
      try {
        cxn = getPeerConnection(this);
        statement = cxn.createStatement();
        rs = statement.execute(query);

        // Only the first row is read; an empty result is turned into an error rather than a null
        // return.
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
      // Same pattern as the XQuery version query, with a different built-in function.
      final String query = "tig:product-version()";

      try {
        cxn = getPeerConnection(this);
        statement = cxn.createStatement();
        rs = statement.execute(query);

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
    // Both templates are put in a buffer because the password input may be cut out of the text
    // below before the query runs.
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
        // Identity and password travel as input streams rather than variables, in this fixed
        // order; the password is the template's input 3.
        sensitiveData[0] = new ByteArrayInputStream(user.getId().getBytes());
        // User Name
        sensitiveData[1] = new ByteArrayInputStream(user.getName().getBytes());

        // User Password: an unchanged password will be '<<<<>>>>'.
        // NULL password will be considered to be empty password
        final String checkPassword = user.getPassword();
        // loadUser stores this sentinel as the password, so a user saved without a new password is
        // detected here and the password is left untouched on the server.
        final boolean resetPwd = !"<<<<>>>>".equals(checkPassword);

        if (resetPwd == false) {
          //Password not changed. So only Id and Name for update
          final int beginAt = buffer.indexOf("input(3, 'text/plain')");
          final int endAt = beginAt + "input(3, 'text/plain')".length();
          buffer.replace(beginAt, endAt, "()");
          sensitiveData[2] = new ByteArrayInputStream(new byte[0]);
        }
        else {
          // A null or empty password is sent as zero bytes, which stands for an empty password.
          final boolean isNull = (checkPassword==null || checkPassword.length()==0);
          final byte[] password = isNull?new byte[0]:checkPassword.getBytes();
          sensitiveData[2] = new ByteArrayInputStream(password);
        }

        // The server stores a locked flag, the inverse of enabled: an enabled user is sent as
        // locked false.
        final String isLocked = String.valueOf(user.isEnabled() == false);
        ps.setVariable("locked", "xs:boolean", isLocked);
        final String defaultDB = user.getDefaultDatabaseURI();
        ps.setVariable("defaultURI", "xs:string", defaultDB);

        if (isUpdate == false) {
          //The user group is set only when creating a new user.
          //Other groups are associated through addGroupsToUser
          String group = null;
          // Only the first group is sent with creation; with no groups the variable is bound to
          // null.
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

        // The statement's warnings replace any earlier warning on the user; a statement without
        // warnings clears it.
        addWarningToBusinessObject(ps, user);

        if (isUpdate == false) {
          //A new user with more than one group gets the remaining
          //groups through addGroupsToUser
        	if (user.getGroups() != null && user.getGroups().size() > 1) {
        	  // The groups after the first are collected and added in a single call.
        	  final TypedArrayList remaining = new TypedArrayList(Group.class);
        	  // Groups from index 1 on go into one list; a user with groups A, B and C is created
        	  // with A, then B and C are added in a single addGroupsToUser call.
        	  for (int i=1;i<user.getGroups().size();i++) {
        	    remaining.add(user.getGroups().get(i));
        	  }
        	  // addGroupsToUser opens its own peer connection and takes LOCK_CONNECTION again,
        	  // which this thread already holds.
        	  addGroupsToUser(user, remaining);
        	}
        }
        else {
          //If the password of the current user changed,
          //log on again with the new password
          if(resetPwd && m_dsProperties.getProperty("user-id").equals(user.getId())) {
            // After the logged-on user's own password changes, the session is rebuilt with the new
            // password, and logon replaces the main connection. The comparison needs the user-id
            // setting, which logon writes.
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
        // The description is bound as comment on both create and alter.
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
          // On update the database is renamed to getNewId; the current id bound as name selects
          // which database.
          ps.setVariable("new-name", "xs:string", db.getNewId());
        }

        if (PRINT_QUERY_RESULTS) {
          ResultSet rs = ps.execute(query);
          drainToCheckForException(rs, query);
          closeResultSet(rs);
        }
        else {
          // Without debug output the query still runs through execute, and the first result row is
          // printed to standard output.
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
	public Collection saveNativeCollection(Database parentDatabase, NativeCollection collection, boolean isUpdate)
	   	throws BusinessObjectException {
      	Statement ps;
      	Connection cxn;

       	cxn = null;
       	ps = null;

		// Compression level text for the storage configuration: 10 when compression is enabled, 0
		// when it is not.
		String compression = "0";
		if (collection.isCompressionEnabled()) {
			compression = "10";
		}

		// With compression on, the stream holds
		// <CollectionStorageData><compression>10</compression></CollectionStorageData>.
		final String configuration = buildNativeCollectionConfiguration(compression);

        final ByteArrayInputStream configurationStream = new ByteArrayInputStream(configuration.getBytes());
        synchronized (LOCK_CONNECTION) {
          try {
            final String query;
            // Chooses how a new collection is built: 0 empty, 1 from a sample document, 2 from a
            // schema, 3 from a DTD. Updates ignore it.
            int validationType = collection.getSampleDocumentType();

            try {
                final InputStream[] streams;

				cxn = getPeerConnection(this);
                final String uri = constructURI(parentDatabase.getId(), collection.getId(), null);

		        if (isUpdate)
				{
				    ps = cxn.createStatement();
				    // An update changes name, description and configuration only; its statement is
				    // created here directly rather than by a builder.
				    query = m_prepareQuery.prepare("update-collection-configuration");

					ps.setVariable("name", "xs:string", uri);
					ps.setVariable("new-name", "xs:string", collection.getNewId());
					ps.setVariable("description", "xs:string", collection.getDescription());

					streams = new InputStream[1];
					streams[0] = configurationStream;
				}
				else
				{
					switch (validationType) {
						case 0:
							query = m_prepareQuery.prepare("create-empty-collection");
							// Each builder creates the statement on this connection and binds
							// type, name, parent and description; the stream array must follow the
							// order of the inputs the template reads.
							ps = buildCreateEmptyCollectionQuery(parentDatabase, collection, cxn);
							streams = new InputStream[1];
						   	streams[0] = configurationStream;
							break;
				        case 1:
							query = m_prepareQuery.prepare("create-collection-from-document");
							ps = buildCreateNativeCollectionFromXMLQuery(parentDatabase, collection, cxn);
							streams = new InputStream[2];
						   	streams[0] = configurationStream;
							// The sample document is the second input, after the configuration.
							streams[1] = collection.getSampleDocumentAsStream();
							break;

				        case 2:
							// The template gets the schema's base location: for dir/sub/a.xsd that
							// is dir/sub/, as getPathToURL cuts after the last slash.
							String schemaURL = collection.getSampleDocumentURI();
							String baseURL = getPathToURL(schemaURL);
					        String[] vars_schema = { baseURL };

							query = m_prepareQuery.prepare("create-collection-from-schema", vars_schema, null);
							ps = buildCreateNativeCollectionFromSchemaQuery(parentDatabase, collection, cxn);
							streams = new InputStream[1];
						   	streams[0] = configurationStream;
							break;

				        case 3:
							query = m_prepareQuery.prepare("create-collection-from-dtd");
							ps = buildCreateNativeCollectionFromDTDQuery(parentDatabase, collection, cxn);
							streams = new InputStream[1];
						   	streams[0] = configurationStream;
							break;

						default:
							// Unknown types fail before any statement is created; ps stays null
							// and finally skips it.
							throw new BusinessObjectException(new InvalidValidationTypeException());
					}
				}
				if (PRINT_QUERY_RESULTS) {
					ResultSet rs = ps.execute(query, streams);
				  	drainToCheckForException(rs, query);
				  	closeResultSet(rs);
				} else {
				  	ps.executeUpdate(query, streams);
				}
                ((CollectionProxy)collection).rename();

                // now store the full text options.
                saveFTInfo(collection);

                // By this point saveFTInfo has run on its own peer connection while this one is
                // still open; the warnings recorded are those of the collection statement.
                addWarningToBusinessObject(ps, collection);

            } catch (XQLException xe) {
                throw new BusinessObjectException(xe);
            }

        } finally {
            closeStatement(ps);
            closeConnection(cxn);
        }
        }
        return collection;
	}

    public final SQLCollection saveSQLCollection(Database parentDatabase, SQLCollection collection, boolean isUpdate)
	      	    throws BusinessObjectException {
		Statement ps;
		Connection cxn;

        ps = null;
        cxn = null;

		// The storage configuration names the table, the optional schema and the primary key
		// columns; buildSQLCollectionConfiguration gives its shape.
		final String configuration = buildSQLCollectionConfiguration(collection);

        final ByteArrayInputStream configurationStream = new ByteArrayInputStream(configuration.getBytes());
        synchronized (LOCK_CONNECTION) {
          try {
		      	final String query;
			  	int validationType = collection.getSampleDocumentType();

				cxn = getPeerConnection(this);
             	try {
             		String uri = constructURI(parentDatabase.getId(), collection.getId(), null);

            		if (isUpdate)
					{
			   		  	ps = cxn.createStatement();
						query = m_prepareQuery.prepare("update-collection-configuration");

						ps.setVariable("name", "xs:string", uri);
						ps.setVariable("description", "xs:string", collection.getDescription());
						ps.setVariable("new-name", "xs:string", collection.getNewId());
					}
					else
					{
                   		// Only schema-based creation differs for SQL collections; every other
                   		// sample type creates an empty collection over the table.
                   		switch (validationType) {
				         	case 2:
								String schemaURL = collection.getSampleDocumentURI();
								String baseURL = getPathToURL(schemaURL);
				 		      	String[] vars_schema = { baseURL };

								query = m_prepareQuery.prepare("create-collection-from-schema", vars_schema, null);
								ps = buildCreateNativeCollectionFromSchemaQuery(parentDatabase, collection, cxn);
								break;

					 		default:
								query = m_prepareQuery.prepare("create-empty-collection");
		                 		ps = buildCreateEmptyCollectionQuery(parentDatabase, collection, cxn);
					 			break;
                    	}
				   	}
				 	if (PRINT_QUERY_RESULTS) {
					 	// The configuration stream is passed on its own, not in an array, on every
					 	// path including the update.
					 	ResultSet rs = ps.execute(query, configurationStream);
				 		drainToCheckForException(rs, query);
					 	closeResultSet(rs);
				 	} else {
				 		ps.executeUpdate(query, configurationStream);
					}

                    addWarningToBusinessObject(ps, collection);
              	} catch (XQLException xe) {
              		throw new BusinessObjectException(xe);
				}
        } finally {
            closeStatement(ps);
            closeConnection(cxn);
        }
        }
        return collection;
	}

	public final NativeDataSource saveNativeDataSource(Adapter parent, NativeDataSource dataSource, boolean isUpdate)
	  		    throws BusinessObjectException {
      	Statement ps;
      	Connection cxn;

       	cxn = null;
       	ps = null;

        final String query;
        if (isUpdate)
        {
        	query = m_prepareQuery.prepare("update-datasource");
    	}
		else
		{
       		query = m_prepareQuery.prepare("create-datasource");
		}
        synchronized (LOCK_CONNECTION) {
          try {

		   	cxn = getPeerConnection(this);
			ps = cxn.createStatement();
            // Data sources are named within a parent adapter, whose id is bound as parent.
            ps.setVariable("name", "xs:string", dataSource.getId());
            ps.setVariable("parent", "xs:string", parent.getId());
            ps.setVariable("description", "xs:string", dataSource.getDescription());

			String compression = "0";
			String configuration = buildNativeDataSourceConfiguration(compression, dataSource.getPathAlias().getId());
			final ByteArrayInputStream configurationStream = new ByteArrayInputStream(configuration.getBytes());

        	final InputStream[] streams = new InputStream[1];
           	streams[0] = configurationStream;

        	if (PRINT_QUERY_RESULTS) {
                ResultSet rs = ps.execute(query, streams);
                drainToCheckForException(rs, query);
                closeResultSet(rs);
            } else {
                ps.executeUpdate(query, streams);
            }
        } catch (XQLException xe) {
            throw new BusinessObjectException(xe);

        } finally {
            closeStatement(ps);
            closeConnection(cxn);
        }
        }
        return dataSource;
	}

	public final SQLDataSource saveSQLDataSource(Adapter parent, SQLDataSource dataSource, boolean isUpdate)
	 			throws BusinessObjectException {
		Statement ps;
		Connection cxn;

        ps = null;
        cxn = null;

        final String query;
        if (isUpdate)
        {
        	query = m_prepareQuery.prepare("update-datasource");
    	}
		else
		{
       		query = m_prepareQuery.prepare("create-datasource");
		}
        synchronized (LOCK_CONNECTION) {
          try {

           	cxn = getPeerConnection(this);
		   	ps = cxn.createStatement();
            ps.setVariable("name", "xs:string", dataSource.getId());
            ps.setVariable("parent", "xs:string", parent.getId());
            ps.setVariable("description", "xs:string", dataSource.getDescription());

			// Connection details, credentials and pool limits are sent as an XML configuration
			// stream built from the data source's getters.
			String configuration = buildSQLDataSourceConfiguration(dataSource);
			final ByteArrayInputStream configurationStream = new ByteArrayInputStream(configuration.getBytes());

        	final InputStream[] streams = new InputStream[1];
           	streams[0] = configurationStream;

			 if (PRINT_QUERY_RESULTS) {
                 ResultSet rs = ps.execute(query, streams);
                 drainToCheckForException(rs, query);
                 closeResultSet(rs);
             } else {
                 ps.executeUpdate(query, streams);
             }

			 addWarningToBusinessObject(ps, dataSource);

         } catch (XQLException xe) {
          	throw new BusinessObjectException(xe);
		} finally {
            closeStatement(ps);
            closeConnection(cxn);
        }
        }
        return dataSource;
    }

   	public final com.drabenix.tlapi.boa.DataSource saveMiscDataSource(Adapter parent, MiscDataSource dataSource, boolean isUpdate)
	 			throws BusinessObjectException {
		Statement ps;
		Connection cxn;

        ps = null;
        cxn = null;

        final String query;
        if (isUpdate)
        {
        	query = m_prepareQuery.prepare("update-datasource");
		}
		else
		{
       		query = m_prepareQuery.prepare("create-datasource");
		}
        synchronized (LOCK_CONNECTION) {
          try {

           	cxn = getPeerConnection(this);
		   	ps = cxn.createStatement();
            ps.setVariable("name", "xs:string", dataSource.getId());
            ps.setVariable("parent", "xs:string", parent.getId());
            ps.setVariable("description", "xs:string", dataSource.getDescription());

            // The data source builds its own configuration XML, so this method needs no knowledge
            // of its kind.
            String configuration = dataSource.buildDataSourceConfiguration();
			final ByteArrayInputStream configurationStream = new ByteArrayInputStream(configuration.getBytes());

        	final InputStream[] streams = new InputStream[1];
           	streams[0] = configurationStream;

        	if (PRINT_QUERY_RESULTS) {
                ResultSet rs = ps.execute(query, streams);
                drainToCheckForException(rs, query);
                closeResultSet(rs);
            } else {
                // Without debug output the first result row is printed to standard output, and a
                // missing row is treated as failure with the message NO RESULT.
                ResultSet rs = ps.execute(query, streams);
				if (rs.next()){
					System.out.println("Result is: "+rs.getString());

				closeResultSet(rs);
		   }else{
			throw new BusinessObjectException("NO RESULT");
		   }

            }

			addWarningToBusinessObject(ps, dataSource);

        } catch (XQLException xe) {
         	throw new BusinessObjectException(xe);
		} finally {
            closeStatement(ps);
            closeConnection(cxn);
        }
        }

        return dataSource;
    }
    public Document saveDocument(Collection parentCollection, Document document, boolean isUpdate, boolean isBinary, boolean useImplicitValidation )
     			        throws BusinessObjectException {

       	// A document that is not a DocumentProxy is reported as ImplRequiredException.
       	try {

       		Statement ps;
		   	Connection cxn;

		   	cxn = null;
		   	ps = null;

			final String query;
			final String uri = constructURI(parentCollection.getParentDatabase().getId(), parentCollection.getId(), document.getId());
			final String[] vars = { uri };

			// Six templates cover update or insert, binary or XML, and validating or not; binary
			// documents ignore the validation flag.
			if (isUpdate) {
				if(isBinary) {
					query = m_prepareQuery.prepare("replace-binary-document", vars, null);
				} else {
					if(useImplicitValidation) {
						query = m_prepareQuery.prepare("replace-document-validate", vars, null);
					} else {
						query = m_prepareQuery.prepare("replace-document", vars, null);
					}
				}
		    } else {
				if(isBinary) {
					query = m_prepareQuery.prepare("insert-binary-document", vars, null);
				} else {
					if(useImplicitValidation) {
						query = m_prepareQuery.prepare("insert-document-validate", vars, null);
					} else {
						query = m_prepareQuery.prepare("insert-document", vars, null);
					}
				}
		    }
                synchronized (LOCK_CONNECTION) {
		           	try {

		 			    cxn = getPeerConnection(this);
						ps = cxn.createStatement();

				        ps.setVariable("document-uri", "xs:string", uri);
						// The validation version is always set; the whitespace option only when
						// the document names something other than unspecified.
						ps.setQueryOption(QueryOption.VALIDATION_VERSION, document.getValidationVersion());

						if (!"unspecified".equals(document.getWhitespaceSpec()))
							ps.setQueryOption(QueryOption.XMLSPACE, document.getWhitespaceSpec());

                        if ((document.getId() == null) || (document.getId().length() == 0)) {
                            final ResultSet rs = ps.execute(query, document.getInputStream());
                            assert rs != null : "Error: the result set should not be NULL.";
                            // Empty replies are not allowed here, so a missing reply fails with
                            // ResultNotReturnedException.
                            final byte[] b = StreamHelper.copy(processResultSet(query, rs, false));
                            final String fullId = new String(b, "UTF-8");
                            final String actualId = fullId.substring(fullId.lastIndexOf('/') + 1);

                            ((DocumentProxy)document).setSystemGeneratedId(actualId);
                        } else {
                            // Documents that already have an id are written without reading a
                            // reply unless debug output is on.
                            if (PRINT_QUERY_RESULTS) {
                                ResultSet rs = ps.execute(query, document.getInputStream());
                                drainToCheckForException(rs, query);
                                closeResultSet(rs);
                            } else {
                                ps.executeUpdate(query, document.getInputStream());
                            }
                        }
				        // Warnings go on the document for both paths.
				        addWarningToBusinessObject(ps, document);

			        } catch (IOException ioe) {
             			throw new BusinessObjectException(ioe);
		 	        } catch (XQLException xe) {
			         	throw new BusinessObjectException(xe);
			        } finally {
		            	closeStatement(ps);
		            	closeConnection(cxn);
		        	}
                }
	        return document;
		} catch (ClassCastException cce) {
		   	throw new BusinessObjectException(new ImplRequiredException(cce));
	 	}
	}

	public final synchronized DataReport saveDocuments(Collection parentCollection, Document[] document, HashMap context)
		throws BusinessObjectException {

		DataReport report = null;
		// The method is synchronized on the instance as well as taking LOCK_CONNECTION inside. A
		// null or empty array skips the server and returns an empty report.
		if ((document != null) && (document.length != 0)) {
			final int docCount = document.length;

            synchronized (LOCK_CONNECTION) {
		    	Statement ps = null;
		    	Connection cxn = null;

				try {
				    String dbID = parentCollection.getParentDatabase().getId();
					String collID = parentCollection.getId();

					cxn = getPeerConnection(this);
					ps = cxn.createStatement();
					final String[] vars = { Integer.toString(docCount) };

			        String processType = null;
					// Every context key read here and below (use filename, isBinary, isUpdate,
					// implicitValidation, version, stopOnError, whitespace) must hold a value; a
					// missing one fails with NullPointerException on unboxing.
					boolean useFileName = ((Boolean)context.get(Collection.FIELD_USE_FILENAME)).booleanValue();
			        boolean isBinary = ((Boolean)context.get("isBinary")).booleanValue();
					boolean isUpdate = ((Boolean)context.get("isUpdate")).booleanValue();
				    boolean useImplicitValidation = ((Boolean)context.get("implicitValidation")).booleanValue();

			        // The three branches cover every case: binary documents ignore validation, and
			        // XML documents choose plain or validating templates.
			        if( isBinary ) {
						processType = (isUpdate) ? "replace-binary-documents" : "insert-binary-documents";
				    } else if (!isBinary && !useImplicitValidation) {
				   		processType = (isUpdate) ? "replace-documents" : "insert-documents";
				    } else if (!isBinary && useImplicitValidation) {
						processType = (isUpdate) ? "replace-documents-validate" : "insert-documents-validate";
					}

			        final String query = m_prepareQuery.prepare(processType, vars, null);

			        boolean isNative = parentCollection.isNative();
					// Ids are sent only for updates or for native collections that keep file
					// names; otherwise each URI is the collection URI and the server assigns the
					// ids.
					boolean setID = isUpdate || (useFileName && isNative);

		        	for (int i = 0; i < docCount; ++i) {
                        String docID = setID ? document[i].getId() : "";
			            String uri = constructURI(dbID, collID, docID);

				        // The first URI replaces any earlier value and later ones are appended, so
				        // the variable holds one URI per document in array order.
				        if (i == 0) {
							ps.setStringVariable("document-uri", uri);
						} else {
					        ps.addStringVariable("document-uri", uri);
						}
		        	} // end for loop.

	            	// Set the VALIDATION_VERSION Query Option
		            Integer ver = ((Integer)context.get("version"));
		            String version = ver.toString();
		            ps.setQueryOption(QueryOption.VALIDATION_VERSION, version);

					// Set the ERROR_REPORT_LEVEL and XMLSPACE Query Options.
		            final String stopOnErrorFlag = (((Boolean)context.get("stopOnError")).booleanValue()) ? "errors_only" : "nothing";
					// stopOnError true sends errors_only as the error report level; false sends
					// nothing.
					ps.setQueryOption(QueryOption.ERROR_REPORT_LEVEL, stopOnErrorFlag);

			        final Boolean whiteSpec = (Boolean)context.get("whitespace");
					final String isWhiteSpec = (whiteSpec.booleanValue()) ? "preserve" : "strip" ;
		            // true preserves whitespace and false strips it, for every document in the
		            // batch.
		            ps.setQueryOption(QueryOption.XMLSPACE, isWhiteSpec);


					// Create an stream array from Document array.
			        final InputStream[] docStreams = new InputStream[docCount];
					// Stream order must match the URI order above, since both follow the array
					// index.
					for (int i = 0; i< docCount; ++i) {
			        	docStreams[i] = document[i].getInputStream();
					}

			        ResultSet rs = ps.execute(query, docStreams);
			        // Each status row becomes a DocumentProxy or a null slot with an error
			        // recorded at its index.
			        report = getDocumentsFromResultSet(rs, parentCollection, context);
	                closeResultSet(rs);

		    	} catch (XQLException xe) {
		    		throw new BusinessObjectException(xe);
                } finally {
			        closeStatement(ps);
					closeConnection(cxn);
                }
            }
		} else {
			report = new DataReport(new Document[0], new DataReport.ErrorReport() );
		}

		return report;
	}

	/**
	 * Saving an adapter is not supported; nothing is sent and null is returned.
	 */
	public Adapter saveAdapter() {
		return null;
	}

	public final Configuration saveConfiguration(Configuration configuration)
				throws BusinessObjectException {
		Statement ps;
		Connection cxn;

		ps = null;
		cxn = null;

		final String query = m_prepareQuery.prepare("update-configuration-settings");
		synchronized (LOCK_CONNECTION) {
			try {

				cxn = getPeerConnection(this);
				ps = cxn.createStatement();

		        // Only ConfigurationImpl carries a data object; another Configuration class fails
		        // with ClassCastException, which is not caught here.
		        Object dataObject = ((ConfigurationImpl)configuration).getDataObject();

	            StringWriter writer = new StringWriter();
	            // The whole settings data object is marshalled to XML and sent as the single
	            // input; marshalling and validation errors are wrapped.
	            Marshaller.marshal(dataObject, writer);

	            final ByteArrayInputStream inputStream = new ByteArrayInputStream(writer.toString().getBytes());

				if (PRINT_QUERY_RESULTS) {
					ps.execute(query, inputStream);
		            drainToCheckForException(ps.getResultSet(), query);
				} else {
					ps.executeUpdate(query, inputStream);
		        }

		        addWarningToBusinessObject(ps, configuration);

		    } catch (MarshalException e) {
				throw new BusinessObjectException(e);
			} catch (ValidationException e) {
				throw new BusinessObjectException(e);
			} catch (XQLException xe) {
				throw new BusinessObjectException(xe);

			} finally {
		        closeStatement(ps);
		        closeConnection(cxn);
		    }
		}
		return configuration;
	}

    public PathAlias savePathAlias(PathAlias pathAlias,  boolean isUpdate)
    			throws BusinessObjectException
    {
	   	Statement ps;
	   	Connection cxn;

	   	cxn = null;
	   	ps = null;

		final String query;
        if (isUpdate)
        {
        	query = m_prepareQuery.prepare("update-path-alias");
    	}
		else
		{
       		query = m_prepareQuery.prepare("create-path-alias");
		}

        synchronized (LOCK_CONNECTION) {
         	try {

		        cxn = getPeerConnection(this);
		        ps = cxn.createStatement();
		        // An alias maps an id to a server path; the same two variables serve create and
		        // update.
		        ps.setVariable("pathAliasId", "xs:string", pathAlias.getId());
		        ps.setVariable("path", "xs:string", pathAlias.getPath());

	    		if (PRINT_QUERY_RESULTS) {
                    ps.execute(query);
                    drainToCheckForException(ps.getResultSet(), query);
                } else {
                    ps.executeUpdate(query);
                }

                addWarningToBusinessObject(ps, pathAlias);
            } catch (XQLException xe) {
                throw new BusinessObjectException(xe);

            } finally {
                closeStatement(ps);
                closeConnection(cxn);
            }
        }

		return pathAlias;
    }

    /**
     * Saves the weekly backup schedule and the backup settings of the server.
     *
     * @param instruction
     * @return
     * @throws BusinessObjectException
     */
    public final BackupInstruction saveBackupInstruction(BackupInstructionProxy instruction)
    					throws BusinessObjectException {
			// Day names in the order getBackupTypeForDay uses: index 0 is Monday and 6 is Sunday.
			final String[] daysOfWeek = { "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday" };

        	// create the commands
        	final StringBuffer buff = new StringBuffer();
        	Statement ps;
        	Connection cxn;

        	ps = null;
        	cxn = null;

        	// NOTE: the import is in the string itself
        	buff.append("declare namespace x = 'root'; ");

        	// Each day adds one call and a trailing comma, building a single sequence expression;
        	// Monday with type T gives x:alter-server-backup-schedule('monday', 'T'), and a type
        	// code missing from BACKUP_TYPES is written as null.
        	for (int i=0; i < 7; i++) {
          		final String command = "x:alter-server-backup-schedule('" + daysOfWeek[i] + "', '" + BackupInstructionProxy.BACKUP_TYPES.get(new Integer(instruction.getBackupTypeForDay(i))) + "')";
          		buff.append(command);
          		buff.append(", ");
        	}

        	// single quotes inside the string literals are doubled so user text cannot end them
        	final String backupCommand = "x:alter-server-backup('" + String.valueOf(instruction.getNewId()).replace("'", "''") +
               	"', '" + String.valueOf(instruction.getDescription()).replace("'", "''") +
               	"', '" + String.valueOf(instruction.getPathAlias().getId()).replace("'", "''") + "', "
			   + "xs:string('" + instruction.getTimeOfDayAsString() + ":00'), " + instruction.isActive() + "() )";

        	// The settings call closes the sequence, so one statement runs all seven schedule
        	// calls and the settings call. The time gets :00 seconds appended, so 22:30 becomes
        	// 22:30:00, and isActive true ends the call with true().
        	buff.append(backupCommand);
        	final String query = buff.toString();

       		synchronized (LOCK_CONNECTION) {
       			try {

		        	cxn = getPeerConnection(this);
		    		ps = cxn.createStatement();

        			if (PRINT_QUERY_RESULTS) {
	                	ps.execute(query);
                        drainToCheckForException(ps.getResultSet(), query);
                    } else {
                        ps.executeUpdate(query);
                    }

	                addWarningToBusinessObject(ps, instruction);
		        } catch (XQLException xe) {
		            throw new BusinessObjectException(xe);

		        } finally {
        			closeStatement(ps);
		    		closeConnection(cxn);
        		}
        	}
        	return instruction;
    	}
	
	/* save a set of permissions properties on a database object owned by 
	 * a Securable (such as a Database or Collection)
	 */
	public final void savePermissionsByGroup(final Securable owner, 
		   final String groupID, final java.util.Properties permissions) 
	throws BusinessObjectException {
		// The cast is needed to record warnings; an owner that is not a BusinessObject ends in
		// ImplRequiredException through the outer catch.
		final BusinessObject businessObject = (BusinessObject)owner;
		String s;
		PreparedStatement ps = null;
		Connection cxn = null;
		try {
			if(owner instanceof Database) {
				Database database = (Database)owner;
				s = constructURI(database.getId(), null, null);
			} else if(owner instanceof Collection){
				Collection collection = (Collection)owner;
				s = constructURI(collection.getParentDatabase().getId(), 
								 collection.getId(), null);
			} else  {
				UnknownOwnerException uoe = new UnknownOwnerException();
				uoe.setArguments(owner.getClass().toString());
				throw new BusinessObjectException(uoe);
			}
										 
			final String query = m_prepareQuery.prepare("update-permissions-by-group");	
			
			synchronized(LOCK_CONNECTION) {
				try {
					cxn = getPeerConnection(this);
					ps = cxn.createPreparedStatement(query);

					// Each property whose value is true in any letter case adds its name to the
					// type sequence; other values are skipped. For read=true and write=false the
					// sequence is just read.
					Enumeration permissionNames = permissions.propertyNames();
					boolean setToNull = true;
					while(permissionNames.hasMoreElements()) {
						String permission = (String)permissionNames.nextElement();
						if(permissions.getProperty(permission).equalsIgnoreCase("true")) {
							ps.addStringVariable("type", permission);
							setToNull = false;	
						}
					}

					// Binding null keeps the type variable defined when no permission was added.
					if(setToNull)
						ps.setStringVariable("type",null);   //remove all permission settings

					ps.setStringVariable("uri", s);
					ps.setStringVariable("groups", groupID);
					
					if(PRINT_QUERY_RESULTS) {
						ps.execute();
						drainToCheckForException(ps.getResultSet(), query);
					} else {
						ps.executeUpdate();
					}

					//if additional query warnings were returned, add them to the businessObject
					addWarningToBusinessObject(ps,businessObject);
				} catch (XQLException e){
					throw (new BusinessObjectException(e)); 
				} finally {
					closeStatement(ps);
					closeConnection(cxn);
				}
			}
		} catch (ClassCastException e){
			throw (new BusinessObjectException(new ImplRequiredException(e))); 
		}
	}
	
	/* create a User Object by name, and then read it's User info */
	public final User loadUser(String userId) throws BusinessObjectException {
		final String query = m_prepareQuery.prepare("read-user");
		Statement ps = null;
		Connection cxn = null;
		UserImpl impl;
		
		synchronized(LOCK_CONNECTION) {
			try {
				cxn = getPeerConnection(this);
				ps = cxn.createStatement();
				ps.setVariable("user-id", "xs:string", userId);
				final ResultSet rs = ps.execute(query);
				assert rs != null : "Error: the result set should not be NULL.";
				// The factory parses the reply into a descriptor and throws
				// ResultNotReturnedException when there is none; that case gets a message naming
				// the user.
				final UserDescriptor dataObject = DataObjectFactory.createUserDescriptor(rs);
				logDataObject(query, dataObject);
					impl = new UserImpl(userId, this);
					impl.setDataObject(dataObject);
				// The real password is never loaded; this sentinel tells saveUser that the
				// password has not been changed.
				impl.setPassword("<<<<>>>>");
			} catch(ResultNotReturnedException rnre) {
				rnre.setArguments("No User found with name: " + userId);
				throw new BusinessObjectException(rnre);
			} catch(XQLException xe) {
				throw new BusinessObjectException(xe);
			} finally {
				closeStatement(ps);
				closeConnection(cxn);
			}
		}

		return impl;
	}
	
	/* create a Group Object by name and read it's Group info */
	public final Group loadGroup(String groupId) throws BusinessObjectException {
		final String query = m_prepareQuery.prepare("read-group");
		Statement ps = null;
		Connection cxn = null;
		GroupImpl impl;
		
		synchronized(LOCK_CONNECTION) {
			try {
				cxn = getPeerConnection(this);
				ps = cxn.createStatement();
				ps.setVariable("group-id", "xs:string", groupId);
				final ResultSet rs = ps.execute(query);
				assert rs != null : "Error: the result set should not be NULL.";
				// Same pattern as loadUser; a missing group is reported with its name.
				final GroupDescriptor dataObject = DataObjectFactory.createGroupDescriptor(rs);
				logDataObject(query, dataObject);
					impl = new GroupImpl(groupId, this);
					impl.setDataObject(dataObject);
			} catch(ResultNotReturnedException rnre) {
				rnre.setArguments("No Group found with name: " + groupId);
				throw new BusinessObjectException(rnre);
			} catch(XQLException xe) {
				throw new BusinessObjectException(xe);
			} finally {
				closeStatement(ps);
				closeConnection(cxn);
			}
		}

		return impl;
	}

	/* create a Database Object by name and read it. */
	public Database loadDatabase(String databaseId) throws BusinessObjectException {
		final String query = m_prepareQuery.prepare("read-database");
		Statement ps = null;
		Connection cxn = null;
		DatabaseImpl impl;
		
		synchronized(LOCK_CONNECTION) {
			try {
				cxn = getPeerConnection(this);
				ps = cxn.createStatement();
				ps.setVariable("name", "xs:string", databaseId);
				final ResultSet rs = ps.execute(query);
				assert rs != null : "Error: the result set should not be NULL.";
				// Same pattern as loadUser; a missing database is reported with its name.
				final DatabaseDescriptor dataObject = DataObjectFactory.createDatabaseDescriptor(rs);
				logDataObject(query, dataObject);
					impl = new DatabaseImpl(databaseId, this);
					impl.setDataObject(dataObject);
			} catch(ResultNotReturnedException rnre) {
				rnre.setArguments("No Database found with name: " + databaseId);
				throw new BusinessObjectException(rnre);
			} catch(XQLException xe) {
				throw new BusinessObjectException(xe);
			} finally {
				closeStatement(ps);
				closeConnection(cxn);
			}
		}
		return impl;
	}

	public TypedArrayList getJavaFunctionInfo() throws BusinessObjectException {
		Statement ps = null;
		Connection cxn = null;
		final String query = m_prepareQuery.prepare("list-java-functions");
		final JFPipe pipe;
		// Runs outside LOCK_CONNECTION apart from the connect step.
		try {
			pipe = new JFPipe();
			cxn = getPeerConnection(this);
			ps = cxn.createStatement();
			final ResultSetImpl results = (ResultSetImpl)ps.execute(query);
			// The whole list arrives as one row pushed through JFPipe, giving one map per function
			// with its attributes, namespaceURI, prefix and description. An empty result gives an
			// empty list.
			if(results.next()) {
				results.processOutputSequence(pipe);
			}
		} catch(XQLException xe) {
			throw (new BusinessObjectException(xe));
		} finally {
			closeStatement(ps);
			closeConnection(cxn);
		}
		return pipe.getStore();
	}
	
	// {{{ Stored Procedure Save and Delete
	public void getStoredProcedureList(final OutputSequence pipe) 
	throws BusinessObjectException {
		Statement ps = null;
		Connection cxn = null;
		final String query = m_prepareQuery.prepare("list-storedprocs");
		try {
			cxn = getPeerConnection(this);
			ps = cxn.createStatement();
			final ResultSetImpl results = (ResultSetImpl)ps.execute(query);
			// Only the first row is pushed into the caller's sequence; nothing is written when the
			// result is empty.
			if(results.next()) {
				results.processOutputSequence(pipe);
			}
		} catch(XQLException xe) {
			throw (new BusinessObjectException(xe));
		} finally {
			closeStatement(ps);
			closeConnection(cxn);
		}
	}
	public void saveStoredProcedure(final String procID, final String proc) 
	throws BusinessObjectException {
		Statement ps = null;
		final String query = m_prepareQuery.prepare("save-storedproc");
		Connection cxn = null;
		try {
			cxn = getPeerConnection(this);
			ps = cxn.createStatement();
			ps.setVariable("name", "xs:string", procID);
			ps.setVariable("query", "xs:string", proc);
			// The procedure text is bound as the string variable query under name; no result is
			// read.
			ps.executeUpdate(query);
		} catch (XQLException xe) {
			throw (new BusinessObjectException(xe));
		} finally {
			closeStatement(ps);
			closeConnection(cxn);
		}
	}
	public void deleteStoredProcedure(final String procID) 
	throws BusinessObjectException {
		Statement ps = null;
		final String query = m_prepareQuery.prepare("delete-storedproc");
		Connection cxn = null;
		try {
			cxn = getPeerConnection(this);
			ps = cxn.createStatement();
			ps.setVariable("name", "xs:string", procID);
			final ResultSet rs = ps.execute(query);
			// A row is expected as confirmation: it is printed to standard output, and its absence
			// fails with NO RESULT.
			if(rs.next()) {
				System.out.println("Result is: " + rs.getString());
			} else {
				throw (new BusinessObjectException("NO RESULT"));
			}
			rs.close();
		} catch (XQLException xe) {
			throw (new BusinessObjectException(xe));
		} finally {
			closeStatement(ps);
			closeConnection(cxn);
		}
	}
	
	// }}}

	// {{{ Collection Loading 
	public Collection loadCollection(Database parentDatabase, String collectionId, 
			boolean isRefresh) throws BusinessObjectException {
		CollectionImpl impl;
		final Collection retVal;
		final String query = m_prepareQuery.prepare("read-collection");
		Statement ps = null;
		Connection cxn = null;
		synchronized(LOCK_CONNECTION) {
			try {
				cxn = getPeerConnection(this);
				ps = cxn.createStatement();
				ps.setVariable("parent-database", "xs:string", parentDatabase.getId());
				ps.setVariable("name", "xs:string", collectionId);
				final ResultSet rs = ps.execute(query);
				assert rs != null : "Error: the result set should not be NULL.";

				final CollectionDescriptor dataObject = DataObjectFactory.createCollectionDescriptor(rs);
				logDataObject(query, dataObject);
				// The storage data decides the kind: SQL storage gives an SQL collection, anything
				// else a native one.
				if(dataObject.getStorageData() instanceof SQLStorageData) {
					impl = new SQLCollectionImpl(collectionId, parentDatabase, this);
					// With isRefresh the implementation itself is returned; otherwise it is
					// wrapped in a new proxy of the matching kind.
					if(isRefresh) {
						retVal = impl;
					} else {
						retVal = new SQLCollectionProxy(collectionId, parentDatabase, impl);
					}
				} else {
					impl = new NativeCollectionImpl(collectionId, parentDatabase, this);
					if(isRefresh) {
						retVal = impl;
					} else {
						retVal = new NativeCollectionProxy(collectionId, parentDatabase, impl);
					}
				}
				// The data object goes on the implementation, which any proxy wraps, so both see
				// the same data.
				impl.setDataObject(dataObject);
			} catch(ResultNotReturnedException rnre) {
				rnre.setArguments("No Collection found with name: " + collectionId);
				throw new BusinessObjectException(rnre);
			} catch(XQLException xe) {
				throw new BusinessObjectException(xe);
			} finally {
				closeStatement(ps);
				closeConnection(cxn);
			}
		}
		return retVal;
	}


	//{{{ countDocuments() - find the number of documents in a collection
	/** load the total number of documents in a collection
	 *
	 *	@param collection - a Collection to count documents in
	 *
	 *	@return the number of documents in the collection
	 */
	public final int countDocuments(final Collection collection) 
	throws BusinessObjectException {
		String query = m_prepareQuery.prepare("count-documents");
		Statement ps = null;
		Connection cxn = null;
		// The collection URI is written into the query text in place of $parent rather than bound
		// as a variable.
		query = setCollectionURIInQuery(query, collection);
		synchronized (LOCK_CONNECTION) {
			try {
				cxn = getPeerConnection(this);
				ps = cxn.createStatement();
				final ResultSet rs = ps.execute(query);
				assert rs != null : "Error: the result set should not be NULL.";
				final InputStream resultStream = processResultSet(query, rs, false);
				
				final byte[] result = com.drabenix.util.io.StreamHelper.copy(resultStream);
				final String resultString = new String(result, "UTF-8");
				// The reply must be a bare integer such as 42; other text fails with
				// NumberFormatException, which is wrapped like every other error here.
				return(Integer.parseInt(resultString));
			} catch (Exception xe) {
				throw new BusinessObjectException(xe);
			} finally {
				closeStatement(ps);
				closeConnection(cxn);
			}
		}
	}
	//}}} countDocuments()
	//}}}

	// {{{ DataSource Loading and Creating (Native/JDBC/Other)
	public com.drabenix.tlapi.boa.DataSource loadDataSource(String dataSourceId, 
	                        Adapter parent) throws BusinessObjectException {
		DataSourceImpl impl;
		final String query = m_prepareQuery.prepare("read-datasource");
		Statement ps = null;
		Connection cxn = null;

		synchronized(LOCK_CONNECTION) {
			try {
				cxn = getPeerConnection(this);
				ps = cxn.createStatement();
				ps.setVariable("name", "xs:string", dataSourceId);
				final ResultSet rs = ps.execute(query);
				assert rs != null : "Error: the result set should not be NULL.";
				final DatasourceDescriptor dataObject = DataObjectFactory.createDatasourceDescriptor(rs);
				logDataObject(query, dataObject);
				// Instance data selects the kind: none or TLX data gives a native source, SQL data
				// a JDBC one, anything else a miscellaneous one. Without a parent, a proxy adapter
				// named Native, JDBC or Unknown is created to match.
				if(dataObject.getInstanceData() == null ||
					dataObject.getInstanceData() instanceof TLXDatasourceInstanceData) {
						if(parent == null) {
							parent = new AdapterProxy("Native");
						}
						impl = new NativeDataSourceImpl(dataSourceId, parent, this, null, null);
				} else if(dataObject.getInstanceData() == null || 
					dataObject.getInstanceData() instanceof SQLDatasourceInstanceData) {
						if(parent == null) {
							parent = new AdapterProxy("JDBC");
						}
						impl = new SQLDataSourceImpl(dataSourceId, parent, this);
				} else {
					if(parent == null) {
						parent = new AdapterProxy("Unknown");
					}
					impl = new MiscDataSourceImpl(dataSourceId, parent, this);
				}
				((AdapterProxy)parent).setDataManager(this);
				// The parent must be an AdapterProxy for the cast before this line; a caller's
				// adapter of another class fails with ClassCastException, which is not caught.
				impl.setDataObject(dataObject);
			} catch(ResultNotReturnedException rnre) {
				rnre.setArguments("No DataSource found with name: " + dataSourceId);
				throw new BusinessObjectException(rnre);
			} catch(XQLException xe) {
				throw new BusinessObjectException(xe);
			} finally {
				closeStatement(ps);
				closeConnection(cxn);
			}
		}
		return impl;
	}
	// }}} End DataSource Loading and Creating
	
	// {{{ Loading a Document

	public Document loadDocument(Collection parentCollection, String documentId,
			boolean isBinary) throws BusinessObjectException {
		// The template takes the URI as text rather than as a variable.
		String uri = constructURI(parentCollection.getParentDatabase().getId(),
								  parentCollection.getId(), 
								  documentId);
		
		String[] vars = {uri};
		DocumentImpl impl;
		Statement ps = null;
		Connection cxn = null;
		String query = m_prepareQuery.prepare("read-document", vars, null);

		synchronized(LOCK_CONNECTION) {
			try {
				cxn = getPeerConnection(this);
				ps = cxn.createStatement();
				final ResultSet rs = ps.execute(query);
				assert rs != null : "Error: the result set should not be NULL.";
				// Empty results are allowed and give a zero-length ByteArrayInputStream, which the
				// next line reads as an empty document.
				InputStream resultStream = processResultSet(query, rs, true);
				boolean isEmpty = (resultStream instanceof java.io.ByteArrayInputStream &&
						resultStream.available() == 0);
				impl = new DocumentImpl(documentId, parentCollection, this, isEmpty);
				impl.setBinary(isBinary);
				DocumentInputStream stream = new DocumentInputStream(resultStream,
																	 ps);
				// The content is copied into memory before the finally block closes the statement
				// and connection, so the document stays readable after this method returns.
				impl.setDataStream(new DocumentInputStream(new ByteArrayInputStream(
										com.drabenix.util.io.StreamHelper.copy(stream))));
			} catch(java.io.IOException ioe) {
				throw new BusinessObjectException(ioe);
			} catch(XQLException xe) {
				throw new BusinessObjectException(xe);
			} finally {
				if(ps != null) {
					closeStatement(ps);
				}
				closeConnection(cxn);
			}
		}
		// Whitespace handling is set to unspecified, so a later saveDocument sets no whitespace
		// option.
		impl.setWhitespaceSpec("unspecified");
		return impl;
	}
	//}}} End Loading a Document
	
	//{{{ loadDocuments()
	/**  Load multiple documents
	 *
	 *	@param Collection parentCollection - Collection to search in
	 *	@param String[] documentId - the IDs of the documents to load
	 *
	 *	@return the loaded documents
	 */
	public Document[] loadDocuments(Collection parentCollection, 
			String[] documentId) throws BusinessObjectException {
		int docCount = documentId.length;
		DocumentImpl[] impl = new DocumentImpl[docCount];
		
		// All reads go into one query: the read-document queries joined by commas.
		String query = buildLoadDocumentsQuery(parentCollection, documentId);
		
		Statement ps = null;
		Connection cxn = null;
		
		synchronized(LOCK_CONNECTION) {
			try {
				cxn = getPeerConnection(this);
				ps = cxn.createStatement();

				final ResultSet rs = ps.execute(query);
				assert rs != null : "Error: the result set should not be NULL.";
				
				int index = 0;
				DocumentInputStream stream;
				InputStream resultStream;
				DocumentImpl doc;
				// Each pass takes the next result row, so document i gets row i; when rows run
				// out, the remaining documents get empty streams and are marked empty.
				while (index < docCount) {
					resultStream = processResultSet(query, rs, true);
					boolean isEmpty = (resultStream instanceof java.io.ByteArrayInputStream &&
						resultStream.available() == 0);
					doc = new DocumentImpl(documentId[index], parentCollection, this, isEmpty);
					// Unlike the single read, each stream is attached without copying and together
					// with the statement, which the finally block closes before the method
					// returns.
					stream = new DocumentInputStream(resultStream, ps);
					doc.setDataStream(stream);
					doc.setWhitespaceSpec("unspecified");
					impl[index] = doc;
					index++;
				}
			} catch (java.io.IOException ioe) {
				throw new BusinessObjectException(ioe);
			} catch (XQLException xe) {
				throw new BusinessObjectException(xe);
			} finally {
				closeStatement(ps);
				closeConnection(cxn);
			}
		}
		return(impl);
	}
	//}}} End loadDocuments()
	
	private String buildLoadDocumentsQuery(Collection parentCollection, 
		String[] documentId) throws BusinessObjectException {
		
		int docCount = documentId.length;
		// The document count is only the initial capacity; the buffer grows as the queries are
		// appended.
		UnsyncStringBuffer bufferedQuery = new UnsyncStringBuffer(docCount);
		
		final String dbID = parentCollection.getParentDatabase().getId();
		final String collID = parentCollection.getId();
		String[] vars;
		String uri;
		// Two ids d1 and d2 give Q(d1),Q(d2), where Q is the read-document text for that
		// document's URI.
		for(int i=0; i < docCount; i++) {
			if(i > 0) {
				bufferedQuery.append(",");
			}
			uri = constructURI(dbID, collID, documentId[i]);
			vars = new String[] { uri };
			bufferedQuery.append(m_prepareQuery.prepare("read-document", vars, null));
		}
		return(bufferedQuery.toString());
	}

	// {{{ loadDocument with OutputSequence for streaming results
	/** streaming load single document
	 *
	 *	@param Collection parentCollection - Collection to search in
	 *	@param String documentId - document id 
	 *
	 *	@return the document, whose content is written to the given sequence
	 */
	public final Document loadDocument(Collection parentCollection,
			String documentId, boolean isBinary, 
			OutputSequence sequence) throws BusinessObjectException {
		String uri = constructURI(parentCollection.getParentDatabase().getId(),
								  parentCollection.getId(), 
								  documentId);
		
		String[] vars = {uri};
		DocumentImpl impl;
		Statement ps = null;
		Connection cxn = null;
		String query = m_prepareQuery.prepare("read-document", vars, null);

		synchronized(LOCK_CONNECTION) {
			try {
				cxn = getPeerConnection(this);
				ps = cxn.createStatement();
				final ResultSetImpl rs =
					(ResultSetImpl)ps.execute(query);
				assert rs != null : "Error: the result set should not be NULL.";
					
				// The document records the sequence as its destination; content flows straight
				// into it rather than being stored.
				impl = new DocumentImpl(documentId, parentCollection, this, 
										sequence, false);
					
				// The result of next is not checked; processOutputSequence then runs on whatever
				// the result set holds.
				rs.next();
				rs.processOutputSequence(sequence);

			} catch (java.lang.Exception ioe) {
				throw(new BusinessObjectException(ioe)); 
			} finally {
				closeStatement(ps);
				closeConnection(cxn);
			}
		}
		return(impl);
	}
	//}}} End loadDocument

	//{{{ loadDocuments(); - PIPE OPERATIONS
	/** load multiple streaming documents
	 *
	 *	@param Collection parentCollection - parent collection to search in
	 *	@param String[] documentID - document ID's to search for
	 *	@param HashMap context - a HashMap the fields that represent properties 
	 *							for the documents returned from this method
	 *
	 *	@return DataReport instance which packages the results along with any
	 *	metadata the server returns along with those results (such as notices
	 *	about corrupt/missing documents/
	 */
	public final DataReport loadDocuments(Collection parentCollection, 
			String[] documentID, HashMap context) throws BusinessObjectException {
		final int docCount = documentID.length;
		final String dbID = parentCollection.getParentDatabase().getId();
		final String collID = parentCollection.getId();
		Statement ps = null;
		Connection cxn = null;
		
		DataReport report = null;
		
		// The try encloses the lock, so a failure anywhere closes both statement and connection
		// before the error is rethrown.
		try {
			synchronized(LOCK_CONNECTION) {
				cxn = getPeerConnection(this);
				ps = cxn.createStatement();

				//set the documentID's as uris in the query
				String uri;
				// The URIs form one sequence variable in array order.
				for(int i=0; i < docCount; i++) {
					uri = constructURI(dbID, collID, documentID[i]);
					if(i == 0) {
						ps.setStringVariable("document-uri",uri);
					} else {
						ps.addStringVariable("document-uri",uri);
					}
				}
		
				// set the error report level
				final boolean stopOnError = 
					((Boolean)context.get("stopOnError")).booleanValue();

				final String stopOnErrorFlag = (stopOnError ? "errors_only" : "nothing");
				ps.setQueryOption(QueryOption.ERROR_REPORT_LEVEL, stopOnErrorFlag);
	
				final String[] vars = {Integer.toString(docCount) };
				// The template receives the document count.
				final String query = m_prepareQuery.prepare("read-document_streams", vars, null);

				final ResultSet rs = ps.execute(query);
				assert rs != null : "Error: the result set should not be NULL.";

				final boolean pipe = ((Boolean)context.get(Collection.FIELD_PIPE_ONLY)).booleanValue();

				// In pipe mode a DMWorker writes the documents into the caller's pipes on a
				// processor thread. It needs LOCK_CONNECTION, so it runs only after this method
				// leaves the synchronized block; it takes over the connection and logs it off. The
				// report stays null.
				if(pipe) {
					m_processor.execute( new DMWorker(rs, context, cxn) );
				} else {
					// Otherwise the contents are read now; the statement is left open and stored
					// in the context for the caller, and the connection is closed here.
					report = getDocumentStreamsFromResultSet(rs, parentCollection);
					context.put(Collection.FIELD_STATEMENT_REF, ps);
					closeConnection(cxn);
				}
			} // synch
		} catch (Exception ioe) {
			closeStatement(ps);
			closeConnection(cxn);
			throw new BusinessObjectException(ioe); 
		} // catch
	
		return(report);
	}
    /**
     * Loads a Document object from the database.
     * 
     * @param parentCollection the collection in which the document is stored
     * @param documentId the id of the document
     * @return the document
     * @exception BusinessObjectException
     */
    public final Document loadDocument(Collection parentCollection, String documentId, boolean isBinary, ContentHandler handler) throws BusinessObjectException {
        final String uri = constructURI(parentCollection.getParentDatabase().getId(), parentCollection.getId(), documentId);
        final String[] vars = { uri };
        Statement ps = null;
        Connection cxn = null;

        final String query = m_prepareQuery.prepare("read-document", vars, null);
        Document documentObject = null;

        synchronized (LOCK_CONNECTION) {
            try {
                cxn = getPeerConnection(this);
                ps = cxn.createStatement();

                final ResultSetImpl rs = (ResultSetImpl) ps.execute(query);
                assert rs != null : "Error: the result set should not be NULL.";

                // The handler is the document's destination; content is pushed into it while the
                // statement is open.
                documentObject = new DocumentImpl(documentId, parentCollection, this, handler, false);
                rs.next();
                rs.process(handler);
            } catch (Exception ioe) {
                throw new BusinessObjectException(ioe);
            } finally {
                closeStatement(ps);
                closeConnection(cxn);
            }
        } // end synchronized block

        return documentObject;
    }

    /**
     * Loads an Adapter object from the database
     * 
     * @param adapterId
     * @return the adapter
     * @exception BusinessObjectException
     */
    public Adapter loadAdapter(String adapterId) throws BusinessObjectException {
        final String query = m_prepareQuery.prepare("read-adapter");
        Statement ps = null;
        Connection cxn = null;
        AdapterImpl adapterObject = null;

        synchronized (LOCK_CONNECTION) {
            try {
                cxn = getPeerConnection(this);
                ps = cxn.createStatement();
                ps.setVariable("name", "xs:string", adapterId);
                final ResultSet rs = ps.execute(query);
                assert rs != null : "Error: the result set should not be NULL.";

                // Same pattern as loadUser; a missing adapter is reported with its name.
                final AdapterDescriptor dataObject = DataObjectFactory.createAdapterDescriptor(rs);
                logDataObject(query, dataObject);

                adapterObject = new AdapterImpl(adapterId, this);
                adapterObject.setDataObject(dataObject);
            } catch (ResultNotReturnedException rnre) {
                StringBuffer args = new StringBuffer("No Adapter found with name: ");
                args.append(adapterId);
                rnre.setArguments(args.toString());
                throw new BusinessObjectException(rnre);
            } catch (XQLException xe) {
                throw new BusinessObjectException(xe);
            } finally {
                closeStatement(ps);
                closeConnection(cxn);
            }
        } // end synchronized block

        return adapterObject;
    }

    /**
     * Loads configuration from the server
     * 
     * @return the list of configurations
     * @exception BusinessObjectException
     */
    public final TypedArrayList loadConfigurations() throws BusinessObjectException {
        Statement ps = null;
        Connection cxn = null;
        final String query = m_prepareQuery.prepare("read-configuration-settings");
        final TypedArrayList list = new TypedArrayList(Configuration.class);

        synchronized (LOCK_CONNECTION) {
            try {
                cxn = getPeerConnection(this);
                ps = cxn.createStatement();
                ResultSet rs = ps.execute(query);
                assert rs != null : "Error: the result set should not be NULL.";

                // Parse the stream into a configuration object
                ConfigurationSettings dataObject = DataObjectFactory.createConfigurationSettings(rs);
                logDataObject(query, dataObject);
                // Each Root holds one or more configuration items.
                Root[] roots = dataObject.getRoot();

                // For each of the parsed configuration items in the root
                // we will need
                // - the ConfigurationProperties Object that holds the properties of each
                // configuration item
                // - A Configuration object that will hold the properties
                // - A ConfigurationProxy object that will dispatch calls to the db and return
                // the appropriate Configuration object.

                try {
                    for (int i = 0, len = roots.length; i < len; i++) {
                        ByteArrayOutputStream outputstream = new ByteArrayOutputStream();
                        PrintWriter writer = new PrintWriter(outputstream);
                        // Each Root is marshalled back to XML and handed to ConfigurationParser,
                        // which reads from an InputSource.
                        roots[i].marshal(writer);
                        ConfigurationParser cp = new ConfigurationParser(new InputSource(new ByteArrayInputStream(outputstream.toByteArray())));

                        List listProperties = cp.getListOfConfigurationProperties();
                        int size = listProperties.size();
                        for (int j = 0; j < size; j++) {

                            // Take the ConfigurationProperties parsed from the Root; its
                            // composite id becomes the id of the configuration.
                            ConfigurationProperties cpObj = (ConfigurationProperties) listProperties.get(j);

                            // Ids are lowercased, so two items that differ only in letter case get
                            // the same id.
                            String compositeID = cpObj.getCompositeId().toLowerCase();

                            // Create a Configuration Object, which will be the TAPI Object
                            // Set the ID of this object to CompositeID from the Root, and the
                            // DataManager
                            ConfigurationImpl configObj = new ConfigurationImpl(compositeID, this);

                            // Create a Proxy that represents this configuration
                            ConfigurationProxy configProxy = new ConfigurationProxy(compositeID, configObj);
                            configProxy.setDataManager(this);

                            // Set the Configuration Properties and the Configuration Settings
                            // on the
                            // TAPI object.
                            configObj.setProperties(cpObj);
                            // Every item shares the one settings data object; saveConfiguration
                            // sends that whole object back.
                            configObj.setDataObject(dataObject);

                            // Add the Configuration Proxy into the List that that will be
                            // returned
                            list.add(configProxy);
                        }
                    }

                } catch (ConfigurationParserException cpe) {
                    throw new BusinessObjectException(new ParsingFailedException(cpe));
                }

                // Keep any warnings that may have surfaced.
                m_listWarnings.put(list, new BusinessObjectWarning(rs.getWarnings()));
            }catch (MarshalException ioe) {
                throw new BusinessObjectException(ioe);
            } catch (ValidationException ioe) {
                throw new BusinessObjectException(ioe);
            }catch (XQLException xe) {
                throw new BusinessObjectException(xe);
            } finally {
                closeStatement(ps);
                closeConnection(cxn);
            }
        } // end synchronized block

        return list;
    }

    /**
     * Loads a Path-Alias object from the database
     * 
     * @param pathAliasId
     * @return the path-alias
     * @exception BusinessObjectException
     */
    public PathAlias loadPathAlias(String pathAliasId) throws BusinessObjectException {
        final String query = m_prepareQuery.prepare("read-path-alias");
        Statement ps = null;
        Connection cxn = null;
        PathAliasImpl pathAliasObject = null;

        synchronized (LOCK_CONNECTION) {
            try {
                cxn = getPeerConnection(this);
                ps = cxn.createStatement();
                ps.setVariable("pathAliasId", "xs:string", pathAliasId);
                final ResultSet rs = ps.execute(query);
                assert rs != null : "Error: the result set should not be NULL.";

                // Same pattern as loadUser; a missing alias is reported with its id.
                final PathaliasDescriptor dataObject = DataObjectFactory.createPathaliasDescriptor(rs);
                logDataObject(query, dataObject);

                pathAliasObject = new PathAliasImpl(pathAliasId, this);
                pathAliasObject.setDataObject(dataObject);
            } catch (ResultNotReturnedException rnre) {
                StringBuffer args = new StringBuffer("No Path-Alias found with id: ");
                args.append(pathAliasId);
                rnre.setArguments(args.toString());
                throw new BusinessObjectException(rnre);
            } catch (XQLException xe) {
                throw new BusinessObjectException(xe);
            } finally {
                closeStatement(ps);
                closeConnection(cxn);
            }
        } // end synchronized block

        return pathAliasObject;
    }

    /**
     * Loads the contents of a ValidatingDocument
     * 
     * @param validatingDocument
     * @return an InputStream consisting of the contents of the document
     * @exception BusinessObjectException
     */
    public final InputStream loadValidatingDocument(final ValidatingDocument validatingDocument) throws BusinessObjectException {
        // The validating document supplies its own full URI, so no collection is needed.
        final String[] vars = { validatingDocument.getDocumentURI() };

        final String query = m_prepareQuery.prepare("read-document", vars, null);
        Statement ps = null;
        Connection cxn = null;

        InputStream is = null;

        synchronized (LOCK_CONNECTION) {
            try {
                cxn = getPeerConnection(this);
                ps = cxn.createStatement();
                ResultSet rs = ps.execute(query);
                assert rs != null : "Error: the result set should not be NULL.";

                is = processResultSet(query, rs, false);

            } catch (XQLException xe) {
                throw new BusinessObjectException(xe);
            } finally {
                closeStatement(ps);
                closeConnection(cxn);
            }
        } // end synchronized block

        // An empty reply is an error here. The stream is returned after the statement and
        // connection have been closed in finally.
        return is;
    }

    /**
     * Used for loading session objects for the database
     * 
     * @param sessionId
     * @return the Session
     * @exception BusinessObjectException
     */
    public Session loadSession(final String sessionId) throws BusinessObjectException {
        final String query = m_prepareQuery.prepare("read-session");
        Connection cxn = null;
        Statement ps = null;
        SessionImpl session = null;

        synchronized (LOCK_CONNECTION) {
            try {
                cxn = getPeerConnection(this);
                ps = cxn.createStatement();

                // The type xs:string? also allows an empty sequence.
                ps.setVariable("session-id", "xs:string?", sessionId);
                final ResultSet rs = ps.execute(query);
                assert rs != null : "Error: the result set should not be NULL.";

                final TypedArrayList list = DataManagerListBuilder.buildSessionList(rs, this, query);
                // Exactly one match is required: more than one gives
                // MultipleSessionsForIdException and none gives NoSessionFoundException, both
                // carrying the id.
                if (list.size() != 1) {
                    if (list.size() > 1) {
                        final MultipleSessionsForIdException msfie = new MultipleSessionsForIdException();
                        msfie.setArguments(sessionId);
                        throw new BusinessObjectException(msfie);
                    } else {
                        final NoSessionFoundException nsfe = new NoSessionFoundException();
                        nsfe.setArguments(sessionId);
                        throw new BusinessObjectException(nsfe);
                    } // end if-else
                } // end if-else

                session = (SessionImpl) list.get(0);
            } catch (XQLException xe) {
                throw new BusinessObjectException(xe);
            } finally {
                closeStatement(ps);
                closeConnection(cxn);
            }
        } // end synchronized block

        return session;
    }

    /**
     * Used for loading transaction objects for the database
     * 
     * @param transactionId
     * @return the Transaction
     * @exception BusinessObjectException
     */
    public final Transaction loadTransaction(String transactionId) throws BusinessObjectException {
        final String query = m_prepareQuery.prepare("read-transaction");
        Statement ps = null;
        Connection cxn = null;
        TransactionImpl trans = null;

        synchronized (LOCK_CONNECTION) {
            try {
                cxn = getPeerConnection(this);
                ps = cxn.createStatement();
                ps.setVariable("transaction-id", "xs:string", transactionId);

                final ResultSet rs = ps.execute(query);
                assert rs != null : "Error: the result set should not be NULL.";

                final TypedArrayList list = DataManagerListBuilder.buildTransactionList(rs, this, query);
                // Exactly one match is required, with the same two errors as for sessions.
                if (list.size() != 1) {
                    if (list.size() > 1) {
                        final MultipleTransactionsForIdException mtfie = new MultipleTransactionsForIdException();
                        mtfie.setArguments(transactionId);
                        throw new BusinessObjectException(mtfie);
                    } else {
                        final NoTransactionFoundException ntfe = new NoTransactionFoundException();
                        ntfe.setArguments(transactionId);
                        throw new BusinessObjectException(ntfe);
                    } // end if-else
                } // end if-else

                trans = (TransactionImpl) list.get(0);
            } catch (XQLException xe) {
                throw new BusinessObjectException(xe);
            } finally {
                closeStatement(ps);
                closeConnection(cxn);
            }
        } // end synchronized block

        return trans;
    }

    /**
     * Used for loading Backup object from the database
     * 
     * 
     * @return the Backup
     * @exception BusinessObjectException
     */
    public final BackupInstruction loadBackupInstruction() throws BusinessObjectException {
        Statement ps = null;
        Connection cxn = null;
        BackupInstructionImpl backup = null;

        synchronized (LOCK_CONNECTION) {
            try {

                cxn = getPeerConnection(this);
                ps = cxn.createStatement();
                // No template: the query calls list-server-backup in the namespace bound to root.
                String query = "declare namespace x = 'root'; x:list-server-backup()";

                ResultSet rs = ps.execute(query);

                final BackupDescriptor dataObject = DataObjectFactory.createBackupDescriptor(rs);
                logDataObject(query, dataObject);

                // The instruction is named after the descriptor and gets this manager both through
                // the constructor and through the setter.
                backup = new BackupInstructionImpl(dataObject.getName(), this);
                backup.setDataObject(dataObject);
                backup.setDataManager(this);

            } catch (Exception e) {
                throw new BusinessObjectException(e);
            } finally {
                closeStatement(ps);
                closeConnection(cxn);
            }
        } // end synchronized block

        return backup;
    }

    /**
     * loadList from xql
     * 
     * @param listType
     * @return the list
     * @exception BusinessObjectException
     */
    public TypedArrayList loadList(int listType) throws BusinessObjectException {
        // The code selects a template through DataManagerListBuilder; the same code picks the
        // builder below.
        String query = m_prepareQuery.prepare(DataManagerListBuilder.getListQuery(new Integer(listType)));
        Statement ps = null;
        Connection cxn = null;
        TypedArrayList list;

        // This default is kept if the level is never read; it is only restored for transaction
        // lists.
        int oldTrxIsolation = 2;
        synchronized (LOCK_CONNECTION) {
            try {

                switch (listType) {
                case 10: // sessions
                    // Session lists use the main connection, so they run in the logged-on session;
                    // this connection is left open below.
                    cxn = m_xqlConnection;
                    oldTrxIsolation = cxn.getTransactionIsolation();
                    break;
                default:
                    cxn = DataManager.getPeerConnection(this);
                    oldTrxIsolation = cxn.getTransactionIsolation();
                    break;
                } // end switch

                ps = cxn.createStatement();
                switch (listType) {
                case 11: // transactions
                    // Transaction lists run at isolation level 0; the earlier level is put back in
                    // finally.
                    cxn.setTransactionIsolation(0);
                    break;
                }

                ResultSet rs = ps.execute(query);
                assert rs != null : "Error: the result set should not be NULL.";

                switch (listType) {
                // Codes: 1 and 15 users, 2 groups, 3 databases, 4 adapters, 13 path aliases, 5
                // data sources, 9 locks, 10 sessions, 11 transactions; any other code is refused
                // with UnknownListTypeException.
                case 1:
                    list = DataManagerListBuilder.buildUserList(rs, this, query);
                    break;
                case 2:
                    list = DataManagerListBuilder.buildGroupList(rs, this, query);
                    break;
                case 3:
                    list = DataManagerListBuilder.buildDatabaseList(rs, this, query);
                    break;
                case 4:
                    list = DataManagerListBuilder.buildAdapterList(rs, this, query);
                    break;
                case 13:
                    list = DataManagerListBuilder.buildPathAliasList(rs, this, query);
                    break;
                case 5:
                    list = DataManagerListBuilder.buildDataSourceList(rs, null, this, query);
                    break;
                case 9:
                    list = DataManagerListBuilder.buildLockList(rs, this, query);
                    break;
                case 10:
                    list = DataManagerListBuilder.buildSessionList(rs, this, query);
                    break;
                case 11:
                    list = DataManagerListBuilder.buildTransactionList(rs, this, query);
                    break;
                case 15:
                    list = DataManagerListBuilder.buildUserList(rs, this, query);
                    break;
                default: {
                    final UnknownListTypeException ulte = new UnknownListTypeException();
                    ulte.setArguments(listType);
                    throw new BusinessObjectException(ulte);
                }
                }// end switch

                // Warnings are kept only when present, so getListWarning returns null for a list
                // without warnings.
                if (ps.getWarnings() != null)
                    m_listWarnings.put(list, new BusinessObjectWarning(ps.getWarnings()));

            } catch (XQLException xe) {
                throw new BusinessObjectException(xe);
            } finally {
                switch (listType) {
                case 11:
                    try {
                        cxn.setTransactionIsolation(oldTrxIsolation);
                    } catch (Exception e) {
                        // failure to restore the isolation level is ignored
                    }
                    break;
                }
                closeStatement(ps);
                switch (listType) {
                case 10:
                    // the shared session connection stays open
                    break;
                default:
                    closeConnection(cxn);
                    break;
                } // end switch
            } // end try-catch-finally
        } // end synchronized block

        return list;
    }

    /**
     * LoadList for a specific BO
     * 
     * @param listType
     * @param parent a BO type
     * @return the list
     * @exception BusinessObjectException
     */
    public final TypedArrayList loadList(int listType, BusinessObject parent) throws BusinessObjectException {
        String query = m_prepareQuery.prepare(DataManagerListBuilder.getListQuery(new Integer(listType)));
        Statement ps = null;
        Connection cxn = null;
        TypedArrayList list;

        synchronized (LOCK_CONNECTION) {
            try {

                // Code 8 lists the documents of a collection; the parent must be a Collection,
                // whose URI is written into the query text.
                if (listType == 8) { // documents in a collection
                    cxn = DataManager.getPeerConnection(this);
                    ps = cxn.createStatement();

                    query = setCollectionURIInQuery(query, parent);
                    final ResultSet rs = ps.execute(query);
                    rs.next(); // pull the document off the ResultSet
                    // With debug output the list is copied, logged and parsed from the bytes with
                    // a SAX parser; otherwise the result set feeds the handler directly. Both give
                    // one DocumentProxy per listed document.
                    if (PRINT_QUERY_RESULTS) {
                        final byte[] b = StreamHelper.copy(rs.getBinaryStream());
                        logResults(query, b);

                        final InputStream stream = new ByteArrayInputStream(b);
                        list = parseDocumentListStream(stream, (Collection) parent, this);
                    } else
                        list = parseDocumentListStream(rs, (Collection) parent, this);
                } else {
                    cxn = DataManager.getPeerConnection(this);
                    ps = cxn.createStatement();

                    // Other codes bind the parent id; code 5 also needs the parent to be an
                    // Adapter.
                    final String parentID = parent.getId();
                    ps.setVariable("parent", "xs:string", parentID);
                    ResultSet rs = ps.execute(query);
                    assert rs != null : "Error: the result set should not be NULL.";

                    switch (listType) {
                    case 5:
                        list = DataManagerListBuilder.buildDataSourceList(rs, (Adapter) parent, this, query);
                        break;
                    case 15:
                        list = DataManagerListBuilder.buildUserList(rs, this, query);
                        break;
                    case 6:
                        list = DataManagerListBuilder.buildCollectionListByDatabase(rs, this, parentID);
                        break;
                    case 16:
                        list = DataManagerListBuilder.buildCollectionListByDatasource(rs, this, parentID);
                        break;
                    default: {
                        final UnknownListTypeException ulte = new UnknownListTypeException();
                        ulte.setArguments(listType);
                        throw new BusinessObjectException(ulte);
                    }
                    } // end switch
                } // end if-else

                if (ps.getWarnings() != null)
                    m_listWarnings.put(list, new BusinessObjectWarning(ps.getWarnings()));

            } catch (IOException ioe) {
                throw new BusinessObjectException(ioe);
            } catch (XQLException xe) {
                throw new BusinessObjectException(xe);
            } finally {
                closeStatement(ps);
                closeConnection(cxn);
            }
        } // end synchronized block

        return list;
    }

    /**
     * Deletes the given user on the server.
     * 
     * @param user the User to be deleted
     * @exception BusinessObjectException
     */
    public void deleteUser(final User user) throws BusinessObjectException {
        final String query = m_prepareQuery.prepare("drop-user");
        Statement ps = null;
        Connection cxn = null;

        synchronized (LOCK_CONNECTION) {
            try {
                cxn = getPeerConnection(this);
                ps = cxn.createStatement();
                // Users are dropped by id; warnings go on the user object.
                ps.setVariable("user-id", "xs:string", user.getId());
                if (PRINT_QUERY_RESULTS) {
                    ps.execute(query);
                    drainToCheckForException(ps.getResultSet(), query);
                } else
                    ps.executeUpdate(query);
                addWarningToBusinessObject(ps, user);
            } catch (XQLException xe) {
                throw new BusinessObjectException(xe);
            } finally {
                closeStatement(ps);
                closeConnection(cxn);
            }
        } // end synchronized block
    }

    /**
     * Deletes the given group on the server.
     * 
     * @param group the Group to be deleted
     * @exception BusinessObjectException
     */
    public void deleteGroup(final Group group) throws BusinessObjectException {
        final String query = m_prepareQuery.prepare("drop-group");
        Statement ps = null;
        Connection cxn = null;

        synchronized (LOCK_CONNECTION) {
            try {
                cxn = getPeerConnection(this);
                ps = cxn.createStatement();

                ps.setVariable("name", "xs:string", group.getId());

                if (PRINT_QUERY_RESULTS) {
                    ps.execute(query);
                    drainToCheckForException(ps.getResultSet(), query);
                } else
                    ps.executeUpdate(query);
                addWarningToBusinessObject(ps, group);

            } catch (XQLException xe) {
                throw new BusinessObjectException(xe);
            } finally {
                closeStatement(ps);
                closeConnection(cxn);
            }
        } // end synchronized block
    }

    /**
     * Deletes the given database on the server.
     * 
     * @param database the Database to be deleted
     * @exception BusinessObjectException
     */
    public void deleteDatabase(final Database database) throws BusinessObjectException {
        final String query = m_prepareQuery.prepare("delete-database");
        Statement ps = null;
        Connection cxn = null;

        synchronized (LOCK_CONNECTION) {
            try {
                cxn = getPeerConnection(this);
                ps = cxn.createStatement();
                ps.setVariable("name", "xs:string", database.getId());

                if (PRINT_QUERY_RESULTS) {
                    ps.execute(query);
                    drainToCheckForException(ps.getResultSet(), query);
                } else
                    ps.executeUpdate(query);
                // Variables are cleared after the update; the warnings are then read from the same
                // statement.
                ps.clearVariables();
                addWarningToBusinessObject(ps, database);

            } catch (XQLException xe) {
                throw new BusinessObjectException(xe);
            } finally {
                closeStatement(ps);
                closeConnection(cxn);
            }
        } // end synchronized block
    }

    /**
     * Deletes the given collection of a database on the server.
     * 
     * @param parentDatabase
     * @param collection the Collection to be deleted
     * @exception BusinessObjectException
     */
    public void deleteCollection(final Database parentDatabase, final Collection collection) throws BusinessObjectException {
        final String query = m_prepareQuery.prepare("delete-collection");
        Statement ps = null;
        Connection cxn = null;

        synchronized (LOCK_CONNECTION) {
            try {
                cxn = getPeerConnection(this);
                ps = cxn.createStatement();
                // The collection is named by its URI under the database passed in, not under
                // collection.getParentDatabase.
                ps.setVariable("name", "xs:string", DataManager.constructURI(parentDatabase.getId(), collection.getId(), null));

                if (PRINT_QUERY_RESULTS) {
                    ps.execute(query);
                    drainToCheckForException(ps.getResultSet(), query);
                } else
                    ps.executeUpdate(query);
                addWarningToBusinessObject(ps, collection);

            } catch (XQLException xe) {
                throw new BusinessObjectException(xe);
            } finally {
                closeStatement(ps);
                closeConnection(cxn);
            }
        } // end synchronized block
    }
	/**
	* Delete the DataSource from the Adapter's list of data sources. The data source is
	* identified by the DataSource's ID.
	*
	* @param dataSource will be deleted.
	*/
	public void deleteDataSource(com.drabenix.tlapi.boa.DataSource dataSource) throws BusinessObjectException
	{
		String query;
		query = m_prepareQuery.prepare("delete-datasource");

		//----------------------------------------------------------------------------------
		// Execute query.
		//----------------------------------------------------------------------------------
		Statement ps = null;
		Connection cxn = null;
		synchronized (LOCK_CONNECTION)
		{
			try
			{
				cxn = getPeerConnection(this);
				ps = cxn.createStatement();
				ps.setVariable("name", "xs:string", dataSource.getId());
				// Data sources are deleted within their parent adapter.
				ps.setVariable("parent", "xs:string", dataSource.getParentAdapter().getId());

				//----------------------------------------------------------------------------------
				// Process result set.
				//----------------------------------------------------------------------------------
				if (PRINT_QUERY_RESULTS)
				{
					ps.execute(query);
					drainToCheckForException(ps.getResultSet(), query);
				}
				else
				{
					ps.executeUpdate(query);
				}
				addWarningToBusinessObject(ps, dataSource);
			}
			catch (XQLException xe)
			{
				throw new BusinessObjectException(xe);
			}
			finally
			{
				closeStatement(ps);
				closeConnection(cxn);
			}
		}
	}
	/**
	* Delete the particular document from the collection. The id for the document is used to identify
	* the document.
	* @param document The document object to be deleted.
	*/
	public void deleteDocument(Collection parentCollection, Document document) throws BusinessObjectException
	{
		try
		{
			String uri = constructURI(parentCollection.getParentDatabase().getId(), parentCollection.getId(), document.getId());
			String [] vars = new String[]{ uri };
			String query = m_prepareQuery.prepare("delete-document", vars, null);

			synchronized (LOCK_CONNECTION)
			{
				Statement ps = null;
				Connection cxn = null;
				try
				{
					cxn = getPeerConnection(this);
					ps = cxn.createStatement();
					// The URI is both placed in the template text and bound as document-uri.
					ps.setVariable("document-uri", "xs:string", uri);
					if (PRINT_QUERY_RESULTS)
					{
						ps.execute(query);
						drainToCheckForException(ps.getResultSet(), query);
					}
					else
					{
						ps.executeUpdate(query);
					}
					// Warnings go on the collection, not on the deleted document.
					addWarningToBusinessObject(ps, parentCollection);
				}
				catch (XQLException xe)
				{
					throw new BusinessObjectException(xe);
				}
				finally
				{
					closeStatement(ps);
					closeConnection(cxn);
				}
			}
		}
		catch (java.lang.ClassCastException cce)
		{
			throw new BusinessObjectException(new ImplRequiredException(cce));
		}
	}

	/**
	* Multi delete the documents. Returns an empty report if no documents are given.
	* @param context Parameters for this method. HashMap containing command arguments.
	*/
	public final DataReport deleteDocuments(
			Document[] document,
			Collection parentCollection,
			HashMap context)
			throws BusinessObjectException
	{
		DataReport report = null;

		if (document == null || document.length == 0)
		{
			// Return empty data report.
			return new DataReport(new Document[0], new DataReport.ErrorReport());
		}
		else
		{
			int docCount = document.length;
			Statement ps = null;
			Connection cxn = null;

			synchronized (LOCK_CONNECTION)
			{
				try
				{
					cxn = getPeerConnection(this);
					ps = cxn.createStatement();
					String dbID = parentCollection.getParentDatabase().getId();
					String collID = parentCollection.getId();
					String uri;
					for (int i = 0; i < docCount; i++)
					{
						// The first URI replaces any earlier value and the rest are appended,
						// giving one sequence in array order.
						uri = constructURI(dbID, collID, document[i].getId());
						// If this is the first document delete, don't append to the string,
						// just set it.
						if (i == 0)
							ps.setStringVariable("document-uri", uri);
						else
							ps.addStringVariable("document-uri", uri);
					}
					boolean stopOnError = ((Boolean) context.get("stopOnError")).booleanValue();
					String stopOnErrorFlag = stopOnError ? "errors_only" : "nothing";
					ps.setQueryOption(QueryOption.ERROR_REPORT_LEVEL, stopOnErrorFlag);
					String[] vars = new String[] { Integer.toString(docCount) };
					String query = m_prepareQuery.prepare("delete-documents", vars, null);
					ResultSet rs = ps.execute(query);					
					// Each status row maps to a Boolean in document order, with failures recorded
					// at their index.
					report = processResultSetDelete(rs);
					addWarningToBusinessObject(ps, parentCollection);
				}
				catch (XQLException xe)
				{
					throw new BusinessObjectException(xe);
				}
				finally
				{
					closeStatement(ps);
					closeConnection(cxn);
				}
			}
			return (report != null) ? report : new DataReport(new Boolean[docCount], new DataReport.ErrorReport()).init();
		}
	}

	/**
	* Deletes all of the documents from the collection
	*/
	public final void deleteAllDocuments(Collection parentCollection) throws BusinessObjectException
	{
		Statement ps = null;
		Connection cxn = null;
		
		String collectionURI = constructURI(parentCollection.getParentDatabase().getId(), parentCollection.getId(), null);
		// The two-argument prepare is given null, so nothing is substituted; the collection URI is
		// bound as name.
		String query = m_prepareQuery.prepare("delete-all-documents", null);

		synchronized (LOCK_CONNECTION)
		{
			try
			{
				cxn = getPeerConnection(this);
				ps = cxn.createStatement();
				ps.setVariable("name", "xs:string", collectionURI);		
				if (PRINT_QUERY_RESULTS)
				{
					ps.execute(query);
					drainToCheckForException(ps.getResultSet(), query);
				}
				else
				{
					ps.executeUpdate(query);
				}
				addWarningToBusinessObject(ps, parentCollection);
			}
			catch (Exception e)
			{
				throw new BusinessObjectException(e);
			}
			finally
			{
				closeStatement(ps);
				closeConnection(cxn);
			}
		}
	}

	/**
	 * Determine if a collection contains a particular document.
	 */
	public final boolean containsDocument(Collection parentCollection, String documentId) throws BusinessObjectException
	{
		Statement ps = null;
		Connection cxn = null;
		boolean containsDocument = false;

		String documentURI = constructURI(parentCollection.getParentDatabase().getId(), parentCollection.getId(), documentId);
		ResultSet rs;
		String query = m_prepareQuery.prepare("contains-document", null);

		synchronized (LOCK_CONNECTION)
		{
			try
			{
				cxn = getPeerConnection(this);
				ps = cxn.createStatement();
				ps.setVariable("document-uri", "xs:string", documentURI);
				rs = ps.execute(query);
				assert rs != null : "Error: the result set should not be NULL.";
				// An empty reply is an error.
				InputStream inputStream = processResultSet(query, rs, false);

				//----------------------------------------------------------------------------------
				// Add Warnings to the DataManager and close all open objects.
				//----------------------------------------------------------------------------------
				addWarningToBusinessObject(ps, parentCollection);
				
				// The value follows an eight-character opening tag.
				String rawReturnValue = StreamHelper.copyToString(inputStream);
				// For a reply of <result>true</result>, the text from index 8 up to the next < is
				// true. Boolean.valueOf gives false for anything but true in any letter case, and
				// a reply without a later < makes substring throw.
				String returnValue = rawReturnValue.substring(8, rawReturnValue.indexOf('<', 8));
				containsDocument = ((Boolean)Boolean.valueOf(returnValue)).booleanValue();
			}
			catch (java.io.IOException e)
			{
				throw new BusinessObjectException(e);
			}
			catch (XQLException e)
			{
				throw new BusinessObjectException(e);
			}
			catch (ClassCastException e)
			{
				throw new BusinessObjectException(new ImplRequiredException(e));
			}
			finally
			{
				closeStatement(ps);
				closeConnection(cxn);
			}
		}
		return containsDocument;
	}

	/**
	* Not supported; does nothing.
	*/
	public void deleteAdapter()
	{
	}

	/**
	* Remove a path alias from the Adapter's list of path aliases. The path alias
	* is identified by the pathAlias's ID.
	*
	* @param pathAlias will be deleted.
	*/
	public void deletePathAlias(PathAlias pathAlias) throws BusinessObjectException
	{
		String query;
		query = m_prepareQuery.prepare("delete-path-alias");

		//----------------------------------------------------------------------------------
		// Execute query.
		//----------------------------------------------------------------------------------
		Statement ps = null;
		Connection cxn = null;
		synchronized (LOCK_CONNECTION)
		{
			try
			{
				cxn = getPeerConnection(this);
				ps = cxn.createStatement();
				// Aliases are deleted by id; warnings go on the alias object.
				ps.setVariable("pathAliasId", "xs:string", pathAlias.getId());

				//----------------------------------------------------------------------------------
				// Process result set.
				//----------------------------------------------------------------------------------
				if (PRINT_QUERY_RESULTS)
				{
					ps.execute(query);
					drainToCheckForException(ps.getResultSet(), query);
				}
				else
				{
					ps.executeUpdate(query);
				}
				addWarningToBusinessObject(ps, pathAlias);
			}
			catch (XQLException xe)
			{
				throw new BusinessObjectException(xe);
			}
			finally
			{
				closeStatement(ps);
				closeConnection(cxn);
			}
		}
	}

	/**
	* Add the group(s) to the user object. The groups groupId is used to identify the group
	*
	* @param user The user object.
	* @param groups The list of group objects to be added
	*/
	public void addGroupsToUser(User user, TypedArrayList groups) throws BusinessObjectException
	{
		String query;
		query = m_prepareQuery.prepare("add-group-to-user");

		//----------------------------------------------------------------------------------
		// Execute query.
		//----------------------------------------------------------------------------------
		PreparedStatement ps = null;
		Connection cxn = null;
		synchronized (LOCK_CONNECTION)
		{
			try
			{
				cxn = getPeerConnection(this);
				// A prepared statement lets the group ids be appended as one sequence variable;
				// with an empty list the groups variable is never bound.
				ps = cxn.createPreparedStatement(query);
				ps.setVariable("user-id", "xs:string", user.getId());
				String id;
				for (int i=0; i< groups.size(); i++)
				{
					id = ((Group)groups.get(i)).getId();
					ps.addVariable("groups", "xs:string*", id);
				}

				//----------------------------------------------------------------------------------
				// Process result set.
				//----------------------------------------------------------------------------------
				if (PRINT_QUERY_RESULTS)
				{
					ps.execute();
					drainToCheckForException(ps.getResultSet(), query);
				}
				else
				{
					ps.executeUpdate();
				}
				addWarningToBusinessObject(ps, user);
			}
			catch (XQLException xe)
			{
				throw new BusinessObjectException(xe);
			}
			finally
			{
				closeStatement(ps);
				closeConnection(cxn);
			}
		}
	}

	/**
	* Remove the groups from the user. The group id is used to identify the group.
	*
	* @param user The user object.
	* @param groupIds The ids of the groups to be removed
	*/
	public final void removeGroupsFromUser(User user, String[] groupIds) throws BusinessObjectException
	{
		// if one of the groups fails to be removed (because the user isn't a member) still try to
		// remove the others, hold on to the first failure and report it at the end
		// to do: could make synchronize a little more efficient by locking the entire method and not
		// call removeGroupFromUser() once per group.
		BusinessObjectException boe = null;
		for (int i = 0; i < groupIds.length; i++)
		{
			try
			{
				removeGroupFromUser(user, groupIds[i]);
			}
			catch (BusinessObjectException bobx)
			{
				if (boe == null)
				{
					boe = bobx;
				}
			}
		}

		if (boe != null)
		{
			throw boe;
		}
	}

	private void removeGroupFromUser(User user, String groupId) throws BusinessObjectException
	{
		String query;
		// Removes a single group; removeGroupsFromUser calls this once per id, each call with its
		// own connection.
		query = m_prepareQuery.prepare("remove-group-from-user");

		//----------------------------------------------------------------------------------
		// Execute query.
		//----------------------------------------------------------------------------------
		Statement ps = null;
		Connection cxn = null;
		synchronized (LOCK_CONNECTION)
		{
			try
			{
				cxn = getPeerConnection(this);
				ps = cxn.createStatement();
				ps.setVariable("user-id", "xs:string", user.getId());
				ps.setVariable("groups", "xs:string*", groupId);

				//----------------------------------------------------------------------------------
				// Process result set.
				//----------------------------------------------------------------------------------
				if (PRINT_QUERY_RESULTS)
				{
					ps.execute(query);
					drainToCheckForException(ps.getResultSet(), query);
				}
				else
				{
					ps.executeUpdate(query);
				}
				addWarningToBusinessObject(ps, user);
			}
			catch (XQLException xe)
			{
				throw new BusinessObjectException(xe);
			}
			finally
			{
				closeStatement(ps);
				closeConnection(cxn);
			}
		}
	}

	/**
	*	kill an active session
	*/
	public final void killActiveSession(String sessionId) throws BusinessObjectException
	{
		String query;
		query = m_prepareQuery.prepare("kill-active-session");

		//----------------------------------------------------------------------------------
		// Execute query.
		//----------------------------------------------------------------------------------
		Statement ps = null;
		Connection cxn = null;
		synchronized (LOCK_CONNECTION)
		{
			try
			{
				cxn = getPeerConnection(this);
				ps = cxn.createStatement();
				// The session id is bound as an optional string.
				ps.setVariable("session-id", "xs:string?", sessionId);

				//----------------------------------------------------------------------------------
				// Process result set.
				//----------------------------------------------------------------------------------
				if (PRINT_QUERY_RESULTS)
				{
					ps.execute(query);
					drainToCheckForException(ps.getResultSet(), query);
				}
				else
				{
					ps.executeUpdate(query);
				}
			}
			catch (XQLException xe)
			{
				throw new BusinessObjectException(xe);
			}
			finally
			{
				closeStatement(ps);
				closeConnection(cxn);
			}
		}
	}

	/**
	* Adds an entity reference for either DTD or XSD validation
	* @param collection bo for the current collection
	* @param type type of the referencing document DTD or XSD
	* @param uri the resolvable uri for the document
	*/
	public final void addValidatingDocument(
		Collection collection,
		String type,
		String uri)
		throws BusinessObjectException
	{
		Statement ps = null;
		Connection cxn = null;

		// obtain the query
		String query;
		// Only the exact type schema selects the XSD template; any other value selects the DTD
		// one.
		if (type.equals("schema"))
		{
			query = m_prepareQuery.prepare("add-validating-xsd");
		}
		else
		{
			query = m_prepareQuery.prepare("add-validating-dtd");
		}

		// perform the operation
		synchronized (LOCK_CONNECTION)
		{
			try
			{
				cxn = getPeerConnection(this);
				ps = cxn.createStatement();
				String collectionURI = constructURI(collection.getParentDatabase().getId(), collection.getId(), null);
				ps.setVariable("uri", "xs:string", collectionURI);
				// The version variable is bound to null.
				ps.setVariable("version", "xs:integer", null);
				if (type.equals("schema"))
				{
					ps.setVariable("schema-uri", "xs:string", uri);
				}
				else
				{
					ps.setVariable("dtd-uri", "xs:string", uri);
				}
				if (PRINT_QUERY_RESULTS)
				{
					ps.execute(query);
					drainToCheckForException(ps.getResultSet(), query);
				}
				else
				{
					ps.executeUpdate(query);
				}
				addWarningToBusinessObject(ps, collection);
			}
			catch (XQLException xe)
			{
				throw new BusinessObjectException(xe);
			}
			finally
			{
				closeStatement(ps);
				closeConnection(cxn);
			}
		}
	}

	/**
	* Kill all active sessions
	*/
	public final void killAllSessions() throws BusinessObjectException
	{
		String query;
		query = m_prepareQuery.prepare("kill-active-sessions");

		//----------------------------------------------------------------------------------
		// Execute query.
		//----------------------------------------------------------------------------------
		Statement ps = null;
		synchronized (LOCK_CONNECTION)
		{
			try
			{
				// Runs on the main connection rather than a peer, and only the statement is
				// closed, so the main connection stays open.
				ps = m_xqlConnection.createStatement();

				//----------------------------------------------------------------------------------
				// Process result set.
				//----------------------------------------------------------------------------------
				if (PRINT_QUERY_RESULTS)
				{
					ps.execute(query);
					drainToCheckForException(ps.getResultSet(), query);
				}
				else
				{
					ps.executeUpdate(query);
				}
			}
			catch (XQLException xe)
			{
				throw new BusinessObjectException(xe);
			}
			finally
			{
				closeStatement(ps);
			}
		}
	}

	public final Document executeQuery(String statement, OutputSequence sequence) throws BusinessObjectException
	{
		Connection cxn = null;
		StatementImpl ps = null;
		DocumentImpl impl;
		synchronized (LOCK_CONNECTION)
		{
			try
			{
				cxn = getPeerConnection(this);
				ps = (StatementImpl)cxn.createStatement();

				//----------------------------------------------------------------------------------
				// Set the query options selected by the user.
				//----------------------------------------------------------------------------------
				Enumeration enumeration = _QueryOptions.elements();
				// Only active options are sent; the rest stay local.
				while (enumeration.hasMoreElements())
				{
					// The values of _QueryOptions are the option entries. Only active entries are
					// applied.
					AbstractQueryOptionFactory.QueryOptionEntry entry = (AbstractQueryOptionFactory.QueryOptionEntry)enumeration.nextElement();
					if (entry.isActive())
					{
						ps.setQueryOption(entry.getQueryOption(), entry.getSelection());
					}
				}

				String query;
				String version = getXQVersionSpec();
				// With version Nov2005 the text becomes xquery version Nov2005; followed directly
				// by the statement, with no space after the semicolon.
				if (version != null)
					query = new StringBuffer().append("xquery version ").append(version).append(";").append(statement).toString();
				else
					query = statement;

				// create a result bo
				ResultSetImpl rs = (ResultSetImpl)ps.execute(query);
				assert rs != null : "Error: the result set should not be NULL.";

				// With an output sequence, results are pushed into it; without one, the first
				// result's stream becomes the document's data.
				if (sequence != null)
				{
					// The statement text serves as the result document's id.
					impl = new DocumentImpl(statement, this, sequence, false);
					// is this result set open?
					if (rs.next())
						rs.processOutputSequence(sequence);
					else
						sequence.setComplete();
				}
				else
				{
					// create a result bo
					InputStream resultStream = processResultSet(statement, rs, true);
					// if we have a zero-length stream, we've got an empty result set
					boolean isEmpty =
						(resultStream instanceof ByteArrayInputStream && resultStream.available() == 0);
					// isEmpty is true only for the placeholder empty stream that processResultSet
					// returns for a result with no rows.
					impl = new DocumentImpl(statement, this, sequence, isEmpty);
					impl.setDataStream(new DocumentInputStream(resultStream));
				}				
			}
			catch (java.io.IOException ioe)
			{
				throw new BusinessObjectException(ioe);
			}
			catch (Exception xe)
			{
				throw new BusinessObjectException(xe);
			}
			finally
			{
				// The result is read whole, so the returned document needs neither the statement
				// nor the connection.
				closeStatement(ps);
				closeConnection(cxn);
			}
		}
		return impl;
	}

	public final Document executeQuery(String statement, OutputSequence sequence, QueryContext context) throws BusinessObjectException
	{
		StatementImpl ps = null;
		ResultSetImpl rs = null;
		Connection cxn = null;
		DocumentImpl impl;
		try
		{
			// No LOCK_CONNECTION block here; once connected, statements from different threads run
			// on separate peer connections without waiting for each other.
			cxn = getPeerConnection(this);
			ps = (StatementImpl)cxn.createStatement();
			Iterator boundVariable = context.getBindings();

			OutputSequenceSerializer outputSequenceSerializer = null;
			ByteArrayOutputStream byteArrayOutputStream = null;

			while (boundVariable.hasNext())
			{
				ExternalVariable currVar = (ExternalVariable) boundVariable.next();

				String stringValue;
				InputSequence inputSequence;
				SequenceType sequenceType = currVar.getType();

				// Node or multi-item values are serialized into UTF-8 text; single atomic values
				// use their string form.
				if (sequenceType.isNode() || sequenceType.mayBeMultiple())
				{
					// One serializer and buffer are reused for all such variables; reset empties
					// the buffer before the next variable.
					if (outputSequenceSerializer == null)
					{
						byteArrayOutputStream = new ByteArrayOutputStream();

						outputSequenceSerializer = new OutputSequenceSerializer(byteArrayOutputStream, "UTF-8");
					}
					else
					{
						byteArrayOutputStream.reset();
					}

					inputSequence = (InputSequence) currVar.getValue();

					// Items are written one after another with a zero byte between them: items a
					// and b give a, then 0, then b.
					do
					{
						inputSequence.storeAll(outputSequenceSerializer, 0);

						outputSequenceSerializer.setComplete(); // this is by design

						// if there are more sequences to be serialized, write delimiter
						if (inputSequence.hasNext()) byteArrayOutputStream.write(0);
					} while (inputSequence.next());
					stringValue = byteArrayOutputStream.toString("UTF-8");
				}
				else
				{
					stringValue = (String) ((TypedValue)currVar.getValue()).asString();
				}

				// Names go in Clark form {namespace}local, and the declared type's text form is
				// sent with the value.
				ps.setVariable(
					currVar.getName().getClarkForm().toString(),
					currVar.getType().toString(),
					stringValue);
			}

			int streamCount = context.getStreamCount();
			if (streamCount > 0)
			{
				InputStream[] streams = new InputStream[streamCount];
				for (int i = 0; i < streamCount; i++)
				{
					try
					{
						// Each stream must be an InputSourceStream; its source stream is opened
						// here.
						streams[i] = ((InputSourceStream)context.getStream(i)).getSourceStream();
					}
					catch (java.io.FileNotFoundException e)
					{
						String message = e.getMessage();
						String fileName = null;
						// The file name comes from the error message: /data/a.xml (No such file)
						// gives everything before the last (, including the trailing space.
						// Without ( the part before the last colon is used, and without either the
						// name is null.
						if (message.indexOf('(') != -1)
						{
							fileName = (String) message.substring(0, message.lastIndexOf('('));
						}
						else if (message.indexOf(':') != -1)
						{
							fileName = message.substring(0, message.lastIndexOf(':'));
						}

						throw QueryIOException.uriNotLoaded(e, fileName);
					}
					catch (java.io.IOException ex2)
					{
						throw QueryIOException.uriNotLoaded(ex2, ex2.getMessage());
					}
				}
				rs = (ResultSetImpl)ps.execute(statement, streams);
			}
			else
			{
                rs = (ResultSetImpl)ps.execute(statement);
			}
			
			assert rs != null : "Error: the result set should not be NULL.";

			if (sequence != null)
			{
				impl = new DocumentImpl(statement, this, sequence, false);
				if (rs.next())
					rs.processOutputSequence(sequence);
				else
					sequence.setComplete();
			}
			else
			{
				InputStream resultStream = processResultSet(statement, rs, true);
				// if we have a zero-length stream, we've got an empty result set
				boolean isEmpty = (resultStream instanceof ByteArrayInputStream && resultStream.available() == 0);
				impl = new DocumentImpl(statement, this, sequence, isEmpty);
				impl.setDataStream(new DocumentInputStream(resultStream));
			}

			// After a successful run, the warnings are passed to the context's log in order.
			XQLWarning warning = rs.getWarnings();
			while (warning != null)
			{
				sendLogWarning(warning, context);
				warning = warning.getNextWarning();
			}
		}
		catch (java.io.IOException ioe)
		{
			throw new BusinessObjectException(ioe);
		}
		catch (Exception xe)
		{
			// On failure the statement's warnings are still logged before the error is thrown;
			// problems while reading them are ignored.
			if (ps != null)
			{
				try
				{
					XQLWarning warning = ps.getWarnings();
					while (warning != null)
					{
						sendLogWarning(warning, context);
						warning = warning.getNextWarning();
					}
				}
				catch (Exception xe2)
				{
				}
			}
			throw new BusinessObjectException(xe);
		}
		finally
		{		
			// The result set is closed along with the statement and connection, on both paths.
			closeResultSet(rs);
			closeStatement(ps);
			closeConnection(cxn);
		}
		return impl;
	}

	// Logs the warning at a level chosen by its message prefix.
	private void sendLogWarning(XQLWarning warning, QueryContext context)
	{
		// Only the start of the message is compared; the whole message, prefix included, is
		// logged.
		String message = warning.getMessage();		
		if (message.startsWith("[system-general-00001]"))
			context.log(16, warning.getMessage());
		else if (message.startsWith("[system-general-00002]"))
			context.log(8, warning.getMessage());
		else
			context.log(4, warning.getMessage());			
	}
    public final CachedDocumentImpl executeCachedQuery( 
                           String                 query, 
                           QueryContext           context,
                           AnnotatedOutputSequence outputSequenceAnnotation )
	throws BusinessObjectException
    {
        CachedDocumentImpl   doc = null;
        StatementImpl        statement = null;
        Connection           cxn = null;

        try
        {
            cxn = getPeerConnection( this );
            
            statement              = (StatementImpl) cxn.createStatement();
            CachedResultSet []   r = new CachedResultSet[1];
            
            // Cached result sets make execute return a CachedResultSet, which the casts below
            // depend on.
            statement.setCachedResultSets( true );

            InputStream [] streams = null;
 
            if( context != null )
            {
                // Unlike executeQuery, names use their plain toString form and values are passed
                // as objects without serializing.
                for( Iterator it = context.getBindings(); it.hasNext(); )
                {
                    ExternalVariable e = (ExternalVariable) it.next();
                    
                    statement.setVariable( e.getName().toString(), 
                                           e.getType().toString(), 
                                           e.getValue() );
                }

                final int streamCount = context.getStreamCount();

                if( streamCount > 0 )
                {
                    streams = new InputStream[ streamCount ];

                    for( int i=0; i<streamCount; i++ )
                    {   // the context's streams are InputSourceStreams.
                        // A stream that is not an InputSourceStream throws ClassCastException at
                        // run time, which the catch below wraps.
                        streams[i] = ((InputSourceStream)context.getStream(i))
                                      .getSourceStream();
                    }
                }
            }

            if( streams != null )
                r[0] = (CachedResultSet) statement.execute(query, streams);
            else
                r[0] = (CachedResultSet) statement.execute(query);
    
            assert r[0] != null : "Error: the result set should not be NULL.";
 
            // On success, warnings are logged only when a context exists.
            for( XQLWarning w = statement.getWarnings(); 
                 context != null && w != null; w = w.getNextWarning() )
            {
                sendLogWarning( w, context );
            }
            // The statement and its result go to the CachedDocumentImpl; neither they nor the
            // connection are closed on this path.
            doc = new CachedDocumentImpl(statement, r[0]);
                    
            // The annotation is applied only when given.
            if( outputSequenceAnnotation != null )
                doc.applyOutputSequence( outputSequenceAnnotation );
        }
        catch( Exception xe )
        {   // scan the statement warnings for any logging warnings.
            if( statement != null )
            {
                try
                {
                    for( XQLWarning w = statement.getWarnings(); 
                         w != null; 
                         w = w.getNextWarning() )
                    {
                        sendLogWarning( w, context );
                    }
                }
                catch( Exception xexe ) { }
            }
            
            // On failure the statement and connection are closed before the error is rethrown.
            if( statement != null )
            {
                closeStatement( statement );
            }
            closeConnection( cxn );
            throw new BusinessObjectException( xe );
        }
        return doc;
    }

    public final Document executeQuery( String query, ContentHandler handler )
	throws BusinessObjectException
    {
	assert handler != null : "Error: ContentHandler cannot be null";

        DocumentImpl doc = null;
        
        Statement ps = null;
        Connection cxn = null;
        try
        {
            cxn = getPeerConnection( this );
            ResultSetImpl r[] = new ResultSetImpl[1];
            ps = cxn.createStatement();
            
            r[0] = (ResultSetImpl) ps.execute( query );
    
            assert r[0] != null : "Error: the result set should not be NULL.";
            
            doc = new DocumentImpl( query, this, handler, false );
            
            // An empty result sends only endDocument to the handler.
            if( r[0].next() )
                r[0].process( handler );
            else
                handler.endDocument();
        }
        catch( Exception xe )
        {
            throw new BusinessObjectException( xe );
        }
        finally 
        {
            closeStatement( ps );
            closeConnection( cxn );
        }
        
        return doc;
    }
 
    
    public final BusinessObjectWarning getListWarning( TypedArrayList l )
    {
        // Removing the entry means a second call for the same list returns null, and the map no
        // longer holds the list.
        return (BusinessObjectWarning) m_listWarnings.remove( l );
    }

    // Returns the text for use inside a single-quoted XQuery string literal.
    private static String quoteLiteral( String s )
    {
        // A null value becomes the text null. Each apostrophe is doubled, so it's becomes it''s.
        String v = String.valueOf( s );
        StringBuffer b = new StringBuffer( v.length() );
        for( int i = 0; i < v.length(); i++ )
        {
            char ch = v.charAt( i );
            if( ch == '\'' )
                b.append( "''" );
            else
                b.append( ch );
        }
        return b.toString();
    }
    
    public final void setValidationEnabled( Collection c, boolean shouldEnable )
    throws BusinessObjectException
    {
        String query;
        
        if( shouldEnable )
            query = m_prepareQuery.prepare( "enable-validation" ); 
        else
            query = m_prepareQuery.prepare( "disable-validation" );
    
        Statement ps  = null;
        Connection cxn = null;

	synchronized( LOCK_CONNECTION )
        {
            try
            {
                cxn = getPeerConnection( this );
                ps = cxn.createStatement();
                
                String docName = constructURI( 
                                     c.getParentDatabase().getId(),
                                         c.getId(), null );
                ps.setVariable( "name", "xs:string", docName );

                if( PRINT_QUERY_RESULTS )
                {
                    ps.execute( query );
                    drainToCheckForException( ps.getResultSet(), query );
                }
                else
                    ps.executeUpdate( query );

                addWarningToBusinessObject( ps,  c );
            }
            catch( XQLException xe )
            {
                throw new BusinessObjectException( xe );
            }
            finally
            {
                closeStatement( ps );
                closeConnection( cxn );
            }
        }
    }

    public final void setCurrentSession( String id ) 
    throws BusinessObjectException
    {
        synchronized( LOCK_CONNECTION )
        {
            try
            {
                // Attaches the main connection to an existing session by id; setConnection
                // prepares a new test statement on it. The isolation level is not applied again
                // here.
                setConnection( m_xqlDataSource.getConnection( id ) );
                m_sessionId = id;
            }
            catch( XQLException xe )
            {
                throw new BusinessObjectException( xe );
            }
        }
    }
    
    public final void setDefaultTransactionUsage( boolean shouldUseTransactions )
    throws BusinessObjectException
    {
        // Stored even when no connection exists, so the next logon uses it; peer connections
        // already open keep their level.
        m_defaultTransactionUsage = shouldUseTransactions;

        synchronized( LOCK_CONNECTION )
        {
            if( m_xqlConnection != null )
            {
                try
                {
                    // isolation level 2 with transactions, 0 without
                    m_xqlConnection.setTransactionIsolation( 
                        shouldUseTransactions
                          ? 2 
                          : 0  );
                }
                catch( XQLException xe )
                {
                    throw new BusinessObjectException( xe );
                }
            }
        }
    }
 
    public final void manageTransaction( Session session, int transactionOp ) 
    throws BusinessObjectException
    {
        synchronized( LOCK_CONNECTION )
        {
            try
            {
                // 0 begins, 1 commits and 2 rolls back on the main connection, and only when the
                // session passed is the current one; any other code does nothing.
                switch( transactionOp )
                {
                    case 0:
                        if( session.getId().equals( m_sessionId ) )
                            m_xqlConnection.begin();
                        else
                        {
                            throw new BusinessObjectException( 
                                "Session " + 
                                session.getId() + 
                                " is not currently active."                  );
                        }
                        break;
                                                
                    case 1:
                        if( session.getId().equals( m_sessionId ) )
                            m_xqlConnection.commit();
                        else
                        {
                            throw new BusinessObjectException( 
                                "Session " + 
                                session.getId() + 
                                " is not currently active."                  );
                        }
                        break;
                                                
                    case 2:
                        if( session.getId().equals( m_sessionId ) )
                            m_xqlConnection.rollback();
                        else
                        {
                            throw new BusinessObjectException( 
                                "Session " + 
                                session.getId() + 
                                " is not currently active."                  );
                        }
                        break;
                }
            }
            catch( XQLException xe )
            {
                    throw new BusinessObjectException(  xe );
            }
        }
    }

    public final void saveWordList( WordList wordList )
    throws BusinessObjectException
    {
        String query;
        PreparedStatement ps  = null;
        Connection cxn = null;
	ByteArrayInputStream bais;
         
        try
        {
            StringWriter w = new StringWriter();

            // Only implementations derived from AbstractImpl carry the WordIndex data object;
            // another class fails with ClassCastException, which is not caught here.
            WordIndex xmlWordIndex = (WordIndex)
                                     ((AbstractImpl)wordList).getDataObject();

            xmlWordIndex.marshal( w );

            byte [] b = w.toString().getBytes();
            
            bais  = new ByteArrayInputStream( b );
            
            // The marshalled word list is the statement's first input, referred to in the query as
            // $1.
            query = "declare namespace root = 'root'; " +
                    "<call-function> " +
                    "  {       root:create-word-list($1)" +
                    "   }</call-function>";
        }
        catch( ValidationException ve )
        {
               throw new BusinessObjectException( 
                             new ValidateFailureException( ve ) );
        }
        catch( MarshalException me )
        {
               throw new BusinessObjectException( 
                             new MarshalFailureException( me ) );
        }

	synchronized( LOCK_CONNECTION )
        {
            try
            {
                cxn = getPeerConnection( this );
                ps = cxn.createPreparedStatement( query );
                // Whitespace in the marshalled list is kept rather than stripped.
                ps.setQueryOption( QueryOption.XMLSPACE, "preserve" );
                
                if( PRINT_QUERY_RESULTS )
                {
                    ps.execute( bais );
                    drainToCheckForException( ps.getResultSet(), query );
                }
                else
                    ps.executeUpdate( bais );
            }
            catch( XQLException xe )
            {
                throw new BusinessObjectException( xe );
            }
            finally
            {
                closeStatement( ps );
                closeConnection( cxn );
            }
        }
    }
    

 
    public final String[] getWordListIds() 
    throws BusinessObjectException
    {
        Statement ps   = null;
        Connection cxn = null;
        String retVal[] = new String[0];

	synchronized( LOCK_CONNECTION )
        {
            // Builds one items element holding an item per word list, whose id is the list name;
            // createItems then parses it.
            final String q = "declare namespace x = 'root'; "+
                             "<items> "+
                             "{for $i in x:list-word-lists()/tig:word-index" +
                             "/tig:name return <item id='{$i}' />} "+
                             "</items>";

            try
            {
                cxn = getPeerConnection( this );
                ps = cxn.createStatement(); 
                
                ResultSet rs = ps.execute( q );
                
                Items items = DataObjectFactory.createItems( rs );
                
                logDataObject( q, items );
                
                // No word lists gives an empty array.
                retVal = new String[ items.getItemCount() ];
                
                for( int i=0; i<items.getItemCount(); i++ )
                {
                    retVal[i] = items.getItem(i).getId();
                }
            }
            catch( Exception xe )
            {
                throw new BusinessObjectException( xe );
            }
            finally 
            {
                closeStatement( ps );
                closeConnection( cxn );
            }
        }

        return retVal;
    }


    public final void lockDocument( Document document )
    throws BusinessObjectException
    {
        String query;
        Statement ps  = null;
        Connection cxn = null;

	synchronized( LOCK_CONNECTION )
        {
            try
            {
                query = "declare namespace x = 'root'; " +
                        "<call-function> " +
                        "{ x:lock( xs:string( '" +
                        quoteLiteral( document.getURI() ) +
                        "') ) } " +
                        "</call-function>";
    
                cxn = getPeerConnection( this );
                ps = cxn.createStatement(); 
                
                if( PRINT_QUERY_RESULTS )
                {
                    ps.execute( query );
                    drainToCheckForException( ps.getResultSet(), query );
                }
                else
                    ps.executeUpdate( query );

                addWarningToBusinessObject( ps,  document );
            }
            catch( Exception xe )
            {
                throw new BusinessObjectException( xe );
            }
            finally 
            {
                closeStatement( ps );
                closeConnection( cxn );
            }
        }
    }


    final void unlockDocument( DocumentProxy document )
    throws BusinessObjectException
    {
        String query;
        Statement ps   = null;
        Connection cxn = null;

        // Package-private counterpart of lockDocument, taking a DocumentProxy; the URI is quoted
        // the same way.
        StringBuffer buffer = new StringBuffer(
                                   "declare namespace x = 'root'; " );
        buffer.append( "<call-function> "       );
        buffer.append( "{ x:unlock( '"          );
        buffer.append( quoteLiteral( document.getURI() ) );
        buffer.append( "') } "                  );
        buffer.append( "</call-function>"       );

        query = buffer.toString();

	synchronized( LOCK_CONNECTION )
        {
            try
            {
                cxn = getPeerConnection( this );
                ps = cxn.createStatement(); 

                if( PRINT_QUERY_RESULTS )
                {
                    ps.execute( query );
                    drainToCheckForException( ps.getResultSet(), query );
                }
                else
                    ps.executeUpdate( query );

                addWarningToBusinessObject( ps, document );
            }
            catch( Exception xe )
            {
                throw new BusinessObjectException( xe );
            }
            finally 
            {
		closeStatement( ps );
		closeConnection( cxn );
            }
        }
    }    

 
    public final WordList loadWordList( String wordListId ) 
    throws BusinessObjectException
    {
        Statement ps   = null;
        Connection cxn = null;
        WordListImpl wImpl = null;
                
        StringBuffer buffer = new StringBuffer( 
                                     "declare namespace x = 'root'; " );
        // Selects the word index whose name equals the quoted id; createWordList parses the result
        // and any error is wrapped.
        buffer.append( "x:list-word-lists()/tig:word-index[tig:name='" );
        buffer.append( quoteLiteral( wordListId )                     );
        buffer.append( "'] "                                          );

        String query = buffer.toString();

	synchronized( LOCK_CONNECTION )
        {

            try
            {
                cxn = getPeerConnection( this );
                ps = cxn.createStatement(); 
                ps.setQueryOption( QueryOption.XMLSPACE, "preserve" );
            
                ResultSet rs = ps.execute( query );

                assert rs != null : "Error: the result set should not be NULL.";
                            
                WordIndex wi = DataObjectFactory.createWordList( rs );
                
                logDataObject( query, wi );
                wImpl = new WordListImpl( wordListId );
                wImpl.setDataObject( wi );
                wImpl.setDataManager( this );
            }
            catch( Exception xe )
            {
                throw new BusinessObjectException( xe );
            }
            finally 
            {
                closeStatement( ps );
                closeConnection( cxn );
            }
        }
        
        return wImpl;
    }

 
    public final void createDataIndex( NativeCollection c, String nodeId, 
                                       boolean isCanonical )
    throws BusinessObjectException
    {
        String query;
        Statement ps   = null;
        Connection cxn = null;

        String docName = constructURI(
                             c.getParentDatabase().getId(),
                             c.getId(), null );

        // The collection's data source id names the function namespace, quoted like the other
        // values.
        StringBuffer buffer = new StringBuffer(
                                  "declare namespace root = '" );
        buffer.append( quoteLiteral( c.getDataSource().getId() ) );
        buffer.append( "'; "                     );
        buffer.append( "<call-function>"         );
        buffer.append( "   {"                    );
        buffer.append( "       root:create-index-by-id( xs:string( '" );
        buffer.append( quoteLiteral( docName ) );
        buffer.append( "') ," );
        buffer.append( "                            xs:int('" );
        // nodeId must read as an integer, as the query casts it with xs:int.
        buffer.append( quoteLiteral( nodeId ) );
        buffer.append( "'), " );
        // isCanonical becomes a function call: true gives true() and false gives false().
        buffer.append( Boolean.toString( isCanonical ) );
        buffer.append( "() )" );
        buffer.append( "   }"                    );
        buffer.append( "</call-function>"        );

        query = buffer.toString();

	synchronized( LOCK_CONNECTION )
        {
            try
            {
                cxn = getPeerConnection( this );
                ps = cxn.createStatement();

                if( PRINT_QUERY_RESULTS )
                {
                    ps.execute( query );
                    drainToCheckForException( ps.getResultSet(), query );
                }
                else
                    ps.executeUpdate( query );

                addWarningToBusinessObject( ps,  c );
            }
            catch( Exception xe )
            {
                throw new BusinessObjectException( xe );
            }
            finally 
            {
                closeStatement( ps );
                closeConnection( cxn );
            }
        }
    }

    public final void createWordIndex( 
                          NativeCollection   c, 
                          String             nodeId, 
                          String             wordListId              )
    throws BusinessObjectException
    {
        String   query;
        Statement ps   = null;
        Connection cxn = null;

        String docName = constructURI(
                             c.getParentDatabase().getId(),
                             c.getId(), null );

        // Same construction as createDataIndex, with the word list id as a third, string argument.
        StringBuffer buffer = new StringBuffer( 
                                  "declare namespace root = '" );
        buffer.append( quoteLiteral( c.getDataSource().getId() ) );
        buffer.append( "'; "                     );     
        buffer.append( "<call-function>"         );
        buffer.append( "   {"                    );
        buffer.append( "       root:create-word-index-by-id( xs:string( '" );
        buffer.append( quoteLiteral( docName ) );
        buffer.append( "') ," );
        buffer.append( "                                xs:int('" );
        buffer.append( quoteLiteral( nodeId ) );
        buffer.append( "'), xs:string('" );
        buffer.append( quoteLiteral( wordListId ) );
        buffer.append( "') )" );
        buffer.append( "   }"                    );
        buffer.append( "</call-function>"        );

        query = buffer.toString();

	synchronized( LOCK_CONNECTION )
        {
            try
            {
                cxn = getPeerConnection( this );
                ps = cxn.createStatement();

                if( PRINT_QUERY_RESULTS )
                {
                    ps.execute( query );
                    drainToCheckForException( ps.getResultSet(), query );
                }
                else
                    ps.executeUpdate( query );

                addWarningToBusinessObject( ps,  c );
            }
            catch( Exception xe )
            {
                throw new BusinessObjectException( xe );
            }
            finally 
            {
                closeStatement( ps );
                closeConnection( cxn );
            }
        }
    }

    public final void deleteIndex( Collection c, String nodeId )
    throws BusinessObjectException
    {
        String query;

        String docName = constructURI(
                             c.getParentDatabase().getId(),
                             c.getId(), null );

        // Same construction as createDataIndex, calling the drop function with the collection URI
        // and node id only.
        StringBuffer buffer = new StringBuffer(
                                  "declare namespace root = '" );
        buffer.append( quoteLiteral( c.getDataSource().getId() ) );
        buffer.append( "'; "                     );
        buffer.append( "<call-function>"         );
        buffer.append( "   {"                    );
        buffer.append( "       root:drop-index-by-id( xs:string( '" );
        buffer.append( quoteLiteral( docName ) );
        buffer.append( "') ," );
        buffer.append( "                            xs:int( '");
        buffer.append( quoteLiteral( nodeId ) );
        buffer.append( "' ) )" );
        buffer.append( "   }"                    );
        buffer.append( "</call-function>"        );

        query = buffer.toString();

        synchronized( LOCK_CONNECTION )
        {
            Statement        ps   = null;
            Connection       cxn  = null;

            try
            {
                cxn = getPeerConnection( this );
                ps = cxn.createStatement();

                if( PRINT_QUERY_RESULTS )
                {
                    ps.execute( query );
                    drainToCheckForException( ps.getResultSet(), query );
                }
                else
                    ps.executeUpdate( query );

                addWarningToBusinessObject( ps,  c );
            }
            catch( Exception xe )
            {
                throw new BusinessObjectException( xe );
            }
            finally 
            {
                closeStatement( ps );
                closeConnection( cxn );
            }
        }
    }

   
    public final TypedArrayList getSQLTables( SQLDataSource s )
    throws BusinessObjectException
    {
        TypedArrayList retVal = new TypedArrayList( SQLTable.class );
        Statement ps  = null;
        Connection cxn = null;
        String query;
 
        StringBuffer buffer = new StringBuffer(
                                  "declare namespace ns = '" );
        // The data source id names the namespace whose list function is called.
        buffer.append( quoteLiteral( s.getId() ) );
        buffer.append( "' ; " );
        buffer.append( "<call-function>" );
        buffer.append( "   {"                    );
        buffer.append( "       ns:list-tables-and-views()" );
        buffer.append( "   }" );
        buffer.append( "</call-function>"        );
        
        query = buffer.toString();
        
	synchronized( LOCK_CONNECTION )
        {
            try
            {
                cxn = getPeerConnection( this );
                ps = cxn.createStatement(); 
                
                ResultSet r = ps.execute( query );
                
                CallFunction c = 
                             DataObjectFactory.createSQLTableCallFunction( r );
                
                logDataObject( query, c );

                
                TableAndViewNames t = c.getTableAndViewNames();
                Name n[] = t.getName();

                // Each name becomes an SQLTable marked view or table, with its schema.
                for( int i = 0; i < n.length; i++ )
                {
                    String name   = n[i].getContent();
                    String type   = n[i].getIsView() ? "view" : "table";
                    String schema = n[i].getTableSchema();
                    
                    SQLTable table = new SQLTable(name, type, s, schema, this);
                    
                    retVal.add( table );
                }
            }
            catch( Exception xe )
            {
                throw new BusinessObjectException( xe );
            }
            finally 
            {
                closeStatement( ps );
                closeConnection( cxn );
            }
        }
        return retVal;
    }


    public final void setLogPrintWriter( PrintWriter p )
    {
        synchronized( LOCK_LOGWRITER )
        {
            // The writer is static, so this changes logging for every instance; a later
            // constructor call resets it to standard output.
            m_logWriter = p;
            
            try
            {
                m_marshaller = new Marshaller( m_logWriter );
            }
            catch( IOException ioe )
            {
                System.err.println( 
                    "Warning: Unable to print debugging for admin data: " +
                    ioe );
            }
        }
    }
    public final TypedArrayList getSQLColumns(SQLDataSource sds, SQLTable sqlTable)
        throws BusinessObjectException
    {
        TypedArrayList retVal = new TypedArrayList(SQLColumn.class);
        Statement stmt = null;
        Connection conn = null;
        boolean primaryKeyAdded = false;
        // Schema and table names are escaped for single-quoted literals, so O'Neil becomes
        // O''Neil.
        String query = (new StringBuffer()).append("declare namespace ns = '").append(escapeStringLiteral(sds.getId())).append("' ; ").append("<primary-keys>").append("   {").append("       ns:list-potential-primary-keys('").append(escapeStringLiteral(sqlTable.getTableSchemaName())).append("', '").append(escapeStringLiteral(sqlTable.getName())).append("')").append("   }").append("</primary-keys>").toString();
        PrimaryKeys pksInfo;
        SQLColumn sqlCol;
        synchronized (LOCK_CONNECTION)
        {
            try
            {
                conn = getPeerConnection(this);
                stmt = conn.createStatement();
                stmt.execute(query);
                ResultSet rs = stmt.getResultSet();
                assert rs != null : "Error: the result set should not be NULL.";
                // The table's warning is replaced on each call and cleared when there is none.
                XQLWarning warn = stmt.getWarnings();
                if (warn != null)
                    sqlTable.setWarning(new BusinessObjectWarning(warn));
                else
                    sqlTable.setWarning(null);
                pksInfo = DataObjectFactory.createSQLPrimaryKeys(rs);
                logDataObject(query, pksInfo);
                PotentialPrimaryKeyColumns pkCols = pksInfo.getPotentialPrimaryKeyColumns();
                // the first primary key column is put at the head of the list
                for (int i = 0; i < pkCols.getColumnCount(); i++)
                {
                    // Columns a, b and c with b the only key come back as b, a, c; a second key
                    // column keeps its place.
                    sqlCol = new SQLColumn(pkCols.getColumn(i));
                    if (!primaryKeyAdded && sqlCol.isPrimaryKey())
                    {
                        retVal.add(0, sqlCol);
                        primaryKeyAdded = true;
                    } else
                    {
                        retVal.add(sqlCol);
                    }
                }

            }
            catch (Exception e)
            {
                throw new BusinessObjectException(e);
            }
            finally
            {
                closeStatement(stmt);
                closeConnection(conn);
            }
        }
        return retVal;
    }

    public final void loadDBDiagramState(String dbID, String user, OutputSequence pipe)
        throws BusinessObjectException
    {
        Statement stmt = null;
        Connection conn = null;
        StringBuffer query = (new StringBuffer("doc('")).append(escapeStringLiteral((new StringBuffer("tig:///admin/ui/")).append(dbID).append(Database.DBDIAGRAM_SEPARATOR).append(user).append(".xml").toString())).append("')");
        synchronized (LOCK_CONNECTION)
        {
            try
            {
                conn = getPeerConnection(this);
                stmt = conn.createStatement();
                ResultSetImpl rs = (ResultSetImpl)stmt.execute(query.toString());
                // Nothing is written to the pipe when the query returns no row.
                if (rs.next())
                    rs.processOutputSequence(pipe);
            }
            catch (XQLException e)
            {
                throw new BusinessObjectException(e);
            }
            catch (BusinessObjectException e)
            {
                throw new BusinessObjectException(e);
            }
            finally
            {
                closeStatement(stmt);
                closeConnection(conn);
            }
        }
    }

    public final void saveDBDiagramState(String dbID, String user, String dbDiagramXML)
        throws BusinessObjectException
    {
        Statement stmt = null;
        Connection conn = null;
        // Empty or null XML is ignored without contacting the server.
        if (dbDiagramXML == null || dbDiagramXML.length() == 0)
            return;
        String prefix = "fn:document-exists('";
        String postfix = "')";
        StringBuffer dbDiagramURI = (new StringBuffer("tig:///admin/ui/")).append(dbID).append(Database.DBDIAGRAM_SEPARATOR).append(user).append(".xml");
        StringBuffer fnDocumentExists = (new StringBuffer("fn:document-exists('")).append(escapeStringLiteral(dbDiagramURI.toString())).append("')");
        synchronized (LOCK_CONNECTION)
        {
            try
            {
                conn = getPeerConnection(this);
                stmt = conn.createStatement();
                // First asks whether the diagram document exists, to choose insert or replace.
                ResultSetImpl rs = (ResultSetImpl)stmt.execute(fnDocumentExists.toString());
                boolean dbDiagramExists = false;
                if (rs.next())
                    dbDiagramExists = rs.getBoolean();
                String query;
                if (!dbDiagramExists)
                {
                    fnDocumentExists.delete(0, fnDocumentExists.length());
                    query = m_prepareQuery.prepare("insert-document", new String[] {
                        dbDiagramURI.toString()
                    }, null);
                } else
                {
                    fnDocumentExists.delete(0, fnDocumentExists.length());
                    query = m_prepareQuery.prepare("replace-document", new String[] {
                        dbDiagramURI.toString()
                    }, null);
                }
                InputStream content = null;
                try
                {
                    // The statement and connection of the existence check are closed and a new
                    // connection opened for the write.
                    closeStatement(stmt);
                    closeConnection(conn);
                    conn = getPeerConnection(this);
                    stmt = conn.createStatement();
                    stmt.setVariable("document-uri", "xs:string", dbDiagramURI.toString());
                    // Whitespace in the diagram XML is preserved.
                    stmt.setQueryOption(QueryOption.XMLSPACE, "preserve");
                    byte rawBytes[] = dbDiagramXML.getBytes();
                    content = new ByteArrayInputStream(rawBytes);
                    stmt.executeUpdate(query, content);
                }
                catch (Throwable throwable)
                {
                    throw throwable;
                }
            }
            catch (XQLException e)
            {
                throw new BusinessObjectException(e);
            }
            finally
            {
                closeStatement(stmt);
                closeConnection(conn);
            }
        }
    }

    public final boolean saveReplicationInfo(String dbID, Hashtable replicationVars)
        throws BusinessObjectException
    {
        Statement stmt = null;
        Connection conn = null;
        boolean result = false;
        synchronized (LOCK_CONNECTION)
        {
            String query;
            try
            {
                String jmsStatus = (String)replicationVars.get("jms-status");
                // True when the status is anything but enabled, in any letter case: then the
                // connection details are written and replication is enabled. When it reads
                // enabled, the details are left alone and replication is disabled.
                boolean enableOrDisable = !jmsStatus.equalsIgnoreCase("enabled");
                if (enableOrDisable)
                {
                    // The five values go to the template in this order; missing keys give null
                    // entries.
                    String s[] = {
                        "jms-container", "jms-host", "jms-port", "user-name", "password"
                    };
                    int size = s.length;
                    if (replicationVars.size() == 0)
                        return false;
                    String queryVars[] = new String[size];
                    for (int i = 0; i < size; i++)
                        queryVars[i] = (String)replicationVars.get(s[i]);

                    query = m_prepareQuery.prepare("update-replication-info", queryVars, null);
                    try
                    {
                        conn = getPeerConnection(this);
                        stmt = conn.createStatement();
                        stmt.executeUpdate(query);
                    }
                    finally
                    {
                        closeStatement(stmt);
                        closeConnection(conn);
                    }
                }
                Boolean toggle = (Boolean)replicationVars.get("toggleStatus");
                // toggleStatus absent or true performs the switch and returns the server's
                // boolean; false skips it and returns true.
                boolean toToggleStatus = toggle == null || toggle.booleanValue();
                if (toToggleStatus)
                {
                    if (enableOrDisable)
                        query = m_prepareQuery.prepare("enable-replication");
                    else
                        query = m_prepareQuery.prepare("disable-replication");
                    try
                    {
                        conn = getPeerConnection(this);
                        stmt = conn.createStatement();
                        ResultSet rs = stmt.execute(query);
                        if (rs.next())
                            result = rs.getBoolean();
                    }
                    finally
                    {
                        closeStatement(stmt);
                        closeConnection(conn);
                    }
                } else
                {
                    result = true;
                }
            }
            catch (XQLException e)
            {
                throw new BusinessObjectException(e);
            }
        }
        return result;
    }

    public final void executeBackup(int backupType)
        throws BusinessObjectException
    {
        String value;
        // Type 0 passes true() and type 1 false(); type 0 makes the query end
        // x:run-server-backup(true()).
        switch (backupType)
        {
            case 0:
                value = Boolean.TRUE.toString();
                break;

            case 1:
                value = Boolean.FALSE.toString();
                break;

            default:
                throw new BusinessObjectException((new StringBuffer("Unknown backup type: ")).append(backupType).toString());
        }
        Statement stmt = null;
        Connection conn = null;
        String query = (new StringBuffer()).append("declare namespace x = 'root'; x:run-server-backup(").append(value).append("())").toString();
        synchronized (LOCK_CONNECTION)
        {
            try
            {
                conn = getPeerConnection(this);
                stmt = conn.createStatement();
                if (PRINT_QUERY_RESULTS)
                {
                    stmt.execute(query);
                    drainToCheckForException(stmt.getResultSet(), query);
                } else
                {
                    stmt.executeUpdate(query);
                }
            }
            catch (Exception e)
            {
                throw new BusinessObjectException(e);
            }
            finally
            {
                closeStatement(stmt);
                closeConnection(conn);
            }
        }
    }

    public final Document getBackupHistory()
        throws BusinessObjectException
    {
        Statement stmt = null;
        Connection conn = null;
        String query = "declare namespace x = 'root'; <BackupHistory>{x:list-server-backup-status()}</BackupHistory>";
        DocumentImpl docImpl;
        synchronized (LOCK_CONNECTION)
        {
            try
            {
                conn = getPeerConnection(this);
                stmt = conn.createStatement();
                ResultSet rs = stmt.execute(query);
                InputStream inputStream = processResultSet(query, rs, true);
                // The empty flag tests only for a missing result set; a result with no rows gives
                // a zero-length stream instead.
                docImpl = new DocumentImpl("BackupHistory", null, this, rs == null);
                DocumentInputStream docInputStream = new DocumentInputStream(inputStream);
                docImpl.setDataStream(docInputStream);
                docImpl.setBinary(false);
            }
            catch (Exception e)
            {
                throw new BusinessObjectException(e);
            }
            finally
            {
                closeStatement(stmt);
                closeConnection(conn);
            }
        }
        return docImpl;
    }

    public Map getJMSDSVendors()
        throws BusinessObjectException
    {
        Statement stmt = null;
        Connection conn = null;
        Map jmsVendorMap = new HashMap();
        // Only installed vendors are listed.
        String query = "import module namespace jms = 'xdms:modules:jms';\nfor $i in jms:vendor-info()\nwhere $i/@installed = 'true'\nreturn concat( $i/@vendor-name, \"=\", $i/@default-port )";
        synchronized (LOCK_CONNECTION)
        {
            try
            {
                conn = getPeerConnection(this);
                stmt = conn.createStatement();
                ResultSet rs = stmt.execute(query);
                // each result is "vendor-name=default-port"
                do
                {
                    if (!rs.next())
                        break;
                    String vendorString = rs.getString();
                    // Split at the first =: alpha=1234 maps alpha to 1234. A row without = makes
                    // substring throw, wrapped as a BusinessObjectException.
                    int index = vendorString.indexOf("=");
                    jmsVendorMap.put(vendorString.substring(0, index), vendorString.substring(index + 1));
                } while (true);
            }
            catch (Exception e)
            {
                throw new BusinessObjectException(e);
            }
            finally
            {
                closeStatement(stmt);
                closeConnection(conn);
            }
        }
        return jmsVendorMap;
    }

    public List getFTLanguages()
    {
        return getFTLanguages(this);
    }

    public static List getFTLanguages(DataManager dataManager)
    {
        // FULLTEXT_LANGUAGES is static and filled only while empty; server errors are swallowed,
        // leaving it empty so the next call tries again.
        if (FULLTEXT_LANGUAGES.size() == 0)
        {
            Connection conn = null;
            Statement stmt = null;
            try
            {
                String query = m_prepareQuery.prepare("fulltext-list-languages");
                // Runs outside LOCK_CONNECTION apart from connecting.
                conn = getPeerConnection(dataManager);
                stmt = conn.createStatement();
                ResultSet rs = stmt.execute(query);
                Vector languages = new Vector();
                do
                {
                    if (!rs.next())
                        break;
                    // Quotes are removed and the part after = kept: "lang=english" gives English,
                    // the one name whose letter case is normalized.
                    String data = trimQuotes(rs.getString());
                    String value = data.substring(data.indexOf('=') + 1, data.length());
                    if (value.equalsIgnoreCase("english"))
                        languages.add("English");
                    else
                        languages.add(value);
                } while (true);
                FULLTEXT_LANGUAGES.addAll(languages);
            }
            catch (BusinessObjectException bux) { }
            catch (XQLException xql) { }
            finally
            {
                dataManager.closeStatement(stmt);
                dataManager.closeConnection(conn);
            }
        }
        return FULLTEXT_LANGUAGES;
    }

    protected final AbstractBusinessObject.FullTextData getFTInfo(Collection collection)
        throws BusinessObjectException
    {
        AbstractBusinessObject.FullTextData info = null;
        Statement stmt = null;
        Connection conn = null;
        synchronized (LOCK_CONNECTION)
        {
            try
            {
                conn = getPeerConnection(this);
                stmt = conn.createStatement();
                String uri = constructURI(collection.getParentDatabase().getId(), collection.getId(), null);
                String prefix = "import module namespace tlxft = 'xdms:data-sources:tlx:root:fulltext';";
                String fnHasIndex = "tlxft:has-index('";
                String postfix = "')";
                // Asks whether the collection has a full-text index; the last row read decides.
                StringBuffer query = (new StringBuffer("import module namespace tlxft = 'xdms:data-sources:tlx:root:fulltext';")).append("tlxft:has-index('").append(escapeStringLiteral(uri)).append("')");
                ResultSetImpl rs = (ResultSetImpl)stmt.execute(query.toString());
                boolean hasIndex = false;
                do
                {
                    if (!rs.next())
                        break;
                    hasIndex = rs.getBoolean();
                } while (true);
                // Without an index, null is returned and the collection is left unchanged.
                if (hasIndex)
                {
                    rs.close();
                    closeStatement(stmt);
                    stmt = conn.createStatement();
                    stmt.setVariable("name", "xs:string", uri);
                    query = new StringBuffer(m_prepareQuery.prepare("fulltext-attributes-by-collection"));
                    rs = (ResultSetImpl)stmt.execute(query.toString());
                    int LANGUAGE = 0;
                    int STEMMING = 1;
                    int MIN_WORD_LENGTH = 2;
                    String values[] = new String[3];
                    // each record has the form "name=value"
                    do
                    {
                        if (!rs.next())
                            break;
                        String data = trimQuotes(rs.getString());
                        String value = data.substring(data.indexOf('=') + 1, data.length());
                        // Names are matched by containment: min-word-length=3 puts 3 into the
                        // third slot. A missing min-word-length leaves null, which parseInt
                        // rejects.
                        if (data.indexOf("language") > -1)
                            values[LANGUAGE] = value;
                        else
                        if (data.indexOf("stemming") > -1)
                            values[STEMMING] = value;
                        else
                        if (data.indexOf("min-word-length") > -1)
                            values[MIN_WORD_LENGTH] = value;
                    } while (true);
                    // setFullTextInfo stores the values on the collection and returns the data
                    // object this method passes back.
                    info = collection.setFullTextInfo(values[LANGUAGE], Boolean.valueOf(values[STEMMING]), Integer.parseInt(values[MIN_WORD_LENGTH]));
                }
            }
            catch (XQLException e)
            {
                throw new BusinessObjectException(e);
            }
            catch (BusinessObjectException e)
            {
                throw new BusinessObjectException(e);
            }
            finally
            {
                closeStatement(stmt);
                closeConnection(conn);
            }
        }
        return info;
    }

    private static String trimQuotes(String data)
    {
        // All double quotes are removed, not only those at the ends.
        return data.replaceAll("\"", "");
    }

    /**
     * Prepares a value for a single-quoted XQuery string literal. Apostrophes are doubled, and "&"
     * is escaped because the literal would otherwise read it as an entity reference. "O'Neil & Co"
     * becomes "O''Neil &amp; Co". A null input returns null, which StringBuffer.append writes as
     * "null".
     */
    private static String escapeStringLiteral(String value)
    {
        if (value == null)
            return null;
        return value.replaceAll("&", "&amp;").replaceAll("'", "''");
    }

    protected final boolean saveFTInfo(Collection collection)
        throws BusinessObjectException
    {
        boolean success = false;
        Statement stmt = null;
        Connection conn = null;
        synchronized (LOCK_CONNECTION)
        {
            try
            {
                conn = getPeerConnection(this);
                stmt = conn.createStatement();
                String uri = constructURI(collection.getParentDatabase().getId(), collection.getId(), null);
                String prefix = "import module namespace tlxft = 'xdms:data-sources:tlx:root:fulltext';";
                String fnHasIndex = "tlxft:has-index('";
                String postfix = "')";
                // Same index check as getFTInfo.
                StringBuffer fnHasIndexBuffer = (new StringBuffer("import module namespace tlxft = 'xdms:data-sources:tlx:root:fulltext';")).append("tlxft:has-index('").append(escapeStringLiteral(uri)).append("')");
                ResultSetImpl rs = (ResultSetImpl)stmt.execute(fnHasIndexBuffer.toString());
                boolean hasIndex = false;
                do
                {
                    if (!rs.next())
                        break;
                    hasIndex = rs.getBoolean();
                } while (true);
                boolean isFullText = collection.isFullTextEnabled();
                // an existing index is always dropped; it is recreated if full text is enabled
                if (hasIndex)
                {
                    // Any existing index is dropped first, so new settings always produce a fresh
                    // index.
                    closeStatement(stmt);
                    stmt = conn.createStatement();
                    stmt.setVariable("uri", "xs:string", uri);
                    String doDrop = DataManager.m_prepareQuery.prepare("fulltext-drop-index");
                    stmt.executeUpdate(doDrop);
                }
                // Returns true only when an index is created; turning full text off returns false
                // even after a drop.
                if (isFullText)
                {
                    AbstractBusinessObject.FullTextData info = collection.getFullTextInfo();
                    closeStatement(stmt);
                    stmt = conn.createStatement();
                    stmt.setVariable("uri", "xs:string", uri);
                    stmt.setVariable("language", "xs:string", info.getLanguage());
                    stmt.setVariable("with-stemming", "xs:boolean", info.hasStemming());
                    stmt.setVariable("count", "xs:integer", info.getMinWordLength());
                    String doSave = DataManager.m_prepareQuery.prepare("fulltext-create-index");
                    stmt.executeUpdate(doSave);
                    success = true;
                }
            }
            catch (XQLException e)
            {
                throw new BusinessObjectException(e);
            }
            catch (BusinessObjectException e)
            {
                throw new BusinessObjectException(e);
            }
            finally
            {
                closeStatement(stmt);
                closeConnection(conn);
            }
        }
        return success;
    }

    protected final void setQueryOptions(Map queryOptions)
    {
        // Replaces all options; keys missing from the map are gone afterwards, and getQueryOptions
        // refills defaults only when nothing is left.
        _QueryOptions.clear();
        updateQueryOptions(queryOptions);
    }

    protected final Map getQueryOptions()
    {
        if (_QueryOptions.size() == 0)
            initializeQueryOptionMap();
        // A new map with the same entry objects: changing an entry's state changes the stored
        // option, while adding or removing keys does not.
        Map returnMap = new HashMap();
        Enumeration keys = _QueryOptions.keys();
        while (keys.hasMoreElements())
        {
            Object key = keys.nextElement();
            returnMap.put(key, _QueryOptions.get(key));
        }

        return returnMap;
    }

    protected final void updateQueryOptions(Map queryOptions)
    {
        // Merges: keys in the map overwrite, and other keys keep their entries.
        _QueryOptions.putAll(queryOptions);
    }

    public static final String[] getXQVersionSpecs()
    {
        // A new array on each call, listing the offered version names; setXQVersionSpec itself
        // does not check its argument.
        return (new String[] {
            "Nov2003", "Nov2005"
        });
    }

    protected final String getXQVersionSpec()
    {
        return m_specVersion;
    }

    protected final void setXQVersionSpec(String version)
    {
        m_specVersion = version;
    }

    private void closeConnection(Connection conn)
    {
        if (conn != null)
            try
            {
                // Each peer connection is logged off before being closed; errors are printed to
                // standard error rather than the log writer.
                conn.logoff();
                conn.close();
            }
            catch (XQLException xqe)
            {
                xqe.printStackTrace();
            }
    }

    private void closeResultSet(ResultSet resultSet)
    {
        if (resultSet != null)
            try
            {
                // Null is ignored; close errors are printed to the log writer and not rethrown, so
                // finally blocks can call this without further handling.
                resultSet.close();
            }
            catch (XQLException xqe)
            {
                xqe.printStackTrace(m_logWriter);
            }
    }

    private void closeStatement(Statement statement)
    {
        if (statement != null)
            try
            {
                statement.close();
            }
            catch (XQLException xqe)
            {
                xqe.printStackTrace(m_logWriter);
            }
    }

    private Statement buildCreateEmptyCollectionQuery(Database database, Collection collection, Connection connection)
        throws XQLException, BusinessObjectException
    {
        // Returns a statement on the given connection with the four common collection variables
        // bound; the caller executes and closes it.
        Statement result = connection.createStatement();
        setCollectionQueryVariables(database, collection, result);
        return result;
    }

    private Statement buildCreateNativeCollectionFromXMLQuery(Database database, NativeCollection collection, Connection connection)
        throws XQLException, BusinessObjectException
    {
        Statement result = connection.createStatement();
        setCollectionQueryVariables(database, collection, result);
        return result;
    }

    private Statement buildCreateNativeCollectionFromDTDQuery(Database database, Collection collection, Connection connection)
        throws XQLException, BusinessObjectException
    {
        Statement result = connection.createStatement();
        setCollectionQueryVariables(database, collection, result);
        // The DTD's location comes from the sample document URI.
        result.setVariable("dtd-uri", "xs:string", collection.getSampleDocumentURI());
        return result;
    }

    private Statement buildCreateNativeCollectionFromSchemaQuery(Database database, Collection collection, Connection connection)
        throws XQLException, BusinessObjectException
    {
        Statement result = connection.createStatement();
        setCollectionQueryVariables(database, collection, result);
        result.setVariable("schema-uri", "xs:string", collection.getSampleDocumentURI());
        // count is the number of roots; each root and its namespace URI are appended at the same
        // index, so the URI array must be at least as long as the root array.
        result.setVariable("count", "xs:integer", Integer.toString(collection.getSampleDocumentRoots().length));
        for (int index = 0; index < collection.getSampleDocumentRoots().length; index++)
        {
            result.addVariable("root", "xs:string*", collection.getSampleDocumentRoots()[index]);
            result.addVariable("uri", "xs:string*", collection.getSampleDocumentRootNamespaceURIs()[index]);
        }

        return result;
    }

    private void setCollectionQueryVariables(Database database, Collection collection, Statement statement)
        throws XQLException, BusinessObjectException
    {
        // The data source id is bound as the collection type.
        statement.setVariable("type", "xs:string", collection.getDataSource().getId());
        statement.setVariable("name", "xs:string", collection.getId());
        statement.setVariable("parent", "xs:string", database.getId());
        statement.setVariable("description", "xs:string", collection.getDescription());
    }

    private static String buildNativeCollectionConfiguration(String compression)
    {
        // Compression 0 gives
        // <CollectionStorageData><compression>0</compression></CollectionStorageData>.
        StringBuffer config = new StringBuffer();
        config.append("<CollectionStorageData>");
        {
            config.append("<compression>");
            {
                config.append(compression);
            }
            config.append("</compression>");
        }
        config.append("</CollectionStorageData>");
        return config.toString();
    }

    private static String buildNativeDataSourceConfiguration(String compression, String databaseLocation)
    {
        StringBuffer config = new StringBuffer();
        config.append("<instance-data>");
        {
            config.append("<compression>");
            {
                config.append(compression);
            }
            config.append("</compression>");
            config.append("<database-location>");
            {
                config.append("admin://path-aliases/");
                config.append(databaseLocation);
            }
            config.append("</database-location>");
        }
        config.append("</instance-data>");
        return config.toString();
    }
	private static String buildSQLDataSourceConfiguration(SQLDataSource dataSource)
	throws BusinessObjectException {

		// Each getter's value is written as text into its element, numbers through their string
		// form.
		StringBuffer buffer = new StringBuffer();
		buffer.append("<instance-data>");
		buffer.append("<database-type>");
		buffer.append(dataSource.getSQLType());
		buffer.append("</database-type>");
		buffer.append("<database-host>");
		buffer.append(dataSource.getHost());
		buffer.append("</database-host>");
		buffer.append("<database-port>");
		buffer.append(dataSource.getPort());
		buffer.append("</database-port>");
		buffer.append("<database-instance-name>");
		buffer.append(dataSource.getDatabaseInstanceName());
		buffer.append("</database-instance-name>");
		buffer.append("<user-name>");
		buffer.append(dataSource.getUserName());
		buffer.append("</user-name>");
		buffer.append("<password>");
		buffer.append(dataSource.getPassword());
		buffer.append("</password>");
		buffer.append("<minimum-connections>");
		buffer.append(dataSource.getMinimumConnectionPoolSize());
		buffer.append("</minimum-connections>");
		buffer.append("<maximum-connections>");
		buffer.append(dataSource.getMaximumConnectionPoolSize());
		buffer.append("</maximum-connections>");
		buffer.append("<inactivity-timeout>");
		buffer.append(dataSource.getInactivityTimeoutLength());
		buffer.append("</inactivity-timeout>");
		buffer.append("</instance-data>");
		return buffer.toString();
		
	}
	
	private String setCollectionURIInQuery(String query, BusinessObject parent)
	throws BusinessObjectException {
		Collection coll = (Collection) parent;
		String parentString = "$parent";
		StringBuffer buff = new StringBuffer();
		String prefix = query.substring(0, query.indexOf(parentString));
		String uri = constructURI(coll.getParentDatabase().getId(), coll.getId(), null);
		String suffix = query.substring(query.indexOf(parentString) + parentString.length());
		buff.append(prefix);
		buff.append("\"");
		buff.append(uri);
		buff.append("\"");
		buff.append(suffix);
		return buff.toString();
	}
	
	private static String buildSQLCollectionConfiguration(SQLCollection collection)
	throws BusinessObjectException {

		StringBuffer buffer = new StringBuffer();
		buffer.append("<CollectionStorageData type=\"com.drabenix.server.dataobjects.sql.SQLStorageData\">");
		buffer.append("<table-name ");
		// Schema s, table t and keys id, k give <table-name
		// table-schema='s'>t</table-name><primary-keys><column>id</column><column>k</column></primary-keys>;
		// without a schema the attribute is left out.
		if (collection.getTableSchemaName() != null) {
			buffer.append("table-schema='");
			buffer.append(collection.getTableSchemaName());
			buffer.append("'");
		}
		buffer.append(">");
		buffer.append(collection.getTableName());
		buffer.append("</table-name>");
		buffer.append("<primary-keys>");
		for (int i = 0; i < collection.getPrimaryKeys().length; i++) {
			buffer.append("<column>");
			buffer.append(collection.getPrimaryKeys()[i]);
			buffer.append("</column>");
		}
		buffer.append("</primary-keys>");
		buffer.append("</CollectionStorageData>");
		return buffer.toString();

	}
	
	final void terminateTransaction(Transaction transaction)
		throws BusinessObjectException {
		
		String query = m_prepareQuery.prepare("terminate-transaction");
		
		Statement ps = null;
		// The connection is opened before LOCK_CONNECTION is taken here; getPeerConnection takes
		// the lock on its own.
		Connection cxn = getPeerConnection(this);
		synchronized(LOCK_CONNECTION) {
		try {
			assert cxn != null;
			ps = cxn.createStatement();
			ps.setVariable("name","xs:string", transaction.getId());
			
			if(PRINT_QUERY_RESULTS) {
				ps.execute(query);
				drainToCheckForException(ps.getResultSet(),query);
			} else {
				ps.executeUpdate(query);
			}
			
			addWarningToBusinessObject(ps, transaction);
		
		} catch (XQLException boe) {
			throw new BusinessObjectException(boe);
		} finally {
			closeStatement(ps);
			closeConnection(cxn);
		}
		}
	}
	
	private static String constructURI(String databaseId, String collectionId, String documentId) {
		StringBuffer buffer = new StringBuffer("tig:///");
		
		buffer.append(databaseId);
		if (collectionId != null && collectionId.length() > 0) {
			buffer.append("/");
			buffer.append(collectionId);
			if (documentId != null && documentId.length() > 0) {
				buffer.append("/");
				buffer.append(documentId);
			}
		}
		return buffer.toString();
	}
	
	private InputStream processResultSet(String query, ResultSet rs,
		boolean emptyResultSetOK) throws BusinessObjectException {
		try {
			InputStream is;
			// Only the first row is read; later rows stay in the result set, where loadDocuments
			// reads them by calling again.
			if (rs.next()) {
				is = rs.getBinaryStream();
				// With debug output the stream is read fully, logged, and replaced by an in-memory
				// copy.
				if(PRINT_QUERY_RESULTS) {
					byte[] b = StreamHelper.copy(is);
					logResults(query,b);
					is = new ByteArrayInputStream(b);
				}
			} else {
				// An empty result either fails with ResultNotReturnedException or gives a
				// zero-length ByteArrayInputStream, which callers test to detect emptiness.
				if (!emptyResultSetOK) {
					throw new BusinessObjectException(
						new ResultNotReturnedException());
				}
				is = new ByteArrayInputStream(new byte[] {});
			}
			return is;
		} catch (IOException ioe) {
			throw new BusinessObjectException(ioe);
		} catch (XQLException xqe) {
			throw new BusinessObjectException(xqe);
		}
	}
	
	private DataReport processResultSetDelete(ResultSet rs)
	throws BusinessObjectException {
		String SUCCESS = "success";
		ArrayList results = new ArrayList();
		DataReport.ErrorReport errRpt = new DataReport.ErrorReport();
		int documentIndexer = 0;
		
		try {
			while(rs.next()) {
				String result = rs.getString();
				String statusID = result.substring(0,result.length());
				
				// indexOf above 0 means success must appear after the first character, as in
				// <success .../>; any other row is a failure.
				boolean success = statusID.indexOf(SUCCESS) > 0;
				int beginAttrib = statusID.indexOf("uri=\"");
				int keySize = "uri=\"".length();
				int endURI = statusID.lastIndexOf('/') -1;
				String uriStr = statusID.substring(beginAttrib + keySize,endURI);
				int beginID = uriStr.lastIndexOf('/');
				String docID = uriStr.substring(beginID + 1,uriStr.length());				
				assert docID.length() > 0 : "invalid/empty Document id";
								
				if(success) {
					results.add(Boolean.TRUE);						
					documentIndexer++;
				} else {
					ResultNotReturnedException noResult = new ResultNotReturnedException();
					noResult.setArguments(docID);
					// Failures use the running index, so a failure after two successes is reported
					// at index 2.
					Integer index = new Integer(documentIndexer++);
					errRpt.addErrorAtIndex(noResult,index);
					results.add(Boolean.FALSE);
				}			
			}
		}catch (XQLException e) {
			throw new BusinessObjectException(e);
		}
		
		Boolean[] status = new Boolean[results.size()];
		results.toArray(status);
		
		return new DataReport(status,errRpt);	
	}	
	
	private DataReport getDocumentsFromResultSet(ResultSet rs,
												Collection parent,
												HashMap context)
	throws BusinessObjectException {
		String SUCCESS = "success";
		ArrayList resultStreamSet = new ArrayList();
		DataReport.ErrorReport errRpt = new DataReport.ErrorReport();
		int documentIndexer = 0;
		boolean isBinary = ((Boolean) context.get("isBinary")).booleanValue();
		boolean isWhiteSpec = ((Boolean) context.get("whitespace")).booleanValue();
		String whiteSpaceSpec = isWhiteSpec ? "preserve" : "strip";
		
		try {
			while(rs.next()) {
				String result = rs.getString();
				String statusID = result.substring(0,result.length());
					
				boolean success = statusID.indexOf(SUCCESS) > 0;
				int beginAttrib = statusID.indexOf("uri=\"");
				int keySize = "uri=\"".length();
				int endURI = statusID.lastIndexOf("\"/>");
				String uriStr = statusID.substring(beginAttrib + keySize,endURI);
				int beginID = uriStr.lastIndexOf('/');
				String docID = uriStr.substring(beginID + 1,uriStr.length());	
					
				assert docID.length() > 0 : "invalid/empty Document id";
					
				if(success) {
				 		
					DocumentProxy document = new DocumentProxy(docID,parent,isBinary, whiteSpaceSpec);
					document.setBinary(false);
					resultStreamSet.add(document);
					documentIndexer++;
							
				} else {
					ResultNotReturnedException noResult = new ResultNotReturnedException();
					noResult.setArguments(docID);
					Integer index = new Integer(documentIndexer++);
					errRpt.addErrorAtIndex(noResult,index);
					// A failed document leaves a null slot so the indexes line up with the
					// request.
					resultStreamSet.add(null);
				}			
			}
		}catch (XQLException e) {
			throw new BusinessObjectException(e);
		}
			
		Document[] docs = new Document[resultStreamSet.size()];
		resultStreamSet.toArray(docs);
					
		return new DataReport(docs,errRpt);
	}


	private DataReport getDocumentStreamsFromResultSet(ResultSet rs, Collection parent)
	throws BusinessObjectException {
		String SUCCESS = "success";
		TypedArrayList resultStreamSet = new TypedArrayList(Document.class);
		DataReport.ErrorReport errRpt = new DataReport.ErrorReport();
		int documentIndexer = 0;
		try {
			while(rs.next()) {
				String result = rs.getString();
				String statusID = result.substring(0,result.length());
				
				boolean success = statusID.indexOf(SUCCESS) > 0;
				int beginAttrib = statusID.indexOf("uri=\"");
				int keySize = "uri=\"".length();
				int endURI = statusID.lastIndexOf('/') -1;
				// Same URI cut as the delete report: up to one position before the last slash.
				String uriStr = statusID.substring(beginAttrib + keySize,endURI);
				int beginID = uriStr.lastIndexOf('/');
				String docID = uriStr.substring(beginID + 1,uriStr.length());	
				
				assert docID.length() > 0 : "invalid/empty Document id";
			
				if(success) {

					// A successful status row is followed by a content row, read here and copied
					// into memory; a failed copy is printed and leaves a null source.
					rs.next();

					InputStream sourceStream = null;

					try {
						sourceStream = new ByteArrayInputStream(StreamHelper.copy(rs.getStream()));
					} catch (Exception e) {
						e.printStackTrace();
					}

					DocumentInputStream stream = new DocumentInputStream(sourceStream);

					boolean isEmpty = true;

					try {
						assert sourceStream != null;
						// Emptiness is judged by the bytes available in the copy.
						isEmpty = sourceStream.available() > 0 ? false : true;
					} catch (IOException e) {
						//ignore this exception, it is best guess at emptiness
					}

					DocumentImpl document = new DocumentImpl(docID,parent,this,isEmpty);
					document.setDataStream(stream);
					document.setBinary(false);
					resultStreamSet.add(document);
					documentIndexer++;
				} else {
					ResultNotReturnedException noResult = new ResultNotReturnedException();
					noResult.setArguments(docID);
					Integer index = new Integer(documentIndexer++);
					errRpt.addErrorAtIndex(noResult,index);
					resultStreamSet.add(null);
				}			
			}
		}catch (XQLException e) {
			throw new BusinessObjectException(e);
		}
		
		Document[] docResults = new Document[resultStreamSet.size()];
		
		resultStreamSet.toArray(docResults);
		
		return new DataReport(docResults,errRpt);
	}	

	/**
	 * A status row is a success when it holds "success" past its first character, as in the buffered
	 * form. Each status row, success or not, maps to the next slot
	 * in the "streams" array, and that pipe is flushed and closed in finally. The connection is
	 * logged off after the last row.
	 */
	private void getDocumentStreams(final ResultSet rs, HashMap context,Connection cxn)
	throws BusinessObjectException {
		String SUCCESS = "success";
			 
		boolean process_next = true;
		PipedOutputStream[] streams = (PipedOutputStream[]) context.get("streams");
		InputStream sourceStream = null;

		// Starts at -1 so the first pass uses slot 0.
		int document_indexer = -1;	 
	
		while(process_next) {
			document_indexer++;
			try {
			
				if(document_indexer == 0) {
					// Only the first pass moves to a row here; later passes rely on the next call
					// at the end of the previous pass.
					process_next = rs.next();
				}
				InputStream bufferIn = rs.getStream();
				StringBuffer buffer = new StringBuffer();
				int packet;
				// The status row is read byte by byte, each byte taken as one char.
				while( (packet = bufferIn.read()) > -1 ) {
					buffer.append((char) packet);
				}

				int size = buffer.length();
				char[] data = new char[size];
				buffer.getChars(0,size,data,0);

				String result = new String(data);
				boolean success = result.indexOf(SUCCESS) > 0;
				if(success && rs.next()) {
					sourceStream = rs.getStream();
					m_logWriter.println("\r\n\r\n");
					int input;
					
					// Content is echoed to the log writer as it is copied into the pipe; if the
					// pipe fails, copying stops for this document.
					while((input = sourceStream.read()) > -1) {					
						m_logWriter.print((char) input);
						try{
							streams[document_indexer].write(input);
						}catch (IOException ioe) { break;}
					}
					m_logWriter.print("\r\n\r\n");
				} 
				process_next = rs.next();
			}catch (IOException e) {
				throw new BusinessObjectException(e);
			}
			catch (XQLException e) {
				throw new BusinessObjectException(e);
			}finally {
				// sourceStream may still be null or belong to an earlier document; close errors
				// are ignored.
				try {sourceStream.close();}catch(Exception e) {;}
				try {
					m_logWriter.println("//------------     cleanup      ---------------//");
					if(streams[document_indexer] != null) { 
						m_logWriter.println("//----------   closing stream    -------------//");
						streams[document_indexer].flush();
						streams[document_indexer].close();
					}
				}catch(Exception e) {e.printStackTrace();}
			}		
		}
		//cleanup resources
		try {
			if(cxn != null) {
				cxn.logoff();
				cxn.close();
			}
		}catch(Exception e) {;}	
	}
	
	private InputStream[] processResultSet(String query, ResultSet rs) throws BusinessObjectException {
		try {
			InputStream[] is;
			// Returns a one-element array holding the first row's stream, or an empty stream when
			// there is no row; empty results are never an error here.
			if(rs.next()) {
				is = new InputStream[] {rs.getBinaryStream()};
				if(PRINT_QUERY_RESULTS) {
					byte[] b = StreamHelper.copy(is[0]);
					logResults(query,b);
					is = new InputStream[] {new ByteArrayInputStream(b)};
				}
			} else {
				is = new ByteArrayInputStream[] {new ByteArrayInputStream(new byte[] {})};
			}
			return is;
		} catch (IOException ioe) {
			throw new BusinessObjectException(ioe);
		} catch (XQLException xqe) {
			throw new BusinessObjectException(xqe);
		}
	}
	
	public final DataReport getReplicationInfo()
		throws BusinessObjectException {
		ArrayList data;
		
		synchronized(LOCK_CONNECTION) {
		Statement ps = null;
		Connection cxn = null;
		try {
			String query = m_prepareQuery.prepare("read-replication-info");
			data = new ArrayList();
			Hashtable records = new Hashtable();
			// The report's data list holds one Hashtable with all settings plus jms-status,
			// jms-role and jms-vendors.
			data.add(records);
			cxn = getPeerConnection(this);
			ps = cxn.createStatement();
			ResultSet rs = ps.execute(query);
			assert rs != null : "Error: the result set should not be NULL.";
			while (rs.next()) {
				String record = rs.getString();
				// For <host a="1">h1</host>, the name is host (from the second character to the
				// first space) and the text h1 (between the first > and the next <). A record
				// without a space makes substring fail.
				String name = record.substring(1, record.indexOf(' '));
				int start = record.indexOf('>');
				int end = record.indexOf('<', start);
				String text = record.substring(start + 1, end);
				records.put(name, text);
			}

			//read jms status
			{
				String queryEnabled = m_prepareQuery.prepare("read-replication-status");
				// Each further query gets a new statement on the same connection.
				ps = cxn.createStatement();
				ResultSet rStatus = ps.execute(queryEnabled);
				assert rStatus != null : "Error: the result set should not be NULL.";
				if (rStatus.next()) {
					String record = rStatus.getString();
					int start = record.indexOf('>');
					int end = record.indexOf('<', start);
					String text = record.substring(start + 1, end);
					records.put("jms-status", text);
				}
			}

			//read JMS role
			{
				String queryRole = m_prepareQuery.prepare("read-replication-role");
				ps = cxn.createStatement();
				ResultSet rRole = ps.execute(queryRole);
				assert rRole != null : "Error: the result set should not be NULL.";
				if (rRole.next()) {
					String record = rRole.getString();
					int start = record.indexOf('>');
					int end = record.indexOf('<', start);
					String text = record.substring(start + 1, end);
					records.put("jms-role", text);
				}
			}

			//read JMS vendors
			{
				String queryVendors = m_prepareQuery.prepare("list-replication-vendors");
				ps = cxn.createStatement();
				ResultSet rVendors = ps.execute(queryVendors);
				assert rVendors != null : "Error: the result set should not be NULL.";
				ArrayList vendors = new ArrayList();
				if (rVendors.next()) {
					String record = rVendors.getString();

					final int start_length = "<tig:name>".length();
					int index;
					// Vendor names are cut from every <tig:name> in the first row:
					// <x><tig:name>a</tig:name><tig:name>b</tig:name></x> gives a and b; the text
					// is then cut at each closing tag so the scan moves on.
					while ((index = record.indexOf("<tig:name>")) != -1) {
						int start = index + start_length;
						int end = record.indexOf("</tig:name>", start);
						String vendor = record.substring(start, end);
						vendors.add(vendor);
						record = record.substring(end);
					}
				}
				records.put("jms-vendors", vendors);
			}

		} catch (XQLException xe) {
			throw new BusinessObjectException(xe);
		} finally {
			closeStatement(ps);
			closeConnection(cxn);
		}
		}
		
		return new DataReport(data, new DataReport.ErrorReport());
	}

	public final TypedArrayList getReplicationRelations()
		throws BusinessObjectException {
		TypedArrayList store;
		Statement ps = null;
		Connection cxn = null;
		try {
			cxn = getPeerConnection(this);
			ps = cxn.createStatement();
			String query = m_prepareQuery.prepare("read-replication-relationships");
			// Runs outside LOCK_CONNECTION apart from connecting.
			ResultSetImpl results = (ResultSetImpl)ps.execute(query);
			ReplicationRel pipe = new ReplicationRel();

			// The first row is pushed through ReplicationRel, giving one map per server with its
			// attributes, id, ip, port and timeoffset.
			if(results.next()) {
				results.processOutputSequence(pipe);
			}
			store = pipe.getStore();
		} catch (XQLException xe) {
			throw new BusinessObjectException(xe);
		} finally {
			closeStatement(ps);
			closeConnection(cxn);
		}
		return store;
	}

	private void logResults(String query, byte[] b){
		// The result bytes, decoded with the default charset, are wrapped in a Results element
		// whose attribute holds the query text.
		String beginTag = new StringBuffer().append("<Results query='").append(query).append("'>").toString();;
		String endTag = "</Results>";
		synchronized(LOCK_LOGWRITER) {
			m_logWriter.println(beginTag);
			m_logWriter.println(new String(b));
			m_logWriter.println("</Results>");
			m_logWriter.flush();
		}
	}

	final void logDataObject(String query, Object obj){
		// Does nothing unless debug output is on; a data object that cannot be marshalled logs a
		// warning line instead.
		if(PRINT_QUERY_RESULTS) {
			String beginTag = new StringBuffer().append("<Results query='").append(query).append("'>").toString();;
			String endTag = "</Results>";
			synchronized(LOCK_LOGWRITER) {
				m_logWriter.println(beginTag);
				try{
					StringWriter sw = new StringWriter();
					Marshaller.marshal(obj,sw);
					m_logWriter.println(sw.toString());
				}catch(Exception ioe) {
					m_logWriter.println("Warning: Unable to print result of this query");
				}
				m_logWriter.println("</Results>");
				m_logWriter.flush();
			}
		}
	}
	
	private void initializeQueryOptionMap()
	{
		// Defaults for every option named in QO_LIST, keyed by the same names; the first number is
		// the option code handed to the factory and the last argument is the default selection.
		_QueryOptions.put("Character Encoding",
			AbstractQueryOptionFactory.createQueryOptionEntry(
				0, "Character Encoding", "UTF-8"));
		_QueryOptions.put("Binary Encoding",
			AbstractQueryOptionFactory.createQueryOptionEntry(
				1, "Binary Encoding", "base64"));
		_QueryOptions.put("Validation Version",
			AbstractQueryOptionFactory.createQueryOptionEntry(
				2, "Validation Version","0"));
		_QueryOptions.put("Error Level",
			AbstractQueryOptionFactory.createQueryOptionEntry(
				3, "Error Level", "errors_only"));
		_QueryOptions.put("XML Whitespace Handling",
			AbstractQueryOptionFactory.createQueryOptionEntry(
				5, "XML Whitespace Handling", "strip"));
		_QueryOptions.put("XQuery Flagger",
			AbstractQueryOptionFactory.createQueryOptionEntry(
				6, "XQuery Flagger", "false"));
		_QueryOptions.put("Decimal Precision",
			AbstractQueryOptionFactory.createQueryOptionEntry(
				7, "Decimal Precision", "10"));
		_QueryOptions.put("Inbound Transformation",
			AbstractQueryOptionFactory.createQueryOptionEntry(
				8, "Inbound Transformation", ""));
		_QueryOptions.put("Outbound Transformation",
			AbstractQueryOptionFactory.createQueryOptionEntry(
				9, "Outbound Transformation", ""));
		_QueryOptions.put("Logging Level",
			AbstractQueryOptionFactory.createQueryOptionEntry(
				12, "Logging Level", "error"));
		_QueryOptions.put("Validation Mode",
			AbstractQueryOptionFactory.createQueryOptionEntry(
				10, "Validation Mode", "skip"));
		_QueryOptions.put("Base URI",
			AbstractQueryOptionFactory.createQueryOptionEntry(
				11, "Base URI", ""));
		_QueryOptions.put("Return No Results",
			AbstractQueryOptionFactory.createQueryOptionEntry(
				4, "Return No Results", "false"));
	}
	
	private void drainToCheckForException(ResultSet rs, String query) throws XQLException, BusinessObjectException {
		// Reads every row to the end so the whole result is consumed; each row's stream is logged
		// with debug output or discarded otherwise. Errors while reading rows reach the caller.
		while(rs.next()) {
			InputStream is = rs.getBinaryStream();
			try {
				if(PRINT_QUERY_RESULTS) {
					byte[] b = StreamHelper.copy(is);
					logResults(query,b);
				} else {
					StreamHelper.drain(is);
				}
			} catch (IOException ioe) {
				throw new BusinessObjectException(ioe);
			}
		}
	}

    /********************
     *      M E T H O D S
     ********************/
    private static void addWarningToBusinessObject(
                            final Statement statement,
                            BusinessObject object)
        throws XQLException
    {
        // Replaces the object's warning with the statement's chain, or clears it when there is
        // none, so the object reflects only its latest operation.
        final XQLWarning warning = statement.getWarnings();
        if (warning != null)
        {
            object.setWarning(new BusinessObjectWarning(warning));
        } else
        {
            object.setWarning(null);
        } // fi
    } // addWarningToBusinessObject()


    /** Parses a data stream for a list of Document objects. */
    private static List parseDocumentListStream(
                            final ResultSet resultSet,
                            final DocumentListContentHandler contents)
        throws BusinessObjectException
    {
        try
        {
            // An empty result fails with ResultNotReturnedException, wrapped like any parsing
            // error.
            if (!resultSet.next())
            {
                throw new ResultNotReturnedException();
            } // fi

            // Read data stream with content handler and get back the
            // Document List wrapped with the Returned Data //
            resultSet.process(contents);

        } catch (Exception x)
        {
            throw new BusinessObjectException(x);

        } // yrt

        return contents.getData();
    } // parseDocumentListStream(...)

    /** Parses a data stream for a list of Document objects. */
    private TypedArrayList parseDocumentListStream(
                            final ResultSet resultSet,
                            final Collection parent,
                            final DataManager manager)
        throws BusinessObjectException
    {
        try
        {
            // Handler type 0 turns each element with an id attribute into a DocumentProxy in the
            // list.
            final TypedArrayList documentList =
                        new TypedArrayList(Document.class);
            // Read data stream //
            final ContentHandler handler = new DocumentListContentHandler(
                                                    documentList, parent, manager, 0);
            resultSet.process(handler);
            return documentList;
        } catch (Exception x)
        {
            throw new BusinessObjectException(x);
        } // yrt
    } // parseDocumentListStream(...)

    /** Parses a data stream for a list of Document objects. */
    private TypedArrayList parseDocumentListStream(
                            final InputStream stream,
                            final Collection parent,
                            final DataManager manager)
        throws BusinessObjectException
    {
        try
        {
            final TypedArrayList documentList =
                        new TypedArrayList(Document.class);

            // Read data stream //
            ContentHandler handler = new DocumentListContentHandler(
                                        documentList, parent, manager, 0);

            // A fresh Xerces SAX parser reads the bytes with the same handler as the result-set
            // variant.
            SAXParser parser = new SAXParser();
            parser.setContentHandler(handler);
            InputSource source = new InputSource(stream);
            parser.parse(source);
            return documentList;
        } catch (Exception x)
        {
            throw new BusinessObjectException(x);
        } // yrt
    } // parseDocumentListStream(...)


    /** Returns the given URL up to and including its last slash. */
    private static String getPathToURL(final String urlStr)
    {
        // dir/sub/a.xsd gives dir/sub/; a string without a slash is returned unchanged.
        int lastSlash = urlStr.lastIndexOf('/');
        return (lastSlash > -1 ? urlStr.substring(0, lastSlash + 1) : urlStr);
    } // getPathToURL(...)

    /**
     * Used to establish a connection with a newly constructed DataManager.
     *
     * @param enclosingDM Enclosing DataManager that is creating a new Connection.
     * @return A usable connection.
     */
    private static Connection getPeerConnection(
                                    final DataManager enclosingDM)
        throws BusinessObjectException
    {
        Connection cxn;
        synchronized(LOCK_CONNECTION)
        {
            // Check //
            if (enclosingDM == null)
            {
                // A null manager is reported as a missing session.
                throw new BusinessObjectException(new NoSuchSessionException());
            } // fi

            // Start the time-out clock //
            long startTime = System.currentTimeMillis();
            // Overall wait budget of 90000 ms, shared by all the waits below; LOCK_CONNECTION
            // stays held throughout, so connections are opened one at a time.
            long waitTime = /* Default=90 */ 90000L;

            /** Local LOCK */
            final boolean[] LOCK = { true };

            /**
             * The connection is opened in a separate thread.
             */
            ConnectionDelegate connector =
                    new ConnectionDelegate(LOCK, enclosingDM);
            // The connection is opened on a new thread so this one can give up after the time
            // limit; that thread is not stopped on time-out.
            new Thread(connector).start();

            // Keep trying until time-out (90 seconds Default) or until existing connection is established //
            for (cxn = null;
                 cxn == null;
                 cxn = connector.getConnection())
            {
                // Check for time-out before trying to connect //
                if (lapsed(startTime) >= /* DEFAULT=90 */ 90000L)
                {
                    // On time-out the wait ends with this error, whether or not the delegate later
                    // succeeds.
                    throw new BusinessObjectException(
                                    "Unable to connect to server.");
                } // fi

                /** Determine remaining time to wait */
                long remainingTime= /* DEFAULT=90 */ 90000L - lapsed(startTime);

                // Wait //
                try
                {
                    // Waits only while the delegate has not finished; its notifyAll ends the wait
                    // early, and the loop then asks getConnection, which returns the connection or
                    // throws the delegate's error. An interrupted wait is ignored and the loop
                    // checks again.
                    synchronized(LOCK)
                    {
                        if (LOCK[0]) LOCK.wait(remainingTime);
                    } // fi
                } catch (InterruptedException x) { }

            } // rof
        } // cosnync

        return cxn;
    } // getPeerConnection(...)

    /**
     * Sets the connection to the server and, if connected, prepares the
     * statement used to test the session.
     *
     * @param connection Connection to the server
     */
    private void setConnection(Connection connection)
        throws XQLException
    {
        // Set Connection //
        m_xqlConnection = connection;

        // If connected, then ... //
        if (m_xqlConnection != null)
        {
            // Prepare if Connected -- used to indicate the existance of the session //
            CONNECTION_TEST = m_xqlConnection.createPreparedStatement("true()");
        } // fi
    } // setConnection(...)


    /**
     * Determine time passed since the provided time .
     *
     * @param fromTime reference to compare 'now' to.
     * @return the time between 'now' and the specified millisecond.
     */
    private static long lapsed(final long fromTime)
    {
        return (System.currentTimeMillis()-fromTime);
    } // lapsed()


    /**
     * Obtains a copy of the list of supported query options.
     *
     * @return with supported query options.
     */
    public static final String[] getQueryOptionList()
    {
        // clone gives each caller its own array.
        return (String[])(QO_LIST.clone());
    } // getQueryOptionList()


    /********************
      *   I N N E R   C L A S S E S
      ********************/

    /** Retrieves the document streams for a result set while holding the connection lock. */
    private final class DMWorker implements Worker
    {
        final ResultSet m_results;
        final HashMap m_context;
        Connection m_cxn;

        /** Constructor */
        DMWorker(ResultSet rs, HashMap context, Connection cxn)
        {
            m_results = rs;
            m_context = context;
            m_cxn = cxn;
        } // constructor()

        public void execute()
        {
            Thread.currentThread().setName("DataManagerWorker[" + WORKER_ID + "]");
            // Holds LOCK_CONNECTION for the whole stream, so no other server call of any instance
            // runs until every document has been written.
            synchronized(LOCK_CONNECTION)
            {
                try
                {
                    getDocumentStreams(m_results, m_context, m_cxn);
                } catch (BusinessObjectException x)
                {
                    // Failures surface as RuntimeException on the processor thread, whose context
                    // discards log calls.
                    throw new RuntimeException(x);
                } finally
                {
                    try
                    {
                        // The result set is closed even after a failure; getDocumentStreams logs
                        // off the connection once it has read the last row.
                        m_results.close();
                    } catch (XQLException e) {}
                } // yrt
            } // synchronized(LOCK_CONNECTION)
        } // execute()
    } // class DMWorker

    /** Collects function descriptions (attributes, namespace and description) from the XML stream. */
    private final class JFPipe extends OutputSequenceByPass
    {
        HashMap _function;
        int _type;

        /**
         * Element local names are compared with these arrays.
         */
        final char[] TAG_FUNCTION    = new char[]{'f', 'u', 'n', 'c', 't', 'i', 'o', 'n'};
        final char[] TAG_DESCRIPTION = new char[]{'d', 'e', 's', 'c', 'r', 'i', 'p', 't', 'i', 'o', 'n'};

        final int IDX_FUNCTION    = 0;
        final int IDX_DESCRIPTION = 1;

        final StringBuffer buffer = new StringBuffer();
        final TypedArrayList store = new TypedArrayList(HashMap.class);

        /** Constructor */
        public JFPipe(){}

        /** Overriding StoreElement(...) handler */
   	    public void storeElement(
                            int nodeID,
                            CharArrayReference prefix,
                            QName name,
                            int depth,
                            ElementAnnotation annotation,
                            boolean isNil)
   	    {
            char[] localName = name.getLocalName().getArray();

            // A function element starts a new map; a description element switches text handling to
            // the description, and other elements leave the mode as it was.
            if (Arrays.equals(localName, TAG_FUNCTION))
            {
                _type = IDX_FUNCTION;
                _function = new HashMap();
            }
            else if (Arrays.equals(localName, TAG_DESCRIPTION)) _type = IDX_DESCRIPTION;
        } // storeElement()
        
        /** Overriding StoreAttribute(...) handler */
        public void storeAttribute(
                        int nodeID,
                        CharArrayReference prefix,
                        QName name,
                        CharArrayReference value,
                        int depth,
                        TypeAnnotation annotation,
                        AttributeMarkup markup,
                        boolean complete)
        {
            switch (_type)
            {
                case IDX_FUNCTION :
                    processAttributeFunction(name, value);
                    break;

                case IDX_DESCRIPTION : break;

                default : break;
            } // hctias
        } // storeAttribute()

        /** Overriding StoreNamespace(...) handler */
        public void storeNamespace(
                        int nodeID,
                        CharArrayReference prefix,
                        CharArrayReference namespaceURI,
                        int depth,
                        AttributeMarkup attributeMarkup,
                        boolean complete)
            throws ChainableException
        {
            // Put namespace URI and prefix info in the namespace map //

                if(_function != null){
                // Namespace declarations go into the function map being built; before the first
                // function they are ignored.
                _function.put("namespaceURI",namespaceURI.toString());
                _function.put("prefix",prefix.toString());
            }
        }    
        
        /** Overriding StoreText(...) handler */
        public void storeText(int nodeID, CharArrayReference reference, int depth, boolean complete)
        {
            switch (_type)
            {
                case IDX_DESCRIPTION : processTextDescription(reference, complete); break;
                default : break;
            } // hctias
        } // storeText(...)

        /** Process Attribute values of <function> in the XML stream */
        private void processAttributeFunction(QName name, CharArrayReference reference)
        {
            String node_name = name.getLocalName().toString();
            String ref_str = reference.toString();

            // The map joins the list when its name attribute arrives, so each function appears
            // once, and attributes seen before name still land in it.
            if(node_name.equals("name"))
                store.add(_function);
            
            _function.put(node_name, ref_str);
        } // processAttributeFunction(...)

        /** Process Value for <description> in the XML stream */
        private void processTextDescription(CharArrayReference reference, boolean complete)
        {
            // Text arrives in chunks; they are joined until the last chunk, then stored and the
            // buffer emptied.
            buffer.append(reference);
            if (complete)
            {
                _function.put("description", buffer.toString());
                buffer.delete(0, buffer.length());
            } // fi
        } // processTextDescription(...)

        /** Allows to retrieve stored objects */
        public TypedArrayList getStore(){ return store; }
    } // class JFPipe
    
    
    /** Collects replication server information (id, ip, port, time offset) from the XML stream. */
    private final class ReplicationRel extends OutputSequenceByPass
    {
        Map _replicationInfo;
        int _type;

        final char[] TAG_NEW_REL     = new char[]{'r','e','l','a','t','i','o','n','s','h','i','p','-','d','a','t','a'};
        final char[] TAG_SERVER      = new char[]{'t','l','s','e','r','v','e','r'};
        final char[] TAG_IPADDRESS   = new char[]{'i','p','a','d','d','r','e','s','s'};
        final char[] TAG_PORT        = new char[]{'p','o','r','t'};
        final char[] TAG_TIMEOFFSET  = new char[]{'t','i','m','e','o','f','f','s','e','t'};


        final int IDX_NEW_REL    = 0;
        final int IDX_SERVER     = 1;
        final int IDX_IPADDRESS  = 2;
        final int IDX_PORT       = 3;
        final int IDX_TIMEOFFSET = 4;


        final StringBuffer buffer = new StringBuffer();

        final TypedArrayList store = new TypedArrayList(HashMap.class);

        /** Constructor */
        public ReplicationRel(){}

        /** Overriding StoreElement(...) handler */
   	    public void storeElement(
                            int nodeID,
                            CharArrayReference prefix,
                            QName name,
                            int depth,
                            ElementAnnotation annotation,
                            boolean isNil)
   	    {
            char[] localName = name.getLocalName().getArray();

            // A tlserver element starts a new map that joins the list at once; the child elements
            // set which key their text fills.
            if(Arrays.equals(localName,TAG_NEW_REL)){
                _type = IDX_NEW_REL;
            }else if(Arrays.equals(localName,TAG_SERVER)){
                _type = IDX_SERVER;  
                _replicationInfo = new HashMap();  
                store.add(_replicationInfo);                          
            }else if(Arrays.equals(localName,TAG_IPADDRESS)){
                _type = IDX_IPADDRESS;                           
            }else if(Arrays.equals(localName,TAG_PORT)){
                _type = IDX_PORT;                            
            }else if(Arrays.equals(localName,TAG_TIMEOFFSET)){
                _type = IDX_TIMEOFFSET;                         
            }
            
            
            
        } // storeElement()
        
        /** Overriding StoreAttribute(...) handler */
        public void storeAttribute(
                        int nodeID,
                        CharArrayReference prefix,
                        QName name,
                        CharArrayReference value,
                        int depth,
                        TypeAnnotation annotation,
                        AttributeMarkup markup,
                        boolean complete)
        {
            switch (_type)
            {
                case IDX_SERVER    :  processAttributeServer(name,value);  break;
                default : break;
            } // hctias
        } // storeAttribute()

        
        /** Overriding StoreText(...) handler */
        public void storeText(int nodeID, CharArrayReference reference, int depth, boolean complete)
        {
            switch (_type)
            {
                // Text directly under tlserver is buffered as the server id, the same way function
                // descriptions are.
                case IDX_SERVER      : processTextDescription(reference, complete); break;
                // ip, port and timeoffset take each text chunk as given; a later chunk replaces an
                // earlier one.
                case IDX_IPADDRESS   : _replicationInfo.put("ip",reference.toString());break;
                case IDX_PORT        : _replicationInfo.put("port",reference.toString());break;
                case IDX_TIMEOFFSET  : _replicationInfo.put("timeoffset",reference.toString());break;
                default : break;
            } // hctias
        } // storeText(...)

        
        /** Process Attribute values of <tlserver> in the XML stream */
        private void processAttributeServer(QName name, CharArrayReference reference)
        {
            String node_name = name.getLocalName().toString();
            String ref_str = reference.toString();
            _replicationInfo.put(node_name, ref_str);
        } // processAttributeServer(...)

        /** Process text of <tlserver> in the XML stream as its id */
        private void processTextDescription(CharArrayReference reference, boolean complete)
        {
            buffer.append(reference);
            if (complete)
            {
                _replicationInfo.put("id", buffer.toString());
                buffer.delete(0, buffer.length());
            } // fi
        } // processTextDescription(...)

        
        
        /** Allows to retrieve stored objects */
        public TypedArrayList getStore(){ return store; }
    }
    
    
    /**
     * ContentHandler implementation that properly sets the DataStream for each
     * Document node within the stream.  Lazy evaluation of the DateStream allows
     * the entire DocumentList to be corrected -- possible errors when retrieving
     * the DataStream can therefore be rolled back much more easily.
     */
    private final class DocumentListContentHandler
		implements XQueryContentHandler
    {
        /******************
          *  V A R I A B L E S
          ******************/
        private final List m_documentList;
        private final Collection m_parent;
        private final DataManager m_manager;
        private ByteArrayOutputStream m_buffer;

        private String m_id;

        private int m_size = 0;
        private DataReport.ErrorReport m_report;
        /**
         * 0 lists documents, 1 reads bulk status, 2 reads bulk status with binary content; only
         * type 2 gets a buffer.
         */
        private final int m_processorType;


        /******************
          *  C O N S T R U C T O R
          ******************/
        /**
         * Instantiates the DocumentList content handler with the manager that
         * can extract the DataStream connection.
         *
		 * @param list List of parsed Document objects.
         * @param manager DataManager
         */
        private DocumentListContentHandler(final List list,
                                           final Collection parent,
                                           final DataManager manager,
                                           final int processorType)
        {
            m_documentList = list;
            m_parent = parent;
            m_manager = manager;
            m_processorType = processorType;

            switch(m_processorType)
            {
                case 2: m_buffer = new ByteArrayOutputStream();break;
                default: break;
            }
        } // method


        /******************
          *  M E T H O D S
          ******************/
        /** empty */
        public void setDocumentLocator(final Locator locator) { }

        /** empty */
        public void startDocument() { }

        /** empty */
        public void endDocument() { }

        /** empty */
        public void startPrefixMapping(String prefix, String uri) { }

        /** empty */
        public void endPrefixMapping(String prefix) { }

        /** Buffers binary content and, when complete, adds it to the list as a Document. */
        public void binary(final String contentType, byte[] data, int offset, int count, boolean complete) throws SAXException
        {
            try
            {
                // Store in the buffer //
                m_buffer.write(data);

                // Complete //
                if (complete)
                {
                    // Write Remainder //
                    m_buffer.write(data);
                    final byte[] dataStore = m_buffer.toByteArray();

                    // Create a Document Substitute //
                    ByteArrayInputStream resultStream = new ByteArrayInputStream(dataStore);

                    // Convert data into Document - Created incomplete... //
                    boolean isEmpty = resultStream.available() == 0;

                    // The id comes from the last success element seen by processBulkQueryStream.
                    DocumentImpl document = new DocumentImpl(m_id, m_parent, m_manager, isEmpty);

                    // Attach the data stream //
                    DocumentInputStream stream = new DocumentInputStream(resultStream);
                    document.setDataStream(stream);
                    document.setBinary(false);

                    // Add the completed document to the document list //
                    m_documentList.add(document);
                } // fi

            } catch (IOException iox)
            {
                // Failures log the raw bytes under the error message and stop parsing through
                // SAXException.
                m_manager.logResults(iox.getMessage(), data);
                throw new SAXException(iox);
            } catch (BusinessObjectException box)
            {
                m_manager.logResults(box.getMessage(), data);
                throw new SAXException(box);
            } // yrt

        } // binary(...)

        /** empty */
        public void atomicValue(final String prefix, final Object data) { }

        /** Dispatches the element to the processor selected for this handler. */
        public void startElement(String nameSpaceURI, String localName, String qName, Attributes attr)
        {
            switch(m_processorType)
            {
                case 0: processDocumentList(nameSpaceURI, localName, qName, attr);break;
                case 1: processBulkQuery(nameSpaceURI, localName, qName, attr); break;
                case 2: processBulkQueryStream(nameSpaceURI, localName, qName, attr); break;
                default: break;
            }
        } // startElement

        public void processBulkQuery(String nameSpaceURI, String localName, String qName, Attributes attr)
        {
            // <get-documents-stream> - URI(S) RECEIVED FROM SERVER //
            // ADDED TO COMPLETION EVENT //
            int len = attr.getLength();
            
            // Give attributes without a namespace URI an empty one //
            for (int i = 0; i < len; i++) {
                // The cast requires the parser's attributes to be an AttributesImpl; missing URIs
                // become empty so lookups in the empty namespace find them.
                if (attr.getURI(i)==null) ((AttributesImpl)attr).setURI(i,"");
            }

            // Only named elements with attributes //
            if (localName != null && localName.length() > 0 && attr.getLength() > 0)
            {
                final String uri = attr.getValue("","uri");
                final String id = uri.substring(uri.lastIndexOf('/') + 1);
                if ("failure".equals(localName))
                {
                    /*
                     *
                     *     INFO:   <failure uri="xql://localhost/documents/dm1_000001"/>
                     * MOVED TO: DataReport
                     *
                     */
                    final ResultNotReturnedException noResult =
                                        new ResultNotReturnedException();
                    noResult.setArguments(uri);

                    // Keep in task order //
                    final Integer index = Integer.valueOf(attr.getValue("", "index"));
                    // The server's index attribute places the error, keeping task order;
                    // Boolean.FALSE marks the failed slot.
                    getErrorReport().addErrorAtIndex(noResult, index);
                    m_documentList.add(Boolean.FALSE);

                } else if ("success".equals(localName))
                {
                    /*
                     *
                     *        INFO:  <success uri="xql://localhost/documents/dm1_000002"/>
                     * MOVED TO RESULT: DocumentProxy
                     *
                     */
                    final DocumentProxy proxy = new DocumentProxy(id, m_parent, false, "true");
                    proxy.setDataManager(m_manager);
                    m_documentList.add(proxy);

                } // fi
            } // fi
        } // processBulkQuery(...)

        public void processBulkQueryStream(String nameSpaceURI, String localName, String qName, Attributes attr)
        {
            // <get-documents-stream> - URI(S) RECEIVED FROM SERVER //
            // ADDED TO COMPLETION EVENT //

            // Give attributes without a namespace URI an empty one //
            int len = attr.getLength();
            for (int i = 0; i < len; i++)
            {
                if (attr.getURI(i)==null) ((AttributesImpl)attr).setURI(i,"");
            } // rof

            // Only named elements with attributes //
            if (localName != null && localName.length() > 0 && attr.getLength() > 0)
            {
                final String uri = attr.getValue("","uri");
                final String id = uri.substring(uri.lastIndexOf('/') + 1);
                if ("failure".equals(localName))
                {
                    final ResultNotReturnedException noResult =
                                        new ResultNotReturnedException();
                    noResult.setArguments(uri);
                    // In stream mode a failure adds a null slot.
                    m_documentList.add(null);

                    // Keep in task order //
                    final Integer index = Integer.valueOf(attr.getValue("", "index"));
                    getErrorReport().addErrorAtIndex(noResult, index);
                } else if ("success".equals(localName))
                {
                    // Remember the id for the binary content that follows //
                    m_id = id;
                } // fi
            }  // fi
        } // processBulkQueryStream(...)

        /** Ignored -- not really needed */
        public void endElement(final String namespace, final String name, final String prefix)
        {
            switch (m_processorType)
            {
                default: break;
            } // hctiws
        } // endElement

        public void processDocumentList(String nameSpaceURI, String localName, String qName, Attributes attr)
        {
            if (attr != null)
            {
                for (int i=0; i<attr.getLength(); i++)
                {
                    // Only the first id attribute of an element counts; the element's name is not
                    // checked.
                    if (attr.getLocalName(i).equals("id"))
                    {
                        final String uri = attr.getValue(i);
                        final String id = uri.substring(uri.lastIndexOf('/') + 1);

                        // Create a Document Substitute //
                        final DocumentProxy proxy = new DocumentProxy(id, m_parent, false, Boolean.TRUE.toString());
                        proxy.setDataManager(m_manager);
                        m_documentList.add(proxy);
                        return;
                    }
                }
            } // fi
        } // processDocumentList(Atts)

        /** empty */
        public void endBulkQueryStream(final String namespaceURI, final String localName, final String qName) { }

        /** empty */
        public void characters(final char[] ch, final int start, final int length) { }

        /** empty */
        public void ignorableWhitespace(final char[] ch, final int start, final int length) { }

        /** empty */
        public void processingInstruction(String target, String data) { }

        /** empty */
        public void skippedEntity(String name) { }

        /** lazy initializer */
        public final DataReport.ErrorReport getErrorReport()
        {
            // Created on first use, so handlers that see no failures build no report.
            if (m_report == null)
            {
                m_report = new DataReport.ErrorReport();
            }
            return m_report;
        }

        /** Returns the list of parsed documents */
        public final List getData() { return m_documentList; }
        public final int size() { return m_size; }
        void setSize(int x_size) { m_size = x_size; }
    } // class


    /**
     * Processes the delegate thread.
     */
    private static final class ConnectionDelegate
        implements Runnable
    {
        /****************************
         *  V A R I A B L S
         ****************************/

        /** The connection established for the new data connection. */
        private Connection _cxn = null;

        /** Errors while connecting */
        private Exception ERROR = null;

        /** Enclosing DataManager */
        private DataManager _enclosingDM;

        /** Lock shared with the calling thread */
        final boolean[] LOCK;

        /********************
         *  C O N S T R U C T O R
         ********************/

        /**
         * Only the Constructor has access to the lock for this
         * connection delegate.
         */
        ConnectionDelegate(final boolean[] callingLock,
                           final DataManager enclosingDM)
        {
            // Shares the caller's lock array, through which completion is signalled.
            LOCK = callingLock;
            _enclosingDM = enclosingDM;
        } // constructor()


        /****************************
         *   I M P L E M E N T S  --  R U N N A B L E
         ****************************/

        /** Opens a new connection and tests the session. */
        public void run()
        {
            // The new connection comes from the manager's data source; the session test then runs
            // on the manager's prepared statement on the main connection.
            ResultSet r = null;
            try
            {
                // Create the new Connection //
                final Connection cxn = _enclosingDM.m_xqlDataSource.getConnection();

                // Process authentication by testing connection //
                try
                {
                    // TEST THE CONNECTION //
                    r = _enclosingDM.CONNECTION_TEST.execute();

                    // Look for error //
                    if (!r.next()) throw new NoSuchSessionException();

                } catch (XQLException x)
                {
                    // Any test failure becomes NoSuchSessionException, reported to the waiting
                    // caller.
                    throw new NoSuchSessionException();
                } // yrt

                // (RE)SET OUT CONNECTION //
                setConnection(cxn, null);
                while (r.next()); // EXHAUST
            } catch (Exception x)
            {
                // Every failure, including a missing data source, ends up here and is handed to
                // the waiting thread as the error.
                setConnection(null, x);
            } finally
            {
                try
                {
                    if (r != null) r.close();

                } catch (XQLException e) {}
            }
        } // Runnable.run()

        /**
         * Sets the current connection.
         *
         * @param cxn The connection established for the new data connection.
         * @param error The error while connecting, or null.
         */
        private void setConnection(
                      final Connection cxn,
                      final Exception error)
        {
            synchronized(LOCK)
            {
                // Cleared before notifying, so a caller that has not yet started waiting skips the
                // wait.
                LOCK[0] = false;
                if (error == null)
                {
                    // The new connection takes the main connection's isolation level and is
                    // registered weakly so logoff and disconnect can reach it; if either step
                    // fails the connection is dropped and the error kept.
                    _cxn = cxn;
                    try
                    {
                        // Copy the current transaction isolation option //
                        _cxn.setTransactionIsolation(
                                _enclosingDM.m_xqlConnection.getTransactionIsolation());

                        // Log the connection //
                        _enclosingDM._CXN_Library.add(new WeakReference(_cxn));

                    } catch (XQLException x)
                    {
                        _cxn = null;
                        ERROR = x;
                    }

                } else
                {
                    // Errors are printed here and kept for getConnection to throw.
                    error.printStackTrace();
                    ERROR = error;
                } // fi

                // NOTIFY WAITING THREADS //
                LOCK.notifyAll();
            } // synchronized(LOCK)
        }  // setConnection()

        /**
         * Gets the current connection -- Returns null if not yet connected.
         *
         * @return The connection established for the new data connection.
         */
        private Connection getConnection()
            throws BusinessObjectException
        {
            synchronized(LOCK)
            {
                // A stored error is thrown on every call, so the waiting loop ends with it.
                if (ERROR != null)
                {
                    throw new BusinessObjectException(ERROR);
                }

                // Null while the connection is still being opened, which keeps the caller's loop
                // waiting.
                final Connection cxn = _cxn;

                // NOTIFY WAITING THREADS //
                LOCK.notifyAll();

                return cxn;

            } // synchronized(LOCK)
        }

    } // class ConnectionDelegate
}
