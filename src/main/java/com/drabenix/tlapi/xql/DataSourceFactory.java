/*
 * Builds DataSource objects in two ways: by a JNDI lookup of a connection factory, or by creating
 * and caching a ManagedConnectionFactoryImpl for each "host:port" key. The cache is a static map
 * that every access locks, so callers with the same key share one factory. An "xql:rdtaxql:" URL
 * is parsed into properties that layer over defaults and are then overridden by caller properties.
 * The "xql:rdtaxqle:" form and a "*local*" host start an in-process server once by calling a
 * static startup method through reflection. close drops cached factories and, for the embedded
 * one, calls shutdown.
 */
package com.drabenix.tlapi.xql;

import com.drabenix.connector.jca.spi.ManagedConnectionFactoryImpl;
import com.drabenix.error.xql.BindNameNotFoundException;
import com.drabenix.error.xql.InvalidLogFileSpecifiedException;
import com.drabenix.tlapi.xql.impl.DataSourceImpl;
import com.drabenix.tlapi.xql.impl.XQLExceptionFactory;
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

public final class DataSourceFactory
{
    /**
     * JNDI name looked up by the no-argument getDataSource.
     */
    private static final String CONNECTORY_FACTORY_BINDNAME = "eis/TigerLogic";
    /**
     * Created on the first JNDI lookup and then reused by every later lookup.
     */
    private static Context m_initialContext = null;
    /**
     * Maps "host:port" or the embedded key to its factory; every read, write and removal holds
     * this map's lock, and entries stay until close removes them.
     */
    private static final HashMap m_managedConnectionFactories = new HashMap();
	/**
	 * Set whenever the embedded startup class is loaded; close calls shutdown through it, and an
	 * embedded entry is cached only after the load has succeeded.
	 */
	private static Class tigerLogicClass;
	
	/**
	 * Property keys shared by URL parsing and the properties path; getDataSource(Properties) also
	 * spells the same strings out literally.
	 */
	public static String REMOTE_HOST = "remoteHost";
	public static String REMOTE_PORT = "remotePort";
	public static String USER_NAME = "user-name";
	public static String USER_PASSWORD = "user-password";
	public static String DATABASE_NAME = "database-name";

	public static String RETRY_DELAY = "retryDelay";
	public static String RETRY_COUNT = "retryCount";

	private static final String DEFAULT_HOST = "localhost";
    private static final String DEFAULT_PORT = "3408";

	/**
	 * Used as the defaults layer of a Properties object, so getProperty falls back to these values
	 * while explicit puts override them.
	 */
	private static final Properties DEFAULT_PROPERTIES = new Properties();
	static
	{
		DEFAULT_PROPERTIES.put(USER_NAME, "");
		DEFAULT_PROPERTIES.put(USER_PASSWORD, "");
		DEFAULT_PROPERTIES.put(REMOTE_HOST, DEFAULT_HOST);
		DEFAULT_PROPERTIES.put(REMOTE_PORT, DEFAULT_PORT);
	}
	
	private static final String CLASS_NAME = DataSourceFactory.class.getName();
	private static final String TIGER_LOGIC = "com.drabenix.bootstrap.startup.TigerLogic";
	private static final String TIGER_LOGIC_STARTUP = "startup";
	
	private static final String XQL_PROTOCOL = "xql:";
	private static final String XQL_RDTA = "rdtaxql:";
	private static final String XQL_RDTA_EMBEDDED = "rdtaxqle:";
	/**
	 * Cache key for the in-process server; a "*local*" remote host and the rdtaxqle URL both
	 * resolve to it, so they share one factory.
	 */
	private static final String EMBEDDED_MCF_KEY = "*local*:-1";
	private static final boolean DEBUG = false;
	
	private static final String INVALID_CONNECTION_STRING = "Error: Invalid connection string.";
	
	private DataSourceFactory()
	{
		super();
	}

	/**
	 * Performs a fresh JNDI lookup on every call and wraps the result; nothing is cached on this
	 * path.
	 */
	public static DataSource getDataSource(String bindName)
		throws XQLException
	{
		if (bindName == null || bindName.equals(""))
		{
			throw new IllegalArgumentException("bindName must not be null or empty.");
		}

		DataSource dataSource = new DataSourceImpl(getConnectionFactory(bindName));
		return dataSource;
	}

