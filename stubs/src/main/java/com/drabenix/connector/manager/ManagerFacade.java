// Stand-in for the connector's protocol wrapper to the server (outside library): sends one request map, returns the response map.
package com.drabenix.connector.manager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import javax.resource.ResourceException;

import com.drabenix.bootstrap.startup.TigerLogic;
import com.drabenix.connector.jca.EISResourceException;
import com.drabenix.error.eis.ConnectionException;
import com.drabenix.error.system.UnreachableHostException;

public class ManagerFacade {
    /** The host name that means the in-process server. */
    public static final String LOCAL_HOST = "*local*";

    private final String m_host;
    private final int m_port;

    public ManagerFacade(String host, int port) {
        m_host = host;
        m_port = port;
    }

    /** Sends the map (e.g. function "tx-params"); the server's answer carries nothing to read. */
    public InputStream execute(Map request) throws ResourceException {
        send(new HashMap<String, Object>(request));
        return new ByteArrayInputStream(new byte[0]);
    }

    /** One request, one response; a response "error" is thrown inside an EISResourceException. */
    public Map<String, Object> send(Map<String, Object> request) throws ResourceException {
        Map<String, Object> response;
        if (LOCAL_HOST.equals(m_host)) {
            TigerLogic.startup();
            response = TigerLogic.handle(request);
        } else {
            response = sendOverSocket(request);
        }
        Throwable error = (Throwable) response.get("error");
        if (error != null) {
            throw new EISResourceException(error);
        }
        return response;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> sendOverSocket(Map<String, Object> request) throws ResourceException {
        try (Socket socket = new Socket(m_host, m_port)) {
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.writeObject(request);
            out.flush();
            return (Map<String, Object>) new ObjectInputStream(socket.getInputStream()).readObject();
        } catch (ConnectException | UnknownHostException e) {
            throw new EISResourceException(new UnreachableHostException("No server at " + m_host + ":" + m_port));
        } catch (IOException | ClassNotFoundException e) {
            throw new EISResourceException(new ConnectionException(e));
        }
    }
}
