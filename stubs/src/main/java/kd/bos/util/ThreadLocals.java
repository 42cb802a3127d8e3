// Stand-in for the platform's registry of ThreadLocals, cleared together on pooled threads.
package kd.bos.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ThreadLocals {

	private static final List<ThreadLocal<?>> registered = new CopyOnWriteArrayList<ThreadLocal<?>>();

	public static <T> ThreadLocal<T> create() {
		ThreadLocal<T> tl = new ThreadLocal<T>();
		registered.add(tl);
		return tl;
	}

	/** Clears, for the current thread, every ThreadLocal made by create(). */
	public static void release() {
		for (ThreadLocal<?> tl : registered) {
			tl.remove();
		}
	}
}
