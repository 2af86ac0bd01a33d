// Stand-in server (the host's XML database): backup schedule and runs, configuration settings, audit and trace logs, Java functions, stored procedures, replication settings.
package com.drabenix.bootstrap.startup;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.s9api.XdmValue;

/**
 * The server's administration: it keeps what it is given and reports it back. A backup run is recorded (with the
 * documents it would copy), not written anywhere; replication settings are kept, nothing is replicated.
 */
final class AdminServer extends Area {
    static final String JMS = "xdms:modules:jms";
    private static final List<String> DAYS = List.of("monday", "tuesday", "wednesday", "thursday", "friday",
        "saturday", "sunday");
    private static final List<String> TYPES = List.of("FULL", "INCREMENTAL", "EXCLUDE");
    /** JMS providers the server knows: name, default port, installed. */
    private static final String[][] VENDORS = {{"ActiveMQ", "61616", "true"}, {"OpenMQ", "7676", "true"},
        {"JBossMQ", "8093", "false"}};
    private static final List<String> REPLICATION = List.of("jms-container", "jms-host", "jms-port", "user-name",
        "password");

    // backup
    String backupName;
    String backupDescription;
    String pathAlias;
    String startTime;
    boolean backupActive;
    final int[] schedule = new int[7];
    final List<String> backupRuns = new ArrayList<>();
    private long lastBackup;
    // configuration (the settings document, as XML text)
    String settings;
    // logs: the requests run
    final List<Entry> auditLog = new ArrayList<>();
    final List<Entry> traceLog = new ArrayList<>();
    // Java functions: descriptor id → function-descriptor element
    final Map<String, XdmNode> javaFunctions = new LinkedHashMap<>();
    // replication
    final Map<String, String> replication = new LinkedHashMap<>();
    boolean replicating;

    /** One log entry: when, and its XML text. */
    record Entry(LocalDateTime time, String xml) {
    }

    void reset() {
        backupName = "server-backup";
        backupDescription = "";
        pathAlias = null;
        startTime = "00:00:00";
        backupActive = false;
        Arrays.fill(schedule, 2);
        backupRuns.clear();
        lastBackup = 0;
        settings = "<configuration-settings><root><id>logmanager</id>"
            + "<configurable><id>loggers</id>" + logger("auditlog", "auditfile") + logger("tracelog", "tracefile")
            + "</configurable><configurable><id>appenders</id>" + appender("auditfile", "audit.log")
            + appender("tracefile", "trace.log") + "</configurable></root></configuration-settings>";
        auditLog.clear();
        traceLog.clear();
        javaFunctions.clear();
        replication.clear();
        replicating = false;
    }

    private static String logger(String id, String appender) {
        return "<instance><id>" + id + "</id>" + property("appenders", appender) + property("level", "info")
            + "</instance>";
    }

    private static String appender(String id, String file) {
        return "<instance><id>" + id + "</id>" + property("file", file) + "</instance>";
    }

    private static String property(String name, String value) {
        return "<property><name>" + name + "</name><value>" + value + "</value></property>";
    }

