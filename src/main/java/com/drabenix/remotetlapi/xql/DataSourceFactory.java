package com.drabenix.remotetlapi.xql;

import com.drabenix.error.xql.BindNameNotFoundException;
import com.drabenix.error.xql.InvalidLogFileSpecifiedException;
import com.drabenix.remoteconnector.jca.spi.ManagedConnectionFactoryImpl;
import com.drabenix.remotetlapi.xql.impl.DataSourceImpl;
import com.drabenix.remotetlapi.xql.impl.XQLExceptionFactory;
import com.drabenix.util.diagnostics.Diagnostic;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.resource.ResourceException;
import javax.resource.cci.ConnectionFactory;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * DataSourceFactory creates and returns the instance of {@link DataSource}
 * interface for connecting to TigerLogic.
 *
 * <p>
 * Here are some libraries which needs to go in the user CLASSPATH.
 * Update your CLASSPATH environment with.
 * <br /><br />
 * For windows<br /><br />
 * <b>(example)</b>
 * <p>
 * <code>
 * SET CLASSPATH=%TL_HOME%\jars\xqlapi.jar;%TL_HOME%\jars\remoteconnector.jar;%TL_HOME%\lib\infra.jar;%TL_HOME%\lib\icu4j.jar;%TL_HOME%\lib\xerces.jar;
 * </code>
 *
 */
public final class DataSourceFactory
{
  // bindName of the {@link ConnectionFactory} object.
  private static final String CONNECTORY_FACTORY_BINDNAME = "eis/TigerLogic";

  // Instance of InitialContext used to get a InitialContext instance.
  private static Context m_initialContext = null;

  // Map used to store ManagedConnectionFactory instances based on the connection
  // string passed.  The connection string is REMOTE_HOST:REMOTE_PORT.
  private static final HashMap m_managedConnectionFactories = new HashMap ();

  /**
   * Set each time the embedded engine is started and read by close to call its static shutdown;
   * stays null until an embedded source is made.
   */
  private static Class tigerLogicClass = null;

  /** 
   * Remote host for creating a {@link ManagedConnectionFactory}.
   */
  public static String REMOTE_HOST = "remoteHost";

  /** 
   * Remote port for creating a {@link ManagedConnectionFactory}.
   */
  public static String REMOTE_PORT = "remotePort";

  /** 
   * User name for connecting to TigerLogic.
   */
  public static String USER_NAME = "user-name";

  /** 
   * Password for connecting to TigerLogic.
   */
  public static String USER_PASSWORD = "user-password";

  /** 
   * Database name for connecting to TigerLogic.
   */
  public static String DATABASE_NAME = "database-name";

  /** The default remote host to connect to. */
  private static final String DEFAULT_HOST = "localhost";

  /** The default port to connect to. */
  private static final String DEFAULT_PORT = "3408";

  /** The default connection properties.  Overridden by Properties object passed into getConnection or url parameters. */
  private static final Properties DEFAULT_PROPERTIES = new Properties ();

  /** Fills in the default connection properties. */
  static {
    // Fallbacks for getDataSource(String, Properties): empty user name and password, localhost,
    // port 3408. They sit behind the result as defaults, so any URL part or caller value takes
    // their place.
    DEFAULT_PROPERTIES.put (USER_NAME, "");
    DEFAULT_PROPERTIES.put (USER_PASSWORD, "");
    DEFAULT_PROPERTIES.put (REMOTE_HOST, DEFAULT_HOST);
    DEFAULT_PROPERTIES.put (REMOTE_PORT, DEFAULT_PORT);
  }

  /** The name of this class.  Used for logging. */
  private static final String CLASS_NAME = DataSourceFactory.classForName ("com.drabenix.remotetlapi.xql.DataSourceFactory").getName ();

  /** The name of TigerLogic class. */
  private static final String TIGER_LOGIC = "com.drabenix.bootstrap.startup.TigerLogic";

  /** The name of TigerLogic's startup method that must be called to init the embedded engine. */
  private static final String TIGER_LOGIC_STARTUP = "startup";

  /**
   * A connection string starts with "xql:" followed by "rdtaxql:" for a remote server or
   * "rdtaxqle:" for the embedded engine; anything else is rejected.
   */
  private static final String XQL_PROTOCOL = "xql:";
  private static final String XQL_RDTA = "rdtaxql:";
  private static final String XQL_RDTA_EMBEDDED = "rdtaxqle:";

