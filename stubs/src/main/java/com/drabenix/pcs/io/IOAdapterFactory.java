// Stand-in for the product's persistent-storage library (pcs.io): the one factory that makes named IO adapters.
package com.drabenix.pcs.io;

import java.util.HashSet;
import java.util.Set;

public final class IOAdapterFactory {
    private static IOAdapterFactory s_instance;

    private final IOAdapterFactoryContext m_context;
    private final Set<String> m_names = new HashSet<String>();

    private IOAdapterFactory(IOAdapterFactoryContext context) {
        m_context = context;
    }

    public static synchronized IOAdapterFactory getInstance() {
        if (s_instance == null) {
            throw new IllegalStateException("No IO adapter factory has been created.");
        }
        return s_instance;
    }

    public static synchronized IOAdapterFactory createInstance(IOAdapterFactoryContext context) throws IOAdapterException {
        if (s_instance != null) {
            throw new IllegalStateException("The IO adapter factory already exists.");
        }
        s_instance = new IOAdapterFactory(context);
        return s_instance;
    }

    /** Makes an adapter of the named class, whose constructor takes (String name, IOAdapterContext). */
    public IOAdapter createIOAdapter(String uniqueName, String implClassName, IOAdapterContext context) throws IOAdapterException {
        synchronized (m_names) {
            if (!m_names.add(uniqueName)) {
                throw new IODuplicateKeyException("An IO adapter named " + uniqueName + " exists already.");
            }
        }
        try {
            Class<?> c = Class.forName(implClassName, true, IOAdapterFactory.class.getClassLoader());
            IOAdapter adapter = (IOAdapter) c.getConstructor(String.class, IOAdapterContext.class).newInstance(uniqueName, context);
            m_context.logInfo(this, "Created IO adapter " + uniqueName);
            return adapter;
        } catch (Exception e) {
            synchronized (m_names) {
                m_names.remove(uniqueName);
            }
            m_context.logException(this, e);
            throw new IOCreateException("Cannot create IO adapter " + uniqueName + " of " + implClassName, e);
        }
    }
}
