/*
 * Binds one configuration entry to its place in a settings tree and writes property edits back.
 * setDataObject reads the id as root.configurable.instance and walks the tree to find the matching
 * Instance. update then replaces that instance's properties with the current Properties and saves
 * through the data manager, so setDataObject must find a match before update runs.
 */
package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.Configuration;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.config.dataobject.Configurable;
import com.drabenix.util.config.dataobject.ConfigurationSettings;
import com.drabenix.util.config.dataobject.Instance;
import com.drabenix.util.config.dataobject.Property;
import com.drabenix.util.config.dataobject.Root;

import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * <p>
 * Title: ConfigurationImpl
 * </p>
 * <p>
 * Description: Manages Configuration implementation.
 * </p>
 */
public final class ConfigurationImpl extends AbstractImpl implements Configuration
{
	/**
	 * The whole settings tree, returned unchanged by getDataObject; m_instance points to one node
	 * inside it.
	 */
	private ConfigurationSettings m_configurationSettings;
	private Instance m_instance;
	private Properties m_properties;
	private Configurable m_configurationOwner;

	public ConfigurationImpl(final String id, final DataManager manager)
	{
		super(id, manager);
	}

	public final void setDataObject(final Object dataObject)
	{
		m_configurationSettings = (ConfigurationSettings) dataObject;
		Root curRoot;
		final Root[] roots = m_configurationSettings.getRoot();

		int rootLen = roots.length;
		int j, k;
		String id = getId();
		//getId format : <root>.<configurable>.<instance>
		StringTokenizer st = new StringTokenizer(id, ".");
		// An id with fewer than three dot-separated parts makes nextToken throw
		// NoSuchElementException, and parts after the third are ignored.
		String root = st.nextToken();
		String configurableName = st.nextToken();
		String instanceName = st.nextToken();

		// Matches are case-insensitive at every level; for id "A.b.C" a root "a", configurable "B"
		// and instance "c" match, and the first matching instance is kept.
		for (int i = 0; i < rootLen; i++)
		{
			curRoot = (Root) roots[i];
			id = curRoot.getId();
			if (id.equalsIgnoreCase(root))
			{
				final Configurable[] conf = curRoot.getConfigurable();
				final int confLen = conf.length;
				for (j = 0; j < confLen; j++)
				{
					Configurable curConf = conf[j];
					id = curConf.getId();
					if (id.equalsIgnoreCase(configurableName))
					{
						final Instance[] instances = curConf.getInstance();
						final int instanceLen = instances.length;
						for (k = 0; k < instanceLen; k++)
						{
							Instance curInstance = instances[k];
							id = curInstance.getId();
							if (id.equalsIgnoreCase(instanceName))
							{
								m_instance = curInstance;
								// If nothing matches, m_instance keeps its earlier value, which is
								// null on a fresh object.
								return;
							}
						}
					}
				}
			}
		}

	}

	public final Object getDataObject()
	{
		return m_configurationSettings;
	}

	public final void update() throws BusinessObjectException
	{

		// Existing properties are cleared first, so a null m_properties leaves the instance with
		// no properties at all.
		m_instance.clearProperty();
		Property prop;
		if (m_properties != null)
		{
			// propertyNames also lists keys from the Properties defaults, so default values are
			// written out too.
			Enumeration propNames = m_properties.propertyNames();
			String propName;
			String propValue;
			while (propNames.hasMoreElements())
			{
				propName = (String) propNames.nextElement();
				propValue = (String) m_properties.getProperty(propName);
				prop = new Property();
				prop.setName(propName);
				prop.setValue(propValue);
				m_instance.addProperty(prop);
			}
		}

		getDataManager().saveConfiguration(this);
	}

	public final void delete()
	{
		throw new UnsupportedOperationException("Error: This functionality is currently not supported.");
	}

	public final Properties getProperties()
	{
		return m_properties;
	}

	public final void setProperties(final Properties properties)
	{
		m_properties = properties;
	}
}
