/*
 * Checks local and XA transactions through fresh sessions from connect, while con from XqlTestBase
 * acts as the outside observer. Documents are inserted through the transaction and then looked for
 * with exists from both sides. In the XA tests the branch runs start, insert, end, then either
 * prepare and commit, or rollback, with the test acting as the transaction manager in the last
 * one.
 */
package com.drabenix.tlapi.xql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.Test;

/** Local and XA transactions: a stored document is seen by another session only once committed. */
public class TransactionTest extends XqlTestBase {
    /**
     * Each call logs on a new session, so what it stores stays apart from con until committed.
     */
    private static Connection connect() throws XQLException {
        return DataSourceFactory.getDataSource(url, null).getConnection("admin", "admin");
    }

    private static void insert(Connection c, String uri) throws XQLException {
        c.createStatement().executeUpdate("tig:insert-document('" + uri + "', <t/>)");
    }

    /**
     * Each call returns a new object with no equals override. So xid(1) at start and at end are
     * different objects with equal bytes, and the resource has to match branches by their ids.
     */
    private static Xid xid(int id) {
        return new Xid() {
            public int getFormatId() { return 1; }
            // Only ids 1 and 2 are used, so the cast to byte loses nothing.
            public byte[] getGlobalTransactionId() { return new byte[] { (byte) id }; }
            public byte[] getBranchQualifier() { return new byte[] { 1 }; }
        };
    }

    @Test
    public void localChangeIsSeenByOthersOnlyAfterCommitAndNeverAfterRollback() throws Exception {
        String uri = "tig:///admin/ui/committed.xml";
        Connection tx = connect();
        tx.setAutoCommit(false);
        tx.setTransactionIsolation(1);
        // Level 1 is raised to 2 when it is requested.
        assertEquals(2, tx.getTransactionIsolation());
        insert(tx, "tig:///admin/ui/rolled-back.xml");
        tx.rollback();
        // The rolled-back document is gone, even for its own session.
        assertFalse(exists(tx, "tig:///admin/ui/rolled-back.xml"));
        insert(tx, uri);
        assertTrue(exists(tx, uri));
        // The uncommitted document is visible to its own session but not to con.
        assertFalse(exists(con, uri));
        tx.commit();
        assertTrue(exists(con, uri));
    }

    @Test(expected = XQLException.class)
    public void serializableIsolationIsRefused() throws Exception {
        // Level 4 is refused with an XQLException.
        con.setTransactionIsolation(4);
    }

    @Test
    public void xaBranchCommitsAfterPrepare() throws Exception {
        String uri = "tig:///admin/ui/xa-committed.xml";
        Connection tx = connect();
        XAResource xa = tx.getXAResource();
        xa.start(xid(1), XAResource.TMNOFLAGS);
        insert(tx, uri);
        xa.end(xid(1), XAResource.TMSUCCESS);
        // After end but before commit, the insert is still hidden from other sessions.
        assertFalse(exists(con, uri));
        assertEquals(XAResource.XA_OK, xa.prepare(xid(1)));
        // false asks for the two-phase commit that follows the prepare above.
        xa.commit(xid(1), false);
        assertTrue(exists(con, uri));
    }

    @Test
    public void enlistedResourceRollsBack() throws Exception {
        String uri = "tig:///admin/ui/xa-rolled-back.xml";
        Connection c = connect();
        List<XAResource> enlisted = new ArrayList<>();
        // The test plays the transaction manager: enlisting starts the branch, as a manager does.
        Transaction tx = (Transaction) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { Transaction.class }, (proxy, method, args) -> {
                // Only enlistResource is handled; every other Transaction call returns null.
                if (method.getName().equals("enlistResource")) {
                    ((XAResource) args[0]).start(xid(2), XAResource.TMNOFLAGS);
                    enlisted.add((XAResource) args[0]);
                    return true;
                }
                return null;
            });
        // Every call on the manager, getTransaction included, returns the same proxy transaction.
        TransactionManager tm = (TransactionManager) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { TransactionManager.class }, (proxy, method, args) -> tx);
        // The enlisted list is filled only if this call enlists the connection's resource;
        // otherwise enlisted.get(0) below throws.
        c.enlistTransactionManager(tm);
        insert(c, uri);
        enlisted.get(0).end(xid(2), XAResource.TMSUCCESS);
        enlisted.get(0).rollback(xid(2));
        // After rollback the branch's insert is gone, even for the same connection.
        assertFalse(exists(c, uri));
    }
}
