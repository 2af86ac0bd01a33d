package com.drabenix.remotetlapi.xql.impl;

import com.drabenix.error.eis.EisLogoffFailedException;
import com.drabenix.error.eis.EisLogonFailedException;
import com.drabenix.error.eis.TransactionExecuteFailedException;
import com.drabenix.error.xql.ClosedConnectionException;
import com.drabenix.error.xql.UnsupportedTransactionIsolationException;
import com.drabenix.remoteconnector.jca.EISResourceException;
import com.drabenix.remoteconnector.jca.cci.ConnectionMetaDataImpl;
import com.drabenix.remoteconnector.jca.cci.EISConnection;
import com.drabenix.remoteconnector.jca.cci.EISInteractionSpec;
import com.drabenix.remoteconnector.jca.cci.EISRecordFactory;
import com.drabenix.remoteconnector.jca.cci.RequestRecord;
import com.drabenix.remoteconnector.jca.cci.ResponseRecord;
import com.drabenix.remoteconnector.jca.spi.ManagedConnectionImpl;
import com.drabenix.remoteconnector.manager.ManagerFacade;
import com.drabenix.remotetlapi.xql.CallableStatement;
import com.drabenix.remotetlapi.xql.Connection;
import com.drabenix.remotetlapi.xql.DatabaseMetaData;
import com.drabenix.remotetlapi.xql.PreparedStatement;
import com.drabenix.remotetlapi.xql.Statement;
import com.drabenix.remotetlapi.xql.XQLAuthenticationException;
import com.drabenix.remotetlapi.xql.XQLException;
import com.drabenix.remotetlapi.xql.XQLInvalidOperationException;
import com.drabenix.remotetlapi.xql.XQLTransactionException;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.StreamHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.resource.ResourceException;
import javax.resource.cci.Interaction;

/**
 * This class implements the <code>com.drabenix.remotetlapi.xql.Connection</code> interface, using the
 * Common Client Interface (CCI) javax.resource.cci.Connection object as the underlying physical
 * link to/from the RDTA connection.
 * <p/>
 * This class is not thread safe and is not meant to be called from multiple threads. If multi
 * threaded usage is required, synchronization must be explicitly provided by the calling user, or
 * used with a connection pool that hands out connections to only one thread at a time.
 *
 * @see javax.resource.cci.Connection CCI Connection
 * @see com.drabenix.remotetlapi.xql.Connection XQL Connection
 */
public final class ConnectionImpl implements Connection {

    /**
     * Boxed isolation levels for the "tx-params" request, indexed by m_transactionIsolation, so
     * entry i holds level i. setTransactionIsolation() only ever stores 0 or 2, which keeps the
     * lookup in sendTransactionParams() inside these five entries.
     */
    static final Integer[] TRANSACTION_ISOLATION_LEVELS = {
        new Integer(0),
        new Integer(1),
        new Integer(2),
        new Integer(3),
        new Integer(4),
    };

    /**
     * The DataSource instance from which this connection was created. Used for logging and for
     * removing this connection from its parent on close().
     */
    private DataSourceImpl m_xqlDatasourceParent;

    /**
     * The parent/enclosed CCI connection which is used as the underlying physical EIS connection.
     */
    private EISConnection m_cciConnection;

    /**
     * The runtime status of the auto-commit flag. If true, this connection currently runs with
     * auto-commit otherwise not.
     */
    private boolean m_autoCommit;

    /**
     * Flag indicating whether this connection is (or was) in an active transaction.
     */
    private boolean m_inTransaction;

    /**
     * The transaction isolation level in effect (or to be used) in this connection. Every change
     * marks the connection as dirty, so the new value is sent by sendTransactionParams() on the
     * next startTransaction().
     */
    private int m_transactionIsolation;

    /**
     * Contains all the Statement instances –and all that implement the Statement interface, such as
     * the CallableStatement and PreparedStatement– that have been returned by this Connection
     * through one of the create...() calls and which are still in use (not yet closed). Upon
     * close(), after the EISConnection instance has been closed, this connection will walk the list
     * of these children Statement instances and close them as well, removing them from the list.
     */
    private ArrayList m_xqlStatementChildren;

