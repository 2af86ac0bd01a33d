/*
 * Drives the server's administrative calls end to end: backup schedule and history, logger
 * configurations, logs, registered Java functions, stored procedures, replication settings, plain
 * and cached queries, query options and XQuery version specs. Recorder and Handler flatten what an
 * output sequence or SAX handler receives into a short string, so whole results can be compared in
 * a single assertEquals. table builds the nested Hashtables that the Java function and replication
 * calls take. context builds a QueryContext with one external variable and, optionally, one input
 * stream.
 */
package com.drabenix.tlapi.boa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import com.drabenix.parser.markup.AttributeMarkup;
import com.drabenix.tlapi.AnnotatedOutputSequence;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.tlapi.boa.impl.AbstractQueryOptionFactory.QueryOptionEntry;
import com.drabenix.tlapi.xql.Connection;
import com.drabenix.tlapi.xql.ResultSet;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArraySequence;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequenceByPass;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.ExternalVariable;
import com.drabenix.xquery.QueryContext;
import com.drabenix.xquery.compile.types.SequenceType;
import com.drabenix.xquery.io.InputSourceStream;

/** Backup, configuration, logs, Java functions, stored procedures, replication and queries through Server. */
public class AdminServerTest extends ServerTestBase {

    /** Notes what it is sent: "<name" per element, " @name=value" per attribute, " text" per text. */
    static final class Recorder extends OutputSequenceByPass implements AnnotatedOutputSequence {
        /**
         * Each store method appends to this buffer in call order. nextNodeId adds nothing, so node
         * ids never appear in the recorded text.
         */
        final StringBuilder seen = new StringBuilder();
        public void nextNodeId(long id) { }
        public void storeElement(int id, CharArrayReference prefix, QName name, int depth, ElementAnnotation a, boolean nil) {
            seen.append('<').append(name.getLocalName());
        }
        public void storeAttribute(int id, CharArrayReference prefix, QName name, CharArrayReference value, int depth,
                TypeAnnotation t, AttributeMarkup m, boolean complete) {
            // The value is appended through its toString, so it appears as plain text, for example
            // " @a=1".
            seen.append(" @").append(name.getLocalName()).append('=').append(value);
        }
        public void storeText(int id, CharArrayReference text, int depth, boolean complete) { seen.append(' ').append(text); }
    }

    /** Notes element names and text as "<name text". */
    static final class Handler extends DefaultHandler {
        final StringBuilder seen = new StringBuilder();
        public void startElement(String uri, String local, String qName, Attributes atts) { seen.append('<').append(local); }
        /**
         * Text arrives without a separator, so "<r><s>y</s></r>" is recorded as "<r<sy".
         */
        public void characters(char[] ch, int start, int length) { seen.append(new String(ch, start, length)); }
    }

    /**
     * Arguments are taken in key, value pairs, and each key must be a String. An odd count throws
     * ArrayIndexOutOfBoundsException, a null value makes Hashtable.put throw NullPointerException,
     * and a repeated key keeps its last value.
     */
    private static Hashtable<String, Object> table(Object... keysAndValues) {
        Hashtable<String, Object> t = new Hashtable<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            t.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return t;
    }

    @Test
    public void backupInstructionIsSavedAndRunsAreRecorded() throws Exception {
        BackupInstruction backup = server.getBackupInstruction();
        // The saved array below has 0 at index 0, 1 at index 6 and 2 everywhere else, so these
        // calls set type 0 for day 0 and type 1 for day 6, and the other days keep type 2.
        backup.setBackupTypeForDay(0, 0);
        backup.setBackupTypeForDay(1, 6);
        // The time is given in minutes after midnight: 14 * 60 + 5 = 845, which reads back as
        // "14:05".
        backup.setTimeOfDay(14 * 60 + 5);
        PathAlias alias = BusinessObjectFactory.createPathAlias("backups");
        alias.setPath("/var/backups");
        // The alias is added to the server before the backup refers to it by id.
        server.addPathAlias(alias);
        backup.setPathAlias("backups");
        backup.setActive(true);
        backup.update();
        BackupInstruction saved = server.getBackupInstruction();
        assertArrayEquals(new int[] {0, 2, 2, 2, 2, 2, 1}, saved.getBackupTypes());
        assertEquals("14:05", saved.getTimeOfDayAsString());
        assertEquals("backups", saved.getPathAlias().getId());
        assertEquals("/var/backups", saved.getPathAlias().getPath());
        assertTrue(saved.isActive());
        // Running type 0 and then type 1 adds two history entries. The regex expects FULL and then
        // INCREMENTAL, in that order, and (?s) lets .* cross line breaks.
        saved.runNow(0);
        saved.runNow(1);
        String history = text(saved.getHistory().getInputStream());
        assertTrue(history, history.matches("(?s)<BackupHistory><backup-status type=\"FULL\" [^>]*path-alias=\"backups\".*"
            + "<backup-status type=\"INCREMENTAL\".*"));
    }

