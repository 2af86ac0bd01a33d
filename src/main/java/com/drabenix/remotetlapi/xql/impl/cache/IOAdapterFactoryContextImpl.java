/*
 * Supplies an IOAdapterFactoryContext whose close, logInfo and logException do nothing, so
 * messages and exceptions passed to it are dropped; StreamListenerIOAdapterImpl hands it to
 * IOAdapterFactory.createInstance when no factory can be obtained.
 */
package com.drabenix.remotetlapi.xql.impl.cache;

import com.drabenix.pcs.io.IOAdapterFactoryContext;

 final class IOAdapterFactoryContextImpl implements IOAdapterFactoryContext
{
    /**
     * @see com.drabenix.pcs.io.IOAdapterFactoryContext#close()
     */
    public final void close()
    {
    }

    /**
     * @see com.drabenix.pcs.io.IOAdapterFactoryContext#logInfo(Object, String)
     */
    public final void logInfo(Object sourceObject, String message)
    {
    }

    /**
     * @see com.drabenix.pcs.io.IOAdapterFactoryContext#logException(Object, Exception)
     */
    public final void logException(Object sourceObject, Exception exception)
    {
    }
}