    /**
     * Flag indicating whether a change has occurred on the parameters that govern the RDTA
     * transaction participation of this connection (auto-commit, transaction isolation or session
     * ID). Changes in these parameters are only sent to the server on an as needed basis: whenever
     * this flag is true, startTransaction() calls sendTransactionParams() ("tx-params" function) to
     * set up the transactional parameters on the server. false indicates that the transactional
     * parameters are up to date and as such there is no need to interact with the server.
     */
    private boolean m_dirty;

    /**
     * Flag indicating whether this object has already been closed or not.
     */
    private boolean m_closed;

    /**
     * Builds a new ConnectionImpl instance by initializing the instance data appropriately.
     *
     * @param datasourceParent The parent/enclosing DataSource instance from which this connection
     *                         is created.
     * @param cciConnectionObj The underlying physical EISConnection instance.
     * @post m_autoCommit == true &amp;&amp; m_transactionIsolation == read committed
     */
    ConnectionImpl(final DataSourceImpl datasourceParent,
            final EISConnection cciConnectionObj) {

        m_xqlDatasourceParent = datasourceParent;
        m_cciConnection = cciConnectionObj;

        m_autoCommit = true;
        // 2 is read committed, matching entry 2 of TRANSACTION_ISOLATIONS_DESCRIPTIONS. m_dirty
        // keeps its default false, so these starting values are not sent to the server until one
        // of them changes or logon() or setSessionID() binds a session.
        m_transactionIsolation = 2;

        m_xqlStatementChildren = new ArrayList();

        m_closed = false;
    }

    /**
     * Logs the client into the default RDTA database handled by the current RDTA connection.
     * <p/>
     * <br/>Approximate RDTA Call Sequence: call(logon)
     *
     * @param userName A username to authenticate against RDTA.
     * @param password The password for this user.
     * @return An RDTA session identifier (session ID).
     * @throws XQLException               if the connection is closed.
     * @throws XQLAuthenticationException if the logon fails.
     */
    public String logon(String userName, String password)
            throws XQLException, XQLAuthenticationException {

        if (m_closed) {
            XQLException exc = new XQLInvalidOperationException(new ClosedConnectionException());
            logException(exc);
            throw exc;
        }

        // Passing a null database URI is what selects the default database in the three-argument
        // form.
        return logon(userName, password, null);
    }

    /**
     * Logs the client into a named RDTA database handled by the current RDTA connection.
     * <p/>
     * <br/>Approximate RDTA Call Sequence: call(logon)
     *
     * @param userName    A username to authenticate against RDTA.
     * @param password    The password for this user.
     * @param databaseURI The absolute name of the RDTA database to which to log onto.
     * @return An RDTA session identifier (session ID).
     * @throws XQLException               if the connection is closed.
     * @throws XQLAuthenticationException if the logon fails.
     */
    public String logon(final String userName,
            final String password,
            final String databaseURI)
            throws XQLException, XQLAuthenticationException {

        if (m_closed) {
            XQLException exc = new XQLInvalidOperationException(new ClosedConnectionException());
            logException(exc);
            throw exc;
        }

        try {
            EISRecordFactory recFac = new EISRecordFactory();

            RequestRecord.Logon logonRequestRecord = recFac.createLogonRequestRecord(userName, password, databaseURI);

            ResponseRecord logonResponseRecord = recFac.createResponseRecord("logon");

            Interaction lInteraction = m_cciConnection.createInteraction();
            boolean result;
            try {
                result = lInteraction.execute(EISInteractionSpec.LOGON,
                        logonRequestRecord,
                        logonResponseRecord);
            } finally {
                // The interaction is closed before the result is checked, so it is released whether
                // execute() reported success or not.
                lInteraction.close();
            }

            if (!result) {
                throw new EISResourceException(new EisLogonFailedException());
            }

            String sessionID = logonResponseRecord.getSessionID();
            // The session ID is stored on the CCI connection only after a successful logon;
            // getSessionID() and the tx-params request read it from there. The new session needs
            // its transaction parameters, so the next startTransaction() sends them.
            m_cciConnection.setSessionID(sessionID);
            m_dirty = true;

            return sessionID;

        } catch (ResourceException re) {
            XQLException exc = new XQLAuthenticationException(re);
            logException(exc);
            throw exc;
        }
    }

