// Stand-in for the platform's thread hooks: run under the context current at wrap time, then clear ThreadLocals.
package kd.bos.thread;

import java.util.TimerTask;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.impl.RequestContextRunnable;
import kd.bos.util.ThreadLocals;

public final class ThreadLifeCycleManager {

	private static final Log log = LogFactory.getLog(ThreadLifeCycleManager.class);

	public static Runnable wrapRunnable(Runnable r) {
		final Runnable inContext = new RequestContextRunnable(r, RequestContext.get().copy(), OperationContext.get());
		return () -> {
			try {
				inContext.run();
			} finally {
				ThreadLocals.release();
			}
		};
	}

	/** A TimerTask running r like wrapRunnable; a failure is logged so that the Timer keeps going. */
	public static TimerTask wrapTimerTask(Runnable r) {
		final Runnable wrapped = wrapRunnable(r);
		return new TimerTask() {
			@Override
			public void run() {
				try {
					wrapped.run();
				} catch (Throwable t) {
					log.error("timer task failed: " + t.getMessage(), t);
				}
			}
		};
	}
}
