/*
 * Stands in for an SQL data source and forwards every getter and setter to a SQLDataSourceImpl,
 * calling loadImpl before each forward so the implementation is in place when the call reaches it.
 * createSQLDataSource builds a proxy already paired with a fresh implementation that holds a
 * default SQL descriptor, so a new data source answers its getters before anything is saved.
 * update forwards only when an implementation is present. getTables goes straight to the
 * DataManager with the proxy itself.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.Adapter;
import com.drabenix.tlapi.boa.SQLDataSource;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;

/**
  * Proxy class for a {@link SQLDataSource}  object.
  *
 */


public final class SQLDataSourceProxy extends DataSourceProxy implements SQLDataSource {

	/**
	 * Records only the name and parent adapter; no implementation is attached here.
	 */
	public SQLDataSourceProxy(String name, Adapter parent) {
		super(name, parent);
	}

	/**
	 * BusinessObjectFactory method. 
	 * Creates a new SQLDataSource with default values for this SQL Adapter.
	 * @param dataSourceId DataSource ID for this DataSource.
	 * @param adapter Parent Adapter of this DataSource.
	 * @return SQLDataSource SQLDataSourceProxyObject
	 * @throws BusinessObjectException Failure.
	 */
	public static SQLDataSource createSQLDataSource(String dataSourceId, Adapter adapter) throws BusinessObjectException {
		SQLDataSourceProxy dataSource = new SQLDataSourceProxy(dataSourceId, adapter);
		// The inherited m_parentAdapter field is assigned directly as well as through the
		// constructor argument.
		dataSource.m_parentAdapter = adapter;

		// The implementation is built with a null DataManager; the proxy instead receives the
		// adapter's DataManager at the end.
		SQLDataSourceImpl impl = new SQLDataSourceImpl(dataSourceId, adapter, null);
		dataSource.setImpl(impl);

		// A fresh default SQL descriptor gives the implementation non-null instance data, so its
		// getters return values instead of throwing the not-loaded exception.
		impl.setDataObject(DataObjectFactory.createSQLDatasourceDescriptor());
		// Casts the adapter to AbstractBusinessObject to reach its DataManager, so the adapter
		// must be of that type or a ClassCastException is thrown.
		dataSource.setDataManager(((AbstractBusinessObject)adapter).getDataManager());
		return dataSource;
	}
	   
	
// implement DataSource methods
    
    /**
     * {@inheritDoc}
     */
    public final String getSQLType() throws BusinessObjectException {
		// loadImpl runs before the cast so that getImpl returns the SQLDataSourceImpl the call is
		// forwarded to; a BusinessObjectException from either step passes to the caller.
		loadImpl();
		return ((SQLDataSourceImpl)getImpl()).getSQLType();
    }
	 
    /**
     * {@inheritDoc}
     */
    public final String getDatabaseInstanceName() throws BusinessObjectException {
    	loadImpl();
    	return ((SQLDataSourceImpl)getImpl()).getDatabaseInstanceName();
    }
    
    /**
     * {@inheritDoc}
     */
    public final String getHost() throws BusinessObjectException {
    	loadImpl();
    	return ((SQLDataSourceImpl)getImpl()).getHost();
    }
    
    /**
     * {@inheritDoc}
     */
    public final String getPort() throws BusinessObjectException {
    	loadImpl();
    	return ((SQLDataSourceImpl)getImpl()).getPort();
    }
    
    /**
     * {@inheritDoc}
     */
    public final String getUserName() throws BusinessObjectException {
    	loadImpl();
    	return((SQLDataSourceImpl)getImpl()).getUserName();
    }
    
    /**
     * {@inheritDoc}
     */
    public final String getPassword() throws BusinessObjectException {
    	loadImpl();
    	return ((SQLDataSourceImpl)getImpl()).getPassword();
    }

    /**
     * {@inheritDoc}
     */
    public final int getMinimumConnectionPoolSize() throws BusinessObjectException {
    	loadImpl();
    	return ((SQLDataSourceImpl)getImpl()).getMinimumConnectionPoolSize();
    }

    /**
     * {@inheritDoc}
     */
    public final int getMaximumConnectionPoolSize() throws BusinessObjectException {
    	loadImpl();
    	return ((SQLDataSourceImpl)getImpl()).getMaximumConnectionPoolSize();
    }
    /**
     * {@inheritDoc}
     */
    public final int getInactivityTimeoutLength() throws BusinessObjectException {
    	loadImpl();
    	return ((SQLDataSourceImpl)getImpl()).getInactivityTimeoutLength();
    }

	    
    // implement SQLDataSource methods
    
     /**
      * {@inheritDoc}
      */
     public final void setSQLType(String type) throws BusinessObjectException {
     	// The forwarded setters change only the implementation's in-memory data; nothing is saved
     	// until update is called.
     	loadImpl();
     	((SQLDataSourceImpl)getImpl()).setSQLType(type);
    }
        
    /**
     * {@inheritDoc}
     */
    public final void setDatabaseInstanceName(String instanceName) throws BusinessObjectException {
    	loadImpl();
    	((SQLDataSourceImpl)getImpl()).setDatabaseInstanceName(instanceName);
    }

    /**
     * {@inheritDoc}
     */
    public final void setHost(String host) throws BusinessObjectException {
    	loadImpl();
    	((SQLDataSourceImpl)getImpl()).setHost(host);
    }

    /**
     * {@inheritDoc}
     */
    public final void setPort(String port) throws BusinessObjectException {
    	loadImpl();
    	((SQLDataSourceImpl)getImpl()).setPort(port);
    }
    
    /**
     * {@inheritDoc}
     */
    public final void setUserName(String userName) throws BusinessObjectException {
    	loadImpl();
    	((SQLDataSourceImpl)getImpl()).setUserName(userName);
    }

    /**
     * {@inheritDoc}
     */
   public final void setPassword(String password) throws BusinessObjectException {
   		loadImpl();
   		((SQLDataSourceImpl)getImpl()).setPassword(password);
   }
    
	/**
	 * {@inheritDoc}
	 */
   public final void setMinimumConnectionPoolSize(int minimumSize) throws BusinessObjectException {
   		loadImpl();
   		((SQLDataSourceImpl)getImpl()).setMinimumConnectionPoolSize(minimumSize);
   }

	/**
	 * {@inheritDoc}
	 */
   public final void setMaximumConnectionPoolSize(int maximumSize) throws BusinessObjectException {
   	   loadImpl();
   	   ((SQLDataSourceImpl)getImpl()).setMaximumConnectionPoolSize(maximumSize);
   }

	/**
	 * {@inheritDoc}
	 */    
   public final void setInactivityTimeoutLength(int timeoutLength) throws BusinessObjectException {
	   // Like the other int setters, the value reaches the implementation unchanged, without
	   // conversion or range check here.
	   loadImpl();
	   ((SQLDataSourceImpl)getImpl()).setInactivityTimeoutLength(timeoutLength);
   	}

    // implement DataSource methods
    
    /**
     * {@inheritDoc}
     */
    public final void update() throws BusinessObjectException {
    	// With no implementation attached there is nothing to save, so the call does nothing
    	// instead of loading one first.
    	if (getImpl() != null) {
    		((SQLDataSource)getImpl()).update();
    	}
    }

    /**
     * {@inheritDoc}
     */
    public final TypedArrayList getTables() throws BusinessObjectException {
    	// Passes the proxy, not the implementation, to the DataManager, and does not call loadImpl
    	// first.
    	return this.getDataManager().getSQLTables(this);
    }    
}
