package com.drabenix.tlapi.xql.impl;

import com.drabenix.connector.jca.cci.ConnectionFactoryImpl;
import com.drabenix.connector.jca.cci.ConnectionSpecImpl;
import com.drabenix.connector.jca.cci.EISConnection;
import com.drabenix.error.xql.ConnectionCreateFailedException;
import com.drabenix.error.xql.LogAlreadySetException;
import com.drabenix.tlapi.xql.Connection;
import com.drabenix.tlapi.xql.DataSource;
import com.drabenix.tlapi.xql.DataSourceFactory;
import com.drabenix.tlapi.xql.ResultSet;
import com.drabenix.tlapi.xql.Statement;
import com.drabenix.tlapi.xql.XQLConnectionException;
import com.drabenix.tlapi.xql.XQLException;
import com.drabenix.util.UnsyncStringBuffer;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;

import javax.resource.ResourceException;
import javax.resource.cci.ConnectionFactory;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * Use this class to obtain Connections through an EIS.
 * <br> This includes:
 *
 * <ul>
 * <li> The ability to create Connections with supplied credentials.
 * <li> The ability to create Connections to a named database.
 * <li> The ability to re-attach to an existing EIS session.
 * <li> The ability to close the DataSource and all Connection children.
 * </ul>
 *
 */

public final class DataSourceImpl implements DataSource {

    /**
     * Used by toString to prefix the fixed status text with this class's name.
     */
    private static final String m_className
            = DataSourceImpl.class.getName();

    // The corresponding Connection Factory of the parent Connection
    private ConnectionFactory m_cciConnectionFactoryParent;

    // An accounting of the current child Connections
    private ArrayList m_xqlConnectionChildren;

    // The corresponding Managed Connection Factory of the parent Connection
    private ManagedConnectionFactory m_managedConnectionFactory;

    // The Print Writer supplied via the setLogWriter()
    private PrintWriter m_logWriter;

    // The Print Writer has already been set new value
    private boolean m_logWriterAlreadySet = false;

    // Credential String
    private String m_userName = null;
    private String m_userPassword = null;

    // The property bundle from the Connection URL
    private Properties m_properties;

    // An accounting of the current sessions.
    private HashSet m_sessions;

    /**
     * @param cciConnectionFactory   The CCI connection factory.
     */
    public DataSourceImpl(ConnectionFactory cciConnectionFactory) {
        // Built from a ready CCI factory, so init() is never needed and m_managedConnectionFactory
        // stays null.
        m_cciConnectionFactoryParent = cciConnectionFactory;

        // Initialize
        initObjects();
    }

    /**
     * @param mcf      The managed connection factory.
     * @param properties    The set of properties from the connection URL.
     */
    public DataSourceImpl(ManagedConnectionFactory mcf,
                          Properties properties) {
        // The delegated constructor creates the child and session collections first; only then are
        // the credentials read from the properties.
        this(mcf);

        m_properties = properties;
        initFromProperties();
    }

    /**
     * @param managedConnectionFactory   The managed connection factory.
     */
    public DataSourceImpl(ManagedConnectionFactory managedConnectionFactory) {
        m_managedConnectionFactory = managedConnectionFactory;

        // Initialize
        initObjects();
    }

    /**
     * @param properties    The set of properties from the connection URL.
     */
    public DataSourceImpl(Properties properties) {
        // initFromProperties reads only m_properties and the credential fields, so it is safe to
        // call before initObjects. The properties must not be null.
        m_properties = properties;
        initFromProperties();

        // Initialize
        initObjects();
    }

    private void initObjects() {
        m_xqlConnectionChildren = new ArrayList();
        m_sessions = new HashSet();
    }

