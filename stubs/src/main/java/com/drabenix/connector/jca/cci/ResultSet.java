// Stand-in for the connector's result set (outside library): the result bytes of one query response, its metadata and warnings.
package com.drabenix.connector.jca.cci;

import java.io.InputStream;
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.cci.ResourceWarning;

import com.drabenix.util.io.MessageInputStream;

public class ResultSet {
    private final Map<String, Object> m_response;
    private MessageInputStream m_stream;
    private ResourceWarning m_warnings;

    ResultSet(Map<String, Object> response) {
        m_response = response;
        byte[] result = (byte[]) response.get("result");
        m_stream = new MessageInputStream(result == null ? new byte[0] : result);
    }

    /** The result sequence in the binary stream format; the same stream on every call. */
    public InputStream getBinaryStream() throws ResourceException {
        return m_stream;
    }

    public ResultSetMetaData getMetaData() throws ResourceException {
        return new ResultSetMetaData(m_response);
    }

    /** Appends the warning (and its chain) to this result set's chain. */
    public void addWarning(ResourceWarning warning) {
        if (m_warnings == null) {
            m_warnings = warning;
        } else if (warning != null) {
            ResourceWarning last = m_warnings;
            while (last.getLinkedWarning() != null) {
                last = last.getLinkedWarning();
            }
            last.setLinkedWarning(warning);
        }
    }

    public ResourceWarning getWarnings() {
        return m_warnings;
    }

    public void clearWarnings() {
        m_warnings = null;
    }

    public void close() {
        m_stream = null;
    }
}