    /**
     * Logs the client out of the default or named RDTA database handled by the current RDTA
     * connection.
     * <p/>
     * <br/>Approximate RDTA Call Sequence: call(logoff)
     *
     * @throws XQLException               if the connection is closed.
     * @throws XQLAuthenticationException if the logoff fails.
     */
    public void logoff() throws XQLException, XQLAuthenticationException {

        if (m_closed) {
            XQLException exc = new XQLInvalidOperationException(new ClosedConnectionException());
            logException(exc);
            throw exc;
        }

        try {
            EISRecordFactory recFac = new EISRecordFactory();

            String sessionID = getSessionID();

            RequestRecord.Logoff logoffRequestRecord = null;

            // With no session ID on record, the no-argument Logoff record is sent instead of
            // failing here.
            if (sessionID == null) {
                logoffRequestRecord = new RequestRecord.Logoff();
            } else {
                logoffRequestRecord = new RequestRecord.Logoff(sessionID);
            }

            ResponseRecord logoffResponseRecord = recFac.createResponseRecord("logoff");

            Interaction lInteraction = m_cciConnection.createInteraction();

            boolean result;
            try {
                result = lInteraction.execute(EISInteractionSpec.LOGOFF,
                        logoffRequestRecord,
                        logoffResponseRecord);
            } finally {
                lInteraction.close();
            }

            if (!result) {
                throw new EISResourceException(new EisLogoffFailedException());
            }

            // Cleared only after the server confirms the logoff; on failure the old session ID
            // stays set.
            m_cciConnection.setSessionID(null);

        } catch (ResourceException re) {
            XQLException exc = new XQLAuthenticationException(re);
            logException(exc);
            throw exc;
        }
    }

    /**
     * Creates a new Statement instance associated to this connection and returns a reference to it.
     * <p/>
     * Every Statement instance created by this connection will be tracked, so every close() call on
     * this connection will also close all its children Statement instances.
     *
     * @return A newly built and associated to this connection, Statement instance.
     */
    public Statement createStatement() throws XQLException {

        if (m_closed) {
            XQLException exc = new XQLInvalidOperationException(new ClosedConnectionException());
            logException(exc);
            throw exc;
        }

        Statement ret = null;

        try {
            // Each statement gets its own Interaction on the shared CCI connection.
            Interaction lInteraction = m_cciConnection.createInteraction();
            ret = new StatementImpl(this, lInteraction);
            // Tracked so close() can close it; removeStatementChild() drops it again when the
            // statement is closed on its own.
            addStatementChild(ret);

        } catch (ResourceException re) {
            XQLException exc = XQLExceptionFactory.generateXQLException(re);
            logException(exc);
            throw exc;
        }

        return ret;
    }

    /**
     * Creates a new PreparedStatement instance associated to this connection and returns a
     * reference to it.
     * <p/>
     * Every PreparedStatement instance created by this connection will be tracked, so every close()
     * call on this connection will also close all its children Statement instances.
     *
     * @param xqlQueryText The raw XQL query text for which this prepared statement is created.
     * @return A newly built and associated to this connection, PreparedStatement instance.
     */
    public PreparedStatement createPreparedStatement(final String xqlQueryText) throws XQLException {

        if (m_closed) {
            XQLException exc = new XQLInvalidOperationException(new ClosedConnectionException());
            logException(exc);
            throw exc;
        }

        PreparedStatement ret = null;

        try {
            Interaction lInteraction = m_cciConnection.createInteraction();
            ret = new PreparedStatementImpl(this, lInteraction, xqlQueryText);
            addStatementChild(ret);

        } catch (ResourceException re) {
            XQLException exc = XQLExceptionFactory.generateXQLException(re);
            logException(exc);
            throw exc;
        }

        return ret;
    }

