// Stand-in for the connector's connection metadata (outside library): the server's answer to a "metadata" request.
package com.drabenix.connector.jca.cci;

import java.util.Map;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.ConnectionMetaData;

/**
 * Reads vendor, product and version from a metadata response map; getUserName always throws.
 */
public class ConnectionMetaDataImpl implements ConnectionMetaData {
    private final Map<String, Object> m_response;

    ConnectionMetaDataImpl(Map<String, Object> response) {
        m_response = response;
    }

    public String getEISVendorName() throws ResourceException {
        return (String) m_response.get("vendor");
    }

    public String getEISProductName() throws ResourceException {
        return (String) m_response.get("product");
    }

    public String getEISProductVersion() throws ResourceException {
        return (String) m_response.get("version");
    }

    public String getUserName() throws ResourceException {
        throw new NotSupportedException("No user name in the metadata.");
    }
}
