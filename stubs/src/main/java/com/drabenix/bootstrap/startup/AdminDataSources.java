// Stand-in server (the host's XML database): the admin library's path aliases, adapters and data sources.
package com.drabenix.bootstrap.startup;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;

/**
 * Admin functions (namespace root) over path aliases (name → server path), the server's adapters (Native, JDBC and
 * Generic, fixed) and the data sources made on them (each keeps the instance-data element the client sent). An SQL
 * data source (adapter JDBC) also gets functions in its own namespace (URI = its name) that list the tables, views
 * and columns of the MariaDB (type MYSQL) its instance data names, read through JDBC. Descriptors come back in the
 * shapes the client's data objects read (no namespace).
 */
final class AdminDataSources extends Area {
    static final String NATIVE = "Native";
    static final String JDBC = "JDBC";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String PATH_ALIASES = "admin://path-aliases/";
    /** The adapters: name → {description, instance data class, collection storage class (or null)}. */
    private static final Map<String, String[]> ADAPTERS = new LinkedHashMap<>();

    static {
        ADAPTERS.put(NATIVE, new String[] {"XML documents stored by the server",
            "com.drabenix.server.dataobjects.tlx.TLXDatasourceInstanceData", "com.drabenix.server.dataobjects.StorageData"});
        ADAPTERS.put(JDBC, new String[] {"Tables of a relational database, read through JDBC",
            "com.drabenix.server.dataobjects.sql.SQLDatasourceInstanceData",
            "com.drabenix.server.dataobjects.sql.SQLStorageData"});
        ADAPTERS.put("Generic", new String[] {"Data sources configured by named entries", null, null});
    }

    static final class PathAlias {
        final String name;
        String path;

        PathAlias(String name, String path) {
            this.name = name;
            this.path = path;
        }
    }

    static final class DataSource {
        final String name;
        final String adapter;
        String description;
        /** The instance-data element as the client sent it. */
        XdmNode instanceData;

        DataSource(String name, String adapter) {
            this.name = name;
            this.adapter = adapter;
        }
    }

    /** Path aliases by name. */
    final Map<String, PathAlias> pathAliases = new LinkedHashMap<>();
    /** Data sources by name. */
    final Map<String, DataSource> dataSources = new LinkedHashMap<>();

    void reset() {
        pathAliases.clear();
        dataSources.clear();
    }

    void define() {
        define(ROOT, "list-path-aliases", 0, 0, a -> {
            List<Object> list = new ArrayList<>();
            for (PathAlias p : pathAliases.values()) {
                list.add(element("<pathalias-descriptor><name>" + esc(p.name) + "</name><path>" + esc(p.path)
                    + "</path><description/></pathalias-descriptor>"));
            }
            return list;
        });
        define(ROOT, "create-path-alias", 2, 2, a -> {
            String name = str(a[0]);
            if (name == null || name.isEmpty() || name.contains("/") || pathAliases.containsKey(name)) {
                throw error("Cannot create path alias '" + name + "'");
            }
            pathAliases.put(name, new PathAlias(name, path(str(a[1]))));
            return null;
        });
        define(ROOT, "alter-path-alias", 2, 2, a -> {
            pathAlias(str(a[0])).path = path(str(a[1]));
            return null;
        });
        define(ROOT, "drop-path-alias", 1, 1, a -> {
            pathAliases.remove(pathAlias(str(a[0])).name);
            return null;
        });
        define(ROOT, "list-adapters", 0, 0, a -> {
            List<Object> list = new ArrayList<>();
            for (Map.Entry<String, String[]> e : ADAPTERS.entrySet()) {
                String[] v = e.getValue();
                list.add(element("<adapter-descriptor><name>" + e.getKey() + "</name><description>" + v[0]
                    + "</description><data-source-factory/>" + (v[1] == null ? "" : "<data-source-data-object>" + v[1]
                    + "</data-source-data-object>") + (v[2] == null ? "" : "<collection-data-object>" + v[2]
                    + "</collection-data-object>") + "</adapter-descriptor>"));
            }
            return list;
        });
        define(ROOT, "list-datasources", 0, 0, a -> {
            List<Object> list = new ArrayList<>();
            for (DataSource d : dataSources.values()) {
                list.add(descriptor(d));
            }
            return list;
        });
        // x:create-datasource($name, $adapter, $description, $instance-data): the name once made
        define(ROOT, "create-datasource", 4, 4, a -> {
            String name = str(a[0]);
            if (name == null || name.isEmpty() || dataSources.containsKey(name)) {
                throw error("Cannot create data source '" + name + "'");
            }
            DataSource d = new DataSource(name, adapter(str(a[1])));
            configure(d, str(a[2]), a[3].size() == 0 ? null : node(a[3]));
            dataSources.put(name, d);
            if (d.adapter.equals(JDBC)) {
                defineSQLFunctions(name);
            }
            if (d.adapter.equals(NATIVE)) {
                AdminIndexes.defineIndexFunctions(name);
            }
            return name;
        });
        // x:alter-datasource($name, $adapter, $description, $instance-data): the name once altered
        define(ROOT, "alter-datasource", 4, 4, a -> {
            DataSource d = dataSource(str(a[0]), str(a[1]));
            configure(d, str(a[2]), a[3].size() == 0 ? null : node(a[3]));
            return d.name;
        });
        define(ROOT, "drop-datasource", 2, 2, a -> {
            DataSource d = dataSource(str(a[0]), str(a[1]));
            dataSources.remove(d.name);
            return null;
        });
    }