  /** Fake host for embedded calls */
  private static final String EMBEDDED_MCF_KEY = "*local*:-1";

  private static final boolean DEBUG = false;

  private static final String INVALID_CONNECTION_STRING = "Error: Invalid connection string.";


  /**
   * Returns a data source with the specified bind name.
   *
   * <p>Example:<code><pre>
   * DataSource dataSource = DataSourceFactory.getDataSource ("eis/TigerLogic1_2");</pre></code>
   *
   * @param bindName bind name of a ConnectionFactory
   */
  public static DataSource getDataSource (String bindName)
    throws XQLException
  {
    // A null or empty bind name fails with IllegalArgumentException before any naming lookup.
    if (bindName == null || bindName.equals (""))
    {
      throw new IllegalArgumentException ("bindName must not be NULL.");
    }

    if (DEBUG) DataSourceFactory.log ("getDataSource", "Using bindName " + bindName);

    return new DataSourceImpl (DataSourceFactory.getConnectionFactory (bindName));
  }

  /**
   * Returns a data source for the default bind name.
   *
   * <p>Example:<code><pre>
   * DataSource dataSource = DataSourceFactory.getDataSource ();</pre></code>
   */
  public static DataSource getDataSource ()
    throws XQLException
  {
    if (DEBUG) DataSourceFactory.log ("getDataSource", "Using bindName " + CONNECTORY_FACTORY_BINDNAME);

    return new DataSourceImpl (DataSourceFactory.getConnectionFactory (CONNECTORY_FACTORY_BINDNAME));
  }


  /**
   * Given a DataSourceProperties object, create a DataSource object.
   *
   * @param dsProperties the properties to key the DataSource off of
   * @return the new DataSource
   */
  public static DataSource getDataSource (DataSourceProperties dsProperties)
    throws XQLException
  {
    // Only non-null values are copied, as strings, so the Integer port 3408 becomes "3408" and the
    // default null user name is left out.
    Properties properties = new Properties ();
    Enumeration enumeration = dsProperties.keys ();
    while (enumeration.hasMoreElements ())
    {
      String name = (String) enumeration.nextElement ();
      DataSourceProperties.Property p = dsProperties.getProperty (name);
      Object value = (p == null) ? null : p.getValue ();
      if (value != null)
      {
        properties.put (name, value.toString ());
      }
    }

    return DataSourceFactory.getDataSource (properties);
  }

