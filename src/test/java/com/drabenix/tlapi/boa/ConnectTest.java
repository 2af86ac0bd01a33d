/*
 * Checks connecting, logging off and disconnecting through the business-object API, and the
 * exceptions raised for a wrong password or a port with no server. assertEnded opens an XQL
 * connection on an existing session id and expects any statement on it to fail, which is how the
 * tests confirm that a session has ended on the server.
 */
package com.drabenix.tlapi.boa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.net.ServerSocket;

import org.junit.Test;

import com.drabenix.tlapi.boa.exceptions.AuthenticationException;
import com.drabenix.tlapi.boa.exceptions.ConnectionException;
import com.drabenix.tlapi.xql.Connection;
import com.drabenix.tlapi.xql.DataSourceFactory;
import com.drabenix.tlapi.xql.XQLException;

/** Connecting to the stand-in through the business-object API. */
public class ConnectTest extends ServerTestBase {

    /** Fails unless the server has dropped the session with this id. */
    private static void assertEnded(String sessionId) throws Exception {
        // The connection is reopened on the old session id rather than by logging on, so it can
        // only work if that session still exists.
        Connection old = DataSourceFactory.getDataSource("xql:rdtaxql://127.0.0.1:" + port, null).getConnection(sessionId);
        try {
            old.createStatement().execute("1");
            fail("session " + sessionId + " is still open");
        } catch (XQLException expected) {
        } finally {
            // The connection is closed whether or not the statement failed.
            old.close();
        }
    }

    @Test
    public void connectReadsTheVersionsAndLogoffEndsTheSession() throws Exception {
        assertEquals(ADMIN, session.getUserId());
        assertEquals("1.0", server.getProductVersion());
        assertEquals("Nov2005", server.getXQVersionSpec());
        server.logoff();
        // logoff must end the session on the server, not just locally.
        assertEnded(session.getId());
    }

    @Test
    public void disconnectEndsTheSession() throws Exception {
        server.disconnect();
        assertEnded(session.getId());
    }

    @Test
    public void anotherServerDisconnectingLeavesThisOneConnected() throws Exception {
        Server other = newServer();
        other.connect(ADMIN, ADMIN_PASSWORD);
        // Disconnecting the second Server must not end the session of the server field, which is
        // still used afterwards.
        other.disconnect();
        assertFalse(server.getAllUsers().isEmpty());
    }

    @Test(expected = AuthenticationException.class)
    public void wrongPasswordIsRefused() throws Exception {
        newServer().connect(ADMIN, "wrong");
    }

    @Test(expected = ConnectionException.class)
    public void noServerIsAConnectionError() throws Exception {
        int free;
        // The socket is bound to a port the system picks and is closed on leaving the try. No
        // server is started on that port, so connecting to it must fail with ConnectionException.
        try (ServerSocket socket = new ServerSocket(0)) {
            free = socket.getLocalPort();
        }
        BusinessObjectFactory.createServer("none", "127.0.0.1", free).connect(ADMIN, ADMIN_PASSWORD);
    }
}
