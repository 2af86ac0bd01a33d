// Stand-in server (the host's XML database): the admin library's users, groups, sessions, transactions and locks.
package com.drabenix.bootstrap.startup;

import com.drabenix.error.server.NoSuchSessionException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Admin functions (namespace root) over the accounts: users and their groups, groups (name → comment), the open
 * sessions and transactions, and the document locks. Descriptors come back in the shapes the client's data objects
 * read (no namespace).
 */
final class AdminAccounts extends Area {
    /** Groups by name: their comment. */
    final Map<String, String> groups = new LinkedHashMap<>();

    void reset() {
        groups.clear();
        for (Accounts.User u : accounts().users.values()) {
            for (String g : u.groups) {
                groups.put(g, "");
            }
        }
    }

    void define() {
        // x:create-user($id, $name, $password, $locked, $default-uri, $groups)
        define(ROOT, "create-user", 6, 6, a -> {
            String id = str(a[0]);
            if (id == null || id.isEmpty() || accounts().users.containsKey(id)) {
                throw error("Cannot create user '" + id + "'");
            }
            Accounts.User u = new Accounts.User(id, str(a[2]) == null ? "" : str(a[2]));
            addGroups(u, strs(a[5]));
            alter(u, a);
            accounts().users.put(id, u);
            return null;
        });
        // x:alter-user($id, $name, $password or () to keep it, $locked, $default-uri)
        define(ROOT, "alter-user", 5, 5, a -> {
            Accounts.User u = user(str(a[0]));
            if (a[2].size() > 0) {
                u.password = str(a[2]);
            }
            alter(u, a);
            return null;
        });
        define(ROOT, "drop-user", 1, 1, a -> {
            accounts().users.remove(user(str(a[0])).id);
            return null;
        });
        define(ROOT, "list-users", 0, 0, a -> {
            List<Object> list = new ArrayList<>();
            for (Accounts.User u : accounts().users.values()) {
                StringBuilder x = new StringBuilder("<user-descriptor><login>").append(esc(u.id))
                    .append("</login><description/><password/><personal-information><name>").append(esc(u.name))
                    .append("</name></personal-information><locked-by-administrator>").append(u.locked)
                    .append("</locked-by-administrator><default-database>").append(esc(u.defaultUri))
                    .append("</default-database><group-membership>");
                for (String g : u.groups) {
                    x.append("<group>").append(esc(g)).append("</group>");
                }
                list.add(xml(x.append("</group-membership></user-descriptor>").toString()).children());
            }
            return list;
        });
        define(ROOT, "add-group-to-user", 2, 2, a -> addGroups(user(str(a[0])), strs(a[1])));
        define(ROOT, "remove-group-from-user", 2, 2, a -> {
            Accounts.User u = user(str(a[0]));
            for (String g : strs(a[1])) {
                if (!u.groups.remove(g)) {
                    throw error("User '" + u.id + "' is not in group '" + g + "'");
                }
            }
            return null;
        });

        // x:create-group($name, $comment?), x:alter-group($name, $comment?), x:drop-group($name)
        define(ROOT, "create-group", 2, 2, a -> {
            String name = str(a[0]);
            if (name == null || name.isEmpty() || groups.containsKey(name)) {
                throw error("Cannot create group '" + name + "'");
            }
            groups.put(name, str(a[1]) != null ? str(a[1]) : "");
            return null;
        });
        define(ROOT, "alter-group", 2, 2, a -> {
            groups.put(group(str(a[0])), str(a[1]) != null ? str(a[1]) : "");
            return null;
        });
        define(ROOT, "drop-group", 1, 1, a -> {
            groups.remove(group(str(a[0])));
            for (Accounts.User u : accounts().users.values()) {
                u.groups.remove(str(a[0]));
            }
            return null;
        });
        define(ROOT, "list-groups", 0, 0, a -> {
            List<Object> list = new ArrayList<>();
            for (Map.Entry<String, String> g : groups.entrySet()) {
                list.add(xml("<group-descriptor><name>" + esc(g.getKey()) + "</name><description>" + esc(g.getValue())
                    + "</description></group-descriptor>").children());
            }
            return list;
        });

        // sessions: <session id start-time last-activity-time idle-time (ms)>user</session>
        define(ROOT, "list-active-sessions", 0, 0, a -> {
            long now = System.currentTimeMillis();
            List<Object> list = new ArrayList<>();
            for (Accounts.Session s : accounts().sessions.values()) {
                list.add(xml("<session id=\"" + esc(s.id) + "\" start-time=\"" + time(s.created) + "\" last-activity-time=\""
                    + time(s.lastActive) + "\" idle-time=\"" + (now - s.lastActive) + "\">" + esc(s.user.id) + "</session>")
                    .children());
            }
            return list;
        });
        define(ROOT, "kill-active-session", 1, 1, a -> {
            if (!accounts().endSession(str(a[0]))) {
                throw new NoSuchSessionException("No session with id '" + str(a[0]) + "'.");
            }
            return null;
        });
        // every session but the caller's own
        define(ROOT, "kill-active-sessions", 0, 0, a -> {
            for (String id : new ArrayList<>(accounts().sessions.keySet())) {
                if (session() == null || !id.equals(session().id)) {
                    accounts().endSession(id);
                }
            }
            return null;
        });

        // transactions: <transaction-descriptor xid user status start-time duration (ms) session-id/>
        define(ROOT, "list-transactions", 0, 0, a -> {
            long now = System.currentTimeMillis();
            List<Object> list = new ArrayList<>();
            for (Accounts.Tx t : accounts().transactions.values()) {
                list.add(xml("<transaction-descriptor xid=\"" + esc(t.id) + "\" user=\"" + esc(t.session.user.id)
                    + "\" status=\"active\" start-time=\"" + time(t.started) + "\" duration=\"" + (now - t.started)
                    + "\" session-id=\"" + esc(t.session.id) + "\"/>").children());
            }
            return list;
        });
        define(ROOT, "terminate-transaction", 1, 1, a -> {
            Accounts.Tx t = accounts().transactions.get(str(a[0]));
            if (t == null) {
                throw error("No transaction '" + str(a[0]) + "'");
            }
            accounts().finish(t, false);
            return null;
        });

        // locks held by open sessions: <lock user-id><document-uri time-stamp>tig:///db/coll/doc</document-uri></lock>
        define(ROOT, "list-locks", 0, 0, a -> {
            List<Object> list = new ArrayList<>();
            for (Store.Doc d : store().documents.values()) {
                Accounts.Session owner = d.lockOwner == null ? null : accounts().sessions.get(d.lockOwner);
                if (owner != null) {
                    list.add(xml("<lock user-id=\"" + esc(owner.user.id)
                        + "\"><document-uri time-stamp=\"" + time(d.lockTime) + "\">" + esc(d.uri)
                        + "</document-uri></lock>").children());
                }
            }
            return list;
        });
    }

    /** Sets a user's name, locked flag and default URI from arguments 2, 4 and 5. */
    private static void alter(Accounts.User u, net.sf.saxon.s9api.XdmValue[] a) {
        u.name = str(a[1]) == null ? u.id : str(a[1]);
        u.locked = bool(a[3]);
        u.defaultUri = str(a[4]);
    }

    /** Adds existing groups to a user (a group it is already in stays once). */
    private Object addGroups(Accounts.User u, List<String> names) throws Exception {
        for (String g : names) {
            if (!u.groups.contains(group(g))) {
                u.groups.add(g);
            }
        }
        return null;
    }

    private static Accounts.User user(String id) throws Exception {
        Accounts.User u = id == null ? null : accounts().users.get(id);
        if (u == null) {
            throw error("No user '" + id + "'");
        }
        return u;
    }

    private String group(String name) throws Exception {
        if (name == null || !groups.containsKey(name)) {
            throw error("No group '" + name + "'");
        }
        return name;
    }

    private static String time(long millis) {
        return Instant.ofEpochMilli(millis).toString();
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