    /**
     * Creates a new CallableStatement instance associated to this connection and returns a
     * reference to it.
     * <p/>
     * Every CallableStatement instance created by this connection will be tracked, so every close()
     * call on this connection will also close all its children Statement instances.
     *
     * @param storedProcedureName The name of the stored procedure for which this callable statement
     *                            is created.
     * @return A newly built and associated to this connection, CallableStatement instance.
     */
    public CallableStatement createCallableStatement(final String storedProcedureName)
            throws XQLException {

        if (m_closed) {
            XQLException exc = new XQLInvalidOperationException(new ClosedConnectionException());
            logException(exc);
            throw exc;
        }

        CallableStatement ret = null;

        try {
            Interaction lInteraction = m_cciConnection.createInteraction();
            ret = new CallableStatementImpl(this, lInteraction, storedProcedureName);
            addStatementChild(ret);

        } catch (ResourceException re) {
            XQLException exc = XQLExceptionFactory.generateXQLException(re);
            logException(exc);
            throw exc;
        }

        return ret;
    }

    /**
     * Sets the auto-commit flag for this connection. Switching auto-commit on commits the current
     * transaction first.
     *
     * @param autoCommitMode Whether this connection shall run in auto-commit mode, or not.
     * @post m_autoCommit == autoCommitMode
     */
    public void setAutoCommit(boolean autoCommitMode)
            throws XQLException, XQLTransactionException {

        if (m_closed) {
            XQLException exc = new XQLInvalidOperationException(new ClosedConnectionException());
            logException(exc);
            throw exc;
        }

        // Only a real change commits or marks the connection dirty; setting the current value
        // again does nothing.
        if (m_autoCommit != autoCommitMode) {

            if (autoCommitMode) {
                // Any open transaction is committed before auto-commit goes on. If commit()
                // throws, m_autoCommit keeps its old value, although commit() has already cleared
                // m_inTransaction.
                this.commit();
            }

            m_autoCommit = autoCommitMode;
            m_dirty = true;
        }

        /* No explicit call to sendTransactionParams() will be made here. The new parameters are
         * sent by startTransaction() whenever a statement of this connection next needs them.
         */
    }

    /**
     * Returns this connection's auto-commit flag.
     *
     * @return true if this connection currently runs in auto-commit mode, false if not. Note that,
     *         the XQL implementation of this interface uses the auto-commit and transaction
     *         isolation flags simultaneously, so starting a transaction that waits for commit is
     *         equivalent to running auto-commit off and transaction isolation different than
     *         "TRANSACTION_NONE".
     */
    public boolean getAutoCommit() throws XQLException {

        if (m_closed) {
            XQLException exc = new XQLInvalidOperationException(new ClosedConnectionException());
            logException(exc);
            throw exc;
        }

        return m_autoCommit;
    }

    /**
     * Sets the transaction isolation level for this connection.
     * <p/>
     * <br/>Accepted levels are none (0), read uncommitted (1) and read committed (2); read
     * uncommitted is treated as read committed. Any other value is rejected with an
     * UnsupportedTransactionIsolationException.
     *
     * @param transactionIsolation The desired transaction isolation for transactions of this
     *                             connection.
     */
    public void setTransactionIsolation(int transactionIsolation) throws XQLException {

        if (m_closed) {
            XQLException exc = new XQLInvalidOperationException(new ClosedConnectionException());
            logException(exc);
            throw exc;
        }

        // Only 0 and 2 leave this switch; 1 is rewritten to 2, so getTransactionIsolation()
        // returns 2 after a request for 1.
        switch (transactionIsolation) {
            case 0:
            case 2:
                break;
            case 1:
                /* TODO: Implement read_uncommited transaction mode connections
                 * at the connection setup stage. For now, treat it as if it
                 * were read committed.
                 */
                transactionIsolation = 2;
                break;
            default:
                /* Repeatable read, serializable and unknown levels are not supported.
                 */
                UnsupportedTransactionIsolationException utiE = new UnsupportedTransactionIsolationException();
                // The description array is read only for 3 and 4, so every other rejected value,
                // negative ones included, is reported as its number.
                utiE.setArguments(
                        (transactionIsolation != 3 && transactionIsolation != 4 ? Integer.toString(transactionIsolation) : TRANSACTION_ISOLATIONS_DESCRIPTIONS[transactionIsolation]));

                XQLException exc = new XQLException(utiE);
                logException(exc);
                throw exc;
        }

        // Compared after 1 has been mapped to 2, so asking for 1 while at 2 does not mark the
        // connection dirty. A change made while a transaction is open reaches the server only
        // after that transaction ends, because startTransaction() skips the flush while
        // m_inTransaction is true.
        if (m_transactionIsolation != transactionIsolation) {
            m_transactionIsolation = transactionIsolation;
            m_dirty = true;
        }
    }

