// Stand-in for the platform's thread scope in which every table may be read and written, even a locked one.
package kd.bos.db.sharding.tablerw;

public final class DBAnyRWContext implements AutoCloseable {

	private static final ThreadLocal<DBAnyRWContext> current = new ThreadLocal<DBAnyRWContext>();

	private final DBAnyRWContext parent;

	/** Opens the scope on the current thread (see DBShardingRuntime.setupThreadDBAnyRWContext). */
	public DBAnyRWContext() {
		parent = current.get();
		current.set(this);
	}

	@Override
	public void close() {
		current.set(parent);
	}
}
