// Stand-in for the connector's result set metadata (outside library): statement id, content type and query options of a response.
package com.drabenix.connector.jca.cci;

import java.util.Map;

public class ResultSetMetaData {
    private final Map<String, Object> m_response;

    ResultSetMetaData(Map<String, Object> response) {
        m_response = response;
    }

    public String getStatementID() {
        return (String) m_response.get("statement-id");
    }

    public String getContentType() {
        return (String) m_response.get("content-type");
    }

    public Map getQueryOptions() {
        return (Map) m_response.get("options");
    }

    public String toString() {
        return "content-type=" + getContentType() + ", options=" + getQueryOptions();
    }
}
