// Stand-in for the connector's XA resource (outside library): sends the xa-* requests for the managed connection's session.
package com.drabenix.connector.jca.spi;

import java.util.HashMap;
import java.util.Map;

import javax.resource.ResourceException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class XAResourceImpl implements XAResource {
    private final ManagedConnectionImpl m_connection;

    public XAResourceImpl(ManagedConnectionImpl connection) throws XAException {
        if (connection == null) {
            throw new XAException(XAException.XAER_INVAL);
        }
        m_connection = connection;
    }

    /**
     * The flags are ignored in this stub, and every start sends the same xa-start request, while
     * the XAResource contract gives TMJOIN and TMRESUME their own meaning.
     */
    public void start(Xid xid, int flags) throws XAException {
        send("xa-start", xid);
    }

    public void end(Xid xid, int flags) throws XAException {
        send("xa-end", xid);
    }

    public int prepare(Xid xid) throws XAException {
        send("xa-prepare", xid);
        return XA_OK;
    }

    /**
     * onePhase is ignored in this stub, while the XAResource contract uses it to commit a branch
     * that was never prepared.
     */
    public void commit(Xid xid, boolean onePhase) throws XAException {
        send("xa-commit", xid);
    }

    public void rollback(Xid xid) throws XAException {
        send("xa-rollback", xid);
    }

    public void forget(Xid xid) throws XAException {
        // the server keeps no heuristic outcomes
    }

    public Xid[] recover(int flag) throws XAException {
        return new Xid[0];
    }

    public boolean isSameRM(XAResource other) throws XAException {
        return other instanceof XAResourceImpl && ((XAResourceImpl) other).m_connection == m_connection;
    }

    public int getTransactionTimeout() throws XAException {
        return 0;
    }

    public boolean setTransactionTimeout(int seconds) throws XAException {
        return false;
    }

    /** The String form of an Xid: format id, global transaction id and branch qualifier, in hex. */
    static String xidString(Xid xid) {
        return xid.getFormatId() + ":" + hex(xid.getGlobalTransactionId()) + ":" + hex(xid.getBranchQualifier());
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02x", b & 0xff));
        }
        return s.toString();
    }

    private void send(String function, Xid xid) throws XAException {
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("function", function);
        request.put("session-id", m_connection.getSessionID());
        request.put("xid", xidString(xid));
        try {
            m_connection.getManagerFacade().send(request);
        } catch (ResourceException e) {
            XAException xae = new XAException(XAException.XAER_RMERR);
            xae.initCause(e);
            throw xae;
        }
    }
}
