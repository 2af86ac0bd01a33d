// Stand-in for the connector's interaction specs (outside library): which server function a request calls.
package com.drabenix.connector.jca.cci;

import java.util.Map;

import javax.resource.cci.InteractionSpec;

/**
 * Five fixed specs name the request function; the three query specs also add a spec: query,
 * prepared or callable.
 */
public final class EISInteractionSpec implements InteractionSpec {
    public static final EISInteractionSpec LOGON = new EISInteractionSpec("logon", null);
    public static final EISInteractionSpec LOGOFF = new EISInteractionSpec("logoff", null);
    public static final EISInteractionSpec QUERY = new EISInteractionSpec("query", "query");
    public static final EISInteractionSpec PREPARED_QUERY = new EISInteractionSpec("query", "prepared");
    public static final EISInteractionSpec CALLABLE_QUERY = new EISInteractionSpec("query", "callable");

    private final String m_function;
    private final String m_spec;

    private EISInteractionSpec(String function, String spec) {
        m_function = function;
        m_spec = spec;
    }

    /** The request's "function" and, for queries, its "spec". */
    void addTo(Map<String, Object> request) {
        request.put("function", m_function);
        if (m_spec != null) {
            request.put("spec", m_spec);
        }
    }

    String getFunction() {
        return m_function;
    }
}
