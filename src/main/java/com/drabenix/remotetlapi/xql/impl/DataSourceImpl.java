/*
 * Hands out XQL connections backed by a JCA CCI connection factory. That factory is either passed
 * in or built lazily from a managed connection factory on the first connection request.
 * Credentials come from explicit arguments, from cached defaults, or from the 'user-name' and
 * 'user-password' properties, and explicit credentials are written back into the properties so
 * later no-argument calls reuse them. Each connection created is recorded as a child under this
 * object's lock, and close() deregisters from DataSourceFactory and then closes a snapshot of
 * those children. The log writer is stored locally until the CCI factory exists, then forwarded to
 * its managed connection factory.
 */
package com.drabenix.remotetlapi.xql.impl;

import com.drabenix.error.xql.ConnectionCreateFailedException;
import com.drabenix.error.xql.LogAlreadySetException;
import com.drabenix.remoteconnector.jca.cci.ConnectionFactoryImpl;
import com.drabenix.remoteconnector.jca.cci.ConnectionSpecImpl;
import com.drabenix.remoteconnector.jca.cci.EISConnection;
import com.drabenix.remotetlapi.xql.Connection;
import com.drabenix.remotetlapi.xql.DataSource;
import com.drabenix.remotetlapi.xql.DataSourceFactory;
import com.drabenix.remotetlapi.xql.XQLConnectionException;
import com.drabenix.remotetlapi.xql.XQLException;
import com.drabenix.util.UnsyncStringBuffer;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Properties;

import javax.resource.ResourceException;
import javax.resource.cci.ConnectionFactory;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * Implementation of the <code>DataSource</code>
 */
public final class DataSourceImpl implements DataSource
{
    // ---------------------------------------------------------------------
    // Private data members
    // ---------------------------------------------------------------------
    private ConnectionFactory m_cciConnectionFactoryParent;
    /**
     * Connections handed out by this data source; changed only inside synchronized methods or
     * blocks so close() can take a consistent snapshot.
     */
    private final ArrayList m_xqlConnectionChildren;
    /**
     * Source used by init() to build the CCI factory lazily; stays null for the
     * ConnectionFactory-only and Properties-only constructors.
     */
    private ManagedConnectionFactory m_managedConnectionFactory;
    private PrintWriter m_logWriter;
    /**
     * Once true, setLogWriter always throws, so a writer can be set at most once per data source.
     */
    private boolean m_logWriterAlreadySet = false;

    // Default (optional) user name and user password. These are
    // initialized in the constructor (associated with the XQJ
    // connection properties). These are setup when
    // <code>getConnection()</code> is called without user
    // credentials. These credentials are not used if
    // <code>getConnection(String userName, ...)</code> is used.
    private String m_userName = null;
    private String m_userPassword = null;
    /**
     * Same Properties object the caller passed in, so the credential writes in
     * getConnection(userName, password, dbName) land in the caller's object.
     */
    private java.util.Properties m_properties; // nullable

    // ---------------------------------------------------------------------
    // Misc.
    // ---------------------------------------------------------------------
    private static final String m_className = DataSourceImpl.class.getName();


    // =====================================================================
    public DataSourceImpl(ConnectionFactory cciConnectionFactory)
    {
        m_cciConnectionFactoryParent = cciConnectionFactory;
        m_xqlConnectionChildren = new ArrayList();
    }


    // =====================================================================
    public DataSourceImpl(ManagedConnectionFactory managedConnectionFactory, Properties properties)
    {
        // Delegates first so the final child list is created, then loads the default credentials
        // from the properties.
        this(managedConnectionFactory);
        m_properties = properties;
        initFromProperties();
    }


    // =====================================================================
    public DataSourceImpl(ManagedConnectionFactory managedConnectionFactory)
    {
        m_managedConnectionFactory = managedConnectionFactory;
        m_xqlConnectionChildren = new ArrayList();
    }


    // =====================================================================
    public DataSourceImpl(Properties properties)
    {
        // properties must be non-null because initFromProperties reads it directly; that method
        // does not touch the child list, so creating the list afterwards is harmless.
        m_properties = properties;
        initFromProperties();
        m_xqlConnectionChildren = new ArrayList();
    }


    // =====================================================================
    // The managed connection factory this DataSource was built from, or null.
    public ManagedConnectionFactory getManagedConnectionFactory()
    {
        return m_managedConnectionFactory;
    }


