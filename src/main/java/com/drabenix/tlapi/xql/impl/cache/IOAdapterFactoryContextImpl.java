package com.drabenix.tlapi.xql.impl.cache;

import com.drabenix.pcs.io.IOAdapterFactoryContext;

/**
 * This class provides a default implementation of an <code>IOAdapterFactoryContext</code>.
 * @see IOAdapterFactoryContext
 */
final  class IOAdapterFactoryContextImpl implements IOAdapterFactoryContext
{
	/**
	 * This method is not implemented.
	 */
	public final void close()
	{
	}


	/*
	 * @see IOAdapterFactoryContext#logInfo(Object, String)
	 */
	public final void logInfo(Object sourceObject, String message)
	{
	}


	/*
	 * @see IOAdapterFactoryContext#logException(Object, Exception)
	 */
	public final void logException(Object sourceObject, Exception exception)
	{
	}

} // IOAdapterFactoryContextImpl