  /**
   * Given a Properties object, create a DataSource object.
   *
   * @param properties the properties to key the DataSource off of
   * @return the new DataSource
   */
  public static DataSource getDataSource (Properties properties)
    throws XQLException
  {
    if (DEBUG) DataSourceFactory.log ("getDataSource", "Creating properties object");

    // With no properties, connect to Diagnostic.getHost() on the default port.
    if (properties == null) 
    {
      properties = new Properties ();
      properties.setProperty (DataSourceProperties.REMOTE_HOST, Diagnostic.getHost ());
      properties.setProperty (DataSourceProperties.REMOTE_PORT, DEFAULT_PORT);
    }

    ManagedConnectionFactory mcf;
    try 
    {
      String remotePort = properties.getProperty (DataSourceProperties.REMOTE_PORT);
      remotePort = (remotePort != null) ? remotePort : DEFAULT_PORT;
      String remoteHost = properties.getProperty (DataSourceProperties.REMOTE_HOST);
      remoteHost = (remoteHost != null) ? remoteHost : "";
      // Factories are cached per key: "host:port", e.g. "localhost:3408", or one shared key for
      // the embedded host whatever its port. A missing host counts as empty and a missing port as
      // the default, so both missing gives ":3408".
      String mcfKey = (remoteHost.equals (DataSourceProperties.EMBEDDED_HOST_VALUE)) ? EMBEDDED_MCF_KEY : remoteHost + ":" + remotePort;
      // Lookup and insert happen under one lock, so two callers with the same key share one
      // factory.
      synchronized (m_managedConnectionFactories) 
      {
        if (DEBUG) DataSourceFactory.log ("getDataSource", "Locking m_managedConnectionFactories for " + mcfKey);
        mcf = (ManagedConnectionFactory) m_managedConnectionFactories.get (mcfKey);
        if (mcf == null) 
        {
          // The reference comparison holds because mcfKey is the constant itself whenever the host
          // matched the embedded value.
          if (mcfKey == EMBEDDED_MCF_KEY) 
          {
            try 
            {
              // The engine class is loaded through this class's own loader and its static
              // no-argument startup is invoked. Any failure is wrapped in XQLException and nothing
              // is cached.
              tigerLogicClass = DataSourceFactory.classForName ("com.drabenix.remotetlapi.xql.DataSourceFactory").getClassLoader ().loadClass (TIGER_LOGIC);
              Method startup = tigerLogicClass.getMethod (TIGER_LOGIC_STARTUP);
              startup.invoke (null, null);
            } 
            catch (Exception e) 
            {
              throw new XQLException (e);
            }
          }
          int listenPort = -1;
          // remotePort must parse as an int here; a non-numeric port throws
          // NumberFormatException out of this method.
          mcf = new ManagedConnectionFactoryImpl (remoteHost, Integer.parseInt (remotePort), listenPort);
          m_managedConnectionFactories.put (mcfKey, mcf);
        }
      }
    } 
    catch (ResourceException e) 
    {
      throw XQLExceptionFactory.generateXQLException (e);
    }


    if (DEBUG) DataSourceFactory.log ("getDataSource", "Creating DataSource instance");
  
    // When both are present, even only as defaults behind the table, this copies them into the
    // table itself as direct entries.
    if (properties.getProperty (DataSourceProperties.USER_NAME) != null && properties.getProperty (DataSourceProperties.USER_PASSWORD) != null) 
    {
      properties.put (DataSourceProperties.USER_NAME, properties.getProperty (DataSourceProperties.USER_NAME));
      properties.put (DataSourceProperties.USER_PASSWORD, properties.getProperty (DataSourceProperties.USER_PASSWORD));
    }
    return new DataSourceImpl (mcf, properties);
  }

  private static DataSource getEmbeddedDataSource (Properties properties)
    throws XQLException
  {
    ManagedConnectionFactoryImpl mcf;
    synchronized (m_managedConnectionFactories)
    {
      mcf = (ManagedConnectionFactoryImpl) m_managedConnectionFactories.get (EMBEDDED_MCF_KEY);
      if (mcf == null)
      {
        try 
        {
          // Prints the class loader to standard output on each engine start, whether or not DEBUG is on.
          System.out.println ("DataSourceFactory.class.getClassLoader() == " + DataSourceFactory.classForName ("com.drabenix.remotetlapi.xql.DataSourceFactory").getClassLoader ());
          tigerLogicClass = DataSourceFactory.classForName ("com.drabenix.remotetlapi.xql.DataSourceFactory").getClassLoader ().loadClass (TIGER_LOGIC);
          Method startup = tigerLogicClass.getMethod (TIGER_LOGIC_STARTUP);
          startup.invoke (null, null);
        } 
        catch (Exception e) 
        {
          throw new XQLException (e);
        }
        // This factory is put in the shared cache, so startup runs only once.
        mcf = new ManagedConnectionFactoryImpl ("*local*", -1, -1);
        m_managedConnectionFactories.put (EMBEDDED_MCF_KEY, mcf);
      }
    }
    // FileWriter overwrites an existing file; a path that cannot be opened is reported with the
    // file name as argument.
    String logFile = properties.getProperty (DataSourceProperties.LOG_FILE);
    if (logFile != null) 
    {
      try 
      {
        FileWriter fw = new FileWriter (logFile);
        mcf.setLogWriter (new PrintWriter (fw, true));
      } 
      catch (Exception e) 
      {
        InvalidLogFileSpecifiedException ilfse = new InvalidLogFileSpecifiedException (e);
        ilfse.setArguments (logFile);
        throw new XQLException (ilfse);
      }
    }

    return new DataSourceImpl (mcf, properties);
  }