    void define() {
        // backup
        define(ROOT, "list-server-backup", 0, 0, a -> xml("<backup-descriptor active=\"" + backupActive + "\">"
            + (pathAlias == null ? "" : "<path-alias>" + esc(pathAlias) + "</path-alias>")
            + "<name>" + esc(backupName) + "</name><start-time>" + startTime + "</start-time><description>"
            + esc(backupDescription) + "</description><schedule>" + days() + "</schedule></backup-descriptor>")
            .children());
        define(ROOT, "alter-server-backup-schedule", 2, 2, a -> {
            int day = DAYS.indexOf(String.valueOf(str(a[0])).toLowerCase());
            int type = TYPES.indexOf(String.valueOf(str(a[1])).toUpperCase());
            if (day < 0 || type < 0) {
                throw error("Unknown backup day or type: " + str(a[0]) + ", " + str(a[1]));
            }
            schedule[day] = type;
            return null;
        });
        define(ROOT, "alter-server-backup", 5, 5, a -> {
            try {
                startTime = LocalTime.parse(str(a[3])).withNano(0).toString();
            } catch (RuntimeException e) {
                throw error("Not a time of day: " + str(a[3]));
            }
            startTime += startTime.length() == 5 ? ":00" : "";
            backupName = str(a[0]);
            backupDescription = str(a[1]);
            pathAlias = str(a[2]);
            backupActive = bool(a[4]);
            return null;
        });
        define(ROOT, "run-server-backup", 1, 1, a -> {
            boolean full = bool(a[0]);
            long since = full ? 0 : lastBackup;
            long count = store().documents.values().stream().filter(d -> d.updated >= since).count();
            lastBackup = System.currentTimeMillis();
            backupRuns.add("<backup-status type=\"" + (full ? "FULL" : "INCREMENTAL") + "\" time=\""
                + LocalDateTime.now().withNano(0) + "\" path-alias=\"" + esc(pathAlias) + "\" documents=\"" + count
                + "\" status=\"completed\"/>");
            return null;
        });
        define(ROOT, "list-server-backup-status", 0, 0, a -> items(String.join("", backupRuns)));

        // configuration
        define(ROOT, "read-configuration-settings", 0, 0, a -> xml(settings).children());
        define(ROOT, "update-configuration-settings", 1, 1, a -> {
            XdmNode root = element(a[0]);
            if (root == null || !"configuration-settings".equals(root.getNodeName().getLocalName())) {
                throw error("Not a configuration-settings document");
            }
            settings = serialize(root);
            return null;
        });

        // logs
        define(ROOT, "read-audit-log", 1, 1, a -> log("audit-log", auditLog, str(a[0])));
        define(ROOT, "read-trace-log", 1, 1, a -> log("trace-log", traceLog, str(a[0])));
        define(ROOT, "clear-audit-log", 0, 0, a -> { auditLog.clear(); return null; });
        define(ROOT, "clear-trace-log", 0, 0, a -> { traceLog.clear(); return null; });

        // Java functions
        define(ROOT, "register-java-function", 2, 2, a -> {
            XdmNode fd = element(a[1]);
            if (fd == null || !"function-descriptor".equals(fd.getNodeName().getLocalName())) {
                throw error("Not a function descriptor");
            }
            if (javaFunctions.containsKey(str(a[0]))) {
                throw error("Java function " + str(a[0]) + " is already registered");
            }
            javaFunctions.put(str(a[0]), fd);
            return null;
        });
        define(ROOT, "list-java-functions", 0, 0, a -> xml("<functions>" + javaFunctionList() + "</functions>")
            .children());
        define(ROOT, "unregister-java-functions", 2, 2, a -> {
            List<String> ids = strs(a[0]);
            if (num(a[1], ids.size()) != ids.size()) {
                throw error("Expected " + str(a[1]) + " Java function ids, got " + ids.size());
            }
            for (String id : ids) {
                if (javaFunctions.remove(id) == null) {
                    throw error("No Java function " + id);
                }
            }
            return null;
        });

        // stored procedures (kept where callable statements find them)
        define(TIG, "list-stored-procedures", 0, 0, a -> {
            StringBuilder b = new StringBuilder();
            TigerLogic.area(Core.class).procedures.forEach((name, query) -> b.append("<stored-procedure name=\"")
                .append(esc(name)).append("\">").append(esc(query)).append("</stored-procedure>"));
            return items(b.toString());
        });
        define(TIG, "delete-stored-procedure", 1, 1, a -> {
            if (TigerLogic.area(Core.class).procedures.remove(str(a[0])) == null) {
                throw error("No stored procedure " + str(a[0]));
            }
            return true;
        });

        // replication and JMS
        define(ROOT, "update-replication-info", 5, 5, a -> {
            for (int i = 0; i < 5; i++) {
                replication.put(REPLICATION.get(i), str(a[i]));
            }
            return null;
        });
        define(ROOT, "enable-replication", 0, 0, a -> replicating = true);
        define(ROOT, "disable-replication", 0, 0, a -> {
            replicating = false;
            return true;
        });
        define(ROOT, "read-replication-info", 0, 0, a -> {
            StringBuilder b = new StringBuilder();
            replication.forEach((name, value) -> {
                if (value != null && !value.isEmpty()) {
                    b.append('<').append(name).append(" type=\"xs:string\">").append(esc(value)).append("</")
                        .append(name).append('>');
                }
            });
            return items(b.toString());
        });
        define(ROOT, "read-replication-status", 0, 0, a -> xml("<jms-status>" + (replicating ? "enabled" : "disabled")
            + "</jms-status>").children());
        define(ROOT, "read-replication-role", 0, 0, a -> xml("<jms-role>" + role() + "</jms-role>").children());
        define(ROOT, "list-replication-vendors", 0, 0, a -> {
            StringBuilder b = new StringBuilder("<tig:jms-vendors xmlns:tig=\"" + TIG + "\">");
            for (String[] v : VENDORS) {
                b.append(v[2].equals("true") ? "<tig:name>" + v[0] + "</tig:name>" : "");
            }
            return xml(b + "</tig:jms-vendors>").children();
        });
        define(ROOT, "read-replication-relationships", 0, 0, a -> xml("<relationship-data>" + (!replicating ? ""
            : "<tlserver role=\"" + role() + "\">local</tlserver><ipaddress>127.0.0.1</ipaddress><port>"
            + esc(replication.get("jms-port")) + "</port><timeoffset>0</timeoffset>") + "</relationship-data>")
            .children());
        define(JMS, "vendor-info", 0, 0, a -> {
            StringBuilder b = new StringBuilder();
            for (String[] v : VENDORS) {
                b.append("<vendor vendor-name=\"").append(v[0]).append("\" default-port=\"").append(v[1])
                    .append("\" installed=\"").append(v[2]).append("\"/>");
            }
            return items(b.toString());
        });
    }

