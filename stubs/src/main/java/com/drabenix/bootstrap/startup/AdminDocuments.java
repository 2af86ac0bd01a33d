// Stand-in server (the host's XML database): the admin library's databases, collections (structure, validation) and documents.
package com.drabenix.bootstrap.startup;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.s9api.streams.Predicates;
import net.sf.saxon.s9api.streams.Steps;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * Admin functions (namespace root) over databases, collections and documents, beside the catalogue's descriptors
 * (Catalog) and the store's documents (Store). A collection's structure is its node definitions, derived when it is
 * made from a sample document, a schema or a DTD, and its validating documents (schemas and DTDs), which check the
 * documents stored in it when validation is asked for or enabled.
 */
final class AdminDocuments extends Area {
    private static final String XS = XMLConstants.W3C_XML_SCHEMA_NS_URI;
    private static final String XSI = XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI;

    /**
     * One node of a collection's structure: kind "element" or "attribute", schema type "namespace-URI:local-name",
     * parent -1 for a root. Its storage annotation: a native node's comes from AdminIndexes; another's (annotation =
     * a class below server.dataobjects) has the element values in fields.
     */
    static final class Node {
        final int number;
        final int parent;
        final String kind;
        final String namespace;
        final String localName;
        String schemaType;
        String annotation;
        final Map<String, String> fields = new LinkedHashMap<>();

        Node(int number, int parent, String kind, String namespace, String localName, String schemaType) {
            this.number = number;
            this.parent = parent;
            this.kind = kind;
            this.namespace = namespace;
            this.localName = localName;
            this.schemaType = schemaType;
        }
    }

    /** What a collection has beyond the store's Collection. */
    static final class Structure {
        final List<Node> nodes = new ArrayList<>();
        /** Validating documents: URI → "xsd" or "dtd". */
        final Map<String, String> validating = new LinkedHashMap<>();
        boolean validation;
    }

    /** Structures by "db/coll". */
    final Map<String, Structure> structures = new LinkedHashMap<>();

    void reset() {
        structures.clear();
    }

