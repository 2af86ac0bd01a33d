package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.Configuration;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

import java.util.Properties;

/**
 * <p>
 * Title: ConfigurationProxy
 * </p>
 * <p>
 * Description: Manages Configuration proxy implementation.
 *
 */
public final class ConfigurationProxy extends AbstractProxy implements Configuration
{

	/**
	 * Wraps an implementation supplied at construction, so there is nothing to load later.
	 */
	public ConfigurationProxy(final String configName, final ConfigurationImpl impl)
	{
		super(configName);
		setImpl(impl);
	}

	/**
	 * Empty because the implementation is always set in the constructor.
	 */
	protected final void loadImpl()
	{
	}

	public final void update() throws BusinessObjectException
	{
		loadImpl();
		((Configuration)getImpl()).update();
	}

	public final void delete()
	{
		throw new UnsupportedOperationException("Configuration data cannot be deleted");
	}

	/**
	 * Ignores the description; configurations keep none.
	 */
	public final void setDescription(String description) throws BusinessObjectException
	{
		return;
	}

	/**
	 * Reads and writes pass straight through, and edits persist only when update is called.
	 */
	public final Properties getProperties()
	{
		return ((Configuration)getImpl()).getProperties();
	}

	public final void setProperties(final Properties properties)
	{
		((Configuration)getImpl()).setProperties(properties);
	}

}
