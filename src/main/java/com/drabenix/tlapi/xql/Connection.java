/*
 * Declares the client session contract for the XQL layer. A caller logs on with or without an
 * application name and creates plain, prepared or callable statements for XQuery text. It controls
 * transactions through auto-commit, isolation level, begin, commit and rollback, then logs off or
 * closes. XA resource access and transaction-manager enlistment let the session join distributed
 * transactions.
 */
package com.drabenix.tlapi.xql;

import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

public interface Connection
{
    String logon(String username, String password, String appName)
    	throws XQLException, XQLAuthenticationException;

    String logon(String username, String password)
    	throws XQLException, XQLAuthenticationException;

    void logoff()
    	throws XQLException, XQLAuthenticationException;

    Statement createStatement()
        throws XQLException;

    PreparedStatement createPreparedStatement(String xquery)
        throws XQLException;

    CallableStatement createCallableStatement(String xquery)
        throws XQLException;

    void setAutoCommit(boolean mode)
        throws XQLException, XQLTransactionException;

    boolean getAutoCommit()
        throws XQLException;

    void setTransactionIsolation(int level)
        throws XQLException;

    int getTransactionIsolation()
        throws XQLException;

    void begin()
        throws XQLException, XQLTransactionException;

    void commit()
        throws XQLException, XQLTransactionException;

    void rollback()
        throws XQLException, XQLTransactionException;

    void close()
        throws XQLException;

    DatabaseMetaData getMetaData()
        throws XQLException;

    String getSessionID()
        throws XQLException;

    XAResource getXAResource()
        throws XQLException;

    void enlistTransactionManager(TransactionManager txm)
        throws Exception;

    /**
     * Isolation levels for setTransactionIsolation and getTransactionIsolation, numbered
     * consecutively from none (0) up to serializable (4).
     */
    public static final int TRANSACTION_NONE = 0;
    public static final int TRANSACTION_READ_UNCOMMITTED = 1;
    public static final int TRANSACTION_READ_COMMITTED = 2;
    public static final int TRANSACTION_REPEATABLE_READ = 3;
    public static final int TRANSACTION_SERIALIZABLE = 4;
}