  /**
   * Given a url string, create a DataSource object.
   *
   * @param url the url to key the DataSource off of
   * @param properties the properties defining the DataSource values
   * @return the new DataSource
   */
  public static DataSource getDataSource (String url, Properties properties)
    throws XQLException
  {
    String server = null;
    String port = null;
    String db = null;
    boolean embedded = false;

    // Defaults are a fallback layer, not copied entries: getProperty sees them, but iterating this
    // object's own keys does not.
    Properties resultProperties = new Properties (DEFAULT_PROPERTIES);

    if (url == null || !url.startsWith (XQL_PROTOCOL))
    {
      throw new IllegalArgumentException (INVALID_CONNECTION_STRING);
    }


    url = url.substring (XQL_PROTOCOL.length ());

    if (url.startsWith (XQL_RDTA))
    {
      url = url.substring (XQL_RDTA.length ());
    } 
    else if (url.startsWith (XQL_RDTA_EMBEDDED)) 
    {
      url = url.substring (XQL_RDTA_EMBEDDED.length ());
      embedded = true;
    } 
    else 
    {
      throw new IllegalArgumentException (INVALID_CONNECTION_STRING);
    }



    // Only a "//" part or nothing may follow the prefix; "xql:rdtaxql:" alone uses all defaults.
    if (url.startsWith ("//"))
    {
      url = url.substring (2);

      // Check for options.
      int offset = url.indexOf ('?');
      // Split at the first '?' only; any later '?' stays in the options part.
      String[] sQuestion = (offset == -1) ? new String[] {url} : new String[] {url.substring (0, offset), url.substring (offset + 1)};

      // Check for db name.
      String[] sSlash = sQuestion[0].split ("/");

      // Check for user info and port number.
      String[] sColon = sSlash[0].split (":");

      // At most three colon-separated parts: "user@password", host and port.
      if (sColon.length > 3)
      {
        throw new IllegalArgumentException (INVALID_CONNECTION_STRING);
      }

      int serverOffset = 0;
      offset = sColon[0].indexOf ('@');
      String user = null;
      String pwd = null;


      // An '@' in the first part marks "user@password" and shifts host and port one place right.
      // The password cannot contain ':' because the colon split comes first.
      if (offset != -1)
      {
        user = sColon[0].substring (0, offset);
        pwd = sColon[0].substring (offset + 1);
        serverOffset = 1;
      }

      if (sColon.length <= serverOffset)
      {
        throw new IllegalArgumentException (INVALID_CONNECTION_STRING);
      }
      server = sColon[serverOffset];

      if (sColon.length > serverOffset + 1)
      {
        port = sColon[serverOffset + 1];
        if (!DataSourceFactory.validatePort (port))
        {
          throw new IllegalArgumentException (INVALID_CONNECTION_STRING);
        }
      }

      if (sSlash.length > 1)
      {
        db = sSlash[1];
      }

      if (user != null)
      {
        resultProperties.put (USER_NAME, user);
      }

      if (pwd != null)
      {
        resultProperties.put (USER_PASSWORD, pwd);
      }


      if (server != null)
      {
        resultProperties.put (REMOTE_HOST, server);
      }

      if (port != null)
      {
        resultProperties.put (REMOTE_PORT, port);
      }

      if (db != null)
      {
        resultProperties.put (DATABASE_NAME, db);
      }

      //if url has options. they take precedence.
      if (sQuestion.length > 1)
      {
        String[] sAmpersand = sQuestion[1].split ("&"); 

        for (int sAmpersandX = 0; sAmpersandX < sAmpersand.length; ++sAmpersandX) 
        {
          // "a=" splits into one part and "a=b=c" into three, and both are rejected, so option
          // values cannot contain '='.
          String[] sEqual = sAmpersand[sAmpersandX].split ("="); 

          if (sEqual.length != 2)
          {
            throw new IllegalArgumentException (INVALID_CONNECTION_STRING);
          }

          // Options override the user, host, port and database taken from the part before '?'.
          resultProperties.setProperty(sEqual[0], sEqual[1]);
        }
      }
    } 
    else if (url.length () != 0)
    {
      throw new IllegalArgumentException (INVALID_CONNECTION_STRING);
    }

    if (properties != null)
    {
      // Caller properties override both URL options and URL values.
      resultProperties.putAll (properties);
    }

    server = (String)resultProperties.getProperty (REMOTE_HOST);
    port = (String)resultProperties.getProperty (REMOTE_PORT);

    // Checks the final port, whichever layer supplied it.
    if (!DataSourceFactory.validatePort (port))
    {
      throw new IllegalArgumentException (INVALID_CONNECTION_STRING);
    }

    // The embedded path does not use the host or port; it builds its own local factory.
    return (embedded) ? DataSourceFactory.getEmbeddedDataSource (resultProperties) : DataSourceFactory.getDataSource(resultProperties);
  }

