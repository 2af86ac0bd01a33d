/*
 * Covers how data sources are obtained, through JNDI with the bind name default or by URL and
 * properties, and how their connections behave. Connections are made with the url, port, con and
 * exists members of XqlTestBase. A log writer set once is locked, and a log-file property opens a
 * file that can be read back. A session can be reattached by its id, and closing a data source
 * ends the sessions it opened.
 */
package com.drabenix.tlapi.xql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Properties;

import javax.naming.Context;

import org.junit.Test;

import com.drabenix.error.xql.BindNameNotFoundException;
import com.drabenix.error.xql.LogAlreadySetException;
import com.drabenix.naming.InitialContextFactoryImpl;

/** Data sources from JNDI, their log writer, sessions and clean-up, against the stand-in server. */
public class DataSourceFactoryTest extends XqlTestBase {
    @Test
    public void jndiLooksUpTheConnectionFactoryByBindName() throws Exception {
        // These are system-wide properties, so they stay set for the rest of the JVM.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, InitialContextFactoryImpl.class.getName());
        System.setProperty(InitialContextFactoryImpl.PORT, String.valueOf(port));
        // The no-argument getDataSource is resolved through the initial context chosen above, so
        // the query reaches the server on port.
        ResultSet rs = DataSourceFactory.getDataSource().getConnection("admin", "admin").createStatement().execute("1 + 1");
        assertTrue(rs.next());
        assertEquals(2, rs.getInt());
        try {
            DataSourceFactory.getDataSource("eis/nothing-bound-here");
            fail();
        } catch (XQLException expected) {
            // The server error comes wrapped in an XQLException and is reached through
            // getTLException.
            assertTrue(expected.getTLException() instanceof BindNameNotFoundException);
        }
    }

    @Test
    public void logWriterIsSetOnlyOnce() throws Exception {
        DataSource ds = DataSourceFactory.getDataSource(url, null);
        PrintWriter log = new PrintWriter(new StringWriter());
        // The log writer is set before any connection exists; once a connection has been made, a
        // second set is refused.
        ds.setLogWriter(log);
        ds.getConnection("admin", "admin");
        assertSame(log, ds.getLogWriter());
        try {
            ds.setLogWriter(new PrintWriter(new StringWriter()));
            fail();
        } catch (XQLException expected) {
            assertTrue(expected.getTLException() instanceof LogAlreadySetException);
        }

        // a log file named in the properties of a remote data source (a host not used before)
        File file = File.createTempFile("xql-remote", ".log");
        file.deleteOnExit();
        Properties p = new Properties();
        p.setProperty("log-file", file.getPath());
        // The log file comes from the properties and not from a call to setLogWriter.
        ds = DataSourceFactory.getDataSource("xql:rdtaxql://localhost:" + port, p);
        ds.getConnection("admin", "admin");
        ds.getLogWriter().println("logged");
        // The file is read straight after println, so the check passes only if the writer has
        // already written that line out.
        assertTrue(Files.readString(file.toPath()).contains("logged"));
    }

    @Test
    public void reattachedConnectionWorksInTheSameSession() throws Exception {
        String uri = "tig:///admin/ui/reattached.xml";
        DataSource ds = DataSourceFactory.getDataSource(url, null);
        Connection first = ds.getConnection("admin", "admin");
        // With auto-commit off, the insert stays uncommitted and can be seen only inside this
        // session.
        first.setAutoCommit(false);
        first.createStatement().executeUpdate("tig:insert-document('" + uri + "', <r/>)");
        // Joins the existing session by its id instead of logging on again.
        Connection again = ds.getConnection(first.getSessionID());
        again.setAutoCommit(false);
        assertEquals(first.getSessionID(), again.getSessionID());
        assertTrue(exists(again, uri));
        // con belongs to a different session and must not see the uncommitted document.
        assertFalse(exists(con, uri));
    }

    @Test
    public void closeKillsTheSessionsItOpened() throws Exception {
        DataSource ds = DataSourceFactory.getDataSource(url, null);
        String session = ds.getConnection("admin", "admin").getSessionID();
        // close ends the session opened through ds.
        ds.close();
        try {
            // A new data source cannot reattach to the ended session, so the first query on it
            // fails.
            DataSourceFactory.getDataSource(url, null).getConnection(session).createStatement().execute("1");
            fail();
        } catch (XQLException expected) {
        }
    }
}