    /**
     * Open a connection.
     *
     * @return     A new connection.
     *
     * @exception  XQLException
     *                   Base class of all XQL exceptions.
     * @exception  XQLConnectionException
     *                   The connection could not be created.
     */
    public synchronized Connection getConnection()
            throws XQLException, XQLConnectionException {
        Connection con;

        // First, check the credentials passed through methods.
        if (m_userName != null) {
            // Credentials already known, either from construction or cached by an earlier call,
            // take priority over the properties.
            con = getConnection(m_userName, m_userPassword);
        } else {
            // Now, check the credentials passed through properties.
            String key_user_name = "user-name";
            String key_user_password = "user-password";

            if (m_properties != null && m_properties.containsKey(key_user_name)) {
                // Reached when user-name was added to the properties after construction (the
                // three-argument getConnection writes it there) or was empty at construction. In
                // the empty case the empty name is cached and used as it stands. After this, the
                // first branch handles every later call.
                m_userName = m_properties.getProperty(key_user_name);
                m_userPassword = m_properties.getProperty(key_user_password);
                if (m_userPassword == null) {
                    // The three-argument overload rejects a null password, so a missing password
                    // property becomes the empty string.
                    m_userPassword = "";
                }
                con = getConnection(m_userName, m_userPassword);
            } else {
                try {
                    // The CCI factory is created lazily on first use from the managed connection
                    // factory.
                    if (m_cciConnectionFactoryParent == null) {
                        init();
                    }

                    // Ask the connection factory for a connection to the EIS.
                    EISConnection eisCon = (EISConnection)
                            m_cciConnectionFactoryParent.getConnection();

                    // A null connection from the factory is reported as a connection failure. It
                    // is logged before being thrown.
                    if (eisCon == null) {
                        XQLException xqlE =
                                new XQLConnectionException(
                                        new ConnectionCreateFailedException());

                        logException(xqlE);
                        throw xqlE;
                    }

                    con = new ConnectionImpl(this, eisCon);

                    // Registering records the connection's session id, if it has one, so that
                    // close() can kill that session.
                    addConnectionChild(con);
                } catch (ResourceException e) {
                    XQLException xqlE = XQLExceptionFactory.generateXQLException(e);
                    logException(xqlE);
                    throw xqlE;
                }
            }
        }

        return (con);
    }

    /**
     * Open a connection with the Connection Factory corresponding for the specified
     * user and password.
     *
     * @param userName    User name.
     * @param password    User password.
     *
     * @return     A new connection.
     *
     * @exception  XQLException
     *                   Base class of all XQL exceptions.
     * @exception  XQLConnectionException
     *                   The connection could not be created.
     */
    public Connection getConnection(String userName, String password)
            throws XQLException, XQLConnectionException {
        return (getConnection(userName, password, null));
    }


    /**
     * Open a connection to the EIS, for the specied user and password,
     * using the named database.
     *
     * @param userName    User name.
     * @param password    User password.
     * @param databaseName Database name
     *
     * @return     A new connection.
     *
     * @exception  XQLException
     *                   Base class of all XQL exceptions.
     * @exception  XQLConnectionException
     *                   The connection could not be created.
     */
    public Connection getConnection(String userName, String password,
                                    String databaseName)
            throws XQLException, XQLConnectionException {
        Connection con;

        // Validate the parameters.
        if (userName == null) {
            throw new java.lang.IllegalArgumentException("Error: The parameter 'userName' must not be NULL.");
        }

        if (password == null) {
            throw new java.lang.IllegalArgumentException("Error: The parameter 'password' must not be NULL.");
        }


        // Update the user properties
        if (databaseName == null && m_properties != null) {
            // An explicit database name wins; otherwise the database-name property is used, and
            // null stays null.
            databaseName = m_properties.getProperty("database-name");
        }

        if (m_properties != null) {
            // The caller's Properties object is changed in place, so later no-argument
            // getConnection calls find these credentials.
            m_properties.setProperty("user-name", userName);               // User name
            m_properties.setProperty("user-password", password);             // User password
        }

        try {
            if (m_cciConnectionFactoryParent == null) {
                init();
            }

            String dbName;
            if (databaseName != null) {
                dbName = "tig:///" + databaseName;
            } else {
                dbName = null;
            }

            ConnectionSpecImpl connectSpec = new ConnectionSpecImpl(userName, password, dbName);

            // Attempt to get a new connection
            EISConnection eisCon = (EISConnection)  // Get new conn to EIS
                    m_cciConnectionFactoryParent.getConnection(connectSpec);

            if (eisCon == null) {  // If the connection was not created
                XQLException xqlE =
                        new XQLConnectionException(
                                new ConnectionCreateFailedException());

                logException(xqlE);
                throw xqlE;
            }

            con = new ConnectionImpl(this, eisCon);

            addConnectionChild(con);

        } catch (ResourceException e) {
            XQLException xqlE = XQLExceptionFactory.generateXQLException(e);
            logException(xqlE);
            throw xqlE;
        }

        return (con);
    }

