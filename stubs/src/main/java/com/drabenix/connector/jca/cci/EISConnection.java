// Stand-in for the connector's CCI connection (outside library): a managed connection's session, interactions and transaction.
package com.drabenix.connector.jca.cci;

import java.util.HashMap;
import java.util.Map;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.Interaction;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.ResultSetInfo;

import com.drabenix.connector.jca.spi.ManagedConnectionImpl;

/**
 * Keeps the session id on its managed connection and sends commit, rollback and metadata as maps
 * carrying the function and session id through that connection's facade; getResultSetInfo always
 * throws.
 */
public class EISConnection implements Connection {
    private final ManagedConnectionImpl m_managedConnection;

    public EISConnection(ManagedConnectionImpl managedConnection) {
        m_managedConnection = managedConnection;
    }

    public ManagedConnectionImpl getManagedConnection() {
        return m_managedConnection;
    }

    public String getSessionID() throws ResourceException {
        return m_managedConnection.getSessionID();
    }

    public void setSessionID(String sessionID) throws ResourceException {
        m_managedConnection.setSessionID(sessionID);
    }

    public Interaction createInteraction() throws ResourceException {
        return new EISInteraction(this);
    }

    /** The session's transaction; the server opens it by itself, so begin() sends nothing. */
    public LocalTransaction getLocalTransaction() throws ResourceException {
        return new LocalTransaction() {
            public void begin() {
            }

            public void commit() throws ResourceException {
                send("commit");
            }

            public void rollback() throws ResourceException {
                send("rollback");
            }
        };
    }

    public ConnectionMetaData getMetaData() throws ResourceException {
        return new ConnectionMetaDataImpl(send("metadata"));
    }

    public ResultSetInfo getResultSetInfo() throws ResourceException {
        throw new NotSupportedException("No result set info.");
    }

    /** Each request is its own exchange, so nothing stays open. */
    public void close() throws ResourceException {
    }

    private Map<String, Object> send(String function) throws ResourceException {
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("function", function);
        request.put("session-id", getSessionID());
        return m_managedConnection.getManagerFacade().send(request);
    }
}
