/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public class ThreadPools {

    /**
     * A pool of daemon threads named after the pool; each task runs with the request context of
     * the thread that submitted it.
     */
    public static ExecutorService newCachedExecutorService(String name, int coreSize, int maxSize) {
        AtomicInteger count = new AtomicInteger();
        ThreadFactory factory = r -> {
            Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
        return new ThreadPoolExecutor(coreSize, maxSize, 60, TimeUnit.SECONDS, new SynchronousQueue<>(), factory) {
            @Override
            public void execute(Runnable task) {
                RequestContext context = RequestContext.get();
                super.execute(() -> {
                    RequestContext previous = RequestContext.get();
                    RequestContext.set(context);
                    try {
                        task.run();
                    } finally {
                        RequestContext.set(previous);
                    }
                });
            }
        };
    }
}
