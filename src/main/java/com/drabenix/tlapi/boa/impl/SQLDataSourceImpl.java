/*
 * Holds the connection settings of one SQL data source (database type, instance name, host, port,
 * user, password, pool limits and inactivity timeout) inside a DatasourceDescriptor's
 * SQLDatasourceInstanceData and exposes them as typed getters and setters. setDataObject must run
 * first: it installs the descriptor, or a fresh default one when given null, in the superclass and
 * caches its instance data in m_instanceData. Getters throw BusinessObjectException while that
 * cache is null; setters write straight into it. update and getTables hand this object to the
 * DataManager to persist it or list its tables.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.server.dataobjects.DatasourceDescriptor;
import com.drabenix.server.dataobjects.sql.SQLDatasourceInstanceData;
import com.drabenix.server.dataobjects.sql.types.DatabaseTypeType;
import com.drabenix.tlapi.boa.Adapter;
import com.drabenix.tlapi.boa.SQLDataSource;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;

/**
  * The native implementation class for a {@link SQLDataSource}  object.
  */

public final class SQLDataSourceImpl extends DataSourceImpl implements SQLDataSource {
	/** 
	 * The instance data for this SQLDataSource - redundant pointer to {@link #getDataObject()}. 
	 **/
	private SQLDatasourceInstanceData m_instanceData;
	
	/**
	 * Passes null for the two trailing superclass arguments; m_instanceData stays null until
	 * setDataObject is called.
	 */
	public SQLDataSourceImpl(String name, Adapter adapter, DataManager dataManager) {
		super(name, adapter, dataManager, null, null);
	}
	
    // implement SQLDataSource methods
    
    /**
     * {@inheritDoc}
     */
    public final String getSQLType() throws BusinessObjectException {
    	// Null here means setDataObject has not run yet, so each getter reports the unloaded state
    	// instead of returning a default value.
    	if (m_instanceData != null) {
    		// Returns the enum's string form, the same form that setSQLType compares its argument
    		// against.
    		return m_instanceData.getDatabaseType().toString();
    	} 
	throw new BusinessObjectException("DataSource data has not been properly loaded");
    }
    	
    /**
     * {@inheritDoc}
     */
    public final String getDatabaseInstanceName() throws BusinessObjectException {
    	if (m_instanceData != null) {
    		return m_instanceData.getDatabaseInstanceName();
    	}
    	throw new BusinessObjectException("DataSource data has not been properly loaded");
    }

    /**
     * {@inheritDoc}
     */
    public final String getHost() throws BusinessObjectException {
    	if (m_instanceData != null) {
    		return m_instanceData.getDatabaseHost();
    	}
		throw new BusinessObjectException("DataSource data has not been properly loaded");
    }

    /**
     * {@inheritDoc}
     */    
    public final String getPort() throws BusinessObjectException {
    	if (m_instanceData != null) {
    		// The port is stored as an int and turned into text here; for example 5000 becomes
    		// "5000".
    		return Integer.toString(m_instanceData.getDatabasePort());
    	}
		throw new BusinessObjectException("DataSource data has not been properly loaded");
    }
    
    /**
     * {@inheritDoc}
     */
    public final String getUserName() throws BusinessObjectException {
    	if (m_instanceData != null) {
    		return m_instanceData.getUserName();
    	} 
		throw new BusinessObjectException("DataSource data has not been properly loaded");
    }

    /**
     * {@inheritDoc}
     */
    public final String getPassword() throws BusinessObjectException {
    	if (m_instanceData != null) {
    		return m_instanceData.getPassword();
    	}
    	throw new BusinessObjectException("DataSource data has not been properly loaded");
    }
    
    /**
     * {@inheritDoc}
     */
	public final int getMinimumConnectionPoolSize() throws BusinessObjectException {
		if (m_instanceData != null) {
			return m_instanceData.getMinimumConnections();
		}
		throw new BusinessObjectException("DataSource data has not been properly loaded");
	}

    /**
     * {@inheritDoc}
     */
	public final int getMaximumConnectionPoolSize() throws BusinessObjectException {
		if (m_instanceData != null) {
			return m_instanceData.getMaximumConnections();
		}
		throw new BusinessObjectException("DataSource data has not been properly loaded");
	}

    /**
     * {@inheritDoc}
     */
	public final int getInactivityTimeoutLength() throws BusinessObjectException {
		if (m_instanceData != null) {
			return m_instanceData.getInactivityTimeout();
		}
		throw new BusinessObjectException("DataSource data has not been properly loaded");
	}

	// overriding BasicBO methods
	
