// Stand-in for the connector's CCI interaction (outside library): turns a request record into a request map and sends it.
package com.drabenix.connector.jca.cci;

import java.util.List;
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.Interaction;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.Record;
import javax.resource.cci.ResourceWarning;

public class EISInteraction implements Interaction {
    private final EISConnection m_connection;
    private ResourceWarning m_warnings;

    EISInteraction(EISConnection connection) {
        m_connection = connection;
    }

    /** Logon and logoff: fills the response record; false when the server answers "ok" false. */
    public boolean execute(InteractionSpec spec, Record input, Record output) throws ResourceException {
        Map<String, Object> response = send((EISInteractionSpec) spec, (RequestRecord) input);
        ((ResponseRecord) output).setResponse(response);
        return !Boolean.FALSE.equals(response.get("ok"));
    }

    /** Queries: the response record that holds the result set. */
    public Record execute(InteractionSpec spec, Record input) throws ResourceException {
        EISInteractionSpec eisSpec = (EISInteractionSpec) spec;
        ResponseRecord output = new ResponseRecord(eisSpec.getFunction());
        output.setResponse(send(eisSpec, (RequestRecord) input));
        return output;
    }

    public Connection getConnection() {
        return m_connection;
    }

    /** The warnings of the last response, linked in a chain. */
    public ResourceWarning getWarnings() throws ResourceException {
        return m_warnings;
    }

    public void clearWarnings() throws ResourceException {
        m_warnings = null;
    }

    /** Each request is its own exchange, so nothing stays open. */
    public void close() throws ResourceException {
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> send(EISInteractionSpec spec, RequestRecord input) throws ResourceException {
        m_warnings = null;
        Map<String, Object> request = input.toRequest();
        spec.addTo(request);
        Map<String, Object> response = m_connection.getManagedConnection().getManagerFacade().send(request);
        List<String> warnings = (List<String>) response.get("warnings");
        if (warnings != null) {
            for (int i = warnings.size() - 1; i >= 0; i--) {
                ResourceWarning warning = new ResourceWarning(warnings.get(i));
                warning.setLinkedWarning(m_warnings);
                m_warnings = warning;
            }
        }
        return response;
    }
}
