// Stand-in server (the host's XML database): the catalogue of databases, collections and users, with permissions.
package com.drabenix.bootstrap.startup;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;

/**
 * Descriptors of databases, collections and users (one document node each), creating and altering collections, and
 * the time a document was last updated. Permissions are grants of a permission to groups, kept per "db" or "db/coll".
 */
final class Catalog extends Area {
    /** The permissions a new collection grants to its creator's groups. */
    static final List<String> COLLECTION_PERMISSIONS = Arrays.asList("Read_Collection", "Update_Collection",
        "Delete_Collection", "Read_Document", "Create_Document", "Update_Document", "Delete_Document");

    /** Grants by "db" or "db/coll": permission name → groups. */
    final Map<String, Map<String, List<String>>> grants = new LinkedHashMap<>();

    void reset() {
        grants.clear();
    }

    void define() {
        define(TIG, "list-databases", 0, 0, a -> {
            List<Object> list = new ArrayList<>();
            for (Store.Database d : store().databases.values()) {
                list.add(descriptor("database-descriptor", "", d.name, d.comment, d.name));
            }
            return list;
        });
        define(TIG, "create-database", 1, 2, a -> {
            String name = str(a[0]);
            if (name == null || name.isEmpty() || name.contains("/") || store().databases.containsKey(name)) {
                throw error("Cannot create database '" + name + "'");
            }
            Store.Database d = new Store.Database(name);
            d.comment = a.length > 1 && str(a[1]) != null ? str(a[1]) : "";
            store().databases.put(name, d);
            return null;
        });
        define(TIG, "list-collections", 0, 0, a -> {
            List<Object> list = new ArrayList<>();
            for (Map.Entry<String, Store.Collection> e : store().collections.entrySet()) {
                Store.Collection c = e.getValue();
                list.add(descriptor("collection-descriptor", " parent-database=\"" + esc(c.database) + "\"", c.name,
                    c.description, e.getKey()));
            }
            return list;
        });
        // tig:create-collection($data-source, $name, $database, $description?, $configuration?)
        define(TIG, "create-collection", 5, 5, a -> {
            String name = str(a[1]), db = str(a[2]);
            if (!store().databases.containsKey(db)) {
                throw error("No database '" + db + "'");
            }
            if (name == null || name.isEmpty() || name.contains("/") || store().collections.containsKey(db + "/" + name)) {
                throw error("Cannot create collection '" + name + "' in database '" + db + "'");
            }
            Store.Collection c = new Store.Collection(db, name);
            c.description = str(a[3]) != null ? str(a[3]) : "";
            c.config = a[4].size() > 0 ? serialize(node(a[4])) : null;
            c.datasource = str(a[0]);
            store().collections.put(db + "/" + name, c);
            Map<String, List<String>> granted = new LinkedHashMap<>();
            for (String permission : COLLECTION_PERMISSIONS) {
                granted.put(permission, new ArrayList<>(session() == null ? List.of() : session().user.groups));
            }
            grants.put(db + "/" + name, granted);
            return null;
        });
        // tig:alter-collection($uri, $new-name?, $description?, $configuration?): true once done
        define(TIG, "alter-collection", 4, 4, a -> {
            String[] p = Store.path(str(a[0]));
            Store.Collection c = p.length == 2 ? store().collections.get(p[0] + "/" + p[1]) : null;
            if (c == null) {
                throw error("No collection " + str(a[0]));
            }
            String newName = str(a[1]) != null && !str(a[1]).isEmpty() ? str(a[1]) : c.name;
            if (!newName.equals(c.name)) {
                String key = c.database + "/" + newName;
                if (newName.contains("/") || store().collections.containsKey(key)) {
                    throw error("Cannot rename " + c.uri() + " to '" + newName + "'");
                }
                Store.Collection renamed = store().move(c, c.database, newName);
                grants.put(key, grants.remove(c.database + "/" + c.name));
                TigerLogic.area(AdminDocuments.class).renamed(c.database + "/" + c.name, key);
                c = renamed;
            }
            if (a[2].size() > 0) {
                c.description = str(a[2]);
            }
            if (a[3].size() > 0) {
                c.config = serialize(node(a[3]));
            }
            return true;
        });
        define(TIG, "list-users", 0, 0, a -> {
            List<Object> list = new ArrayList<>();
            for (Accounts.User u : accounts().users.values()) {
                StringBuilder groups = new StringBuilder();
                for (String g : u.groups) {
                    groups.append("<tig:group>").append(esc(g)).append("</tig:group>");
                }
                list.add(xml("<tig:user-descriptor xmlns:tig=\"" + TIG + "\"><tig:login>" + esc(u.id) + "</tig:login><tig:name>"
                    + esc(u.name) + "</tig:name><tig:group-membership>" + groups + "</tig:group-membership></tig:user-descriptor>"));
            }
            return list;
        });
        // tig:last-update-time($document): a document node or its URI → xs:dateTime
        define(TIG, "last-update-time", 1, 1, a -> {
            if (a[0].size() == 0) {
                return null;
            }
            String uri = a[0].itemAt(0) instanceof XdmNode ? ((XdmNode) a[0].itemAt(0)).getRoot().getDocumentURI().toString()
                : str(a[0]);
            Store.Doc d = store().get(uri);
            if (d == null) {
                throw error("No document " + uri);
            }
            return new XdmAtomicValue(OffsetDateTime.ofInstant(Instant.ofEpochMilli(d.updated), ZoneOffset.UTC));
        });
    }

    /** One descriptor document: its name, description and permissions (the grants kept under key). */
    private XdmValue descriptor(String element, String attributes, String name, String description, String key)
        throws Exception {
        StringBuilder x = new StringBuilder("<tig:" + element + " xmlns:tig=\"" + TIG + "\"" + attributes + "><tig:name>"
            + esc(name) + "</tig:name><tig:description>" + esc(description) + "</tig:description><tig:permissions>");
        for (Map.Entry<String, List<String>> g : grants.getOrDefault(key, Map.of()).entrySet()) {
            x.append("<tig:grant permissionName=\"").append(esc(g.getKey())).append("\">");
            for (String group : g.getValue()) {
                x.append("<tig:group>").append(esc(group)).append("</tig:group>");
            }
            x.append("</tig:grant>");
        }
        return xml(x.append("</tig:permissions></tig:").append(element).append(">").toString());
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
