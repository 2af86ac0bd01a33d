// Stand-in server (the host's XML database): the document store (databases, collections, documents at tig:/// URIs).
package com.drabenix.bootstrap.startup;

import com.drabenix.error.server.XQueryExecutionException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.xml.transform.Source;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.Resource;
import net.sf.saxon.lib.ResourceCollection;
import net.sf.saxon.lib.ResourceRequest;
import net.sf.saxon.resource.XmlResource;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Base64BinaryValue;

/**
 * Databases, collections and documents. Documents are read and written through the current request's transaction
 * view ({@link Accounts#tx()}): a session's uncommitted changes are seen by it alone.
 */
final class Store extends Area {
    static final class Database {
        final String name;
        String comment = "";

        Database(String name) {
            this.name = name;
        }
    }

    static final class Collection {
        final String database;
        final String name;
        String description = "";
        /** The collection's configuration (CollectionStorageData XML), or null. */
        String config;
        /** The id of the data source the collection was made on, or null. */
        String datasource;

        Collection(String database, String name) {
            this.database = database;
            this.name = name;
        }

        String uri() {
            return Store.uri(database, name);
        }
    }

    static final class Doc {
        final String uri;
        /** XML text, or null for a binary document. */
        final String xml;
        /** The bytes of a binary document, or null. */
        final byte[] bytes;
        final String contentType;
        final long updated = System.currentTimeMillis();
        /** The session id that holds its lock, or null. */
        String lockOwner;
        /** When lockOwner took the lock (millis). */
        long lockTime;
        private XdmNode node;

        Doc(String uri, String xml, byte[] bytes, String contentType) {
            this.uri = uri;
            this.xml = xml;
            this.bytes = bytes;
            this.contentType = contentType;
        }

        /** The parsed document (its document-uri is the document's URI); null for a binary document. */
        XdmNode node() throws SaxonApiException {
            if (node == null && xml != null) {
                node = xml(xml, uri);
            }
            return node;
        }
    }

    /** Databases by name. */
    final Map<String, Database> databases = new LinkedHashMap<>();
    /** Collections by "database/collection". */
    final Map<String, Collection> collections = new LinkedHashMap<>();
    /** Committed documents by URI. */
    final Map<String, Doc> documents = new TreeMap<>();
    private long lastId;

    void reset() {
        databases.clear();
        collections.clear();
        documents.clear();
        databases.put("admin", new Database("admin"));
        collections.put("admin/ui", new Collection("admin", "ui"));
    }

    void define() {
        define(TIG, "insert-document", 2, 2, a -> store(str(a[0]), a[1], false));
        define(TIG, "replace-document", 2, 2, a -> store(str(a[0]), a[1], true));
        define(TIG, "delete-document", 1, 1, a -> {
            if (get(str(a[0])) == null) {
                throw error("No document " + str(a[0]));
            }
            put(str(a[0]), null);
            return null;
        });
        define(FN, "document-exists", 1, 1, a -> get(str(a[0])) != null);
    }

    // ---- URIs ----

    /** The path segments of tig:///db[/coll[/doc]] (an authority is ignored). */
    static String[] path(String uri) throws XQueryExecutionException {
        if (uri == null || !uri.startsWith("tig://")) {
            throw error("Not a tig: URI: " + uri);
        }
        String p = uri.substring("tig://".length());
        p = p.indexOf('/') < 0 ? "" : p.substring(p.indexOf('/') + 1);
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p.isEmpty() ? new String[0] : p.split("/");
    }

    static String uri(String... parts) {
        return "tig:///" + String.join("/", parts);
    }

    // ---- the transaction view ----

    /** The document at this URI as the current request sees it, or null. */
    Doc get(String uri) throws XQueryExecutionException {
        uri = uri(path(uri));
        Accounts.Tx tx = Accounts.tx();
        return tx != null && tx.docs.containsKey(uri) ? tx.docs.get(uri) : documents.get(uri);
    }

    /** Stores (or, with null, deletes) a document in the current request's view. */
    void put(String uri, Doc doc) throws XQueryExecutionException {
        uri = uri(path(uri));
        Accounts.Tx tx = Accounts.tx();
        if (tx != null) {
            tx.docs.put(uri, doc);
        } else if (doc == null) {
            documents.remove(uri);
        } else {
            documents.put(uri, doc);
        }
    }

