// Stand-in for the platform's thread scope in which DB access must not trigger loading the sharding configs.
package kd.bos.db.sharding;

public final class SkipLoadShardingConfigContext implements AutoCloseable {

	private static final ThreadLocal<SkipLoadShardingConfigContext> current = new ThreadLocal<SkipLoadShardingConfigContext>();

	private final SkipLoadShardingConfigContext parent;

	private SkipLoadShardingConfigContext() {
		parent = current.get();
		current.set(this);
	}

	public static SkipLoadShardingConfigContext create() {
		return new SkipLoadShardingConfigContext();
	}

	@Override
	public void close() {
		current.set(parent);
	}
}