    @Test
    public void configurationsAreReadAndUpdated() throws Exception {
        // The server holds four configurations; the two logger ids used here are among them.
        assertEquals(4, server.getAllConfiguration().size());
        Configuration audit = server.getConfiguration("logmanager.loggers.auditlog");
        assertEquals("auditfile", audit.getProperties().getProperty("appenders"));
        // The properties are cloned and the copy is set back, while the trace configuration below
        // is changed in place and saved with updateConfiguration. The test covers both ways of
        // saving.
        Properties changed = (Properties) audit.getProperties().clone();
        changed.setProperty("level", "debug");
        audit.setProperties(changed);
        audit.update();
        Configuration trace = server.getConfiguration("logmanager.loggers.tracelog");
        trace.getProperties().setProperty("level", "warn");
        server.updateConfiguration(trace.getId(), trace);
        // A separate connection reads both values, which shows that the changes were stored on the
        // server.
        Server other = newServer();
        other.connect(ADMIN, ADMIN_PASSWORD);
        assertEquals("debug", other.getConfiguration("logmanager.loggers.auditlog").getProperties().getProperty("level"));
        assertEquals("warn", other.getConfiguration("logmanager.loggers.tracelog").getProperties().getProperty("level"));
        other.disconnect();
    }

    @Test
    public void logsRecordTheRequestsRunAndAreCleared() throws Exception {
        assertEquals(2, server.getAllLogs().size());
        Log audit = server.getLog("logmanager.loggers.auditlog");
        Log trace = server.getLog("logmanager.loggers.tracelog");
        assertEquals("logmanager.appenders.auditfile", ((Configuration) audit.getAppenderConfigurations().get(0)).getId());
        // The query text acts as a marker that the audit and trace entries for this request must
        // contain.
        server.query("'marker-1'");
        Calendar today = Calendar.getInstance();
        String log = text(audit.getLog(today));
        assertTrue(log, log.matches("(?s)<audit-log date=.*<entry [^>]*user=\"admin\"[^>]*>'marker-1'</entry>.*"));
        Recorder os = new Recorder();
        // The same day's trace log is pushed into an output sequence instead of being returned as
        // a stream.
        trace.getLog(today, os);
        assertTrue(os.seen.toString(), os.seen.toString().contains("<entry @time=") && os.seen.toString().contains("<statement 'marker-1'"));
        Handler handler = new Handler();
        Calendar longAgo = Calendar.getInstance();
        longAgo.set(2001, Calendar.JANUARY, 1);
        trace.getLog(longAgo, handler);
        // For a day with no entries only the root element is delivered.
        assertEquals("<trace-log", handler.seen.toString());
        audit.clear();
        // After clear, today's audit log no longer holds the marker.
        assertFalse(text(audit.getLog(today)).contains("marker-1"));
    }