    // ---- path aliases ----

    private PathAlias pathAlias(String name) throws Exception {
        PathAlias p = name == null ? null : pathAliases.get(name);
        if (p == null) {
            throw error("No path alias '" + name + "'");
        }
        return p;
    }

    private static String path(String path) throws Exception {
        if (path == null || path.isEmpty()) {
            throw error("A path alias needs a path");
        }
        return path;
    }

    // ---- data sources ----

    /** The adapter's name as the server spells it (the given name in any case). */
    private static String adapter(String name) throws Exception {
        for (String a : ADAPTERS.keySet()) {
            if (a.equalsIgnoreCase(name)) {
                return a;
            }
        }
        throw error("No adapter '" + name + "'");
    }

    private DataSource dataSource(String name, String adapter) throws Exception {
        DataSource d = name == null ? null : dataSources.get(name);
        if (d == null || !d.adapter.equalsIgnoreCase(adapter)) {
            throw error("No data source '" + name + "' on adapter '" + adapter + "'");
        }
        return d;
    }

    /** Sets the description and instance data; a native data source's path alias must exist. */
    private void configure(DataSource d, String description, XdmNode config) throws Exception {
        XdmNode data = config == null ? null : first(config, "instance-data");
        if (data == null) {
            throw error("Data source '" + d.name + "' needs its instance-data");
        }
        if (d.adapter.equals(NATIVE)) {
            String location = text(data, "database-location");
            if (location == null || !location.startsWith(PATH_ALIASES)) {
                throw error("Data source '" + d.name + "' needs a database location " + PATH_ALIASES + "<path alias>");
            }
            pathAlias(location.substring(PATH_ALIASES.length()));
        }
        d.description = description == null ? "" : description;
        d.instanceData = data;
    }

    /** The datasource-descriptor of d (attribute adapter added), its instance data typed by its adapter. */
    private XdmNode descriptor(DataSource d) throws Exception {
        String type = ADAPTERS.get(d.adapter)[1];
        StringBuilder x = new StringBuilder("<datasource-descriptor xmlns:xsi='" + XSI + "' adapter='" + esc(d.adapter)
            + "'><name>" + esc(d.name) + "</name><description>" + esc(d.description) + "</description><instance-data");
        if (type == null) {
            x.append("/>");
        } else {
            x.append(" xsi:type='java:").append(type).append("'>");
            for (XdmNode child : d.instanceData.children()) {
                x.append(child.getNodeKind() == XdmNodeKind.ELEMENT ? serialize(child) : "");
            }
            x.append("</instance-data>");
        }
        x.append("<dependent-collections>");
        for (Store.Collection c : store().collections.values()) {
            if (d.name.equals(c.datasource)) {
                x.append("<collection><uri>").append(esc(c.uri())).append("</uri></collection>");
            }
        }
        return element(x.append("</dependent-collections></datasource-descriptor>").toString());
    }

