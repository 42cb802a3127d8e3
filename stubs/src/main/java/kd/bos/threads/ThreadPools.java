// Stand-in for the platform's thread pools: daemon pools of this process.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.threads.impl.RequestContextRunnable;

public final class ThreadPools {

	private static final ExecutorService shared = Executors.newCachedThreadPool(daemonFactory("xdb-once"));

	private static ThreadFactory daemonFactory(final String name) {
		final AtomicInteger n = new AtomicInteger();
		return r -> {
			Thread t = new Thread(r, name + '-' + n.incrementAndGet());
			t.setDaemon(true);
			return t;
		};
	}

	/** Runs r once, asynchronously, on the shared pool. */
	public static void executeOnce(String name, Runnable r) {
		shared.execute(r);
	}

	/** Like executeOnce, with the caller's request and operation context bound while r runs. */
	public static void executeOnceIncludeRequestContext(String name, Runnable r) {
		shared.execute(new RequestContextRunnable(r, RequestContext.get().copy(), OperationContext.get()));
	}

	/** A named pool of core..max daemon threads (work queues up when all are busy). */
	public static ExecutorService newCachedExecutorService(String name, int core, int max) {
		ThreadPoolExecutor es = new ThreadPoolExecutor(core, Math.max(core, max), 60, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), daemonFactory(name));
		es.allowCoreThreadTimeOut(true);
		return es;
	}
}