    /** The documents under tig:///db or tig:///db/coll, as the current request sees them, in URI order. */
    List<Doc> list(String uri) throws XQueryExecutionException {
        String prefix = uri(path(uri)) + "/";
        Map<String, Doc> view = new TreeMap<>(documents);
        Accounts.Tx tx = Accounts.tx();
        if (tx != null) {
            tx.docs.forEach((u, d) -> view.put(u, d));
        }
        List<Doc> list = new ArrayList<>();
        for (Doc d : view.values()) {
            if (d != null && d.uri.startsWith(prefix)) {
                list.add(d);
            }
        }
        return list;
    }

    /** Moves a collection with its documents to database/name; returns the moved collection. */
    Collection move(Collection c, String database, String name) throws XQueryExecutionException {
        Collection moved = new Collection(database, name);
        moved.description = c.description;
        moved.config = c.config;
        moved.datasource = c.datasource;
        for (Doc d : list(c.uri())) {
            String uri = moved.uri() + d.uri.substring(c.uri().length());
            put(uri, new Doc(uri, d.xml, d.bytes, d.contentType));
            put(d.uri, null);
        }
        collections.remove(c.database + "/" + c.name);
        collections.put(database + "/" + name, moved);
        return moved;
    }

    /** Commits a transaction's changes. */
    void apply(Map<String, Doc> changes) {
        changes.forEach((uri, doc) -> {
            if (doc == null) {
                documents.remove(uri);
            } else {
                documents.put(uri, doc);
            }
        });
    }

    // ---- functions ----

    /**
     * insert-document / replace-document: content is a node, XML text or binary data (xs:base64Binary). A collection
     * URI on insert stores the document under a new id and returns its URI.
     */
    private String store(String uri, XdmValue content, boolean replace) throws Exception {
        String[] p = path(uri);
        boolean generated = p.length == 2 && !replace;
        if (generated) {
            do {
                uri = uri(p[0], p[1], "document" + ++lastId);
            } while (get(uri) != null);
        } else if (p.length != 3) {
            throw error("Not a document URI: " + uri);
        }
        if (!collections.containsKey(p[0] + "/" + p[1])) {
            throw error("No collection " + uri(p[0], p[1]));
        }
        if (replace != (get(uri) != null)) {
            throw error(replace ? "No document " + uri : "Document already exists: " + uri);
        }
        put(uri, doc(uri(path(uri)), content));
        return generated ? uri : null;
    }

    private static Doc doc(String uri, XdmValue content) throws Exception {
        if (content.size() != 1) {
            throw error("A document must be one item: " + uri);
        }
        XdmItem item = content.itemAt(0);
        if (item instanceof XdmAtomicValue && ((XdmAtomicValue) item).getUnderlyingValue() instanceof Base64BinaryValue) {
            return new Doc(uri, null, ((Base64BinaryValue) ((XdmAtomicValue) item).getUnderlyingValue()).getBinaryValue(),
                "application/octet-stream");
        }
        String text = item instanceof XdmNode ? serialize(item) : item.getStringValue();
        xml(text, uri);
        return new Doc(uri, text, null, "text/xml");
    }

    // ---- doc() and collection() ----

    /** doc(): tig: URIs from the store (anything else: Saxon's own resolution). */
    Source resolve(ResourceRequest request) throws XPathException {
        if (request.uri == null || !request.uri.startsWith("tig:")) {
            return null;
        }
        try {
            Doc d = get(request.uri);
            if (d == null || d.xml == null) {
                throw new XPathException("No XML document " + request.uri, "FODC0002");
            }
            return d.node().getUnderlyingNode();
        } catch (XQueryExecutionException | SaxonApiException e) {
            throw new XPathException(e.getMessage(), "FODC0002");
        }
    }

    /** collection(): the XML documents under tig:///db or tig:///db/coll. */
    ResourceCollection collection(XPathContext context, String uri) throws XPathException {
        List<Resource> resources = new ArrayList<>();
        List<String> uris = new ArrayList<>();
        try {
            for (Doc d : list(uri)) {
                if (d.xml != null) {
                    // registered, so that document-uri() answers the document's URI
                    context.getController().getDocumentPool().add(d.node().getUnderlyingNode().getTreeInfo(), d.uri);
                    resources.add(new XmlResource(d.node().getUnderlyingNode()));
                    uris.add(d.uri);
                }
            }
        } catch (XQueryExecutionException | SaxonApiException e) {
            throw new XPathException(e.getMessage(), "FODC0002");
        }
        return new ResourceCollection() {
            public String getCollectionURI() { return uri; }
            public Iterator<String> getResourceURIs(XPathContext context) { return uris.iterator(); }
            public Iterator<? extends Resource> getResources(XPathContext context) { return resources.iterator(); }
            public boolean isStable(XPathContext context) { return false; }
        };
    }
}
