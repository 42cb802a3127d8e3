// Stand-in for the XDB engine's thread context: the sharding listeners of the thread while it is open.
package kd.bos.xdb.context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.xdb.engine.ShardingResult;

public class XDBContext implements AutoCloseable {

	private static final ThreadLocal<XDBContext> current = new ThreadLocal<>();

	private final XDBContext previous;
	private final List<ShardingListener> listeners = new CopyOnWriteArrayList<>();

	public XDBContext() {
		previous = current.get();
		current.set(this);
	}

	public void addShardingListener(ShardingListener listener) {
		listeners.add(listener);
	}

	/** Calls the listeners of the context open on this thread; no-op when none is open. */
	public static void fire(ShardingResult[] results) {
		XDBContext c = current.get();
		if (c != null) {
			for (ShardingListener l : c.listeners) {
				l.onSharding(results);
			}
		}
	}

	@Override
	public void close() {
		listeners.clear();
		if (current.get() == this) {
			if (previous == null) {
				current.remove();
			} else {
				current.set(previous);
			}
		}
	}
}
