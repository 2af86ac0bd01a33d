/*
 * Starts the in-process server through DataSourceFactory, either with the URL xql:rdtaxqle: or
 * with properties whose remoteHost is *local*. It checks that closing such a data source shuts the
 * engine down: a data source created afterwards sees none of the documents stored before. It also
 * checks that a log-file property is opened when the data source is created. No base class is
 * used, so each test logs on by itself, and the engine is shut down after the class.
 */
package com.drabenix.tlapi.xql;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.Test;

import com.drabenix.bootstrap.startup.TigerLogic;
import com.drabenix.error.xql.InvalidLogFileSpecifiedException;

/** The in-process server, started through DataSourceFactory (not the listening server of XqlTestBase). */
public class EmbeddedServerTest {
    @AfterClass
    public static void stop() {
        TigerLogic.shutdown();
    }

    @Test
    public void embeddedUrlStartsTheServerAndLogsToTheLogFile() throws Exception {
        // A temporary file is named as the log-file property and is read back after the println
        // below.
        File log = File.createTempFile("xql-client", ".log");
        log.deleteOnExit();
        Properties p = new Properties();
        p.setProperty("log-file", log.getPath());
        DataSource ds = DataSourceFactory.getDataSource("xql:rdtaxqle:", p);
        Connection con = ds.getConnection("admin", "admin");
        assertFalse(XqlTestBase.exists(con, "tig:///admin/ui/none.xml"));
        ds.getLogWriter().println("logged");
        // The file is read right after println, so that line must already be in it.
        assertTrue(Files.readString(log.toPath()).contains("logged"));

        // closing shuts the engine down, so the next one starts with an empty store
        con.createStatement().executeUpdate("tig:insert-document('tig:///admin/ui/url.xml', <u/>)");
        DataSourceFactory.close(ds);
        ds = DataSourceFactory.getDataSource("xql:rdtaxqle:", null);
        // This second data source starts an engine of its own, and the document inserted through
        // the first is gone.
        assertFalse(XqlTestBase.exists(ds.getConnection("admin", "admin"), "tig:///admin/ui/url.xml"));
    }

    @Test
    public void unwritableLogFileIsRefused() throws Exception {
        Properties p = new Properties();
        // The temporary directory is given as the log file; it cannot be opened as a file.
        p.setProperty("log-file", System.getProperty("java.io.tmpdir"));
        try {
            // The refusal comes from getDataSource itself, before any connection is attempted.
            DataSourceFactory.getDataSource("xql:rdtaxqle:", p);
            fail();
        } catch (XQLException expected) {
            assertTrue(expected.getTLException() instanceof InvalidLogFileSpecifiedException);
        }
    }

    @Test
    public void closingTheLocalDataSourceShutsTheServerDown() throws Exception {
        String uri = "tig:///admin/ui/local.xml";
        Properties p = new Properties();
        // The host value *local* is used as it stands; port 0 is given for the first start.
        p.setProperty("remoteHost", "*local*");
        p.setProperty("remotePort", "0");
        DataSource ds = DataSourceFactory.getDataSource(p);
        Connection con = ds.getConnection("admin", "admin");
        con.createStatement().executeUpdate("tig:insert-document('" + uri + "', <l/>)");
        assertTrue(XqlTestBase.exists(con, uri));
        DataSourceFactory.close(ds);
        // started anew (no port needed), the server has an empty store
        p.remove("remotePort");
        // The store is empty after restarting, so the document inserted before close is not found.
        assertFalse(XqlTestBase.exists(DataSourceFactory.getDataSource(p).getConnection("admin", "admin"), uri));
    }
}
