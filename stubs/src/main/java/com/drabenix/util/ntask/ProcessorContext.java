// Stand-in for the product's processor settings (outside library): pool sizes, idle time, thread kind and logging.
package com.drabenix.util.ntask;

public interface ProcessorContext {
    int getMaximumPoolSize();

    int getMinimumPoolSize();

    /** Milliseconds an idle thread is kept. */
    long getMaximumIdleTime();

    void logInfo(Object source, String message);

    void logException(Exception exception, String message);

    boolean isDaemon();
}
