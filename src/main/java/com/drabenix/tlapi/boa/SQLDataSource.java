/*
 * Declares the connection settings of an SQL data source as pairs of getters and setters: database
 * type, instance name, host, port, user and password, plus connection-pool bounds and an
 * inactivity timeout. getTables lists the tables and views the database holds.
 */
package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;

/**
 * A DataSource that reads an SQL database.
 *
 * @see DataSource
 */
public interface SQLDataSource extends DataSource {
    /**
     * Every accessor here can throw BusinessObjectException, the getters included.
     */
    public String getSQLType() throws BusinessObjectException;
    public void setSQLType(String type) throws BusinessObjectException;
    public String getDatabaseInstanceName() throws BusinessObjectException;
    public void setDatabaseInstanceName(String instanceName) throws BusinessObjectException;
    public String getHost() throws BusinessObjectException;
    public void setHost(String host) throws BusinessObjectException;
    /**
     * The port is a String, so a value such as "1433" is passed as text rather than as a number.
     */
    public String getPort() throws BusinessObjectException;
    public void setPort(String port) throws BusinessObjectException;
    public String getUserName() throws BusinessObjectException;
    public void setUserName(String userName) throws BusinessObjectException;
    public String getPassword() throws BusinessObjectException;
    public void setPassword(String password) throws BusinessObjectException;
    /**
     * The minimum and maximum pool sizes are set separately, and nothing in these signatures ties
     * one to the other.
     */
    public int getMinimumConnectionPoolSize() throws BusinessObjectException;
    public void setMinimumConnectionPoolSize(int minimumSize) throws BusinessObjectException;
    public int getMaximumConnectionPoolSize() throws BusinessObjectException;
    public void setMaximumConnectionPoolSize(int maximumSize) throws BusinessObjectException;
    public int getInactivityTimeoutLength() throws BusinessObjectException;
    public void setInactivityTimeoutLength(int timeoutLength) throws BusinessObjectException;
    /**
     * @return the tables and views, as SQLTable objects
     */
    public TypedArrayList getTables() throws BusinessObjectException;
}