	public static DataSource getDataSource()
		throws XQLException
	{
		DataSource dataSource = new DataSourceImpl(getConnectionFactory(CONNECTORY_FACTORY_BINDNAME));
		return dataSource;
	}

	/**
	 * Copies each entry as a string and skips null values, so an Integer remotePort of 3408
	 * becomes "3408" and the default null user-name is left out.
	 */
	public static DataSource getDataSource(DataSourceProperties dsProperties)
		throws XQLException
	{
		Properties properties = new Properties();
		final Enumeration enumeration = dsProperties.keys();
		while (enumeration.hasMoreElements())
		{
			final String name = (String)enumeration.nextElement();
			final DataSourceProperties.Property p = dsProperties.getProperty(name);
			if (p != null)
			{
				final Object o = p.getValue();
				if (o != null)
				{
					properties.put(name, o.toString());
				}
			}
		}
		return getDataSource(properties);
	}
	
	public static DataSource getDataSource(Properties properties)
		throws XQLException
	{
		// With no properties, the host comes from Diagnostic.getHost() and the port is 3408.
		if (properties == null)
		{
			properties = new Properties();
			properties.setProperty("remoteHost", Diagnostic.getHost());
			properties.setProperty("remotePort", DEFAULT_PORT);
		}

	    ManagedConnectionFactory mcf;
	    try
	    {
	        // Key example: host "db1" with no port gives "db1:3408"; a missing host gives ":3408";
	        // "*local*" gives the embedded key whatever the port.
	        String remotePort = properties.getProperty("remotePort");
	        remotePort = remotePort != null ? remotePort : DEFAULT_PORT;
	        String remoteHost = properties.getProperty("remoteHost");
	        remoteHost = remoteHost != null ? remoteHost : "";
	        final String mcfKey = remoteHost.equals("*local*") 
	        	? EMBEDDED_MCF_KEY
	        	: remoteHost + ":" + remotePort;
	        
	        // Holding the lock while the factory is built means racing callers with the same key
	        // create only one factory, and embedded startup runs at most once per cached entry.
	        synchronized(m_managedConnectionFactories)
	        {
				mcf = (ManagedConnectionFactory)m_managedConnectionFactories.get(mcfKey);
				if (mcf == null)
				{
					// Identity comparison works here because the embedded case assigns the
					// constant itself, while a concatenated key is always a new string.
					if (mcfKey == EMBEDDED_MCF_KEY) 
					{
						try
						{
							// Loads the class through this class's loader and invokes its static
							// no-argument startup; any failure becomes an XQLException before
							// anything is cached, so the next call tries again.
							tigerLogicClass = DataSourceFactory.class.getClassLoader().loadClass(TIGER_LOGIC);
							Method startup = tigerLogicClass.getMethod(TIGER_LOGIC_STARTUP);
							startup.invoke(null, null);
						} catch (Exception e) {
							throw new XQLException(e);
						}
					}	        	 	            
					
					final int listenPort = -1;
				    // The factory keeps the properties of the first caller for this key; later
				    // callers' properties reach only their DataSourceImpl. A non-numeric port
				    // raises NumberFormatException, which is not wrapped.
				    mcf =
				        new ManagedConnectionFactoryImpl(
					        remoteHost,
					        Integer.parseInt(remotePort),
					        listenPort, 
					        properties);

	                m_managedConnectionFactories.put(mcfKey, mcf);
				}
	        }
	    } catch (ResourceException e)
	    {
	        // Only a ResourceException from building the factory is converted through
	        // XQLExceptionFactory.
	        throw XQLExceptionFactory.generateXQLException(e);
	    }
		
		// getProperty also searches the defaults layer, which plain Hashtable access does not;
		// putting the values again copies credentials, such as the empty defaults from a URL, into
		// the table itself.
		if (properties.getProperty("user-name") != null &&
		    properties.getProperty("user-password") != null)
	    {
        	properties.put("user-name", properties.getProperty("user-name"));
        	properties.put("user-password", properties.getProperty("user-password"));
		}

		// Each call returns a new DataSourceImpl over the shared cached factory.
		return new DataSourceImpl(mcf, properties);
	}