    /**
     * Open a connection to the EIS and reattach a session requested by user.
     *
     * @param sessionID the ID of the session that was reserved:
     * @return     A new connection.
     *
     * @exception  XQLException
     *                   Base class of all XQL exceptions.
     * @exception  XQLConnectionException
     *                   The connection could not be created.
     */
    public Connection getConnection(String sessionID)
            throws XQLException, XQLConnectionException {
        // Validate the parameter.
        if (sessionID == null || sessionID.length() == 0) {
            throw new java.lang.IllegalArgumentException("Error: The parameter 'sessionID' must not be NULL or empty.");
        }

        try {
            if (m_cciConnectionFactoryParent == null) {
                init();
            }

            // Attempt to get a new connection
            EISConnection eisCon = (EISConnection)  // Get new conn to EIS
                    m_cciConnectionFactoryParent.getConnection();

            if (eisCon == null) {  // If the connection was not created
                XQLException xqlE =
                        new XQLConnectionException(
                                new ConnectionCreateFailedException());

                logException(xqlE);
                throw xqlE;
            }

            ConnectionImpl con = new ConnectionImpl(this, eisCon);
            // The session id must be set before addConnectionChild so that the session is recorded
            // in m_sessions.
            con.setSessionID(sessionID);

            addConnectionChild(con);

            return (con);
        } catch (ResourceException e) {
            XQLException xqlE = XQLExceptionFactory.generateXQLException(e);
            logException(xqlE);
            throw xqlE;
        }
    }

    /**
     * Get the log writer for this DataSource.
     *
     * @return     The log writer being used by the DataSource.
     *
     * @exception  XQLException
     *                   Base class of all XQL exceptions.
     */
    public PrintWriter getLogWriter()
            throws XQLException {
        PrintWriter logWriter;

        try {
            if (m_cciConnectionFactoryParent == null) {
                // Before the CCI factory exists, the writer is returned only if setLogWriter
                // stored it locally.
                logWriter = (m_logWriterAlreadySet) ? m_logWriter : null;
            } else {
                // Once the factory exists, the writer comes from its managed factory. A factory of
                // any other class makes the cast fail, and that is rethrown as
                // UnsupportedOperationException.
                logWriter = ((ConnectionFactoryImpl) m_cciConnectionFactoryParent).getManagerConnectionFactory().getLogWriter();
            }
        } catch (ResourceException e) {
            throw XQLExceptionFactory.generateXQLException(e);
        } catch (ClassCastException jce) {
            throw new UnsupportedOperationException(jce.toString());
        }

        return (logWriter);
    }

    /**
     * Set the log writer for this DataSource.
     *
     * @param  out Log write for printing error messages, warnings.
     *
     * @exception  XQLException
     *                   Base class of all XQL exceptions.
     */
    public void setLogWriter(PrintWriter out)
            throws XQLException {
        // The connection factory has not been created yet
        if ((m_cciConnectionFactoryParent == null) && !m_logWriterAlreadySet) {
            // The writer is kept locally until init() creates the factory, and init() then passes
            // it on. Only this path sets m_logWriter, which logException prints to.
            m_logWriter = out;
            m_logWriterAlreadySet = true;
        } else {
            // The log writer may only be set once, and only on a ConnectionFactoryImpl
            if (m_logWriterAlreadySet || !(m_cciConnectionFactoryParent instanceof ConnectionFactoryImpl)) {
                // A second call is rejected, and so is any call when the parent factory is not a
                // ConnectionFactoryImpl.
                throw new XQLException(new LogAlreadySetException());
            }
            setCCILogWriter(out);
        }
    }

