// Stand-in server (the host's XML database): its core functions (versions, the request's input streams).
package com.drabenix.bootstrap.startup;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import net.sf.saxon.s9api.SaxonApiException;

/** Versions, input(n[, type]) and the stored procedures that callable statements run. */
final class Core extends Area {
    /** Stored procedures: name → query text (a callable statement runs the one it names). */
    final Map<String, String> procedures = new LinkedHashMap<>();

    void reset() {
        procedures.clear();
    }

    void define() {
        define(TIG, "product-version", 0, 0, a -> TigerLogic.VERSION);
        define(TIG, "default-xquery-version", 0, 0, a -> "Nov2005");
        define(FN, "input", 1, 2, a -> input((int) num(a[0], 0), a.length > 1 ? str(a[1]) : null));
    }

    /**
     * The n-th input stream: a string for a text/plain type, a document for an XML type (without whitespace-only
     * text when the request's xmlspace is "strip"), xs:base64Binary for any other type; with no type, a document
     * if the bytes are well-formed XML, else xs:base64Binary.
     */
    static Object input(int n, String type) throws SaxonApiException, com.drabenix.error.server.XQueryExecutionException {
        byte[] bytes = input(n);
        if (type != null && type.startsWith("text/plain")) {
            return new String(bytes, StandardCharsets.UTF_8);
        }
        if (type == null || type.contains("xml")) {
            try {
                net.sf.saxon.s9api.DocumentBuilder builder = TigerLogic.PROCESSOR.newDocumentBuilder();
                if (TigerLogic.CALL.get().strip) {
                    builder.setWhitespaceStrippingPolicy(net.sf.saxon.s9api.WhitespaceStrippingPolicy.ALL);
                }
                return builder.build(new javax.xml.transform.stream.StreamSource(new java.io.ByteArrayInputStream(bytes)));
            } catch (SaxonApiException e) {
                if (type != null) {
                    throw e;
                }
            }
        }
        return new net.sf.saxon.s9api.XdmAtomicValue(new net.sf.saxon.value.Base64BinaryValue(bytes));
    }
}
