/*
 * Stand-in of the host platform: thread pools whose tasks run with the RequestContext of the
 * thread that handed them in.
 */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPools {

    private static final Log LOG = LogFactory.getLog(ThreadPools.class);

    private static final ExecutorService ONCE = newCachedExecutorService("once", 4, 16);

    /** Runs the task once, in the background. */
    public static void executeOnce(String name, Runnable task) {
        ONCE.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOG.error("task " + name + " failed", e);
            }
        });
    }

    /** A pool of up to maxSize threads (idle ones end); extra tasks wait in a queue. */
    public static ExecutorService newCachedExecutorService(String name, int coreSize, int maxSize) {
        AtomicInteger count = new AtomicInteger();
        ThreadFactory factory = r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
        ThreadPoolExecutor pool = new ThreadPoolExecutor(Math.max(coreSize, maxSize), Math.max(coreSize, maxSize),
                60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), factory) {
            @Override
            public void execute(Runnable task) {
                RequestContext caller = RequestContext.get();
                RequestContext carried = caller == null ? null : caller.copy();
                super.execute(() -> {
                    RequestContext before = RequestContext.get();
                    RequestContext.set(carried);
                    try {
                        task.run();
                    } finally {
                        RequestContext.set(before);
                    }
                });
            }
        };
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }
}