    // =====================================================================
    public synchronized Connection getConnection() throws XQLException, XQLConnectionException
    {
        Connection connection;
        EISConnection cciConnection;

        // Cached defaults win; they are set by initFromProperties or by an earlier pass through
        // the properties branch below.
        if (this.m_userName != null) {
        	connection = getConnection(this.m_userName, this.m_userPassword);
        } else {
            final String user = "user-name";
            final String pass = "user-password";

            // Keyed on the presence of 'user-name', so a properties object filled by an earlier
            // explicit-credential call also qualifies here.
            if (this.m_properties != null && this.m_properties.containsKey(user)) {
                this.m_userName = m_properties.getProperty(user);
                this.m_userPassword = m_properties.getProperty(pass);
                // A missing password becomes an empty string because the three-argument
                // getConnection rejects a null password with IllegalArgumentException.
                this.m_userPassword = (this.m_userPassword != null) ? this.m_userPassword : "";
                connection = getConnection(this.m_userName, this.m_userPassword);
            } else {
	            try {
	                // No credentials at all: open a connection without a ConnectionSpec, creating
	                // the CCI factory first if it does not exist yet.
	                if (this.m_cciConnectionFactoryParent == null) {
	                    init();
	                }
	
	                // A null from the factory is turned into a logged XQLConnectionException, so
	                // this path never returns a null Connection.
	                cciConnection = (EISConnection) this.m_cciConnectionFactoryParent.getConnection();
	                if (cciConnection == null) {
	                    final XQLException e = new XQLConnectionException(new ConnectionCreateFailedException());
	                    logException(e);
	                    throw e;
	                }
	
	                // Registering the child is what lets close() close this connection later.
	                connection = new ConnectionImpl(this, cciConnection);
	                addConnectionChild(connection);
	            } catch (ResourceException e) {
	                final XQLException ex = XQLExceptionFactory.generateXQLException(e);
	                logException(ex);
	                throw ex;
	            }
            }
        }
        return connection;
    }


    // =====================================================================
    public Connection getConnection(String userName, String password) throws XQLException, XQLConnectionException
    {
        return getConnection(userName, password, null);
    }


    // =====================================================================
    public Connection getConnection(String userName, String password, String dbName)
            throws XQLException,
                   XQLConnectionException
    {
        Connection connection;
        ConnectionSpecImpl connectionSpec;
        EISConnection cciConnection;

        if (userName == null) {
            throw new IllegalArgumentException("Error: The parameter 'userName' must not be NULL.");
        }
        
        if (password == null) {
            throw new IllegalArgumentException("Error: The parameter 'password' must not be NULL.");
        }
        
        // use the db name from the properties
        // if one was not passed in.
        if (dbName == null && m_properties != null) {
            // An explicit dbName overrides 'database-name'; with no argument and no properties,
            // dbName stays null and the spec carries no database.
            dbName = m_properties.getProperty("database-name");
        }
        
        // Persist the user name and password in the properties.
        if (m_properties != null) {
            // Overwrites the stored credentials so a later no-argument getConnection() picks them
            // up through its properties branch.
            m_properties.setProperty("user-name", userName);
            m_properties.setProperty("user-password", password);
        }
        
        try {
            if (this.m_cciConnectionFactoryParent == null) {
                init();
            }
            
            if (dbName != null) {
                dbName = new StringBuffer().append("tig:///").append(dbName).toString();
            }
            
            connectionSpec = new ConnectionSpecImpl(userName, password, dbName);
            cciConnection = (EISConnection) this.m_cciConnectionFactoryParent.getConnection(connectionSpec);
            if (cciConnection == null) {
                final XQLException e = new XQLConnectionException(new ConnectionCreateFailedException());
                logException(e);
                throw e;
            }

            connection = new ConnectionImpl(this, cciConnection);
            addConnectionChild(connection);
        } catch (ResourceException e) {
            final XQLException ex = XQLExceptionFactory.generateXQLException(e);
            logException(ex);
            throw ex;
        }

        return connection;
    }


    // =====================================================================
    public Connection getConnection(String sessionID) throws XQLException, XQLConnectionException
    {
        Connection connection;
        EISConnection cciConnection;

        // An empty session ID is rejected as well as a null one.
        if (sessionID == null || sessionID.length() == 0) {
            throw new IllegalArgumentException("Error: The parameter 'sessionID' must not be NULL or empty.");
        }
        
        try {
            if (this.m_cciConnectionFactoryParent == null)
                init();

            cciConnection = (EISConnection) this.m_cciConnectionFactoryParent.getConnection();
            if (cciConnection == null) {
                final XQLException e = new XQLConnectionException(new ConnectionCreateFailedException());
                logException(e);
                throw e;
            }

            // The connection is opened without credentials and tagged with the session ID before
            // it is registered as a child.
            connection = new ConnectionImpl(this, cciConnection);
            ((ConnectionImpl) connection).setSessionID(sessionID);
            addConnectionChild(connection);
        } catch (ResourceException e) {
            final XQLException ex = XQLExceptionFactory.generateXQLException(e);
            logException(ex);
            throw ex;
        }

        return connection;
    }


