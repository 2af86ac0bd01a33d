// Stand-in server (the host's XML database): base of one area of its function library, with the helpers areas share.
package com.drabenix.bootstrap.startup;

import com.drabenix.error.server.XQueryExecutionException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import javax.xml.transform.stream.StreamSource;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmExternalObject;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

/**
 * One area of the server: its functions (defined in {@link #define()}) and its own state (cleared in {@link #reset()}).
 * Areas are listed in {@link TigerLogic#AREAS}.
 */
abstract class Area {
    /** The tig namespace URI (predeclared as prefix tig), as the client's query options spell it. */
    static final String TIG = com.drabenix.tlapi.xql.QueryOption.CHARACTER_ENCODING.toString().split(",")[0];
    /** The standard function namespace: plain names such as input(...) resolve here. */
    static final String FN = "http://www.w3.org/2005/xpath-functions";
    /** The admin function library's namespace URI. */
    static final String ROOT = "root";

    /** A function body: gets the arguments, returns a Java value that {@link #toXdm(Object)} converts. */
    interface Body {
        Object call(XdmValue[] args) throws Exception;
    }

    /** A binary item (sent as a binary packet): bytes and a content type. */
    static final class Binary {
        final byte[] bytes;
        final String contentType;

        Binary(byte[] bytes, String contentType) {
            this.bytes = bytes;
            this.contentType = contentType;
        }
    }

    /** Clears this area's state; startup() calls it. */
    void reset() {
    }

    /** Defines this area's functions with define(ns, name, min, max, body); called once. */
    abstract void define();

    /**
     * Defines function {ns}local with min..max arguments. Every argument is item()*; the result is item()*. Functions
     * are marked as having side effects, so the optimiser neither drops nor reorders nor pre-evaluates them.
     */
    static void define(String ns, String local, int min, int max, Body body) {
        StructuredQName name = new StructuredQName("", ns, local);
        SequenceType[] types = new SequenceType[max];
        java.util.Arrays.fill(types, SequenceType.ANY_SEQUENCE);
        TigerLogic.NAMESPACES.add(ns);
        TigerLogic.PROCESSOR.registerExtensionFunction(new ExtensionFunctionDefinition() {
            public StructuredQName getFunctionQName() { return name; }
            public int getMinimumNumberOfArguments() { return min; }
            public int getMaximumNumberOfArguments() { return max; }
            public SequenceType[] getArgumentTypes() { return types; }
            public SequenceType getResultType(SequenceType[] argumentTypes) { return SequenceType.ANY_SEQUENCE; }
            public boolean hasSideEffects() { return true; }
            public ExtensionFunctionCall makeCallExpression() {
                return new ExtensionFunctionCall() {
                    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                        XdmValue[] args = new XdmValue[arguments.length];
                        for (int i = 0; i < args.length; i++) {
                            args[i] = XdmValue.wrap(arguments[i].materialize());
                        }
                        try {
                            return toXdm(body.call(args)).getUnderlyingValue();
                        } catch (XPathException e) {
                            throw e;
                        } catch (Exception e) {
                            throw new XPathException(local + ": " + e.getMessage(), e);
                        }
                    }
                };
            }
        });
    }

    // ---- the request being served ----

    /** The session of the request being served, or null for an anonymous request. */
    static Accounts.Session session() {
        return TigerLogic.CALL.get().session;
    }

    /** The n-th input stream (from 1) of the request being served. */
    static byte[] input(int n) throws XQueryExecutionException {
        List<byte[]> inputs = TigerLogic.CALL.get().inputs;
        if (n < 1 || n > inputs.size()) {
            throw error("no input stream " + n);
        }
        return inputs.get(n - 1);
    }

    static Accounts accounts() {
        return TigerLogic.area(Accounts.class);
    }

    static Store store() {
        return TigerLogic.area(Store.class);
    }

    /** An error to throw from a body: it reaches the client as an XQuery execution error with this message. */
    static XQueryExecutionException error(String message) {
        return new XQueryExecutionException(message);
    }

    // ---- arguments ----

    /** The string value of the first item, or null for an empty sequence. */
    static String str(XdmValue v) {
        return v.size() == 0 ? null : v.itemAt(0).getStringValue();
    }

    /** The string values of all items. */
    static List<String> strs(XdmValue v) {
        List<String> list = new ArrayList<>();
        for (XdmItem item : v) {
            list.add(item.getStringValue());
        }
        return list;
    }

    /** The first item as a boolean (xs:boolean, or the text "true"/"1"); false for an empty sequence. */
    static boolean bool(XdmValue v) {
        String s = str(v);
        return s != null && (s.trim().equals("true") || s.trim().equals("1"));
    }

    /** The first item as a number (long); dflt for an empty sequence. */
    static long num(XdmValue v, long dflt) {
        String s = str(v);
        return s == null ? dflt : new java.math.BigDecimal(s.trim()).longValue();
    }

    /** The first item as a node: a node as it is, a string parsed as XML; null for an empty sequence. */
    static XdmNode node(XdmValue v) throws SaxonApiException {
        if (v.size() == 0) {
            return null;
        }
        XdmItem item = v.itemAt(0);
        return item instanceof XdmNode ? (XdmNode) item : xml(item.getStringValue());
    }

    // ---- results ----

    /** Parses XML text into a document node (with this document URI, or null). */
    static XdmNode xml(String text, String uri) throws SaxonApiException {
        return TigerLogic.PROCESSOR.newDocumentBuilder().build(new StreamSource(new StringReader(text), uri));
    }

    static XdmNode xml(String text) throws SaxonApiException {
        return xml(text, null);
    }

    /** Serialises a node (or any value) as XML text without an XML declaration. */
    static String serialize(XdmValue v) throws SaxonApiException {
        StringWriter out = new StringWriter();
        Serializer s = TigerLogic.PROCESSOR.newSerializer(out);
        s.setOutputProperty(Serializer.Property.OMIT_XML_DECLARATION, "yes");
        s.serializeXdmValue(v);
        return out.toString();
    }

    /**
     * Java value to XDM: null → (); XdmValue as it is; String → xs:string; Boolean → xs:boolean; Binary → a binary
     * item; a Collection → the sequence of its converted members.
     */
    static XdmValue toXdm(Object o) {
        if (o == null) {
            return XdmEmptySequence.getInstance();
        } else if (o instanceof XdmValue) {
            return (XdmValue) o;
        } else if (o instanceof String) {
            return new XdmAtomicValue((String) o);
        } else if (o instanceof Boolean) {
            return new XdmAtomicValue((Boolean) o);
        } else if (o instanceof Binary) {
            return new XdmExternalObject(o);
        } else if (o instanceof Collection) {
            List<XdmItem> items = new ArrayList<>();
            for (Object m : (Collection<?>) o) {
                for (XdmItem item : toXdm(m)) {
                    items.add(item);
                }
            }
            return new XdmValue(items);
        }
        throw new IllegalArgumentException("no XDM form for " + o.getClass().getName());
    }
}