    /**
     * Returns this connection's transaction isolation level.
     *
     * @return The isolation level by which transactions are run on this connection.
     */
    public int getTransactionIsolation() throws XQLException {

        if (m_closed) {
            XQLException exc = new XQLInvalidOperationException(new ClosedConnectionException());
            logException(exc);
            throw exc;
        }

        return m_transactionIsolation;
    }

    /**
     * Explicit transaction begin is not supported; transactions are started implicitly according
     * to the auto-commit and transaction isolation settings.
     *
     * @throws UnsupportedOperationException always.
     */
    public void begin() throws XQLException, XQLTransactionException {
        // Thrown even on a closed connection, since this method makes no closed check.
        throw new UnsupportedOperationException("Explicit begin on an XQL connection is not supported.");
    }

    /**
     * Commits the transaction.
     * <p/>
     * If no transaction is in effect (autoCommit = true or transactionIsolation ==
     * TRANSACTION_NONE), this call has no effect.
     */
    public void commit() throws XQLException, XQLTransactionException {

        if (m_closed) {
            XQLException exc = new XQLInvalidOperationException(new ClosedConnectionException());
            logException(exc);
            throw exc;
        }

        // Only a transaction marked by startTransaction() is committed; with none open, nothing is
        // sent to the server.
        if (m_inTransaction) {

            try {
                m_cciConnection.getLocalTransaction().commit();

            } catch (ResourceException re) {

                XQLException exc = XQLExceptionFactory.generateXQLException(re);
                logException(exc);

                throw exc;

            } finally {
                // Cleared even when the commit fails, so the next statement starts a new
                // transaction rather than retrying this one.
                m_inTransaction = false;
            }
        }
    }

    /**
     * Rolls back the currently open transaction.
     * <p/>
     * If no transaction is in effect (autoCommit = true or transactionIsolation ==
     * TRANSACTION_NONE), this method does not have any effect.
     */
    public void rollback() throws XQLException, XQLTransactionException {

        if (m_closed) {
            XQLException exc = new XQLInvalidOperationException(new ClosedConnectionException());
            logException(exc);
            throw exc;
        }

        if (m_inTransaction) {

            try {

                m_cciConnection.getLocalTransaction().rollback();

            } catch (ResourceException re) {

                XQLException exc = XQLExceptionFactory.generateXQLException(re);
                logException(exc);

                throw exc;

            } finally {
                // Cleared even when the rollback fails, as in commit().
                m_inTransaction = false;
            }
        }
    }

    /**
     * Closes this connection.
     * <p/>
     * After a connection is closed, calls to its methods will throw an XQL exception
     * (XQL Closed Connection state error). All children statements are closed as well.
     *
     * @post closed()
     */
    public synchronized void close() throws XQLException {

        if (!m_closed) {

            // Set before anything that can fail, so any later close() does nothing even if this
            // one throws.
            m_closed = true;

            try {
                m_xqlDatasourceParent.removeConnectionChild(this);

                m_cciConnection.close();

            } catch (ResourceException re) {

                XQLException exc = XQLExceptionFactory.generateXQLException(re);
                logException(exc);

                throw exc;

            } finally {

                // Runs whether or not removal from the parent or the CCI close failed, so the
                // children are always closed; an exception from the try block still propagates
                // afterwards.
                Iterator childIter = m_xqlStatementChildren.iterator();

                while (childIter.hasNext()) {

                    try {

                        StatementImpl aChild = (StatementImpl) childIter.next();
                        // Entries leave the list only through the iterator's remove() below;
                        // changing an ArrayList any other way during iteration makes the iterator
                        // throw ConcurrentModificationException.
                        aChild.closeWithoutRemove();

                    } catch (Exception e) {
                        ;/* swallow everything; a failing child close is ignored. */
                    } finally {
                        // Runs even when the child close fails, so the list is empty once the loop
                        // ends.
                        childIter.remove();
                    }
                }

                // Released last; from here on logException() finds no parent and logs nothing.
                m_xqlDatasourceParent = null;
                m_cciConnection = null;
                m_xqlStatementChildren = null;
            }
        }
    }

