// Stand-in for the connector's request records (outside library): a map of the request's keys, as the server protocol names them.
package com.drabenix.connector.jca.cci;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.cci.MappedRecord;

import com.drabenix.connector.jca.EISResourceException;

public class RequestRecord extends HashMap implements MappedRecord {
    private String m_name;
    private String m_description;

    RequestRecord(String name) {
        m_name = name;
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

    /** The request map that goes to the server (the interaction adds "function"). */
    @SuppressWarnings("unchecked")
    Map<String, Object> toRequest() throws ResourceException {
        return new HashMap<String, Object>(this);
    }

    public static class Logon extends RequestRecord {
        Logon(String user, String password, String databaseURI) {
            super("logon");
            put("user", user);
            put("password", password);
            put("database-uri", databaseURI);
        }
    }

    public static class Logoff extends RequestRecord {
        public Logoff() {
            this(null);
        }

        public Logoff(String sessionID) {
            super("logoff");
            put("session-id", sessionID);
        }
    }

    /** Kept by a statement across executions: options and variables stay until changed. */
    public static class Query extends RequestRecord {
        private final HashMap<String, String> m_options = new HashMap<String, String>();
        private final LinkedHashMap<String, String[]> m_variables = new LinkedHashMap<String, String[]>();
        private InputStream[] m_data;

        Query() {
            super("query");
        }

        public void setStatement(String statement) {
            put("statement", statement);
        }

        public void setStatementID(String statementID) {
            put("statement-id", statementID);
        }

        public void setSessionID(String sessionID) {
            put("session-id", sessionID);
        }

        public void setQueryOption(String name, String value) {
            m_options.put(name, value);
        }

        /** A null value leaves the variable unbound. */
        public void setVariable(String qname, String type, String value) {
            m_variables.put(qname, new String[] { qname, type, value });
        }

        public String getVariableValue(String qname) {
            String[] variable = m_variables.get(qname);
            return variable == null ? null : variable[2];
        }

        public String getVariableType(String qname) {
            String[] variable = m_variables.get(qname);
            return variable == null ? null : variable[1];
        }

        public void clearVariables() {
            m_variables.clear();
        }

        public void setData(InputStream[] data) {
            m_data = data;
        }

        /** Adds the options, the variables and the bytes of the input streams. */
        Map<String, Object> toRequest() throws ResourceException {
            Map<String, Object> request = super.toRequest();
            request.put("options", new HashMap<String, String>(m_options));
            request.put("variables", new ArrayList<String[]>(m_variables.values()));
            ArrayList<byte[]> inputs = new ArrayList<byte[]>();
            try {
                for (int i = 0; m_data != null && i < m_data.length; i++) {
                    inputs.add(m_data[i].readAllBytes());
                }
            } catch (IOException e) {
                throw new EISResourceException(e);
            }
            request.put("inputs", inputs);
            return request;
        }
    }
}
