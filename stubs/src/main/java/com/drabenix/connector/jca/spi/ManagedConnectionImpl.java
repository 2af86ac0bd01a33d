// Stand-in for the connector's managed connection (outside library): one link to the server and the session bound to it.
package com.drabenix.connector.jca.spi;

import java.io.PrintWriter;
import java.io.Writer;

import com.drabenix.connector.manager.ManagerFacade;

public class ManagedConnectionImpl {
    private final ManagedConnectionFactoryImpl m_factory;
    private final ManagerFacade m_managerFacade;
    private String m_sessionID;

    public ManagedConnectionImpl(ManagedConnectionFactoryImpl factory) {
        m_factory = factory;
        m_managerFacade = new ManagerFacade(factory.getHost(), factory.getPort());
    }

    public ManagerFacade getManagerFacade() {
        return m_managerFacade;
    }

    public String getSessionID() {
        return m_sessionID;
    }

    public void setSessionID(String sessionID) {
        m_sessionID = sessionID;
    }

    /** The factory's log writer, or one that discards what it gets; never null. */
    public PrintWriter getLogWriter() {
        PrintWriter writer = null;
        try {
            writer = m_factory.getLogWriter();
        } catch (javax.resource.ResourceException e) {
            // no writer then
        }
        return writer != null ? writer : new PrintWriter(Writer.nullWriter());
    }
}