    // ---- SQL data sources: functions in the data source's namespace ----

    private void defineSQLFunctions(String name) {
        define(name, "list-tables-and-views", 0, 0, a -> {
            StringBuilder x = new StringBuilder("<table-and-view-names>");
            try (Connection c = connect(name)) {
                String instance = text(dataSource(name, JDBC).instanceData, "database-instance-name");
                try (ResultSet rs = c.getMetaData().getTables(instance, null, "%", new String[] {"TABLE", "VIEW"})) {
                    while (rs.next()) {
                        x.append("<name table-schema='").append(esc(schema(rs))).append("' is-view='")
                            .append("VIEW".equalsIgnoreCase(rs.getString("TABLE_TYPE"))).append("'>")
                            .append(esc(rs.getString("TABLE_NAME"))).append("</name>");
                    }
                }
            }
            return element(x.append("</table-and-view-names>").toString());
        });
        // ns:list-potential-primary-keys($schema, $table): every column of the table, its primary key marked
        define(name, "list-potential-primary-keys", 2, 2, a -> {
            String schema = str(a[0]), table = str(a[1]);
            StringBuilder x = new StringBuilder("<potential-primary-key-columns>");
            int count = 0;
            try (Connection c = connect(name)) {
                DatabaseMetaData meta = c.getMetaData();
                Set<String> keys = new HashSet<>();
                try (ResultSet rs = meta.getPrimaryKeys(schema, null, table)) {
                    while (rs.next()) {
                        keys.add(rs.getString("COLUMN_NAME"));
                    }
                }
                try (ResultSet rs = meta.getColumns(schema, null, table, "%")) {
                    for (; rs.next(); count++) {
                        String column = rs.getString("COLUMN_NAME");
                        x.append("<column name='").append(esc(column)).append("' type='")
                            .append(esc(rs.getString("TYPE_NAME"))).append("' primary-key='")
                            .append(keys.contains(column)).append("'/>");
                    }
                }
            }
            if (count == 0) {
                throw error("No table '" + schema + "." + table + "' in data source '" + name + "'");
            }
            return element(x.append("</potential-primary-key-columns>").toString());
        });
    }

    /** A JDBC connection to the database the SQL data source names (type MYSQL: a MariaDB). */
    private Connection connect(String name) throws Exception {
        XdmNode data = dataSource(name, JDBC).instanceData;
        String type = text(data, "database-type");
        if (!"MYSQL".equals(type)) {
            throw error("Data source '" + name + "': SQL type " + type + " is not supported");
        }
        return DriverManager.getConnection("jdbc:mariadb://" + text(data, "database-host") + ":"
            + text(data, "database-port") + "/" + text(data, "database-instance-name"), text(data, "user-name"),
            text(data, "password"));
    }

    /** The table's schema as the driver names it (MariaDB: the catalog, i.e. the database). */
    private static String schema(ResultSet rs) throws Exception {
        return rs.getString("TABLE_SCHEM") != null ? rs.getString("TABLE_SCHEM") : rs.getString("TABLE_CAT");
    }

    // ---- XML ----

    /** The first child element of node with this local name, or null. */
    private static XdmNode first(XdmNode node, String local) {
        for (XdmNode child : node.children()) {
            if (child.getNodeKind() == XdmNodeKind.ELEMENT && child.getNodeName().getLocalName().equals(local)) {
                return child;
            }
        }
        return null;
    }

    /** The text of node's child element with this local name, or null. */
    private static String text(XdmNode node, String local) {
        XdmNode child = first(node, local);
        return child == null ? null : child.getStringValue().trim();
    }

    /** The element that XML text makes. */
    private static XdmNode element(String text) throws Exception {
        return first(xml(text), text.substring(1).split("[\\s/>]", 2)[0]);
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;").replace("'", "&apos;");
    }
}