    void define() {
        // x:alter-database($name, $new-name?, $comment?)
        define(ROOT, "alter-database", 3, 3, a -> {
            alterDatabase(str(a[0]), str(a[1]), str(a[2]));
            return null;
        });
        define(ROOT, "drop-database", 1, 1, a -> {
            database(str(a[0]));
            for (Store.Collection c : new ArrayList<>(store().collections.values())) {
                if (c.database.equals(str(a[0]))) {
                    dropCollection(c);
                }
            }
            grants().remove(str(a[0]));
            store().databases.remove(str(a[0]));
            return null;
        });
        // x:set-permissions($uri, $groups, $permissions): the groups hold these permissions on a database or collection
        define(ROOT, "set-permissions", 3, 3, a -> {
            String key = String.join("/", Store.path(str(a[0])));
            if (!store().databases.containsKey(key) && !store().collections.containsKey(key)) {
                throw error("No database or collection " + str(a[0]));
            }
            Map<String, List<String>> granted = grants().computeIfAbsent(key, k -> new LinkedHashMap<>());
            for (List<String> groups : granted.values()) {
                groups.removeAll(strs(a[1]));
            }
            for (String permission : strs(a[2])) {
                List<String> groups = granted.computeIfAbsent(permission, k -> new ArrayList<>());
                for (String group : strs(a[1])) {
                    if (!groups.contains(group)) {
                        groups.add(group);
                    }
                }
            }
            return null;
        });
        // x:set-structure($uri, $kind, $source?, $roots?, $namespaces?): kind empty, document (source: a sample
        // document), schema (source: its URI; the roots' local names and namespaces) or dtd (source: its URI)
        define(ROOT, "set-structure", 2, 5, a -> {
            String key = key(collection(str(a[0])));
            Structure s = new Structure();
            switch (str(a[1])) {
                case "document":
                    sample(node(a[2]), -1, s.nodes);
                    break;
                case "schema":
                    new Schema(xml(new String(fetch(str(a[2])), StandardCharsets.UTF_8), str(a[2])), s.nodes)
                        .roots(strs(a[3]), strs(a[4]));
                    break;
                case "dtd":
                    dtd(new String(fetch(str(a[2])), StandardCharsets.UTF_8), s.nodes);
                    break;
                default:
                    break;
            }
            structures.put(key, s);
            return null;
        });
        define(ROOT, "drop-collection", 1, 1, a -> {
            dropCollection(collection(str(a[0])));
            return null;
        });
        // x:collection-details($uri): the tig:datasource, tig:node-definitions, tig:validating-documents and
        // tig:storage-data elements of a collection's descriptor (storage data from its configuration, typed by @type)
        define(ROOT, "collection-details", 1, 1, a -> details(collection(str(a[0]))));
        // x:add-validating-document($uri, $kind, $document-uri): kind xsd or dtd
        define(ROOT, "add-validating-document", 3, 3, a -> {
            structure(collection(str(a[0]))).validating.put(str(a[2]), str(a[1]));
            return null;
        });
        define(ROOT, "set-validation", 2, 2, a -> {
            structure(collection(str(a[0]))).validation = bool(a[1]);
            return null;
        });
        // x:checked($document-uri, $content, $always): the XML content, once valid against one of its collection's
        // validating documents (when $always or the collection's validation is on and it has any)
        define(ROOT, "checked", 3, 3, a -> {
            check(str(a[0]), node(a[1]), bool(a[2]));
            return a[1];
        });
        // x:read-document($uri): the document (a document node, or its bytes if binary); () if there is none
        define(ROOT, "read-document", 1, 1, a -> {
            Store.Doc d = store().get(str(a[0]));
            return d == null ? null : d.xml != null ? d.node() : new Binary(d.bytes, d.contentType);
        });
        // x:document-uris($uri): the URIs of the documents (XML and binary) in a collection
        define(ROOT, "document-uris", 1, 1, a -> {
            collection(str(a[0]));
            List<String> uris = new ArrayList<>();
            for (Store.Doc d : store().list(str(a[0]))) {
                uris.add(d.uri);
            }
            return uris;
        });
        // x:lock($uri): the lock is held by the user's first open session (the admin API takes each call on a new
        // session of its own, which ends with the call), so it lasts until unlock or until that session ends
        define(ROOT, "lock", 1, 1, a -> {
            Store.Doc d = lockable(str(a[0]));
            for (Accounts.Session s : accounts().sessions.values()) {
                if (s.user == session().user) {
                    d.lockOwner = s.id;
                    break;
                }
            }
            d.lockTime = System.currentTimeMillis();
            return null;
        });
        define(ROOT, "unlock", 1, 1, a -> {
            lockable(str(a[0])).lockOwner = null;
            return null;
        });
    }

    // ---- databases and collections ----

    private static Map<String, Map<String, List<String>>> grants() {
        return TigerLogic.area(Catalog.class).grants;
    }

    private static Store.Database database(String name) throws Exception {
        Store.Database d = name == null ? null : store().databases.get(name);
        if (d == null) {
            throw error("No database '" + name + "'");
        }
        return d;
    }

    /** The collection at tig:///db/coll. */
    static Store.Collection collection(String uri) throws Exception {
        String[] p = Store.path(uri);
        Store.Collection c = p.length == 2 ? store().collections.get(p[0] + "/" + p[1]) : null;
        if (c == null) {
            throw error("No collection " + uri);
        }
        return c;
    }

    private static String key(Store.Collection c) {
        return c.database + "/" + c.name;
    }

    /** The structure of a collection (made empty when it has none): other areas read and annotate its nodes. */
    Structure structure(Store.Collection c) {
        return structures.computeIfAbsent(key(c), k -> new Structure());
    }

