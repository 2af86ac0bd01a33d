package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.Adapter;
import com.drabenix.tlapi.boa.DataSource;
import com.drabenix.tlapi.boa.MiscDataSource;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

import java.util.Map;

/**
  * Proxy class for a {@link MiscDataSource}  object.
  */
public final class MiscDataSourceProxy extends DataSourceProxy implements MiscDataSource {

	public MiscDataSourceProxy(String id, Adapter parent) {
		super(id, parent);
		m_parentAdapter = parent;
	}

	/**
	 * BusinessObjectFactory method.
	 * Creates a new MiscDataSource of this Adapter, configured by the given properties.
	 * @param dataSourceId DataSource ID for this DataSource.
	 * @param adapter Parent Adapter of this DataSource.
	 * @param properties the configuration entries of the data source
	 * @return DataSource MiscDataSourceProxy object
	 * @throws BusinessObjectException Failure.
	 */
	public static DataSource createMiscDataSource(String dataSourceId, Adapter adapter, Map properties) throws BusinessObjectException {
		MiscDataSourceProxy dataSource = new MiscDataSourceProxy(dataSourceId, adapter);
		MiscDataSourceImpl impl = new MiscDataSourceImpl(dataSourceId, adapter, null);
		impl.setProperties(properties);
		dataSource.setImpl(impl);
		dataSource.setDataManager(((AbstractBusinessObject)adapter).getDataManager());
		return dataSource;
	}

	/**
	 * {@inheritDoc}
	 */
	public final String buildDataSourceConfiguration() {
		return ((MiscDataSource)getImpl()).buildDataSourceConfiguration();
	}

	/**
	 * {@inheritDoc}
	 * Saves the state of this data source through the DataManager.
	 */
	public final void update() throws BusinessObjectException {
		loadImpl();
		getDataManager().saveMiscDataSource(getParentAdapter(), this, true);
	}
}
