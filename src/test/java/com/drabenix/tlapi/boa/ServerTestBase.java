package com.drabenix.tlapi.boa;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import com.drabenix.bootstrap.startup.TigerLogic;
import com.drabenix.tlapi.xql.Connection;
import com.drabenix.tlapi.xql.DataSourceFactory;

/**
 * Base of the business-object API tests: starts the stand-in server in-process on a free port
 * (fresh state per test class) and connects a Server as the administrator before each test.
 */
public abstract class ServerTestBase {
    /** The stand-in's administrator (its defaults). */
    protected static final String ADMIN = "admin";
    protected static final String ADMIN_PASSWORD = "admin";

    /** The port the stand-in listens on, 127.0.0.1. */
    protected static int port;

    /** A Server connected as the administrator. */
    protected Server server;

    /** The administrator's session. */
    protected Session session;

    @BeforeClass
    public static void startServer() throws Exception {
        TigerLogic.shutdown();
        port = TigerLogic.listen(0);
    }

    @AfterClass
    public static void stopServer() {
        TigerLogic.shutdown();
    }

    @Before
    public void connect() throws Exception {
        server = newServer();
        session = server.connect(ADMIN, ADMIN_PASSWORD);
    }

    @After
    public void disconnect() throws Exception {
        server.disconnect();
    }

    /** A new, not yet connected Server for the stand-in. */
    protected static Server newServer() throws Exception {
        return BusinessObjectFactory.createServer("test", "127.0.0.1", port);
    }

    /** An XQL connection to the stand-in as the administrator, a session of its own. */
    protected static Connection xqlConnection() throws Exception {
        return DataSourceFactory.getDataSource("xql:rdtaxql://127.0.0.1:" + port, null).getConnection(ADMIN, ADMIN_PASSWORD);
    }

    /** The ids of a list of business objects. */
    protected static List<String> ids(List<?> objects) {
        List<String> ids = new ArrayList<>();
        for (Object o : objects) {
            ids.add(((BusinessObject) o).getId());
        }
        return ids;
    }

    /** Reads and closes a stream as UTF-8. */
    protected static String text(InputStream in) throws Exception {
        try (InputStream s = in) {
            return new String(s.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
