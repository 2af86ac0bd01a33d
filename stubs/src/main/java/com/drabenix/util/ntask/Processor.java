// Stand-in for the product's task processor (outside library): runs Workers asynchronously on a thread pool.
package com.drabenix.util.ntask;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class Processor {
    private final ProcessorContext m_context;
    private final ThreadPoolExecutor m_pool;

    Processor(final String name, ProcessorContext context) {
        m_context = context;
        final AtomicInteger count = new AtomicInteger();
        ThreadFactory factory = new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name + "-" + count.getAndIncrement());
                t.setDaemon(m_context.isDaemon());
                return t;
            }
        };
        // Up to the maximum number of workers run at once; the others wait in the queue.
        int size = Math.max(1, context.getMaximumPoolSize());
        m_pool = new ThreadPoolExecutor(size, size, Math.max(1, context.getMaximumIdleTime()),
                TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), factory);
        m_pool.allowCoreThreadTimeOut(true);
    }

    /** Runs the worker on a pool thread and returns at once; a failure is given to the context's log. */
    public void execute(final Worker worker) {
        m_pool.execute(new Runnable() {
            public void run() {
                try {
                    worker.execute();
                } catch (RuntimeException e) {
                    m_context.logException(e, "Worker failed");
                }
            }
        });
    }
}
