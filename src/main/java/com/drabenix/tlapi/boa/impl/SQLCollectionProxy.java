package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.DataSource;
import com.drabenix.tlapi.boa.Database;
import com.drabenix.tlapi.boa.SQLCollection;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

/**
 * BusinessObject that represents an SQL collection. This class implements the SQLCollection interface.
 */


public final class SQLCollectionProxy extends CollectionProxy implements SQLCollection {
	
	/**
	 * Creates a new non-native SQLCollection with the specified id, database and data source.
	 * @param collectionId The id of the new Collection.
	 * @param parentDatabase The Database in which the new Collection is to be created.
	 * @param parentDataSource The DataSource of the new Collection.
	 * @throws BusinessObjectException Thrown if the BusinessObject cannot be created for some reason.
	 */
	public static SQLCollection createSQLCollection(String collectionId, Database parentDatabase, DataSource parentDataSource) throws BusinessObjectException {
		// Passing false creates a non-native collection. The cast requires createCollection to
		// return an SQLCollectionProxy, otherwise it throws ClassCastException.
		return (SQLCollectionProxy)CollectionProxy.createCollection(collectionId, parentDatabase, parentDataSource, false);
	}

	/**
	 * Constructs a new SQLCollectionProxy.
	 * @param collectionId The id of this SQLCollection
	 * @param parentDatabase The database in which this SQLCollectionProxy is contained.
	 * @param impl The implementation of this SQLCollection.
	 */
	public SQLCollectionProxy(String collectionId, Database parentDatabase, AbstractImpl impl) {
		super(collectionId, parentDatabase);
		// The impl is attached here, but every accessor still calls loadImpl before using it.
		setImpl(impl);
	}

	// implement Collection interface methods
	
	/**
	 * {@inheritDoc}
	 * Always false for SQL collections.
	 */
	public final boolean isNative() {
		// The value is fixed, so no impl load is needed.
		return false;
	}

	// implemented SQLCollection interface methods

	/**
	 * {@inheritDoc}
	 */

	public final void setPrimaryKeys(String[] keys) throws BusinessObjectException {
		// loadImpl runs before getImpl so the impl is present. An impl that is not an
		// SQLCollectionImpl throws ClassCastException.
		loadImpl();
		((SQLCollectionImpl)getImpl()).setPrimaryKeys(keys);
	}

	/**
	 * {@inheritDoc}
	 */

	public final String[] getPrimaryKeys() throws BusinessObjectException {
		loadImpl();
		return ((SQLCollectionImpl)getImpl()).getPrimaryKeys();
	}

	/**
	 * {@inheritDoc}
	 */

	public final void setTableName(String name) throws BusinessObjectException {
		loadImpl();
		((SQLCollectionImpl)getImpl()).setTableName(name);
	}

	/**
	 * {@inheritDoc}
	 */

	public final String getTableName() throws BusinessObjectException {
		loadImpl();
		return ((SQLCollectionImpl)getImpl()).getTableName();
	}	

	public String getTableSchemaName() throws BusinessObjectException {
		loadImpl();
		return ((SQLCollectionImpl)getImpl()).getTableSchemaName();
	}	

	/**
	 * {@inheritDoc}
	 */

	public void setTableSchemaName(String name) throws BusinessObjectException {
		loadImpl();
		((SQLCollectionImpl)getImpl()).setTableSchemaName(name);
	}	
	

}
