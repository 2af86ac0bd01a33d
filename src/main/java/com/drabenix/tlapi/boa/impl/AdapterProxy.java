/*
 * Stands in for an adapter by id and loads its AdapterImpl from the data manager only when a
 * property is first needed. Most accessors call loadImpl and then delegate to the cached
 * implementation. getAllDataSources and getDataSource work from the proxy alone, and addDataSource
 * delegates only when an implementation is already loaded. A data manager must be set before any
 * call that loads, because loadImpl asks it for the adapter.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.Adapter;
import com.drabenix.tlapi.boa.DataSource;
import com.drabenix.tlapi.boa.MiscDataSource;
import com.drabenix.tlapi.boa.NativeDataSource;
import com.drabenix.tlapi.boa.SQLDataSource;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;

/**
 * @see com.drabenix.tlapi.boa.Adapter
 */

public final class AdapterProxy extends AbstractProxy implements Adapter {
	/**
	 * Constructor
	 */
	public AdapterProxy(String adapterId) {
		super( adapterId);
	}

	/**
	 * Create a new instance of an Adapter.
	 */
	public static Adapter createAdapter(String adapterId) throws BusinessObjectException {
		AdapterProxy adapter = new AdapterProxy( adapterId);
	
		// The new proxy has no data manager yet, so the implementation receives null; a later
		// setDataManager on the proxy passes the manager on to the implementation. The empty
		// descriptor gives the new adapter default values without any load.
		AdapterImpl impl = new AdapterImpl(adapterId, adapter.getDataManager());
		adapter.setImpl(impl);
		impl.setDataObject ( DataObjectFactory.createAdapterDescriptor() );
		
		return adapter;
	}

	/**
	 * Load the adapter implementation if not loaded yet
	 */
	protected final void loadImpl() throws BusinessObjectException {
		// Loading happens only while no implementation is cached; later calls reuse it until
		// refresh clears it and loads again.
		if (getImpl() == null) {
			m_impl = (AdapterImpl) getDataManager().loadAdapter(getId());
		}
	}

 	public final void update() throws BusinessObjectException {
 		loadImpl();
 		((Adapter) getImpl()).update(); 
 	}

	public final void delete() throws BusinessObjectException {
 		loadImpl();
 		((Adapter) getImpl()).delete();
	}

	public final TypedArrayList getAllDataSources() throws BusinessObjectException {
		// 5: list type of the data sources
		return getDataManager().loadList(5, this);
	}

	public final String getMainClassName() throws BusinessObjectException {
 		loadImpl(); return ((Adapter) getImpl()).getMainClassName();
	}

	public final String getPropertiesClassName() throws BusinessObjectException {
 		loadImpl(); return ((Adapter) getImpl()).getPropertiesClassName();
	}

	public final String getDataObjectClassName() throws BusinessObjectException {
 		loadImpl(); return ((Adapter) getImpl()).getDataObjectClassName();
	}

	public final void addDataSource(DataSource newDataSource) throws BusinessObjectException {
		((AbstractProxy) newDataSource).setDataManager( getDataManager());
		// When an implementation is loaded, a source that is neither native nor SQL is rejected
		// there with an exception. When none is loaded, such a source is saved here as a misc data
		// source.
		if (getImpl() != null) {
	 		((Adapter) getImpl()).addDataSource(newDataSource); 
		} else {  // No adapter implementation loaded => save the data source directly
			if (newDataSource.isNative()) {
				getDataManager().saveNativeDataSource(this, (NativeDataSource) newDataSource, false);
			} else if (newDataSource.isSQL()) {
				getDataManager().saveSQLDataSource(this, (SQLDataSource) newDataSource, false);
			} else {
				getDataManager().saveMiscDataSource(this, (MiscDataSource) newDataSource, false);
			}
		}
	}

	public final void setMainClassName(String newMainClassName) throws BusinessObjectException {
 		loadImpl(); 
 		((Adapter) getImpl()).setMainClassName(newMainClassName);
	}
	public final void setPropertiesClassName(String newPropertiesClassName) throws BusinessObjectException {
 		loadImpl(); 
 		((Adapter) getImpl()).setPropertiesClassName(newPropertiesClassName);
	}
	public final void setDataObjectClassName(String newDataObjectClassName) throws BusinessObjectException {
 		loadImpl(); 
 		((Adapter) getImpl()).setDataObjectClassName(newDataObjectClassName);
	}
	public final DataSource getDataSource(String dataSourceId) {
		DataSourceProxy proxy;
		// The proxy type depends only on this adapter's id, compared without regard to case. An
		// adapter with the id "native" yields a NativeDataSourceProxy, and any other id yields an
		// SQLDataSourceProxy. Nothing is loaded in either case.
		if ( this.getId().equalsIgnoreCase("Native")) {
			proxy = new NativeDataSourceProxy( dataSourceId, this);
		} else {
			proxy = new SQLDataSourceProxy( dataSourceId, this);
		}
		proxy.setDataManager ( getDataManager());
		return proxy;
	}
	public final void setDescription(String newDescription) throws BusinessObjectException {
 		loadImpl(); 
 		getImpl().setDescription(newDescription);
	}
	public boolean isCollectionSupported() throws BusinessObjectException {
		loadImpl();
		return ((AdapterImpl) getImpl()).isCollectionSupported();
	}
}
