package com.drabenix.tlapi.xql;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import com.drabenix.bootstrap.startup.TigerLogic;

/** Base of the XQL tests: the stand-in server on a free port (fresh per test class) and a connection as admin. */
public abstract class XqlTestBase {
    protected static int port;
    protected static String url;
    protected static Connection con;

    @BeforeClass
    public static void start() throws Exception {
        port = TigerLogic.listen(0);
        url = "xql:rdtaxql://127.0.0.1:" + port;
        con = DataSourceFactory.getDataSource(url, null).getConnection("admin", "admin");
    }

    @AfterClass
    public static void stop() {
        TigerLogic.shutdown();
    }

    static boolean exists(Connection c, String uri) throws XQLException {
        ResultSet rs = c.createStatement().execute("fn:document-exists('" + uri + "')");
        assertTrue(rs.next());
        return rs.getBoolean();
    }
}