    private void alterDatabase(String name, String newName, String comment) throws Exception {
        Store.Database d = database(name);
        if (newName != null && !newName.isEmpty() && !newName.equals(name)) {
            if (newName.contains("/") || store().databases.containsKey(newName)) {
                throw error("Cannot rename database '" + name + "' to '" + newName + "'");
            }
            Store.Database renamed = new Store.Database(newName);
            renamed.comment = d.comment;
            for (Store.Collection c : new ArrayList<>(store().collections.values())) {
                if (c.database.equals(name)) {
                    Store.Collection moved = store().move(c, newName, c.name);
                    move(grants(), key(c), key(moved));
                    move(structures, key(c), key(moved));
                }
            }
            move(grants(), name, newName);
            store().databases.remove(name);
            store().databases.put(newName, renamed);
            d = renamed;
        }
        if (comment != null) {
            d.comment = comment;
        }
    }

    /** The structure follows a collection renamed from "db/coll" to "db/new" (tig:alter-collection calls it). */
    void renamed(String from, String to) {
        move(structures, from, to);
    }

    private static <V> void move(Map<String, V> map, String from, String to) {
        if (map.containsKey(from)) {
            map.put(to, map.remove(from));
        }
    }

    private void dropCollection(Store.Collection c) throws Exception {
        for (Store.Doc d : store().list(c.uri())) {
            store().put(d.uri, null);
        }
        store().collections.remove(key(c));
        grants().remove(key(c));
        structures.remove(key(c));
    }

    private XdmValue details(Store.Collection c) throws Exception {
        StringBuilder x = new StringBuilder("<tig:details xmlns:tig='" + TIG + "' xmlns:xsi='" + XSI + "'><tig:datasource>"
            + "<tig:name>" + esc(c.datasource) + "</tig:name></tig:datasource><tig:node-definitions>");
        Structure s = structures.getOrDefault(key(c), new Structure());
        for (Node n : s.nodes) {
            x.append("<tig:node><tig:number>").append(n.number).append("</tig:number><tig:parent-node>").append(n.parent)
                .append("</tig:parent-node><tig:namespace-uri>").append(esc(n.namespace))
                .append("</tig:namespace-uri><tig:node-type>").append(n.kind).append("</tig:node-type><tig:local-name>")
                .append(esc(n.localName)).append("</tig:local-name><tig:schema-type>").append(esc(n.schemaType))
                .append("</tig:schema-type>");
            if (n.annotation == null) {
                x.append(TigerLogic.area(AdminIndexes.class).storageAnnotation(c, n.number));
            } else {
                x.append("<tig:storage-annotation xsi:type='java:com.drabenix.server.dataobjects.").append(n.annotation)
                    .append("'>");
                n.fields.forEach((k, v) -> x.append("<tig:").append(k).append('>').append(esc(v)).append("</tig:")
                    .append(k).append('>'));
                x.append("</tig:storage-annotation>");
            }
            x.append("</tig:node>");
        }
        x.append("</tig:node-definitions><tig:validating-documents>");
        for (String uri : s.validating.keySet()) {
            x.append("<tig:validation-document-uri>").append(esc(uri)).append("</tig:validation-document-uri>");
        }
        x.append("</tig:validating-documents><tig:storage-data");
        XdmNode config = c.config == null ? null : element(xml(c.config));
        if (config != null && config.attribute("type") != null) {
            x.append(" xsi:type='java:").append(esc(config.attribute("type"))).append("'");
        }
        x.append('>');
        for (XdmNode child : config == null ? List.<XdmNode>of() : config.children()) {
            x.append(serialize(child));
        }
        return element(xml(x.append("</tig:storage-data></tig:details>").toString())).select(Steps.child()).asXdmValue();
    }

    // ---- node definitions ----

    /** Adds (or finds) the node of this kind and name under parent. */
    private static Node node(List<Node> nodes, int parent, String kind, String namespace, String localName, String type) {
        for (Node n : nodes) {
            if (n.parent == parent && n.kind.equals(kind) && n.namespace.equals(namespace) && n.localName.equals(localName)) {
                return n;
            }
        }
        Node n = new Node(nodes.size() + 1, parent, kind, namespace, localName, type);
        nodes.add(n);
        return n;
    }