    /**
     * Returns the DataBaseMetaData of the underlying EIS server.
     *
     * @return A DatabaseMetaData instance containing meta data information from the underlying EIS
     *         server connection.
     */
    public DatabaseMetaData getMetaData() throws XQLException {

        if (m_closed) {
            XQLException exc = new XQLInvalidOperationException(new ClosedConnectionException());
            logException(exc);
            throw exc;
        }

        DatabaseMetaData ret = null;

        try {
            // Requires the CCI meta data to be a ConnectionMetaDataImpl; any other type raises
            // ClassCastException rather than an XQLException.
            ret = new DataBaseMetaDataImpl(
                    (ConnectionMetaDataImpl) m_cciConnection.getMetaData());

        } catch (ResourceException re) {

            XQLException exc = XQLExceptionFactory.generateXQLException(re);
            logException(exc);

            throw exc;
        }

        return ret;
    }

    /**
     * Returns the session ID of this connection.
     *
     * @return The RDTA session ID of this connection.
     * @throws XQLException if the connection is closed or the session ID cannot be read.
     */
    public String getSessionID() throws XQLException {

        if (m_closed) {

            XQLException exc = new XQLInvalidOperationException(new ClosedConnectionException());
            logException(exc);

            throw exc;
        }

        try {
            return m_cciConnection.getSessionID();

        } catch (ResourceException re) {

            XQLException exc = XQLExceptionFactory.generateXQLException(re);
            logException(exc);

            throw exc;
        }
    }

    /**
     * Returns a string representation of the connection.
     *
     * @return String representation of the connection
     */
    public String toString() {
        // The class name is appended right after the CCI connection's own text, followed by " []".
        return (new UnsyncStringBuffer(String.valueOf(m_cciConnection)))
            .append(CLASS_NAME)
            .append(" []")
            .toString();
    }

    /**
     * Propagates the exception to the parent DataSource for logging.
     */
    final void logException(Throwable cause) {

        // The parent is null after close(), in which case the exception goes unlogged.
        if (m_xqlDatasourceParent != null) {
            m_xqlDatasourceParent.logException(cause);
        }
    }

    /**
     * Indicates to the connection that a statement is about to execute. It is called by the
     * Statement instances before query execution.
     * <p/>
     * This method also flushes out the transactional parameters if the connection has changed its
     * auto-commit or transaction-isolation level since the previous query execution (or since
     * creation), by issuing a sendTransactionParams() call sequence. A transaction is marked as in
     * effect only when auto-commit is off and the isolation level is not "none".
     */
    void startTransaction() throws ResourceException {

        if (!m_inTransaction) {

            // Parameters are flushed only when no transaction is open, never in the middle of one.
            if (m_dirty) {
                sendTransactionParams();
                // Cleared only after a successful send; if sendTransactionParams() throws, the
                // flag stays set and the next statement tries again.
                m_dirty = false;
            }

            // Example: auto-commit off with isolation 2 marks a transaction, so a later commit()
            // or rollback() reaches the server; auto-commit on, or isolation 0, leaves
            // m_inTransaction false.
            if (m_autoCommit || m_transactionIsolation == 0) {
                /* No transaction to track; commit() is irrelevant in this case.
                 */
                ;
            } else {
                m_inTransaction = true;
            }

        }
    }

    /**
     * Adds to the connection's internal tracking mechanism a newly created Statement instance.
     * Needed for closing all children Statement instances when close() is called, to do away with
     * "forgotten" statements.
     */
    private void addStatementChild(Statement newChild) {
        m_xqlStatementChildren.add(newChild);
    }

    /**
     * Removes from the connection's internal tracking mechanism a Statement instance which has
     * already been closed and is no longer in use. This method is called back by the various
     * Statement implementations and as such must not be called by the user code normally.
     */
    void removeStatementChild(Statement closingChild) {
        try {
            // Any exception, including one from the list being null after close(), is ignored, so
            // a statement closing late cannot fail here.
            m_xqlStatementChildren.remove(closingChild);
        } catch (Exception e) {/* ignored */}
    }

