/*
 * Drives the administrator side of Server through the full life of users, groups, sessions and
 * open transactions. Each test builds its objects with BusinessObjectFactory or the addGroup and
 * addUser helpers, registers them on the shared server, and then reads them back to check what was
 * stored. Changes to a fetched user or group take effect through its update() call. Removal is
 * checked twice: the id must be gone from the list, and reading the object again must throw
 * BusinessObjectException. Logons through newServer() show which passwords and enabled states the
 * server accepts.
 */
package com.drabenix.tlapi.boa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

import com.drabenix.tlapi.boa.exceptions.AuthenticationException;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.tlapi.xql.Connection;
import com.drabenix.tlapi.xql.ResultSet;

/** Users, groups, sessions and transactions through Server, as an administrator calls them (locks: AdminDocumentsTest). */
public class AdminAccountsTest extends ServerTestBase {

    /**
     * Creates the group locally, sets its description and saves it on the server; the caller gets
     * back the local object, not one read back from the server.
     */
    private Group addGroup(String id, String description) throws Exception {
        Group g = BusinessObjectFactory.createGroup(id);
        g.setDescription(description);
        server.addGroup(g);
        return g;
    }

    private User addUser(String id, String password, Group... groups) throws Exception {
        User u = BusinessObjectFactory.createUser(id);
        u.setName(id + " the user");
        u.setPassword(password);
        u.setEnabled(true);
        u.setDefaultDatabaseURI("tig:///admin");
        // List.of rejects null elements, so every group passed in must be non-null.
        u.getGroups().addAll(List.of(groups));
        server.addUser(u);
        return u;
    }

    @Test
    public void userIsCreatedReadAlteredDisabledAndDropped() throws Exception {
        // The group is created inline and is the user's only group, so getGroups below must list
        // just "staff".
        addUser("bob", "pw1", addGroup("staff", ""));
        User bob = server.getUser("bob");
        assertEquals("bob the user", bob.getName());
        assertTrue(bob.isEnabled());
        assertEquals("tig:///admin", bob.getDefaultDatabaseURI());
        assertEquals(List.of("staff"), ids(bob.getGroups()));
        // The administrator account is listed as well, so the check uses containsAll instead of
        // comparing the exact list.
        assertTrue(ids(server.getAllUsers()).containsAll(List.of(ADMIN, "bob")));
        // Logging on through a separate Server object proves the stored password is pw1.
        newServer().connect("bob", "pw1");

        bob.setName("Bobby");
        bob.update(); // the password is unchanged
        assertEquals("Bobby", server.getUser("bob").getName());
        newServer().connect("bob", "pw1");
        // The next logon uses pw2, so this update must have stored the new password.
        bob.setPassword("pw2");
        bob.update();
        newServer().connect("bob", "pw2");

        // Disabling is checked in two ways: the stored flag reads false, and a logon with the
        // correct password is refused with AuthenticationException.
        bob.setEnabled(false);
        bob.update();
        assertFalse(server.getUser("bob").isEnabled());
        try {
            newServer().connect("bob", "pw2");
            fail("a disabled user logged on");
        } catch (AuthenticationException expected) {
        }

        // The try covers both getUser and getName, so the test passes whichever of the two raises
        // the failure.
        bob.delete();
        assertFalse(ids(server.getAllUsers()).contains("bob"));
        try {
            server.getUser("bob").getName();
            fail("a dropped user was read");
        } catch (BusinessObjectException expected) {
        }
    }