    /** The nodes of a sample document: its elements and attributes, those of one name under one parent merged. */
    private static void sample(XdmNode parent, int number, List<Node> nodes) {
        for (XdmNode a : parent.children()) {
            if (a.getNodeKind() == XdmNodeKind.ELEMENT) {
                QName name = a.getNodeName();
                Node n = node(nodes, number, "element", name.getNamespaceURI(), name.getLocalName(), XS + ":string");
                for (XdmNode attribute : a.select(Steps.attribute()).asListOfNodes()) {
                    QName an = attribute.getNodeName();
                    node(nodes, n.number, "attribute", an.getNamespaceURI(), an.getLocalName(), XS + ":string");
                }
                if (a.select(Steps.child(Predicates.isElement())).exists()) {
                    n.schemaType = XS + ":anyType";
                }
                sample(a, n.number, nodes);
            }
        }
    }

    /** The nodes a schema declares below its root elements (one schema document; no include or import). */
    private static final class Schema {
        final XdmNode schema;
        final String target;
        final boolean qualified;
        final boolean attributesQualified;
        final List<Node> nodes;
        final Set<XdmNode> path = new HashSet<>();

        Schema(XdmNode document, List<Node> nodes) {
            schema = AdminDocuments.element(document);
            target = schema.attribute("targetNamespace") == null ? "" : schema.attribute("targetNamespace");
            qualified = "qualified".equals(schema.attribute("elementFormDefault"));
            attributesQualified = "qualified".equals(schema.attribute("attributeFormDefault"));
            this.nodes = nodes;
        }

        /** Nodes below the given roots (local names with their namespaces), or below every global element. */
        void roots(List<String> names, List<String> namespaces) throws Exception {
            if (names.isEmpty()) {
                for (XdmNode e : children(schema)) {
                    if (e.getNodeName().getLocalName().equals("element")) {
                        element(e, true, -1);
                    }
                }
            }
            for (int i = 0; i < names.size(); i++) {
                String ns = i < namespaces.size() ? namespaces.get(i) : "";
                XdmNode e = ns.equals(target) ? global("element", names.get(i)) : null;
                if (e == null) {
                    throw error("The schema declares no element {" + ns + "}" + names.get(i));
                }
                element(e, true, -1);
            }
        }

        private XdmNode global(String kind, String name) {
            for (XdmNode e : children(schema)) {
                if (e.getNodeName().getLocalName().equals(kind) && name.equals(e.attribute("name"))) {
                    return e;
                }
            }
            return null;
        }

        /** The global definition a QName attribute of e refers to, if it is in the target namespace. */
        private XdmNode refers(XdmNode e, String attribute, String kind) {
            QName q = new QName(e.attribute(attribute), e);
            return q.getNamespaceURI().equals(target) ? global(kind, q.getLocalName()) : null;
        }

        private static List<XdmNode> children(XdmNode e) {
            List<XdmNode> list = new ArrayList<>();
            for (XdmNode c : e.children()) {
                if (c.getNodeKind() == XdmNodeKind.ELEMENT && XS.equals(c.getNodeName().getNamespaceURI())) {
                    list.add(c);
                }
            }
            return list;
        }

        private void element(XdmNode e, boolean global, int parent) throws Exception {
            if (e.attribute("ref") != null) {
                e = refers(e, "ref", "element");
                if (e == null) {
                    return;
                }
                global = true;
            }
            XdmNode content = null;
            String type = XS + ":anyType";
            if (e.attribute("type") != null) {
                QName q = new QName(e.attribute("type"), e);
                type = q.getNamespaceURI() + ":" + q.getLocalName();
                content = refers(e, "type", "complexType");
            } else {
                for (XdmNode c : children(e)) {
                    content = c.getNodeName().getLocalName().equals("complexType") ? c : content;
                    type = c.getNodeName().getLocalName().equals("simpleType") ? XS + ":anySimpleType" : type;
                }
            }
            Node n = node(nodes, parent, "element", global || qualified ? target : "", e.attribute("name"), type);
            if (content != null && path.add(content)) {
                particles(content, n.number);
                path.remove(content);
            }
        }

