package com.drabenix.tlapi.xql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.naming.Context;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.drabenix.bootstrap.startup.TigerLogic;
import com.drabenix.error.xql.BindNameNotFoundException;
import com.drabenix.error.xql.LogAlreadySetException;
import com.drabenix.naming.InitialContextFactoryImpl;

/** Data sources from JNDI, their log writer, sessions and clean-up, against the stand-in server. */
public class DataSourceFactoryTest {
    private static int port;
    private static String url;

    @BeforeClass
    public static void start() throws Exception {
        port = TigerLogic.listen(0);
        url = "xql:rdtaxql://127.0.0.1:" + port;
    }

    @AfterClass
    public static void stop() {
        TigerLogic.shutdown();
    }

    private static boolean exists(Connection con, String uri) throws XQLException {
        ResultSet rs = con.createStatement().execute("fn:document-exists('" + uri + "')");
        assertTrue(rs.next());
        return rs.getBoolean();
    }

    @Test
    public void jndiLooksUpTheConnectionFactoryByBindName() throws Exception {
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, InitialContextFactoryImpl.class.getName());
        System.setProperty(InitialContextFactoryImpl.PORT, String.valueOf(port));
        ResultSet rs = DataSourceFactory.getDataSource().getConnection("admin", "admin").createStatement().execute("1 + 1");
        assertTrue(rs.next());
        assertEquals(2, rs.getInt());
        try {
            DataSourceFactory.getDataSource("eis/nothing-bound-here");
            fail();
        } catch (XQLException expected) {
            assertTrue(expected.getTLException() instanceof BindNameNotFoundException);
        }
    }

    @Test
    public void logWriterIsSetOnlyOnce() throws Exception {
        DataSource ds = DataSourceFactory.getDataSource(url, null);
        PrintWriter log = new PrintWriter(new StringWriter());
        ds.setLogWriter(log);
        ds.getConnection("admin", "admin");
        assertSame(log, ds.getLogWriter());
        try {
            ds.setLogWriter(new PrintWriter(new StringWriter()));
            fail();
        } catch (XQLException expected) {
            assertTrue(expected.getTLException() instanceof LogAlreadySetException);
        }
    }

    @Test
    public void reattachedConnectionWorksInTheSameSession() throws Exception {
        String uri = "tig:///admin/ui/reattached.xml";
        DataSource ds = DataSourceFactory.getDataSource(url, null);
        Connection con = ds.getConnection("admin", "admin");
        con.setAutoCommit(false);
        con.createStatement().executeUpdate("tig:insert-document('" + uri + "', <r/>)");
        Connection again = ds.getConnection(con.getSessionID());
        again.setAutoCommit(false);
        assertEquals(con.getSessionID(), again.getSessionID());
        assertTrue(exists(again, uri));
        assertFalse(exists(ds.getConnection("admin", "admin"), uri));
    }

    @Test
    public void closeKillsTheSessionsItOpened() throws Exception {
        DataSource ds = DataSourceFactory.getDataSource(url, null);
        String session = ds.getConnection("admin", "admin").getSessionID();
        ds.close();
        try {
            DataSourceFactory.getDataSource(url, null).getConnection(session).createStatement().execute("1");
            fail();
        } catch (XQLException expected) {
        }
    }
}
