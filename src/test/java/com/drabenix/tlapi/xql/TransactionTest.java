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

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.drabenix.bootstrap.startup.TigerLogic;

/** Local and XA transactions: a stored document is seen by another session only once committed. */
public class TransactionTest {
    private static DataSource ds;
    private static Connection other;

    @BeforeClass
    public static void start() throws Exception {
        ds = DataSourceFactory.getDataSource("xql:rdtaxql://127.0.0.1:" + TigerLogic.listen(0), null);
        other = ds.getConnection("admin", "admin");
    }

    @AfterClass
    public static void stop() {
        TigerLogic.shutdown();
    }

    private static void insert(Connection con, String uri) throws XQLException {
        con.createStatement().executeUpdate("tig:insert-document('" + uri + "', <t/>)");
    }

    private static boolean exists(Connection con, String uri) throws XQLException {
        ResultSet rs = con.createStatement().execute("fn:document-exists('" + uri + "')");
        assertTrue(rs.next());
        return rs.getBoolean();
    }

    private static Xid xid(int id) {
        return new Xid() {
            public int getFormatId() { return 1; }
            public byte[] getGlobalTransactionId() { return new byte[] { (byte) id }; }
            public byte[] getBranchQualifier() { return new byte[] { 1 }; }
        };
    }

    @Test
    public void localChangeIsSeenByOthersOnlyAfterCommit() throws Exception {
        String uri = "tig:///admin/ui/committed.xml";
        Connection con = ds.getConnection("admin", "admin");
        con.setAutoCommit(false);
        con.setTransactionIsolation(1);
        assertEquals(2, con.getTransactionIsolation());
        insert(con, uri);
        assertTrue(exists(con, uri));
        assertFalse(exists(other, uri));
        con.commit();
        assertTrue(exists(other, uri));
    }

    @Test
    public void localRollbackDropsTheChange() throws Exception {
        String uri = "tig:///admin/ui/rolled-back.xml";
        Connection con = ds.getConnection("admin", "admin");
        con.setAutoCommit(false);
        insert(con, uri);
        assertTrue(exists(con, uri));
        con.rollback();
        assertFalse(exists(con, uri));
        assertFalse(exists(other, uri));
    }

    @Test(expected = XQLException.class)
    public void serializableIsolationIsRefused() throws Exception {
        other.setTransactionIsolation(4);
    }

    @Test
    public void xaBranchCommitsAfterPrepare() throws Exception {
        String uri = "tig:///admin/ui/xa-committed.xml";
        Connection con = ds.getConnection("admin", "admin");
        XAResource xa = con.getXAResource();
        xa.start(xid(1), XAResource.TMNOFLAGS);
        insert(con, uri);
        xa.end(xid(1), XAResource.TMSUCCESS);
        assertFalse(exists(other, uri));
        assertEquals(XAResource.XA_OK, xa.prepare(xid(1)));
        xa.commit(xid(1), false);
        assertTrue(exists(other, uri));
    }

    @Test
    public void enlistedResourceRollsBack() throws Exception {
        String uri = "tig:///admin/ui/xa-rolled-back.xml";
        Connection con = ds.getConnection("admin", "admin");
        List<XAResource> enlisted = new ArrayList<>();
        // The test plays the transaction manager: enlisting starts the branch, as a manager does.
        Transaction tx = (Transaction) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { Transaction.class }, (proxy, method, args) -> {
                if (method.getName().equals("enlistResource")) {
                    ((XAResource) args[0]).start(xid(2), XAResource.TMNOFLAGS);
                    enlisted.add((XAResource) args[0]);
                    return true;
                }
                return null;
            });
        TransactionManager tm = (TransactionManager) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { TransactionManager.class }, (proxy, method, args) -> tx);
        con.enlistTransactionManager(tm);
        insert(con, uri);
        enlisted.get(0).end(xid(2), XAResource.TMSUCCESS);
        enlisted.get(0).rollback(xid(2));
        assertFalse(exists(con, uri));
        assertFalse(exists(other, uri));
    }
}