    /**
     * Records a query request (called from the query path): the audit log notes who ran what, the trace log the
     * statement with the names and types of the variables bound.
     */
    void record(Accounts.Session session, Map<String, Object> rq) {
        LocalDateTime now = LocalDateTime.now().withNano(0);
        String who = session == null ? "" : " user=\"" + esc(session.user.id) + "\" session=\"" + esc(session.id) + "\"";
        String text = esc(String.valueOf(rq.get("statement")));
        auditLog.add(new Entry(now, "<entry time=\"" + now + "\"" + who + " spec=\"" + esc(String.valueOf(
            rq.get("spec"))) + "\">" + text + "</entry>"));
        StringBuilder b = new StringBuilder("<entry time=\"" + now + "\"" + who + "><statement>" + text + "</statement>");
        if (rq.get("variables") instanceof List) {
            for (Object v : (List<?>) rq.get("variables")) {
                b.append("<variable name=\"").append(esc(((String[]) v)[0])).append("\" type=\"")
                    .append(esc(((String[]) v)[1])).append("\"/>");
            }
        }
        traceLog.add(new Entry(now, b + "</entry>"));
    }

    private static Object log(String name, List<Entry> entries, String date) throws Exception {
        LocalDate day = LocalDate.parse(date.substring(0, 10));
        StringBuilder b = new StringBuilder("<" + name + " date=\"" + day + "\">");
        for (Entry e : entries) {
            if (e.time().toLocalDate().equals(day)) {
                b.append(e.xml());
            }
        }
        return xml(b + "</" + name + ">").children();
    }

    /** The elements of an XML text (a sequence of elements, or none). */
    private static Object items(String elements) throws SaxonApiException {
        return xml("<r>" + elements + "</r>").children().iterator().next().children();
    }

    /** The element an argument holds (a document's root element), or null. */
    private static XdmNode element(XdmValue v) throws SaxonApiException {
        XdmNode n = node(v);
        if (n != null && n.getNodeKind() == XdmNodeKind.DOCUMENT) {
            for (XdmNode c : n.children()) {
                if (c.getNodeKind() == XdmNodeKind.ELEMENT) {
                    return c;
                }
            }
        }
        return n;
    }

    private String days() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            b.append('<').append(DAYS.get(i)).append(" type=\"").append(schedule[i]).append("\"/>");
        }
        return b.toString();
    }

    private String role() {
        return replicating ? "publisher" : "none";
    }

    /** One function element per function of each registered descriptor, with the descriptor's id and namespace. */
    private String javaFunctionList() {
        StringBuilder b = new StringBuilder();
        javaFunctions.forEach((id, fd) -> {
            String ns = fd.getAttributeValue(new QName("targetNamespace"));
            for (XdmNode f : fd.children("function")) {
                b.append("<function id=\"").append(esc(id)).append('"');
                if (ns != null && !ns.isEmpty()) {
                    b.append(" xmlns:jf=\"").append(esc(ns)).append('"');
                }
                for (String att : List.of("name", "bound-name", "package", "class")) {
                    String v = f.getAttributeValue(new QName(att));
                    b.append(v == null ? "" : " " + att + "=\"" + esc(v) + "\"");
                }
                b.append("><description>").append(esc(fd.children("documentation").iterator().hasNext()
                    ? fd.children("documentation").iterator().next().getStringValue() : ""))
                    .append("</description></function>");
            }
        });
        return b.toString();
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
