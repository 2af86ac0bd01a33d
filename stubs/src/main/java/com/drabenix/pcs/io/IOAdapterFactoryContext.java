// Stand-in for the product's persistent-storage library (pcs.io): the host side of the IO adapter factory.
package com.drabenix.pcs.io;

public interface IOAdapterFactoryContext {
    void logInfo(Object sourceObject, String message);

    void logException(Object sourceObject, Exception exception);
}