    // =====================================================================
    public PrintWriter getLogWriter() throws XQLException
    {
        PrintWriter printWriter;
        try {
            // Before the CCI factory exists, only a writer stored by setLogWriter can be returned;
            // otherwise the result is null.
            if (this.m_cciConnectionFactoryParent == null) {
                printWriter = (this.m_logWriterAlreadySet) ? this.m_logWriter : null;
            } else {
                // Once the factory exists, its managed connection factory holds the writer; a
                // factory that is not a ConnectionFactoryImpl ends in
                // UnsupportedOperationException.
                printWriter = ((ConnectionFactoryImpl) ((ConnectionFactoryImpl) this.m_cciConnectionFactoryParent)).getManagerConnectionFactory().getLogWriter();
            }
            
            return printWriter;
        } catch (ResourceException e) {
            throw XQLExceptionFactory.generateXQLException(e);
        } catch (ClassCastException e) {
            throw new UnsupportedOperationException(e.toString());
        }
    }


    // =====================================================================
    public void setLogWriter(PrintWriter out) throws XQLException
    {
        // No CCI factory yet and nothing set: keep the writer locally; init() forwards it when the
        // factory is created.
        if (this.m_cciConnectionFactoryParent == null && ! this.m_logWriterAlreadySet) {
            this.m_logWriter = out;
            this.m_logWriterAlreadySet = true;
        } else if (this.m_logWriterAlreadySet || ! (this.m_cciConnectionFactoryParent instanceof ConnectionFactoryImpl)) {
            // Reached when a writer was already set, or when the existing factory is not a
            // ConnectionFactoryImpl and cannot take one.
            throw new XQLException(new LogAlreadySetException());
        } else {
            // The factory exists and accepts a writer; setCCILogWriter also sets the once-only
            // flag.
            setCCILogWriter(out);
        }
    }


    // =====================================================================
    /*
        Closes this data source and all of its child connections.
     */
    public void close() throws XQLException
    {
        // Deregisters this data source from DataSourceFactory before any child is closed.
        DataSourceFactory.close(this);
        Connection[] connections = null;

        // Only to get the right value at this time. Instant snapshot.
        synchronized (this) {
            // Copies under the lock and closes outside it, so removeConnectionChild can change the
            // list during the loop without disturbing the iteration.
            connections = (Connection[]) this.m_xqlConnectionChildren.toArray(new Connection[this.m_xqlConnectionChildren.size()]);
        }

        if (connections != null) {
            for (int connectionsX = 0; connectionsX < connections.length; connectionsX++) {
                // A failing close is logged and the remaining connections are still closed.
                try {
                    connections[connectionsX].close();
                } catch (XQLException xqlE) {
                    logException(xqlE);
                }
            }
        }
    }


    // =====================================================================
    public String toString()
    {
        UnsyncStringBuffer desc = new UnsyncStringBuffer();

        desc.append(new StringBuffer().append(m_className).append("[Alive and Kicking.]").toString());

        return desc.toString();
    }


    // =====================================================================
    final void logException(Throwable t)
    {
        // Only the locally stored writer is used; with none stored, the exception is not printed.
        if (this.m_logWriter != null) {
            t.printStackTrace(this.m_logWriter);
        }
    }


    // =====================================================================
    private void initFromProperties()
    {
        m_userName = m_properties.getProperty("user-name");
        
        // An empty user name counts as none and clears the password too; otherwise the password is
        // read, even when the name itself is null.
        if (m_userName != null && m_userName.length() == 0) {
            m_userName = null;
            m_userPassword = null;
        } else {
            m_userPassword = m_properties.getProperty("user-password");
        }
    }


    // =====================================================================
    private synchronized void init() throws ResourceException
    {
        // Checked again under the lock so concurrent callers create the CCI factory only once.
        if (this.m_cciConnectionFactoryParent == null) { // null means uninitialized resource.
            this.m_cciConnectionFactoryParent = (ConnectionFactory) this.m_managedConnectionFactory.createConnectionFactory();
            // A writer stored before the factory existed is pushed down to the new factory's
            // managed connection factory.
            if (this.m_logWriter != null)
                setCCILogWriter(this.m_logWriter);
        }
    }


    // =====================================================================
    private void setCCILogWriter(PrintWriter out) throws XQLException
    {
        try {
            ((ConnectionFactoryImpl) ((ConnectionFactoryImpl) this.m_cciConnectionFactoryParent)).getManagerConnectionFactory().setLogWriter(out);
            // Setting the flag here also blocks later setLogWriter calls when this is reached from
            // init().
            this.m_logWriterAlreadySet = true;
        } catch (ResourceException e) {
            throw XQLExceptionFactory.generateXQLException(e);
        } catch (ClassCastException e) {
            throw new UnsupportedOperationException(e.toString());
        }
    }


    // =====================================================================
    private synchronized void addConnectionChild(Connection connectionChild)
    {
        this.m_xqlConnectionChildren.add(connectionChild);
    }


    // =====================================================================
    synchronized void removeConnectionChild(Connection connectionChild)
    {
        try {
            // Removing a connection that is not in the list leaves the list unchanged.
            this.m_xqlConnectionChildren.remove(connectionChild);
        } catch (Exception e) {}
    }
}
