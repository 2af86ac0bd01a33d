// Stand-in for the connector's managed connection factory (outside library): the server's host and port, and the log writer.
package com.drabenix.connector.jca.spi;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.Set;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;

import com.drabenix.connector.jca.EISResourceException;
import com.drabenix.connector.jca.cci.ConnectionFactoryImpl;
import com.drabenix.error.xql.InvalidLogFileSpecifiedException;

public class ManagedConnectionFactoryImpl implements ManagedConnectionFactory {
    private final String m_host;
    private final int m_port;
    private PrintWriter m_logWriter;

    /** Host "*local*" means the in-process server; the port is then not used. No listener is opened. */
    public ManagedConnectionFactoryImpl(String host, int port, int listenPort) {
        m_host = host;
        m_port = port;
    }

    /** Of the properties, "log-file" names a file that the log writer writes to (truncated when it exists). */
    public ManagedConnectionFactoryImpl(String host, int port, int listenPort, Properties properties)
            throws ResourceException {
        this(host, port, listenPort);
        String logFile = properties.getProperty("log-file");
        if (logFile != null) {
            try {
                m_logWriter = new PrintWriter(new FileWriter(logFile), true);
            } catch (Exception e) {
                InvalidLogFileSpecifiedException ilfse = new InvalidLogFileSpecifiedException(e);
                ilfse.setArguments(logFile);
                throw new EISResourceException(ilfse);
            }
        }
    }

    public String getHost() {
        return m_host;
    }

    public int getPort() {
        return m_port;
    }

    public Object createConnectionFactory() throws ResourceException {
        return new ConnectionFactoryImpl(this);
    }

    /**
     * The connection manager is ignored in this stub, while the JCA contract has the connection
     * factory pass its connection requests to it.
     */
    public Object createConnectionFactory(ConnectionManager connectionManager) throws ResourceException {
        return createConnectionFactory();
    }

    public ManagedConnection createManagedConnection(Subject subject, ConnectionRequestInfo info)
            throws ResourceException {
        throw new NotSupportedException("Connections come from the connection factory.");
    }

    public ManagedConnection matchManagedConnections(Set connections, Subject subject, ConnectionRequestInfo info)
            throws ResourceException {
        // Returns null for every set, which the JCA contract reads as no matching connection.
        return null;
    }

    public void setLogWriter(PrintWriter out) throws ResourceException {
        m_logWriter = out;
    }

    public PrintWriter getLogWriter() throws ResourceException {
        return m_logWriter;
    }
}