    void setSessionID(String sessionID) throws XQLException {

        // Null and empty IDs are rejected with an unchecked IllegalArgumentException rather than
        // an XQLException.
        if (sessionID == null || sessionID.length() == 0) {
            throw new IllegalArgumentException("Error: sessionID must not be NULL or empty.");
        }

        try {
            m_cciConnection.setSessionID(sessionID);
            // A new session needs its transaction parameters, so the next startTransaction() sends
            // them.
            m_dirty = true;

        } catch (ResourceException re) {

            XQLException exc = XQLExceptionFactory.generateXQLException(re);
            logException(exc);

            throw exc;
        }
    }

    /**
     * Sends the session's auto-commit and tx-isolation values to the server through the
     * ManagerFacade of the underlying managed connection ("tx-params" function).
     */
    private void sendTransactionParams() throws ResourceException {

        ManagedConnectionImpl m_managedConnection = m_cciConnection.getManagedConnection();

        InputStream facadeResponseStream = null;
        HashMap facadeRequestData = null;

        try {
            ManagerFacade thisThreadFacade = m_managedConnection.getManagerFacade();
            facadeRequestData = new HashMap();
            facadeRequestData.put("function",
                    "tx-params");
            // getSessionID() throws on a closed connection; that failure is wrapped below like any
            // other.
            facadeRequestData.put("session-id",
                    getSessionID());
            facadeRequestData.put("cci",
                    Boolean.TRUE);
            facadeRequestData.put("auto-commit",
                    (m_autoCommit ? Boolean.TRUE : Boolean.FALSE));
            // The index is always 0 or 2 here, the only values setTransactionIsolation() stores.
            facadeRequestData.put("tx-isolation",
                    TRANSACTION_ISOLATION_LEVELS[m_transactionIsolation]);

            facadeResponseStream = thisThreadFacade.execute(facadeRequestData);
            // The response body is read to the end and discarded; only the absence of an exception
            // counts as success.
            StreamHelper.drain(facadeResponseStream);

        } catch (Exception e) {

            // Every failure, checked or unchecked, including an XQLException from getSessionID(),
            // is printed to the managed connection's log writer and rethrown as
            // EISResourceException naming the "tx-params" function.
            e.printStackTrace(m_managedConnection.getLogWriter());

            TransactionExecuteFailedException txSeE = new TransactionExecuteFailedException(e);
            txSeE.setArguments("tx-params");
            throw new EISResourceException(txSeE);

        } finally {

            if (facadeResponseStream != null) {
                try {
                    // A failure while closing the stream is only printed, so it never replaces the
                    // exception from the try block.
                    facadeResponseStream.close();
                } catch (Exception fre) {
                    fre.printStackTrace(m_managedConnection.getLogWriter());
                }
            }
        }
    }

    /**
     * Closes the underlying EIS connection without removing this connection from its parent
     * DataSource.
     */
    void closeWithoutRemove() throws XQLException {

        try {
            // Unlike close(), this leaves m_closed false, keeps the parent and statement children,
            // and does not remove this connection from the parent DataSource.
            m_cciConnection.close();

        } catch (ResourceException re) {

            XQLException exc = XQLExceptionFactory.generateXQLException(re);
            logException(exc);

            throw exc;
        }
    }

    static Class connectionImplClass;

    /**
     * Static initializers run in textual order, so connectionImplClass is still null here and gets
     * filled by the lookup.
     */
    private final static String CLASS_NAME =
            ((connectionImplClass == null) ? (connectionImplClass = classForName("com.drabenix.remotetlapi.xql.impl.ConnectionImpl")) : connectionImplClass).getName();

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnf) {
            // A missing class surfaces as NoClassDefFoundError, with the ClassNotFoundException
            // kept as its cause.
            throw (NoClassDefFoundError) (new NoClassDefFoundError().initCause(cnf));
        }
    }

    /**
     * Indexed by isolation level 0 to 4; only entries 3 and 4 are read, in
     * setTransactionIsolation().
     */
    private static final String[] TRANSACTION_ISOLATIONS_DESCRIPTIONS = {
        "transactions not supported",
        "read uncommitted",
        "read committed",
        "repeatable read",
        "serializable",
    };

}