	/**
	 * {@inheritDoc}.
	 */
	public final void setDataObject(Object dataObject) throws BusinessObjectException {
		DatasourceDescriptor descriptor;
		// A null argument is replaced with a new default SQL descriptor, so m_instanceData ends up
		// set either way.
		if (dataObject != null) {
			descriptor = (DatasourceDescriptor)dataObject;
		} else {
			descriptor = DataObjectFactory.createSQLDatasourceDescriptor();			
		}
		super.setDataObject(descriptor);
		// Caches the descriptor's instance data after the superclass has taken the descriptor, so
		// both refer to the same data; instance data of another class fails here with
		// ClassCastException.
		m_instanceData = (SQLDatasourceInstanceData)descriptor.getInstanceData();
	}

	// implement SQLDataSource methods
    
     // modifies the dataSource's SQLType in memory
     // Only ORACLE, SQLSERVER, DB2 and MYSQL are recognized; other values are ignored.
     public final void setSQLType(String type) {
		// Compares against each enum's toString; for example a string equal to
		// DatabaseTypeType.DB2.toString() sets DB2, while an unmatched string leaves the current
		// type unchanged. A null type throws NullPointerException at the first equals.
		if (type.equals(DatabaseTypeType.ORACLE.toString())) {
			m_instanceData.setDatabaseType(DatabaseTypeType.ORACLE);
		} else if  (type.equals(DatabaseTypeType.SQLSERVER.toString())) {
			m_instanceData.setDatabaseType(DatabaseTypeType.SQLSERVER);
		} else if (type.equals(DatabaseTypeType.DB2.toString())) {
			m_instanceData.setDatabaseType(DatabaseTypeType.DB2);
		} else if (type.equals(DatabaseTypeType.MYSQL.toString())) {
			m_instanceData.setDatabaseType(DatabaseTypeType.MYSQL);
		}
    }
        
    /**
     * {@inheritDoc}
     */
    public final void setDatabaseInstanceName(String instanceName)  {
    	// Like the other setters, this assumes setDataObject has already filled m_instanceData; it
    	// changes only the in-memory instance data, and update is what passes that data to the
    	// DataManager.
    	m_instanceData.setDatabaseInstanceName(instanceName);
    }

    /**
     * {@inheritDoc}
     */
    public final void setHost(String host) {
    	m_instanceData.setDatabaseHost(host);
    }

    /**
     * {@inheritDoc}
     */
    public final void setPort(String port) throws BusinessObjectException {
    	try {
    		// Parses the text as a decimal int, so "5000" is stored as 5000; text such as "50a0"
    		// or an empty string becomes a BusinessObjectException.
    		m_instanceData.setDatabasePort(Integer.parseInt(port));
     	} catch (NumberFormatException e) {
     		throw new BusinessObjectException("Argument must be a string representation of an int");
     	}
    }
    
    /**
     * {@inheritDoc}
     */
    public final void setUserName(String userName) {
    	m_instanceData.setUserName(userName);
    }

    /**
     * {@inheritDoc}
     */       
   public final void setPassword(String password) {
   	m_instanceData.setPassword(password);
   }
    
	/**
	 * {@inheritDoc}
	 */    
   public final void setMinimumConnectionPoolSize(int minimumSize) throws BusinessObjectException {
	   try {
		   // Stored as given; this method does not compare it with anything else, such as the
		   // maximum pool size.
		   m_instanceData.setMinimumConnections(minimumSize);
	   } catch (NumberFormatException e) {
		   throw new BusinessObjectException("Argument must be a string representation of an int");
	   }
   }

	/**
	 * {@inheritDoc}
	 */    
   public final void setMaximumConnectionPoolSize(int maximumSize) throws BusinessObjectException {
	   try { 
		   m_instanceData.setMaximumConnections(maximumSize);
	   } catch (NumberFormatException e) {
		   throw new BusinessObjectException("Argument must be a string representation of an int");
	   }

   }

	/**
	 * {@inheritDoc}
	 */    
   public final void setInactivityTimeoutLength(int timeoutLength) throws BusinessObjectException {
	   try {
		   m_instanceData.setInactivityTimeout(timeoutLength);
	   } catch (NumberFormatException e) {
		   throw new BusinessObjectException("Argument must be a string representation of an int");
	   }

   }

   // implement DataSource methods
    
    /**
     * {@inheritDoc}
     * Saves the state of this data source through the DataManager.
     */
    public final void update() throws BusinessObjectException {
    	// Hands this object and its parent adapter to the DataManager for saving.
    	getDataManager().saveSQLDataSource(getParentAdapter(), this, true);
    }

    /**
     * {@inheritDoc}
     */
    public final TypedArrayList getTables() throws BusinessObjectException {
    	// The table list comes from the DataManager, which receives this data source to look them
    	// up.
    	return getDataManager().getSQLTables(this);
    }    

}
