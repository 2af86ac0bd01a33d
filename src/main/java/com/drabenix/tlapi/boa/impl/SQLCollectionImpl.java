package com.drabenix.tlapi.boa.impl;

import com.drabenix.server.dataobjects.CollectionDescriptor;
import com.drabenix.server.dataobjects.sql.SQLStorageData;
import com.drabenix.server.dataobjects.sql.TableName;
import com.drabenix.tlapi.boa.Database;
import com.drabenix.tlapi.boa.SQLCollection;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

/**
 * Implements all methods of {@link SQLCollection}  interface.
 */

public final class SQLCollectionImpl extends CollectionImpl implements SQLCollection {

	/**
	 * Constructs a new SQLCollectionImpl object.
	 * @param collectionId The id of this collection.
	 * @param parentDatabase The Database that is the parent of this collection.
	 * @param dataManager The DataManager used by this collection.
	 */
	public SQLCollectionImpl(String collectionId, Database parentDatabase, DataManager dataManager) {
		super(collectionId, parentDatabase, dataManager);
	}

	// implement Collection interface methods
	
	/**
	 * {@inheritDoc}
	 * Won't ever be a native collection
	 */
	public final boolean isNative() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 * Doesn't do anything yet
	 */
	public final void update() throws BusinessObjectException {
	}

	// overriding BasicBO methods
	
	/**
	 * {@inheritDoc}
	 */
	public final void setDataObject(Object dataObject) throws BusinessObjectException {
		super.setDataObject(dataObject);
		// With a null data object, this collection gets a new SQL collection descriptor, so
		// m_descriptor is not left null.
		if (dataObject == null) {
			m_descriptor = DataObjectFactory.createSQLCollectionDescriptor();
		} else {
			m_descriptor = (CollectionDescriptor)dataObject;
			super.setDataObject(dataObject);
		}

	}

	// implement SQLCollection methods
	
	/**
	 * {@inheritDoc}
	 */
	public final void setPrimaryKeys(String[] keys) {
		// Each key goes to addColumn in array order. A null array throws NullPointerException.
		for (int i = 0; i < keys.length; i++) {
			((SQLStorageData)m_descriptor.getStorageData()).getPrimaryKeys().addColumn(keys[i]);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public final String[] getPrimaryKeys() {
		// Copies the column names into a new array, so later changes to the storage data do not
		// affect it. No key columns gives an empty array.
		SQLStorageData storageData = (SQLStorageData)m_descriptor.getStorageData();
		String[] retVal = new String[storageData.getPrimaryKeys().getColumnCount()];
		for (int i = 0; i < retVal.length; i++) {
			retVal[i] = storageData.getPrimaryKeys().getColumn(i);
		}
		return retVal;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public final void setTableName(String name) {
		// A new TableName is built on every call. A schema set on the previous TableName is not
		// copied over, so call setTableSchemaName after this.
		TableName tableName = new TableName();
		tableName.setContent(name);
		((SQLStorageData)m_descriptor.getStorageData()).setTableName(tableName);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public final String getTableName() {
		// All accessors cast the storage data to SQLStorageData. Any other storage type throws
		// ClassCastException.
		return ((SQLStorageData)m_descriptor.getStorageData()).getTableName().getContent();
	}	

	public String getTableSchemaName() {
		return ((SQLStorageData)m_descriptor.getStorageData()).getTableName().getTableSchema();
	}	

	/**
	 * {@inheritDoc}
	 */
	public void setTableSchemaName(String name) {
		((SQLStorageData)m_descriptor.getStorageData()).getTableName().setTableSchema(name);
	}	
	
	// member variables
	private CollectionDescriptor m_descriptor;
}
