package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.Adapter;
import com.drabenix.tlapi.boa.MiscDataSource;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
  * The implementation class for a {@link MiscDataSource}  object: a data source
  * whose configuration is a plain set of named entries.
  */
public final class MiscDataSourceImpl extends DataSourceImpl implements MiscDataSource {

	private final Map m_properties = new TreeMap();

	public MiscDataSourceImpl(String id, Adapter adapter, DataManager dataManager) {
		super(id, adapter, dataManager, null, null);
	}

	/**
	 * Replaces the configuration entries; a null map leaves none.
	 */
	final void setProperties(Map properties) {
		m_properties.clear();
		if (properties != null) {
			m_properties.putAll(properties);
		}
	}

	/**
	 * {@inheritDoc}
	 * One element per entry, named by its key, inside an instance-data element.
	 */
	public final String buildDataSourceConfiguration() {
		StringBuffer config = new StringBuffer("<instance-data>");
		for (Iterator it = m_properties.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			String name = String.valueOf(entry.getKey());
			config.append('<').append(name).append('>');
			config.append(escape(String.valueOf(entry.getValue())));
			config.append("</").append(name).append('>');
		}
		return config.append("</instance-data>").toString();
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * {@inheritDoc}
	 * Saves the state of this data source through the DataManager.
	 */
	public final void update() throws BusinessObjectException {
		getDataManager().saveMiscDataSource(getParentAdapter(), this, true);
	}
}