        private void particles(XdmNode e, int parent) throws Exception {
            for (XdmNode c : children(e)) {
                String kind = c.getNodeName().getLocalName();
                if (kind.equals("element")) {
                    element(c, false, parent);
                } else if (kind.equals("attribute")) {
                    boolean global = c.attribute("ref") != null;
                    XdmNode a = global ? refers(c, "ref", "attribute") : c;
                    if (a != null) {
                        QName q = a.attribute("type") == null ? new QName(XS, "string") : new QName(a.attribute("type"), a);
                        node(nodes, parent, "attribute", global || attributesQualified ? target : "", a.attribute("name"),
                            q.getNamespaceURI() + ":" + q.getLocalName());
                    }
                } else if (kind.matches("extension|restriction|group|attributeGroup")) {
                    XdmNode base = c.attribute("base") != null ? refers(c, "base", "complexType")
                        : c.attribute("ref") != null ? refers(c, "ref", kind) : null;
                    if (base != null && path.add(base)) {
                        particles(base, parent);
                        path.remove(base);
                    }
                    particles(c, parent);
                } else if (kind.matches("sequence|choice|all|complexContent|simpleContent")) {
                    particles(c, parent);
                }
            }
        }
    }

    private static final Pattern ELEMENT = Pattern.compile("<!ELEMENT\\s+([^\\s>]+)\\s+([^>]*)>");
    private static final Pattern ATTLIST = Pattern.compile("<!ATTLIST\\s+([^\\s>]+)([^>]*)>");
    private static final Pattern ATTRIBUTE = Pattern.compile("([^\\s()]+)\\s+(CDATA|NOTATION\\s*\\([^)]*\\)|\\([^)]*\\)|\\w+)"
        + "\\s+(#REQUIRED|#IMPLIED|(?:#FIXED\\s+)?(?:\"[^\"]*\"|'[^']*'))");
    private static final Pattern NAME = Pattern.compile("[^\\s(),|?*+]+");

    /** The nodes a DTD declares below its root (the first element no other element contains). */
    private static void dtd(String text, List<Node> nodes) throws Exception {
        text = text.replaceAll("(?s)<!--.*?-->", "");
        Map<String, List<String>> children = new LinkedHashMap<>();
        Set<String> contained = new HashSet<>();
        for (Matcher m = ELEMENT.matcher(text); m.find(); ) {
            List<String> names = new ArrayList<>();
            for (Matcher n = NAME.matcher(m.group(2)); n.find(); ) {
                if (!n.group().matches("#PCDATA|EMPTY|ANY") && !names.contains(n.group())) {
                    names.add(n.group());
                }
            }
            children.put(m.group(1), names);
            contained.addAll(names);
        }
        Map<String, List<String[]>> attributes = new LinkedHashMap<>();
        for (Matcher m = ATTLIST.matcher(text); m.find(); ) {
            for (Matcher a = ATTRIBUTE.matcher(m.group(2)); a.find(); ) {
                String type = a.group(2).equals("CDATA") ? "string" : a.group(2).startsWith("(") ? "NMTOKEN"
                    : a.group(2).startsWith("NOTATION") ? "NOTATION" : a.group(2);
                attributes.computeIfAbsent(m.group(1), k -> new ArrayList<>()).add(new String[] {a.group(1), type});
            }
        }
        for (String root : children.keySet()) {
            if (!contained.contains(root)) {
                dtdElement(root, -1, children, attributes, new HashSet<>(), nodes);
                return;
            }
        }
        if (!children.isEmpty()) {
            String root = children.keySet().iterator().next();
            dtdElement(root, -1, children, attributes, new HashSet<>(), nodes);
        }
    }

