// Stand-in for the product's processor settings (outside library): pool size, idle time, thread kind and logging.
package com.drabenix.util.ntask;

public interface ProcessorContext {
    int getMaximumPoolSize();

    /** Milliseconds an idle thread is kept. */
    long getMaximumIdleTime();

    void logException(Exception exception, String message);

    boolean isDaemon();
}