    @Test
    public void javaFunctionsAreRegisteredListedAndUnregistered() throws Exception {
        JavaFunction jf = BusinessObjectFactory.createJavaFunction("strings", server);
        // The keys with the jfReg.2_ prefix describe one function: its name, bound name, policies,
        // return type and mode, and its arguments as a list of tables.
        Hashtable<String, Object> bindings = table("jfReg.2_name", "upper", "jfReg.2_binding", "to-upper",
            "jfReg.2_policies", new ArrayList<>(), "jfReg.2_return", "xs:string", "jfReg.2_returnMode", "value",
            "jfReg.2_args", List.of(table("jfReg.2_args", "xs:string", "jfReg.2_argMode", "value")));
        // The javaFunctions table nests jar, then package, then fully qualified class, then
        // function name, then that function's bindings.
        jf.setDataObject(table("jfReg.1_id", "strings", "jfReg.1_desc", "String helpers", "jfReg.1_ns", "urn:strings",
            "jfReg.1_policies", table("all", List.of("administrators")),
            "javaFunctions", table("lib.jar", table("org.example", table("org.example.Strings", table("upper", bindings))))));
        jf.register();
        List<?> functions = server.getJavaFunctionList();
        assertEquals(1, functions.size());
        Map<?, ?> f = (Map<?, ?>) functions.get(0);
        // The listed entry puts together values from both levels: the id, namespace and
        // description of the registration, the names from the bindings, and the class name without
        // its package.
        assertEquals(List.of("strings", "upper", "to-upper", "org.example", "Strings", "urn:strings", "String helpers"),
            List.of(f.get("id"), f.get("name"), f.get("bound-name"), f.get("package"), f.get("class"),
                f.get("namespaceURI"), f.get("description")));
        jf.unregister(new String[] {"strings"});
        assertEquals(0, server.getJavaFunctionList().size());
        try {
            // Unregistering an id that is no longer registered throws BusinessObjectException.
            jf.unregister(new String[] {"strings"});
            fail("unregistered twice");
        } catch (BusinessObjectException expected) {
        }
    }

    @Test
    public void storedProceduresAreSavedRunByNameAndDeleted() throws Exception {
        server.saveStoredProcs("answer", "40 + 2");
        Recorder os = new Recorder();
        server.getStoredProcs(os);
        // The procedures arrive as a root element, one element per procedure with a name
        // attribute, and its body as text.
        assertEquals("<stored-procedures<stored-procedure @name=answer 40 + 2", os.seen.toString());
        // The procedure runs by name through a separate XQL connection, and "40 + 2" yields the
        // integer 42.
        Connection con = xqlConnection();
        ResultSet rs = con.createCallableStatement("answer").execute();
        assertTrue(rs.next());
        assertEquals(42, rs.getInt());
        con.close();
        server.deleteStoredProcs("answer");
        try {
            // Deleting a name that is no longer stored throws BusinessObjectException.
            server.deleteStoredProcs("answer");
            fail("deleted twice");
        } catch (BusinessObjectException expected) {
        }
    }

    @Test
    public void replicationSettingsAreKeptAndToggled() throws Exception {
        // The settings come back as a map in the first element of getData().
        Map<?, ?> info = (Map<?, ?>) server.getReplicationInfo().getData()[0];
        assertEquals("disabled", info.get("jms-status"));
        assertEquals(List.of("ActiveMQ", "OpenMQ"), info.get("jms-vendors"));
        assertEquals(Map.of("ActiveMQ", "61616", "OpenMQ", "7676"), server.getJMSDSVendors());
        Hashtable<String, Object> values = table("jms-status", "disabled", "jms-container", "ActiveMQ",
            "jms-host", "127.0.0.1", "jms-port", "61616", "user-name", "replicator", "password", "secret");
        // Saving with jms-status "disabled" leaves the replication status enabled with role
        // publisher and adds one relation on port 61616. Saving again with "enabled" below returns
        // it to disabled with no relations.
        assertTrue(server.saveReplicationInfo(values));
        info = (Map<?, ?>) server.getReplicationInfo().getData()[0];
        assertEquals(List.of("enabled", "publisher", "127.0.0.1", "61616"),
            List.of(info.get("jms-status"), info.get("jms-role"), info.get("jms-host"), info.get("jms-port")));
        List<?> relations = server.getReplicationRelations();
        assertEquals(1, relations.size());
        assertEquals("61616", ((Map<?, ?>) relations.get(0)).get("port"));
        values.put("jms-status", "enabled");
        assertTrue(server.saveReplicationInfo(values));
        assertEquals("disabled", ((Map<?, ?>) server.getReplicationInfo().getData()[0]).get("jms-status"));
        assertEquals(0, server.getReplicationRelations().size());
    }