    private static void dtdElement(String name, int parent, Map<String, List<String>> children,
                                   Map<String, List<String[]>> attributes, Set<String> path, List<Node> nodes) {
        List<String> content = children.getOrDefault(name, List.of());
        Node n = node(nodes, parent, "element", "", name, XS + (content.isEmpty() ? ":string" : ":anyType"));
        for (String[] a : attributes.getOrDefault(name, List.of())) {
            node(nodes, n.number, "attribute", "", a[0], XS + ":" + a[1]);
        }
        if (path.add(name)) {
            for (String child : content) {
                dtdElement(child, n.number, children, attributes, path, nodes);
            }
            path.remove(name);
        }
    }

    // ---- documents ----

    /** The bytes at a URI: a document of the store (tig:) or any URL Java reads. */
    static byte[] fetch(String uri) throws Exception {
        if (uri != null && uri.startsWith("tig:")) {
            Store.Doc d = store().get(uri);
            if (d == null) {
                throw error("No document " + uri);
            }
            return d.xml != null ? d.xml.getBytes(StandardCharsets.UTF_8) : d.bytes;
        }
        try (InputStream in = java.net.URI.create(uri).toURL().openStream()) {
            return in.readAllBytes();
        }
    }

    private void check(String uri, XdmNode content, boolean always) throws Exception {
        String[] p = Store.path(uri);
        Structure s = p.length < 2 ? null : structures.get(p[0] + "/" + p[1]);
        if (s == null || s.validating.isEmpty() || !(always || s.validation)) {
            return;
        }
        String text = serialize(content);
        String problem = null;
        for (Map.Entry<String, String> v : s.validating.entrySet()) {
            try {
                byte[] rules = fetch(v.getKey());
                if (v.getValue().equals("xsd")) {
                    SchemaFactory.newInstance(XS).newSchema(new StreamSource(new ByteArrayInputStream(rules), v.getKey()))
                        .newValidator().validate(new StreamSource(new StringReader(text)));
                } else {
                    SAXParserFactory f = SAXParserFactory.newInstance();
                    f.setValidating(true);
                    f.setNamespaceAware(true);
                    XMLReader reader = f.newSAXParser().getXMLReader();
                    reader.setEntityResolver((publicId, systemId) -> new InputSource(new ByteArrayInputStream(rules)));
                    reader.setErrorHandler(new ErrorHandler() {
                        public void warning(SAXParseException e) { }
                        public void error(SAXParseException e) throws SAXParseException { throw e; }
                        public void fatalError(SAXParseException e) throws SAXParseException { throw e; }
                    });
                    reader.parse(new InputSource(new StringReader("<!DOCTYPE " + element(content).getNodeName()
                        + " SYSTEM \"" + v.getKey() + "\">" + text)));
                }
                return;
            } catch (org.xml.sax.SAXException e) {
                problem = e.getMessage();
            }
        }
        throw error("Document " + uri + " is not valid: " + problem);
    }

    /** The document at uri, to be locked or unlocked by this session: not locked by another user. */
    private static Store.Doc lockable(String uri) throws Exception {
        Store.Doc d = store().get(uri);
        if (d == null) {
            throw error("No document " + uri);
        }
        if (session() == null) {
            throw error("Locking needs a session");
        }
        Accounts.Session owner = d.lockOwner == null ? null : accounts().sessions.get(d.lockOwner);
        if (owner != null && owner.user != session().user) {
            throw error("Document " + uri + " is locked by " + owner.user.id);
        }
        return d;
    }

    // ---- helpers ----

    /** The element of a document node (or the element itself). */
    private static XdmNode element(XdmNode node) {
        if (node.getNodeKind() == XdmNodeKind.DOCUMENT) {
            for (XdmNode c : node.children()) {
                if (c.getNodeKind() == XdmNodeKind.ELEMENT) {
                    return c;
                }
            }
        }
        return node;
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;").replace("\"", "&quot;");
    }
}