    /**
     * Close the DataSource and all of its children.
     *
     * @exception  XQLException
     *                   Base class of all XQL exceptions.
     */
    public void close()
            throws XQLException {
        // First, remove it from the DataSourceFactory.
        DataSourceFactory.close(this);

        // Then close all it's Connection children.
        Connection[] connections;
        // The children are copied under the lock so that the list can change during each close
        // without disturbing the loop.
        synchronized (this) {
            connections = (Connection[])
                    m_xqlConnectionChildren.toArray(new Connection[m_xqlConnectionChildren.size()]);
        }

        if (connections != null) {
            for (int connectionsX = 0; connectionsX < connections.length; connectionsX++) {
                try {
                    connections[connectionsX].close();
                } catch (XQLException xqlE) {
                    // One failing close is logged, and the remaining connections are still closed.
                    logException(xqlE);
                }
            }
        }

        // Runs after the children are closed. It opens a fresh connection of its own to issue the
        // kill requests.
        closeSessions();
    }

    /**
     * This implementation returns a <code>String</code> containing
     * the class name along with a fixed status text.
     *
     * @return              A <code>String</code> description.
     */
    public String toString() {
        UnsyncStringBuffer desc = new UnsyncStringBuffer();

        desc.append(m_className + "[" + "Alive and Kicking." + "]");

        return desc.toString();
    }

    /**
     * The managed connection factory this DataSource was built from, or null.
     */
    public ManagedConnectionFactory getManagedConnectionFactory() {
        return m_managedConnectionFactory;
    }

    /*
     * Prints stack backtrace to registered logwriter.
     */
    final void logException(Throwable t) {
        // Without a writer set through the pre-factory path of setLogWriter, exceptions are
        // silently dropped.
        if (m_logWriter == null) {
            return;
        }
        t.printStackTrace(m_logWriter);
    }


    /**
     * Removes the connection's session from the session list.
     */
    public synchronized void notifyLogOff(Connection connection) {
        assert (connection != null) : "DataSourceImpl::notifyLogOff(): connection is null.";
        try {
            // Removing the id keeps closeSessions from trying to kill a session that has already
            // logged off.
            String sessionId = connection.getSessionID();
            m_sessions.remove(sessionId);
        } catch (XQLException e) {
            // Ignore
        }
    }

    /**
     * Kills the recorded sessions of this DataSource, except the session
     * of the connection used to kill them.
     */
    private synchronized void closeSessions() {
        // Called while holding the lock. getConnection() re-enters it, and that is allowed because
        // Java monitors are reentrant.
        Connection con = null;
        Statement stm = null;
        ResultSet rs = null;

        try {
            // Create a new connection.
            con = getConnection();
            stm = con.createStatement();

            // Store the new session as the one not to kill.
            String doNotKill = con.getSessionID();

            // Close the sessions;
            UnsyncStringBuffer queryString = new UnsyncStringBuffer();
            // The set also contains the helper connection's own session, which getConnection()
            // just registered. doNotKill skips it.
            Iterator i = m_sessions.iterator();

            while (i.hasNext()) {

                // Clear the buffer.
                queryString.clear();

                // Get the session for the next try through the loop.
                String session = (String) i.next();

                // If it is not the current session, close otherwise do nothing.
                if (!session.equals(doNotKill)) {
                    // For example, session abc produces the query tig:kill-session("abc").
                    queryString.append("tig:kill-session(\"");
                    queryString.append(session);
                    queryString.append("\")");
                    rs = stm.execute(queryString.toString());
                    try {
                        // The kill outcome is read but ignored. The session is dropped from the
                        // set whether or not the kill succeeded.
                        rs.next();
                        // The success/failure information is read as a boolean.
                        rs.getBoolean();
                    }
                    catch (XQLException e1) {
                            // Ignore.
                    }
                    // Removing through the iterator avoids a ConcurrentModificationException on
                    // m_sessions.
                    i.remove();
                }
            }
        } catch (XQLException e) {
            // Any failure before or during the loop ends it. Sessions not yet reached stay
            // recorded.
            logException(e);
        } finally {
            if (rs != null) try {
                rs.close();
            } catch (XQLException e) {
            }
            if (stm != null) try {
                stm.close();
            } catch (XQLException e) {
            }
            if (con != null) try {
                // The helper's own session was skipped by the loop, so it is ended here by logging
                // off before closing.
                con.logoff();
                con.close();
            } catch (XQLException e) {
                logException(e);
            }
        }
    }