    @Test
    public void groupsAreCreatedReadAlteredAndDroppedWithTheirMembers() throws Exception {
        // The user carol is put in both groups, so removing her from ops and adding her back can
        // be seen from the group side through getUsers.
        Group eng = addGroup("eng", "Engineers");
        Group ops = addGroup("ops", "Operations");
        addUser("carol", "c", eng, ops);
        assertEquals("Engineers", server.getGroup("eng").getDescription());
        assertTrue(ids(server.getAllGroups()).containsAll(List.of("administrators", "eng", "ops")));

        User carol = server.getUser("carol");
        assertEquals(List.of("eng", "ops"), ids(carol.getGroups()));
        // Membership changes are made without an update call, yet the next getGroup already
        // reflects them.
        carol.removeFromGroup(ops);
        assertEquals(List.of(), ids(server.getGroup("ops").getUsers()));
        carol.addToGroup(ops);
        assertEquals(List.of("carol"), ids(server.getGroup("ops").getUsers()));
        // Removing a user from a group she is not a member of must fail.
        try {
            carol.removeFromGroup(server.getGroup("administrators"));
            fail("removed from a group it is not in");
        } catch (BusinessObjectException expected) {
        }

        Group read = server.getGroup("ops");
        read.setDescription("Ops");
        read.update();
        assertEquals("Ops", server.getGroup("ops").getDescription());
        // Deleting a group also takes it out of its members' group lists, leaving carol with eng
        // only.
        read.delete();
        assertFalse(ids(server.getAllGroups()).contains("ops"));
        assertEquals(List.of("eng"), ids(server.getUser("carol").getGroups()));
    }

    @Test
    public void sessionsAreListedReadSwitchedAndTerminated() throws Exception {
        // A second administrator logon adds a second session, and both it and the test's own
        // session must be listed.
        Server other = newServer();
        Session os = other.connect(ADMIN, ADMIN_PASSWORD);
        assertTrue(ids(server.getAllSessions()).containsAll(List.of(session.getId(), os.getId())));
        Session read = server.getSession(os.getId());
        assertEquals(ADMIN, read.getUserId());
        // Times are checked only for consistency: the start is positive, the idle time is not
        // negative, and the last activity is not before the start.
        assertTrue(read.getStartTime() > 0 && read.getIdleTime() >= 0 && read.getLastActivityTime() >= read.getStartTime());

        // The rollback after the commit runs with no transaction open, and this sequence is
        // expected to pass without an exception.
        session.beginTransaction();
        session.commitTransaction();
        session.rollbackTransaction();
        // While another session is current, starting a transaction on the test's own session is
        // refused; the test's session is made current again before the remaining steps.
        server.setCurrentSession(read);
        assertEquals(os.getId(), server.getCurrentSession().getId());
        try {
            session.beginTransaction();
            fail("a transaction began on a session that is not the current one");
        } catch (BusinessObjectException expected) {
        }
        server.setCurrentSession(session);

        read.terminateSession();
        assertFalse(ids(server.getAllSessions()).contains(os.getId()));
        try {
            server.getSession(os.getId());
            fail("a terminated session was read");
        } catch (BusinessObjectException expected) {
        }
        newServer().connect(ADMIN, ADMIN_PASSWORD);
        // Afterwards only the calling session is left, so the extra logon made just before must be
        // gone.
        server.terminateAllSessions();
        assertEquals(List.of(session.getId()), ids(server.getAllSessions()));
    }

    @Test
    public void openTransactionsAreListedReadAndAborted() throws Exception {
        // With autocommit off, the insert leaves exactly one open transaction for
        // getAllTransactions to list.
        server.setTransactionUsageOnConnection(false);
        Connection cxn = xqlConnection();
        try {
            cxn.setAutoCommit(false);
            cxn.createStatement().execute("tig:insert-document('tig:///admin/ui/tx.xml', <a/>)");
            List<?> all = server.getAllTransactions();
            assertEquals(1, all.size());
            Transaction tx = server.getTransaction(((Transaction) all.get(0)).getId());
            assertEquals(cxn.getSessionID(), tx.getSessionId());
            assertEquals(ADMIN, tx.getUserId());
            assertEquals("active", tx.getStatus());
            // Aborting undoes the insert: the transaction list empties and document-exists returns
            // false for the inserted URI.
            tx.abort();
            assertEquals(0, server.getAllTransactions().size());
            ResultSet rs = cxn.createStatement().execute("document-exists('tig:///admin/ui/tx.xml')");
            assertTrue(rs.next());
            assertFalse(rs.getBoolean());
            try {
                server.getTransaction(tx.getId());
                fail("an aborted transaction was read");
            } catch (BusinessObjectException expected) {
            }
        } finally {
            // The connection is closed in finally, so it is released even when an assertion fails.
            cxn.close();
        }
    }
}