  /** 
   * Returns an instance of a DataSourceProperties object.  The DataSourceProperties can then
   * be modified and passed into the getDataSource call.
   *
   * <p>Example:<code><pre>
   * DataSourceProperties dsProperties = DataSourceFactory.getDataSourceProperties ();
   * dsProperties.getProperty (DataSourceProperties.USER_NAME).setValue ("regular");
   * DataSource dataSource = DataSourceFactory.getDataSource (dsProperties);
   * Connection connection = dataSource.getConnection ();</pre></code>
   */
  public static DataSourceProperties getDataSourceProperties ()
  {
    if (DEBUG) DataSourceFactory.log ("getDataSourceProperties", "Creating data source properties object");

    return new DataSourceProperties ();
  }


  /**
   * Closes a previously opened data source.  If it belongs to the embedded database,
   * that database is shut down.
   *
   * @param dataSource the previously opened DataSource
   * @exception XQLException
   */
  public static void close (DataSource dataSource)
    throws XQLException
  {
    if (DEBUG) DataSourceFactory.log ("close", "Finding managed connection factory object and closing the data source");
    synchronized (m_managedConnectionFactories) 
    {
      if (DEBUG) DataSourceFactory.log ("close", "Locking m_managedConnectionFactories");
      Iterator entriesX;
      Set entries = m_managedConnectionFactories.entrySet (); 
      for (entriesX = entries.iterator (); entriesX.hasNext (); ) 
      {
        Map.Entry entry = (Map.Entry)entriesX.next (); 
        if (entry.getValue () == ((DataSourceImpl) dataSource).getManagedConnectionFactory ()) 
        {
          try 
          {
            // Shutdown relies on tigerLogicClass having been set by an earlier embedded start. The
            // entry is removed in finally, through the iterator, so it leaves the cache even if
            // shutdown throws.
            if (entry.getKey ().equals (EMBEDDED_MCF_KEY)) 
            {
              Method shutdown = tigerLogicClass.getMethod ("shutdown", null);
              shutdown.invoke (null, null);
            }
          } 
          catch (Throwable t) 
          {
            throw new XQLException (t);
          } 
          finally 
          {
            entriesX.remove ();
          }
        }
      }
    }
  }


  // Returns the Connector ConnectionFactory instance.
  private static final ConnectionFactory getConnectionFactory (String bindName)
    throws XQLException
  {
    ConnectionFactory connectionFactory = null;
    try
    {
      // The InitialContext is created on first lookup and then reused for every bind name.
      if (m_initialContext == null)
      {
        m_initialContext = new InitialContext ();
      }
      connectionFactory = (ConnectionFactory)
        m_initialContext.lookup (bindName);

    }
    catch (NamingException e)
    {
      // Lookup failures are reported with the bind name as argument.
      BindNameNotFoundException bnnfe = new BindNameNotFoundException (e);
      bnnfe.setArguments (bindName);
      throw new XQLException (bnnfe);
    }

    return connectionFactory;
  }

  private static boolean validatePort (String port)
  {
    // An empty string fails, and every char must be a digit. There is no range check, so "99999"
    // passes.
    boolean valid = port.length () > 0;

    for (int portX = 0; valid && portX < port.length (); ++portX)
    {
      valid = Character.isDigit (port.charAt (portX));
    }

    return valid;
  }


  private static void log (String methodName, String message)
  {
    // DEBUG is a compile-time false constant, so the guarded calls never run.
    System.out.println (DataSourceFactory.CLASS_NAME + "::" + methodName + ": " + message + ".");
  }

  // Loads a class by name, reporting a missing class as NoClassDefFoundError.
  static Class classForName (String className) {
      try {
          return Class.forName (className);
      } catch (ClassNotFoundException e) {
          // NoClassDefFoundError has no cause constructor, so initCause attaches the original; the
          // cast is needed because initCause returns Throwable.
          throw (NoClassDefFoundError) new NoClassDefFoundError ().initCause (e);
      }
  }

}