    /**
     * Initializes m_userName and m_userPassword using
     * the properties.
     */
    private void initFromProperties() {
        // Initialize the User Name and Password from the properties.
        m_userName =
                m_properties.getProperty("user-name");
        // An empty user name counts as no credentials, and the password property is then ignored.
        // A missing name leaves m_userName null.
        if (m_userName != null && m_userName.length() == 0) {
            m_userName = null;
            m_userPassword = null;
        } else {
            m_userPassword =
                    m_properties.getProperty("user-password", "");
        }
    }


    /**
     * Initializes m_cciConnectionFactoryParent if not already initialized.
     *
     * @exception  ResourceException
     *                   This is the base class for all resource related
     *                   exceptions.
     */
    private synchronized void init()
            throws ResourceException {
        // Checked again under the lock so that concurrent first calls create only one factory.
        // m_managedConnectionFactory must be set at this point.
        if (m_cciConnectionFactoryParent == null) {
            // Create CCI connection factory.
            m_cciConnectionFactoryParent = (ConnectionFactory)
                    m_managedConnectionFactory.createConnectionFactory();

            // Set the newly created CCI connection factory's log writer.
            if (m_logWriter != null) setCCILogWriter(m_logWriter);
        }
    }

    /**
     * Sets the <code>logWriter</code> of the <code>CCIConnectionFactory</code>.
     *
     * @param out Log write for printing error messages, warnings.
     *
     * @exception  XQLException
     *                   Base class of all XQL exceptions.
     */
    private void setCCILogWriter(PrintWriter out)
            throws XQLException {
        try {
            ((ConnectionFactoryImpl) m_cciConnectionFactoryParent).getManagerConnectionFactory().setLogWriter(out);
            // The flag is set only after the managed factory accepted the writer, so a failed
            // attempt can be retried.
            m_logWriterAlreadySet = true;
        } catch (ResourceException e) {
            throw XQLExceptionFactory.generateXQLException(e);
        } catch (ClassCastException jce) {
            throw new UnsupportedOperationException(jce.toString());
        }
    }

    /**
     * Add the child object.
     *
     * @param  connectionChild The child, in this case a Connection.
     */
    private synchronized void addConnectionChild(Connection connectionChild) {
        // The connection is counted even when reading its session id fails or the id is null. Only
        // the session tracking is skipped.
        m_xqlConnectionChildren.add(connectionChild);
        try {
            String sessionId = connectionChild.getSessionID();
            if (sessionId != null) {
                m_sessions.add(sessionId);
            }
        } catch (XQLException e) {
            // Ignore
        }
    }

    /**
     * Remove the child object
     *
     * @param  connectionChild The child, in this case a Connection.
     */
    synchronized void removeConnectionChild(Connection connectionChild) {
        try {
            // ArrayList.remove uses equals and removes the first match. Removing a connection that
            // is not in the list does nothing.
            m_xqlConnectionChildren.remove(connectionChild);
        } catch (Exception e) {
        }
    }
}