	/**
	 * Used by the "rdtaxqle:" URL form. Startup runs and the factory is built only while none is
	 * cached for the embedded key, as for a "*local*" remote host; host and port are ignored.
	 */
	private static DataSource getEmbeddedDataSource(Properties properties)
		throws XQLException
	{
	    ManagedConnectionFactoryImpl mcf;
	    synchronized(m_managedConnectionFactories)
	    {
	    	mcf = (ManagedConnectionFactoryImpl)m_managedConnectionFactories.get(EMBEDDED_MCF_KEY);
	    	if (mcf == null)
	    	{
		try 
		{		
			// Prints the class loader to standard output each time the embedded server is first
			// started.
			System.out.println("DataSourceFactory.class.getClassLoader() == " + DataSourceFactory.class.getClassLoader());
			
			tigerLogicClass = DataSourceFactory.class.getClassLoader().loadClass(TIGER_LOGIC);
			Method startup = tigerLogicClass.getMethod(TIGER_LOGIC_STARTUP);
			startup.invoke(null, null);
		} catch (Exception e)
		{
			throw new XQLException(e);
		}
				
	    	// Unlike the remote path, the embedded factory is built with fixed "*local*" and -1
	    	// arguments and no properties.
	    	mcf = new ManagedConnectionFactoryImpl("*local*", -1, -1);
	    	m_managedConnectionFactories.put(EMBEDDED_MCF_KEY, mcf);
	    	}
	    }
		
	    // Runs on every call, even with a cached factory: FileWriter truncates the named file, and
	    // an autoflushing writer is set on the factory. An open failure is reported with the file
	    // name.
	    String logFile = properties.getProperty("log-file");
        if (logFile != null) 
        {
            try 
            {
                FileWriter fw = new FileWriter(logFile);
                mcf.setLogWriter(new PrintWriter(fw, true));
            }
            catch (Exception e) 
            {
                InvalidLogFileSpecifiedException ilfse = 
                	new InvalidLogFileSpecifiedException(e);
                ilfse.setArguments(logFile);
            	throw new XQLException(ilfse);
            }
        }
        return new DataSourceImpl(mcf, properties);
	}
	
	public static DataSource getDataSource(String url, Properties properties)
		throws XQLException
	{
	  String server = null;
	  String port = null;
	  String db = null;
	  boolean embedded = false;
		
	  // Layering on DEFAULT_PROPERTIES keeps host localhost, port 3408 and empty credentials
	  // unless something later overrides them.
	  Properties resultProperties = new Properties(DEFAULT_PROPERTIES);
		
	  // url is assumed to be the concatenation of the user connection string plus optional parameters
	  if (url == null || !url.startsWith(XQL_PROTOCOL)) throw new IllegalArgumentException(INVALID_CONNECTION_STRING);
	  
	  url = url.substring(XQL_PROTOCOL.length());
	  if (url.startsWith(XQL_RDTA)) 
	  {
		url = url.substring(XQL_RDTA.length());
	  } 
	  else 
	  {
	  	if (url.startsWith(XQL_RDTA_EMBEDDED))
	  	{
		  url = url.substring(XQL_RDTA_EMBEDDED.length());
		  embedded = true;
	 	}
	  	else throw new IllegalArgumentException(INVALID_CONNECTION_STRING);
	  }
	  if (url.startsWith("//")) 
	  {
	  	url = url.substring(2);
	  	int i = url.indexOf('?');
	  	String[] s;
	  	// Splits only at the first '?', so any later '?' stays inside the query part.
	  	if (i == -1) s = new String[] { url }; 
	  	else s = new String[] { url.substring(0, i), url.substring(i + 1) };
		String[] s2 = s[0].split("/");
		String[] s3 = s2[0].split(":");
		// At most three colon parts are allowed, for user@password, host and port.
		if (s3.length > 3) throw new IllegalArgumentException(INVALID_CONNECTION_STRING);
		i = 0;
		String user = null;
		String pwd = null;
		// An '@' in the first part marks user@password, and then a host must follow; without '@'
		// the first part is the host.
		i = s3[0].indexOf('@');
		if (i != -1) {
			user = s3[0].substring(0, i);
			pwd = s3[0].substring(i + 1);
			i = 1;
			if (s3.length < 2) throw new IllegalArgumentException(INVALID_CONNECTION_STRING);
			}
		else i = 0;
		server = s3[i];
		// The port is optional, but when present it must be all digits.
		if (s3.length > i + 1) 
		{
			port = s3[i + 1];
			if (!validatePort(port)) throw new IllegalArgumentException(INVALID_CONNECTION_STRING);
		}
		// Only the first path segment is used as the database; any further segments are ignored.
		if (s2.length > 1) db = s2[1];
		if (user != null) resultProperties.put(USER_NAME, user);
		if (pwd != null) resultProperties.put(USER_PASSWORD, pwd);
		if (server != null) resultProperties.put(REMOTE_HOST, server);
		if (port != null) resultProperties.put(REMOTE_PORT, port);
		if (db != null) resultProperties.put(DATABASE_NAME, db);
		if (s.length > 1)
		{
			// Each pair must split on '=' into exactly two pieces, so "a=", "a=b=c" and a bare '?'
			// are rejected; pairs override values taken from the URL.
			final String[] props = s[1].split("&");
			for (int x = 0; x < props.length; x++)
			{
				String[] p = props[x].split("=");
				if (p.length != 2) throw new IllegalArgumentException(INVALID_CONNECTION_STRING);
				resultProperties.setProperty(p[0], p[1]);	
			}
		}
	  }
	  else if (url.length() != 0)	// An empty remainder falls back to the default properties.
	  {
	  	throw new IllegalArgumentException(INVALID_CONNECTION_STRING);
	  }
		
	  // Caller properties win over both the URL and the defaults; putAll copies only their own
	  // entries, not their defaults layer.
	  if (properties != null) resultProperties.putAll(properties);
	  server = resultProperties.getProperty(REMOTE_HOST);
	  port = resultProperties.getProperty(REMOTE_PORT);
	  // Checked again because caller properties may replace the port; the defaults layer still
	  // supplies 3408 when no string port is set.
	  if (!validatePort(port)) throw new IllegalArgumentException(INVALID_CONNECTION_STRING);

	  // The embedded route ignores the host and port it has collected.
	  return embedded ? getEmbeddedDataSource(resultProperties) : getDataSource(resultProperties);
	}
	
