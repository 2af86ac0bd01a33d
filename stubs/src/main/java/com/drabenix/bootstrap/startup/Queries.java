// Stand-in server (the host's XML database): compiles and runs a query request with Saxon and answers its result.
package com.drabenix.bootstrap.startup;

import com.drabenix.error.TLException;
import com.drabenix.error.server.XQueryExecutionException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.xml.transform.stream.StreamSource;
import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.ItemTypeFactory;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XQueryExecutable;
import net.sf.saxon.s9api.XmlProcessingError;

/** The "query" request: compile, bind variables, run, encode the result. */
final class Queries {
    private static final String NO_RESULT = com.drabenix.tlapi.xql.QueryOption.NO_RESULT.toString();
    private static final String XS = "http://www.w3.org/2001/XMLSchema";
    private static long lastStatementId;

    private Queries() {
    }

    @SuppressWarnings("unchecked")
    static void run(Map<String, Object> rq, Map<String, Object> rs, Accounts.Session session) throws Exception {
        TigerLogic.area(Accounts.class).setTransactionMode(session, (Boolean) rq.get("auto-commit"),
            (Integer) rq.get("tx-isolation"));
        List<byte[]> inputs = new ArrayList<>();
        if (rq.get("inputs") != null) {
            inputs.addAll((List<byte[]>) rq.get("inputs"));
        }
        Map<String, String> options = rq.get("options") == null ? new HashMap<>()
            : new HashMap<>((Map<String, String>) rq.get("options"));
        TigerLogic.CALL.set(new TigerLogic.Call(session, inputs,
            "strip".equals(options.get(com.drabenix.tlapi.xql.QueryOption.XMLSPACE.toString()))));
        TigerLogic.area(AdminServer.class).record(session, rq);
        Accounts.tx();
        String text = (String) rq.get("statement");
        if ("callable".equals(rq.get("spec"))) {
            text = TigerLogic.area(Core.class).procedures.get(text);
            if (text == null) {
                throw new XQueryExecutionException("No stored procedure " + rq.get("statement"));
            }
        }
        List<String> warnings = new ArrayList<>();
        XQueryEvaluator evaluator = compile(text, warnings).load();
        evaluator.setErrorReporter(e -> { });
        if (rq.get("variables") != null) {
            for (String[] v : (List<String[]>) rq.get("variables")) {
                bind(evaluator, v[0], v[1], v[2]);
            }
        }
        XdmValue result;
        try {
            result = evaluator.evaluate();
        } catch (SaxonApiException e) {
            throw error(e, e.getErrorCode() == null ? null : e.getErrorCode().getLocalName(), e.getMessage());
        }
        String id = (String) rq.get("statement-id");
        rs.put("statement-id", id != null && !id.isEmpty() ? id : "statement-" + ++lastStatementId);
        rs.put("result", ResultWriter.write("true".equals(options.get(NO_RESULT)) ? XdmEmptySequence.getInstance() : result,
            options.get(com.drabenix.tlapi.xql.QueryOption.CHARACTER_ENCODING.toString())));
        rs.put("content-type", "text/xml");
        rs.put("options", options);
        rs.put("warnings", warnings);
    }

    /**
     * Compiles a query (tig predeclared). A query that does not compile as written is tried once more in the
     * server's own spellings: $n for the n-th input stream, and the version names "Nov2003" / "Nov2005".
     */
    private static XQueryExecutable compile(String text, List<String> warnings) throws TLException {
        try {
            return compile1(text, warnings);
        } catch (TLException e) {
            String own = text.replaceFirst("^\\s*xquery\\s+version\\s+[\"']?Nov200[35][\"']?\\s*;", "")
                .replaceAll("\\$(\\d+)", "input($1)");
            if (own.equals(text)) {
                throw e;
            }
            warnings.clear();
            return compile1(own, warnings);
        }
    }

    private static XQueryExecutable compile1(String text, List<String> warnings) throws TLException {
        XQueryCompiler compiler = TigerLogic.PROCESSOR.newXQueryCompiler();
        compiler.declareNamespace("tig", Area.TIG);
        List<XmlProcessingError> errors = new ArrayList<>();
        compiler.setErrorList(errors);
        // "import module namespace p = '<ns>'" of a namespace that areas define functions in needs no module file
        compiler.setModuleURIResolver((uri, base, locations) -> TigerLogic.NAMESPACES.contains(uri)
            ? new StreamSource[] {new StreamSource(new StringReader("module namespace m = '" + uri.replace("'", "''")
                + "';"), "module:" + uri)} : null);
        try {
            return compiler.compile(text);
        } catch (SaxonApiException e) {
            for (XmlProcessingError err : errors) {
                if (!err.isWarning()) {
                    String where = err.getLocation() == null ? "" : " (line " + err.getLocation().getLineNumber() + ")";
                    throw error(e, err.getErrorCode() == null ? null : err.getErrorCode().getLocalName(),
                        err.getMessage() + where);
                }
            }
            throw error(e, null, e.getMessage());
        } finally {
            for (XmlProcessingError err : errors) {
                if (err.isWarning()) {
                    warnings.add(err.getMessage());
                }
            }
        }
    }

    /** A TLException that a function raised, or else an execution error "CODE: message". */
    private static TLException error(Throwable e, String code, String message) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof TLException) {
                return (TLException) t;
            }
        }
        return new XQueryExecutionException(code == null ? message : code + ": " + message);
    }

    /**
     * Binds an external variable: type xs:T, xs:T? (one or none), xs:T* or xs:T+ (a sequence: values split on
     * U+0000); each value is cast to xs:T. A null value leaves it unbound, or () for a ? or * type.
     */
    private static void bind(XQueryEvaluator evaluator, String name, String type, String value) throws TLException {
        QName qname = name.startsWith("{") ? QName.fromClarkName(name)
            : name.startsWith("tig:") ? new QName(Area.TIG, name) : new QName(name.replaceFirst("^\\$", ""));
        boolean many = type.endsWith("*") || type.endsWith("+");
        String local = type.replaceAll("[*+?]$", "").replaceFirst("^[^:]*:", "");
        if (value == null) {
            if (many || type.endsWith("?")) {
                evaluator.setExternalVariable(qname, XdmEmptySequence.getInstance());
            }
            return;
        }
        try {
            ItemType itemType = new ItemTypeFactory(TigerLogic.PROCESSOR).getAtomicType(new QName(XS, local));
            List<XdmAtomicValue> items = new ArrayList<>();
            for (String v : many ? value.split("\u0000", -1) : new String[] {value}) {
                items.add(new XdmAtomicValue(v.replace("Infinity", "INF"), itemType));
            }
            evaluator.setExternalVariable(qname, new XdmValue(items));
        } catch (SaxonApiException e) {
            throw new XQueryExecutionException("Cannot bind $" + name + " as " + type + ": " + e.getMessage());
        }
    }
}
