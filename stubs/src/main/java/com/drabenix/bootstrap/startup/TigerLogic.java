// Stand-in for the host's XML database server: its embedded-server class and its program (socket listener).
package com.drabenix.bootstrap.startup;

import com.drabenix.error.TLException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.sf.saxon.s9api.Processor;

/**
 * The stand-in server. {@link #handle(Map)} serves one request map (see the connector contract); {@link #listen(int)}
 * serves them over TCP on 127.0.0.1, one request per connection, as serialised maps.
 */
public final class TigerLogic {
    /** The one Saxon processor; every area's functions are registered on it. */
    static final Processor PROCESSOR = new Processor(false);
    /** Namespaces in which areas define functions (an "import module" of one of them needs no module file). */
    static final Set<String> NAMESPACES = new HashSet<>();
    /** The function library: one line per area class. Each keeps its own state, cleared by startup(). */
    static final List<Area> AREAS = List.of(
        new Core(),
        new Accounts(),
        new Store(),
        new StoredProcedures(),
        new Catalog(),
        new AdminAccounts(),
        new AdminDocuments(),
        new AdminDataSources(),
        new AdminIndexes(),
        new AdminServer());

    /** The request being served by this thread. */
    static final ThreadLocal<Call> CALL = new ThreadLocal<>();

    static final String VENDOR = "drabenix";
    static final String PRODUCT = "XML database server (stand-in)";
    static final String VERSION = "1.0";

    private static final Object LOCK = new Object();
    private static boolean started;
    private static ServerSocket listener;

    static {
        PROCESSOR.getUnderlyingConfiguration().setResourceResolver(request -> area(Store.class).resolve(request));
        PROCESSOR.getUnderlyingConfiguration().setCollectionFinder((context, uri) -> area(Store.class).collection(context, uri));
        for (Area area : AREAS) {
            area.define();
        }
    }

    /** What a request carries to the functions it runs. */
    static final class Call {
        final Accounts.Session session;
        final List<byte[]> inputs;
        /** The query option xmlspace is "strip": input documents are built without whitespace-only text. */
        final boolean strip;

        Call(Accounts.Session session, List<byte[]> inputs, boolean strip) {
            this.session = session;
            this.inputs = inputs;
            this.strip = strip;
        }
    }

    private TigerLogic() {
    }

    /** Runs the server: args[0] = port (default 3408), on 127.0.0.1. */
    public static void main(String[] args) throws Exception {
        int port = listen(args.length > 0 ? Integer.parseInt(args[0]) : 3408);
        System.out.println("Listening on 127.0.0.1:" + port + " (administrator " + Accounts.adminName() + ")");
        Thread.currentThread().join();
    }

    /** Makes the server state (the administrator account, an empty store); does nothing when already started. */
    public static void startup() {
        synchronized (LOCK) {
            if (!started) {
                for (Area area : AREAS) {
                    area.reset();
                }
                started = true;
            }
        }
    }

    /** Stops listening and drops the server state (the next startup() makes it anew). */
    public static void shutdown() {
        synchronized (LOCK) {
            started = false;
            try {
                if (listener != null) {
                    listener.close();
                }
            } catch (java.io.IOException e) {
                // closing anyway
            }
            listener = null;
        }
    }

    /** Starts the server and listens on 127.0.0.1:port (0 = any free port) instead of any earlier port; returns the port. */
    public static int listen(int port) throws java.io.IOException {
        startup();
        ServerSocket socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        synchronized (LOCK) {
            if (listener != null) {
                listener.close();
            }
            listener = socket;
        }
        Thread accept = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket s = socket.accept();
                    Thread t = new Thread(() -> serve(s), "server-request");
                    t.setDaemon(true);
                    t.start();
                } catch (java.io.IOException e) {
                    // closed by shutdown()
                }
            }
        }, "server-listener");
        accept.setDaemon(true);
        accept.start();
        return socket.getLocalPort();
    }

    @SuppressWarnings("unchecked")
    private static void serve(Socket s) {
        try (Socket socket = s) {
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.*;java.util.*;!*"));
            Map<String, Object> response = handle((Map<String, Object>) in.readObject());
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.writeObject(response);
            out.flush();
        } catch (Exception e) {
            // the client sees the connection drop
        }
    }

    /** Serves one request; never throws: an error comes back under "error". */
    public static Map<String, Object> handle(Map<String, Object> request) {
        HashMap<String, Object> response = new HashMap<>();
        synchronized (LOCK) {
            try {
                if (!started) {
                    startup();
                }
                dispatch(request, response);
            } catch (TLException e) {
                response.put("error", e);
            } catch (Throwable t) {
                response.put("error", new TLException(t.toString()));
            } finally {
                CALL.remove();
            }
        }
        return response;
    }

    private static void dispatch(Map<String, Object> rq, Map<String, Object> rs) throws Exception {
        Accounts accounts = area(Accounts.class);
        String function = (String) rq.get("function");
        String sessionId = (String) rq.get("session-id");
        switch (String.valueOf(function)) {
            case "logon":
                rs.put("session-id", accounts.logon((String) rq.get("user"), (String) rq.get("password")).id);
                break;
            case "logoff":
                rs.put("ok", sessionId != null && accounts.endSession(sessionId));
                break;
            case "query":
                Queries.run(rq, rs, accounts.session(sessionId));
                break;
            case "tx-params":
                accounts.setTransactionMode(accounts.session(sessionId), (Boolean) rq.get("auto-commit"),
                    (Integer) rq.get("tx-isolation"));
                rs.put("ok", Boolean.TRUE);
                break;
            case "commit":
            case "rollback":
                accounts.endTransaction(accounts.session(sessionId), function.equals("commit"));
                rs.put("ok", Boolean.TRUE);
                break;
            case "xa-start":
            case "xa-end":
            case "xa-prepare":
            case "xa-commit":
            case "xa-rollback":
                accounts.xa(function.substring(3), accounts.session(sessionId), (String) rq.get("xid"));
                rs.put("ok", Boolean.TRUE);
                break;
            case "metadata":
                rs.put("vendor", VENDOR);
                rs.put("product", PRODUCT);
                rs.put("version", VERSION);
                break;
            default:
                throw new TLException("unknown request: " + function);
        }
    }

    /** The area of this class. */
    static <T extends Area> T area(Class<T> type) {
        for (Area area : AREAS) {
            if (type.isInstance(area)) {
                return type.cast(area);
            }
        }
        throw new IllegalStateException("no area " + type.getName());
    }
}