	/**
	 * Each call returns a new, independent set of default property holders.
	 */
	public static DataSourceProperties getDataSourceProperties()
	{
		return new DataSourceProperties();
	}

	/**
	 * Removes every cached entry whose value is the DataSource's managed connection factory. For the
	 * embedded key it first calls shutdown on the loaded class.
	 */
	public static void close(DataSource dataSource)
		throws XQLException
	{
		synchronized(m_managedConnectionFactories)
		{
			Set entries = m_managedConnectionFactories.entrySet();
			Iterator entryIterator = entries.iterator();
			while (entryIterator.hasNext())
			{
				Map.Entry entry = (Map.Entry)entryIterator.next();
				// The argument must be a DataSourceImpl, and factories are matched by identity.
				if (entry.getValue() == ((DataSourceImpl)dataSource).getManagedConnectionFactory())
				{
				try {
					if (entry.getKey().equals(EMBEDDED_MCF_KEY)) 
					{
						Method shutdown = tigerLogicClass.getMethod("shutdown");
						shutdown.invoke(null, null);
					}
				} catch (Throwable e) 
				  {
				 	throw new XQLException(e);
				  } 
				  finally
					{
					// The entry is removed even when shutdown throws, so the next embedded request
					// runs startup again.
					entryIterator.remove();
					}
					
				}
			}
		}
	}

	/**
	 * A NamingException becomes BindNameNotFoundException carrying the bind name; a bound object
	 * that is not a ConnectionFactory fails the cast unwrapped.
	 */
	private static final ConnectionFactory getConnectionFactory(String bindName)
		throws XQLException
	{
		try
		{
			if (m_initialContext == null)
			{
				m_initialContext = new InitialContext();
            }
            
            ConnectionFactory connectionFactory = (ConnectionFactory)m_initialContext.lookup(bindName);

            return connectionFactory;
        } catch (NamingException e)
        {
            BindNameNotFoundException bnnfe = new BindNameNotFoundException(e);
            bnnfe.setArguments(bindName);
			throw new XQLException(bnnfe);
		}
	}
	
	/**
	 * True only for a non-empty string of digits, with no range check: "4000" and "99999" pass,
	 * and "34a8" stops at index 2 and fails. A null port throws.
	 */
	static private boolean validatePort(String port) 
	{
		boolean valid = port.length() > 0;
		int i = 0;
		for (; (valid && i < port.length()); i++)
		{
			valid = Character.isDigit(port.charAt(i));			
		}
		return valid;
	}

	/**
	 * Prints "ClassName::method: message." to standard output.
	 */
	private static void log(String methodName, String message)
	{
		System.out.println(new StringBuffer().append(CLASS_NAME).append("::").append(methodName).append(": ").append(message).append(".").toString()); 
	}
}
