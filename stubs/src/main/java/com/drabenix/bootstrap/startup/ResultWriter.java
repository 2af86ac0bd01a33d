// Stand-in server (the host's XML database): writes a result sequence in the binary result stream format.
package com.drabenix.bootstrap.startup;

import com.drabenix.error.server.XQueryExecutionException;
import com.drabenix.xml.io.Marshalling;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmExternalObject;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.SchemaType;

/**
 * One result stream: header, "UTF-8", then per item the definitions of its new names, a 7FFF marker and its packets
 * (names defined once per stream).
 * Strings are a count of UTF-16 units and their CESU-8 bytes; long ones go in continued packets.
 */
final class ResultWriter {
    /** Atomic type codes, indexed by code (the client's numbering); null = no type of that code. */
    private static final List<String> TYPES = Arrays.asList(
        "none", "anyType", "anySimpleType", "anyAtomicType", "untypedAtomic", null, null, null, null, null,
        "anyURI", "base64Binary", "boolean", "byte", "date", "dateTime", "dayTimeDuration", "decimal", "double", "duration",
        "ENTITIES", "ENTITY", "float", "gDay", "gMonth", "gMonthDay", "gYear", "gYearMonth", "hexBinary", "ID",
        "IDREF", "IDREFS", "int", "integer", "language", "long", "Name", "NCName", "negativeInteger", "NMTOKEN",
        "NMTOKENS", "nonNegativeInteger", "nonPositiveInteger", "normalizedString", "NOTATION", "positiveInteger", "QName",
        "short", "string", "time",
        "token", "unsignedByte", "unsignedInt", "unsignedLong", "unsignedShort", "yearMonthDuration");
    private static final int MAX = 32767;

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);
    private final Map<String, Integer> names = new HashMap<>();
    private String encoding;

    private ResultWriter() {
    }

    /** With an encoding (the CHARACTER_ENCODING query option), each document starts with an XML declaration of it. */
    static byte[] write(XdmValue result, String encoding) throws IOException, XQueryExecutionException {
        ResultWriter w = new ResultWriter();
        w.encoding = encoding;
        w.out.write(Marshalling.PROTOCOL_HEADER);
        w.out.write(new byte[] {0, 1, 0, 0});
        w.string(encoding != null ? encoding : "UTF-8");
        for (XdmItem item : result) {
            w.names(item);
            w.out.writeShort(0x7FFF);
            w.item(item);
        }
        return w.bytes.toByteArray();
    }

    private void item(XdmItem item) throws IOException, XQueryExecutionException {
        if (item instanceof XdmNode) {
            node((XdmNode) item, 0, null);
        } else if (item instanceof XdmAtomicValue) {
            String[] chunks = chunks(item.getStringValue());
            for (int i = 0; i < chunks.length; i++) {
                out.writeShort(16 | more(i, chunks));
                out.writeShort(code((XdmAtomicValue) item));
                string(chunks[i]);
            }
        } else if (item instanceof XdmExternalObject && ((XdmExternalObject) item).getExternalObject() instanceof Area.Binary) {
            Area.Binary b = (Area.Binary) ((XdmExternalObject) item).getExternalObject();
            int n = Math.max(1, (b.bytes.length + MAX - 1) / MAX);
            for (int i = 0; i < n; i++) {
                int len = Math.min(MAX, b.bytes.length - i * MAX);
                out.writeShort(18 | (i < n - 1 ? 0x8000 : 0));
                out.writeInt(0);
                string(b.contentType);
                out.writeShort(0);
                out.writeShort(len);
                out.write(b.bytes, i * MAX, len);
            }
        } else {
            throw new XQueryExecutionException("SENR0001: a result item of this kind cannot be sent: " + item);
        }
    }

    /** A node at this level; parent = the enclosing element within the item, for its namespaces. */
    private void node(XdmNode node, int level, XdmNode parent) throws IOException {
        switch (node.getNodeKind()) {
            case DOCUMENT:
                out.writeShort(9);
                string(node.getDocumentURI() == null ? null : node.getDocumentURI().toString());
                if (encoding != null) {
                    out.writeShort(0);
                    out.writeInt(0);
                    string("1.0");
                    string(encoding);
                    string(null);
                    string("");
                }
                for (XdmItem child : node.children()) {
                    node((XdmNode) child, level, null);
                }
                break;
            case ELEMENT:
                int name = name(node.getNodeName());
                out.writeShort(1);
                out.writeInt(0);
                out.writeShort(level);
                out.writeShort(name);
                out.writeShort(0);
                string(prefix(node.getNodeName()));
                namespaces(node, parent, level + 1);
                for (java.util.Iterator<XdmNode> a = node.axisIterator(Axis.ATTRIBUTE); a.hasNext(); ) {
                    attribute(a.next(), level + 1);
                }
                for (XdmItem child : node.children()) {
                    node((XdmNode) child, level + 1, node);
                }
                break;
            case ATTRIBUTE:
                attribute(node, level);
                break;
            case NAMESPACE:
                namespace(node.getNodeName() == null ? null : node.getNodeName().getLocalName(), node.getStringValue(), level);
                break;
            case TEXT:
                text(3, level, node.getStringValue());
                break;
            case COMMENT:
                text(8, level, node.getStringValue());
                break;
            case PROCESSING_INSTRUCTION:
                String[] chunks = chunks(node.getStringValue());
                for (int i = 0; i < chunks.length; i++) {
                    out.writeShort(7 | more(i, chunks));
                    out.writeInt(0);
                    out.writeShort(level);
                    string(node.getNodeName().getLocalName());
                    string(node.getStringValue().isEmpty() ? "" : " ");
                    string(chunks[i]);
                }
                break;
            default:
                break;
        }
    }

    /** The namespaces an element declares: all in scope for the item's outermost element, else those its parent lacks. */
    private void namespaces(XdmNode element, XdmNode parent, int level) throws IOException {
        NamespaceMap mine = element.getUnderlyingNode().getAllNamespaces();
        NamespaceMap theirs = parent == null ? NamespaceMap.emptyMap() : parent.getUnderlyingNode().getAllNamespaces();
        for (NamespaceBinding b : mine) {
            if (!b.getNamespaceUri().equals(theirs.getNamespaceUri(b.getPrefix())) && !b.getPrefix().equals("xml")) {
                namespace(b.getPrefix(), b.getNamespaceUri().toString(), level);
            }
        }
        if (mine.getDefaultNamespace().isEmpty() && !theirs.getDefaultNamespace().isEmpty()) {
            namespace("", "", level);
        }
    }

    private void namespace(String prefix, String uri, int level) throws IOException {
        out.writeShort(13);
        out.writeInt(0);
        string(prefix == null || prefix.isEmpty() ? null : prefix);
        string(uri);
        out.writeShort(level);
        out.writeShort(0);
    }

    private void attribute(XdmNode a, int level) throws IOException {
        int name = name(a.getNodeName());
        String[] chunks = chunks(a.getStringValue());
        for (int i = 0; i < chunks.length; i++) {
            out.writeShort(2 | more(i, chunks));
            out.writeInt(0);
            string(prefix(a.getNodeName()));
            out.writeShort(name);
            string(chunks[i]);
            out.writeShort(level);
            out.writeShort(0);
            out.writeShort(0);
        }
    }

    private void text(int kind, int level, String text) throws IOException {
        String[] chunks = chunks(text);
        for (int i = 0; i < chunks.length; i++) {
            out.writeShort(kind | more(i, chunks));
            out.writeInt(0);
            out.writeShort(level);
            string(chunks[i]);
        }
    }

    /**
     * Defines the names of an item's elements and attributes before its marker, so that no name packet falls inside
     * the bytes of a node (a cached result set reads a node's bytes again, without its name packets).
     */
    private void names(XdmItem item) throws IOException {
        if (item instanceof XdmNode) {
            XdmNode node = (XdmNode) item;
            if (node.getNodeKind() == XdmNodeKind.ELEMENT || node.getNodeKind() == XdmNodeKind.ATTRIBUTE) {
                name(node.getNodeName());
            }
            for (java.util.Iterator<XdmNode> a = node.axisIterator(Axis.ATTRIBUTE); a.hasNext(); ) {
                name(a.next().getNodeName());
            }
            for (XdmItem child : node.children()) {
                names(child);
            }
        }
    }

    /** The id of a name, defined by a 7FFD packet at its first use in the stream. */
    private int name(QName q) throws IOException {
        Integer id = names.get(q.getClarkName());
        if (id == null) {
            id = names.size() + 1;
            names.put(q.getClarkName(), id);
            out.writeShort(0x7FFD);
            out.writeShort(id);
            string(q.getNamespaceUri().isEmpty() ? null : q.getNamespaceUri().toString());
            string(q.getLocalName());
        }
        return id;
    }

    private static String prefix(QName q) {
        return q.getPrefix().isEmpty() ? null : q.getPrefix();
    }

    /** The type code of an atomic value: its own type's, or its nearest base type's that has one. */
    private static int code(XdmAtomicValue v) {
        for (SchemaType t = v.getUnderlyingValue().getItemType(); t != null; t = t.getBaseType()) {
            if (t instanceof AtomicType) {
                int code = TYPES.indexOf(t.getName());
                if (code > 0) {
                    return code;
                }
            }
        }
        return 3;
    }

    private static int more(int i, String[] chunks) {
        return i < chunks.length - 1 ? 0x8000 : 0;
    }

    /** Splits a string into pieces of at most 32767 UTF-16 units (at least one piece). */
    private static String[] chunks(String s) {
        int n = Math.max(1, (s.length() + MAX - 1) / MAX);
        String[] chunks = new String[n];
        for (int i = 0; i < n; i++) {
            chunks[i] = s.substring(i * MAX, Math.min(s.length(), (i + 1) * MAX));
        }
        return chunks;
    }

    /** STRING: the count of UTF-16 units (-1 = null), then each unit in 1 to 3 bytes (CESU-8). */
    private void string(String s) throws IOException {
        if (s == null) {
            out.writeShort(-1);
            return;
        }
        out.writeShort(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 0x0001 && c <= 0x007F) {
                out.write(c);
            } else if (c > 0x07FF) {
                out.write(0xE0 | ((c >> 12) & 0x0F));
                out.write(0x80 | ((c >> 6) & 0x3F));
                out.write(0x80 | (c & 0x3F));
            } else {
                out.write(0xC0 | ((c >> 6) & 0x1F));
                out.write(0x80 | (c & 0x3F));
            }
        }
    }
}
