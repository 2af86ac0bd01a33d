// Stand-in for the connector's response record (outside library): holds the server's response map.
package com.drabenix.connector.jca.cci;

import java.util.Map;

import javax.resource.cci.Record;

public class ResponseRecord implements Record {
    private String m_name;
    private String m_description;
    private Map<String, Object> m_response;

    ResponseRecord(String name) {
        m_name = name;
    }

    void setResponse(Map<String, Object> response) {
        m_response = response;
    }

    public String getSessionID() {
        return (String) m_response.get("session-id");
    }

    public ResultSet getResultSet() {
        return new ResultSet(m_response);
    }

    public String getRecordName() {
        return m_name;
    }

    public void setRecordName(String name) {
        m_name = name;
    }

    public String getRecordShortDescription() {
        return m_description;
    }

    public void setRecordShortDescription(String description) {
        m_description = description;
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