    @Test
    public void queriesAnswerAsStreamSequenceHandlerAndWithContext() throws Exception {
        // The session count taken first shows that the stream, output-sequence and handler forms
        // of query open no lasting sessions.
        int sessions = server.getAllSessions().size();
        assertEquals("<r>2</r>", text(server.query("<r>{1 + 1}</r>").getInputStream()));
        Recorder os = new Recorder();
        server.query("<r a='1'>x</r>", os);
        assertEquals("<r @a=1 x", os.seen.toString());
        Handler handler = new Handler();
        server.query("<r><s>y</s></r>", handler);
        assertEquals("<r<sy", handler.seen.toString());
        assertEquals(sessions, server.getAllSessions().size());
        // The query uses both parts of the context: the external $n and the text of the first
        // input stream. With n = 21 and input "<in>z</in>" it gives 42z.
        String query = "declare variable $n as xs:integer external; <r>{$n * 2}{input(1)/in/text()}</r>";
        os = new Recorder();
        server.query(query, os, context("n", "xs:integer", "21", "<in>z</in>"));
        assertEquals("<r 42z", os.seen.toString());
        // With a null output sequence, query returns the result, which is read here as a stream.
        assertEquals("<r>42z</r>", text(server.query(query, null, context("n", "xs:integer", "21", "<in>z</in>")).getInputStream()));
    }

    /** A context binding $name (of the given type) to value, with one input stream holding the text. */
    private static QueryContext context(String name, String type, String value, String input) throws Exception {
        QueryContext context = new QueryContext();
        // The variable's name has no namespace; the type and the value are passed as strings.
        context.addBinding(new ExternalVariable(new QName(null, new CharArraySequence(name.toCharArray())),
            new SequenceType(type), new TypedValue(value)));
        // With a null input no stream is added, as in the cachedQuery call below.
        if (input != null) {
            context.addStream(new InputSourceStream(new ByteArrayInputStream(input.getBytes("UTF-8"))));
        }
        return context;
    }

    @Test
    public void cachedQueryIsNavigatedNodeByNode() throws Exception {
        // Node ids: r 1, @a 2, b 3, its text 4, c 5, its text 6.
        CachedDocument doc = server.cachedQuery("<r a='1'><b>x</b><c>y</c></r>");
        Recorder all = new Recorder();
        doc.applyOutputSequence(all);
        assertEquals("<r @a=1<b x<c y", all.seen.toString());
        // Element r (node 1) has two children, b and c, and one attribute, and its tree is already
        // complete.
        assertEquals(2, doc.getChildCount(1));
        assertEquals(1, doc.getAttributeCount(1));
        assertTrue(doc.isTreeComplete(1));
        Recorder second = new Recorder();
        // These arguments deliver only element c, without its text. retrieveTree(5) then sends c
        // with its text, which gives "<c<c y".
        doc.getChildNodes(1, 1, 1, second);
        doc.retrieveTree(5, second);
        assertEquals("<c<c y", second.seen.toString());
        doc.close();
        Recorder bound = new Recorder();
        server.cachedQuery("declare variable $v as xs:string external; <r>{$v}</r>", context("v", "xs:string", "bound", null))
            .applyOutputSequence(bound);
        assertEquals("<r bound", bound.seen.toString());
    }

    @Test
    public void queryOptionsAndVersionSpecApplyToQueries() throws Exception {
        // The map is copied so that the whole set can be passed back to setQueryOptions later.
        // noResult is the same object as the entry in that copy.
        Map<String, QueryOptionEntry> options = new HashMap<>(server.getQueryOptions());
        assertEquals(13, options.size());
        QueryOptionEntry noResult = options.get("Return No Results");
        noResult.setSelection("true");
        noResult.setActive(true);
        // Only the changed option is sent, and with it active the query returns an empty result.
        server.updateQueryOptions(Map.of("Return No Results", noResult));
        assertTrue(server.query("1").isEmpty());
        noResult.setActive(false);
        // The map handed over contains the now inactive noResult entry, so results come back
        // again.
        server.setQueryOptions(options);
        assertEquals("1", text(server.query("1").getInputStream()));
        assertArrayEquals(new String[] {"Nov2003", "Nov2005"}, server.getXQVersionSpecs());
        server.setXQVersionSpec("Nov2005");
        assertEquals("3", text(server.query("1 + 2").getInputStream()));
        // An unknown spec is accepted by the setter; the error comes from the next query.
        server.setXQVersionSpec("Dec1999");
        try {
            server.query("1 + 2");
            fail("ran with an unknown version");
        } catch (BusinessObjectException expected) {
        }
    }
}
