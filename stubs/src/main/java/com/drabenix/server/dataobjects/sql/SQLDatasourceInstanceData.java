// Stand-in for the server's SQL data source instance data object (outside library): a bean bound by Castor.
package com.drabenix.server.dataobjects.sql;

import com.drabenix.server.dataobjects.InstanceData;
import com.drabenix.server.dataobjects.sql.types.DatabaseTypeType;

/**
 * The configuration of an SQL data source.
 */
public class SQLDatasourceInstanceData extends InstanceData {
    private DatabaseTypeType _databaseType;
    private String _databaseHost;
    private int _databasePort;
    private String _databaseInstanceName;
    private String _userName;
    private String _password;
    private int _minimumConnections;
    private int _maximumConnections;
    private int _inactivityTimeout;

    public DatabaseTypeType getDatabaseType() {
        return _databaseType;
    }

    public void setDatabaseType(DatabaseTypeType value) {
        _databaseType = value;
    }

    public String getDatabaseHost() {
        return _databaseHost;
    }

    public void setDatabaseHost(String value) {
        _databaseHost = value;
    }

    public int getDatabasePort() {
        return _databasePort;
    }

    public void setDatabasePort(int value) {
        _databasePort = value;
    }

    public String getDatabaseInstanceName() {
        return _databaseInstanceName;
    }

    public void setDatabaseInstanceName(String value) {
        _databaseInstanceName = value;
    }

    public String getUserName() {
        return _userName;
    }

    public void setUserName(String value) {
        _userName = value;
    }

    public String getPassword() {
        return _password;
    }

    public void setPassword(String value) {
        _password = value;
    }

    public int getMinimumConnections() {
        return _minimumConnections;
    }

    public void setMinimumConnections(int value) {
        _minimumConnections = value;
    }

    public int getMaximumConnections() {
        return _maximumConnections;
    }

    public void setMaximumConnections(int value) {
        _maximumConnections = value;
    }

    public int getInactivityTimeout() {
        return _inactivityTimeout;
    }

    public void setInactivityTimeout(int value) {
        _inactivityTimeout = value;
    }
}
