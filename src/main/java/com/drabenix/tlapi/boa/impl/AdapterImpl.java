/*
 * Holds the loaded state of an adapter, copied from an adapter descriptor: class names,
 * description and whether collections are supported. setDataObject fills these fields, and the
 * getters and setters only read or change the copies. Saving, deleting, listing and adding data
 * sources go through the data manager given at construction or set later.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.server.dataobjects.AdapterDescriptor;
import com.drabenix.tlapi.boa.Adapter;
import com.drabenix.tlapi.boa.DataSource;
import com.drabenix.tlapi.boa.NativeDataSource;
import com.drabenix.tlapi.boa.SQLDataSource;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;

/**
 * @see com.drabenix.tlapi.boa.Adapter
 */

public final class AdapterImpl extends AbstractImpl implements Adapter {
	private String m_mainClassName;
	private String m_objectClassName;
	private String m_propertiesClassName;
	private boolean m_collectionSupported;
	
	/**
	 * Constructor
	 * <p>
	 * This is going to be a persistent business object
	 * 
	 * @param adapterId String id of this object.
	 */
	public AdapterImpl(String adapterId, DataManager dataManager){
		super( adapterId, dataManager);
	}
	/**
	 * Retrieves all needed attributes for initialization
	 * from the given adapter descriptor (an empty one if null)
	 */
	public final void setDataObject(Object obj) throws BusinessObjectException  {
		// A null argument is replaced by a fresh descriptor from DataObjectFactory, so the fields
		// take the factory's default values instead of staying unset.
		AdapterDescriptor ad;
		if (obj == null) {
			ad = DataObjectFactory.createAdapterDescriptor();
		} else {
			ad = (AdapterDescriptor) obj;
		}
		m_description = ad.getDescription();
		m_mainClassName = ad.getDataSourceFactory();
		m_objectClassName = ad.getDataSourceDataObject();
		// Collection support is not read from a flag: it is true exactly when the descriptor
		// carries a collection data object.
		m_collectionSupported = ad.getCollectionDataObject() != null;
	}

	public final void update() throws BusinessObjectException {
 		// Both update and delete call the data manager directly, so one must be set before these
 		// calls.
 		getDataManager().saveAdapter();
 	}

	public final void delete() throws BusinessObjectException {
		getDataManager().deleteAdapter();
	}

	public final TypedArrayList getAllDataSources() throws BusinessObjectException {
		// 5: list type of the data sources
		return getDataManager().loadList(5, this);
	}
	
	public final String getMainClassName() {
		return m_mainClassName;
	}

	public final String getPropertiesClassName() {
		return m_propertiesClassName;
	}

	public final String getDataObjectClassName() {
		return m_objectClassName;
	}

	public final void addDataSource(DataSource newDataSource) throws BusinessObjectException {
		((AbstractProxy) newDataSource).setDataManager( getDataManager());
		// The new source gets this adapter's data manager before it is saved, and the cast means
		// it must be an AbstractProxy. A source that is neither native nor SQL is rejected with an
		// exception and is not saved.
		if (newDataSource.isNative()) {
			getDataManager().saveNativeDataSource(this, (NativeDataSource) newDataSource, false);
		} else if (newDataSource.isSQL()) {
			getDataManager().saveSQLDataSource(this, (SQLDataSource) newDataSource, false);
		} else {
			throw new BusinessObjectException("Can only create datasource of sql or native types.");
		}
	}
	
	public final void setMainClassName(String newMainClassName) {
		m_mainClassName = newMainClassName;
	}
	public final void setPropertiesClassName(String newPropertiesClassName) {
		m_propertiesClassName = newPropertiesClassName;
	}
	public final void setDataObjectClassName(String newDataObjectClassName) {
		m_objectClassName = newDataObjectClassName;
	}
	public final DataSource getDataSource(String dataSourceId) {
		return null;
	}
	public boolean isCollectionSupported() throws BusinessObjectException {
		return m_collectionSupported;
	}
}
