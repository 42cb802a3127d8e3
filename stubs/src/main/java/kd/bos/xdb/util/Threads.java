// Stand-in for the XDB engine's thread helper: carries the submitter's ExtContext into the task.
package kd.bos.xdb.util;

import java.util.concurrent.Callable;

import kd.bos.xdb.ext.ExtContext;

public final class Threads {

	public static <T> Callable<T> wrapCallable(Callable<T> c) {
		ExtContext ext = ExtContext.get();
		return () -> {
			ExtContext prev = ExtContext.get();
			ExtContext.set(ext);
			try {
				return c.call();
			} finally {
				ExtContext.set(prev);
			}
		};
	}

	public static Runnable wrapRunnable(Runnable r) {
		ExtContext ext = ExtContext.get();
		return () -> {
			ExtContext prev = ExtContext.get();
			ExtContext.set(ext);
			try {
				r.run();
			} finally {
				ExtContext.set(prev);
			}
		};
	}
}
