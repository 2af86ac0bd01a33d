// Stand-in for the connector's connection spec (outside library): the credentials that getConnection(spec) logs on with.
package com.drabenix.connector.jca.cci;

import javax.resource.cci.ConnectionSpec;

public class ConnectionSpecImpl implements ConnectionSpec {
    private final String m_user;
    private final String m_password;
    private final String m_databaseURI;

    public ConnectionSpecImpl(String user, String password, String databaseURI) {
        m_user = user;
        m_password = password;
        m_databaseURI = databaseURI;
    }

    public String getUser() {
        return m_user;
    }

    public String getPassword() {
        return m_password;
    }

    public String getDatabaseURI() {
        return m_databaseURI;
    }
}
