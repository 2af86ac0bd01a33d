// Stand-in server (the host's XML database): users (checked at logon), sessions and their transactions.
package com.drabenix.bootstrap.startup;

import com.drabenix.error.eis.TransactionException;
import com.drabenix.error.server.InvalidLoginOrPasswordException;
import com.drabenix.error.server.NoSuchSessionException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Users, sessions and transactions. A transaction holds its session's document changes until commit. */
final class Accounts extends Area {
    static final class User {
        final String id;
        String name;
        String password;
        boolean locked;
        String defaultUri;
        final List<String> groups = new ArrayList<>();

        User(String id, String password) {
            this.id = id;
            this.name = id;
            this.password = password;
        }
    }

    static final class Session {
        final String id;
        final User user;
        final long created = System.currentTimeMillis();
        /** When a request last came in this session. */
        long lastActive = created;
        boolean autoCommit = true;
        int isolation = 2;
        /** The transaction this session reads and writes through, or null (changes go straight to the store). */
        Tx tx;

        Session(String id, User user) {
            this.id = id;
            this.user = user;
        }
    }

    static final class Tx {
        final String id;
        /** The XA transaction id, or null for a session's local transaction. */
        final String xid;
        final Session session;
        final long started = System.currentTimeMillis();
        /** Document changes not yet committed: URI → new document, or null for a deletion. */
        final Map<String, Store.Doc> docs = new LinkedHashMap<>();

        Tx(String id, String xid, Session session) {
            this.id = id;
            this.xid = xid;
            this.session = session;
        }
    }

    /** Users by login id. */
    final Map<String, User> users = new LinkedHashMap<>();
    /** Open sessions by id. */
    final Map<String, Session> sessions = new LinkedHashMap<>();
    /** Open transactions by id. */
    final Map<String, Tx> transactions = new LinkedHashMap<>();
    private long lastId;

    static String adminName() {
        return System.getProperty("tl.admin.user", "admin");
    }

    void reset() {
        users.clear();
        sessions.clear();
        transactions.clear();
        User admin = new User(adminName(), System.getProperty("tl.admin.password", "admin"));
        admin.groups.add("administrators");
        users.put(admin.id, admin);
    }

    void define() {
        define(TIG, "kill-session", 1, 1, a -> endSession(str(a[0])));
    }

    String newId() {
        return String.valueOf(++lastId);
    }

    Session logon(String user, String password) throws InvalidLoginOrPasswordException {
        User u = users.get(user);
        if (u == null || u.locked || !u.password.equals(password == null ? "" : password)) {
            throw new InvalidLoginOrPasswordException("Invalid login or password for user '" + user + "'.");
        }
        Session s = new Session(newId(), u);
        sessions.put(s.id, s);
        return s;
    }

    /** Ends a session (logoff or kill), dropping its open local transaction; false when there was none. */
    boolean endSession(String sessionId) {
        Session s = sessions.remove(sessionId);
        if (s != null && s.tx != null && s.tx.xid == null) {
            transactions.remove(s.tx.id);
        }
        return s != null;
    }

    /** The open session with this id; null for a null id (anonymous). */
    Session session(String id) throws NoSuchSessionException {
        Session s = id == null ? null : sessions.get(id);
        if (id != null && s == null) {
            throw new NoSuchSessionException("No session with id '" + id + "'.");
        }
        if (s != null) {
            s.lastActive = System.currentTimeMillis();
        }
        return s;
    }

    /** Sets a session's auto-commit and isolation; turning auto-commit on commits its local transaction. */
    void setTransactionMode(Session s, Boolean autoCommit, Integer isolation) {
        if (s == null) {
            return;
        }
        if (isolation != null) {
            s.isolation = isolation;
        }
        if (autoCommit != null) {
            s.autoCommit = autoCommit;
            if (autoCommit) {
                endTransaction(s, true);
            }
        }
    }

    /**
     * The transaction the request being served reads and writes through, or null. A session with auto-commit off
     * and an isolation other than 0 gets one implicitly.
     */
    static Tx tx() {
        Session s = session();
        if (s != null && s.tx == null && !s.autoCommit && s.isolation != 0) {
            s.tx = accounts().begin(s, null);
        }
        return s == null ? null : s.tx;
    }

    Tx begin(Session s, String xid) {
        Tx tx = new Tx(newId(), xid, s);
        transactions.put(tx.id, tx);
        return tx;
    }

    /** Commits or rolls back a session's local transaction (nothing when it has none). */
    void endTransaction(Session s, boolean commit) {
        if (s != null && s.tx != null && s.tx.xid == null) {
            finish(s.tx, commit);
        }
    }

    /** Ends a transaction: its changes go to the store (commit) or are dropped; its session leaves it. */
    void finish(Tx tx, boolean commit) {
        transactions.remove(tx.id);
        if (commit) {
            store().apply(tx.docs);
        }
        for (Session s : sessions.values()) {
            if (s.tx == tx) {
                s.tx = null;
            }
        }
    }

    /** XA: start (join or begin), end (leave), prepare, commit, rollback, by the transaction's xid. */
    void xa(String op, Session s, String xid) throws TransactionException {
        Tx tx = null;
        for (Tx t : transactions.values()) {
            if (xid != null && xid.equals(t.xid)) {
                tx = t;
            }
        }
        if (op.equals("start")) {
            if (s == null) {
                throw new TransactionException("XA start needs a session.");
            }
            s.tx = tx != null ? tx : begin(s, xid);
        } else if (op.equals("end")) {
            if (s != null && s.tx == tx) {
                s.tx = null;
            }
        } else if (tx == null) {
            throw new TransactionException("No transaction for xid '" + xid + "'.");
        } else if (!op.equals("prepare")) {
            finish(tx, op.equals("commit"));
        }
    }
}
