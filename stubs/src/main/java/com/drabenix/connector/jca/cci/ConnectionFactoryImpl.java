// Stand-in for the connector's CCI connection factory (outside library): opens connections, and logs on when given a spec.
package com.drabenix.connector.jca.cci;

import javax.naming.Reference;
import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.RecordFactory;
import javax.resource.cci.ResourceAdapterMetaData;

import com.drabenix.connector.jca.spi.ManagedConnectionFactoryImpl;
import com.drabenix.connector.jca.spi.ManagedConnectionImpl;

/**
 * Opens connections on a new managed connection each; given a ConnectionSpecImpl, it sends a logon
 * with its user, password and database URI and stores the returned session id on the connection.
 * getRecordFactory and getMetaData always throw NotSupportedException.
 */
public class ConnectionFactoryImpl implements ConnectionFactory {
    private final ManagedConnectionFactoryImpl m_managedConnectionFactory;
    private Reference m_reference;

    public ConnectionFactoryImpl(ManagedConnectionFactoryImpl managedConnectionFactory) {
        m_managedConnectionFactory = managedConnectionFactory;
    }

    public ManagedConnectionFactoryImpl getManagerConnectionFactory() {
        return m_managedConnectionFactory;
    }

    /** A connection without a session. */
    public Connection getConnection() throws ResourceException {
        return new EISConnection(new ManagedConnectionImpl(m_managedConnectionFactory));
    }

    /** A connection logged on with the spec's credentials. */
    public Connection getConnection(ConnectionSpec spec) throws ResourceException {
        ConnectionSpecImpl credentials = (ConnectionSpecImpl) spec;
        EISConnection connection = (EISConnection) getConnection();
        ResponseRecord response = new ResponseRecord("logon");
        connection.createInteraction().execute(EISInteractionSpec.LOGON, new RequestRecord.Logon(
                credentials.getUser(), credentials.getPassword(), credentials.getDatabaseURI()), response);
        connection.setSessionID(response.getSessionID());
        return connection;
    }

    public RecordFactory getRecordFactory() throws ResourceException {
        throw new NotSupportedException("Use EISRecordFactory.");
    }

    public ResourceAdapterMetaData getMetaData() throws ResourceException {
        throw new NotSupportedException("No resource adapter metadata.");
    }

    public void setReference(Reference reference) {
        m_reference = reference;
    }

    public Reference getReference() {
        return m_reference;
    }
}
