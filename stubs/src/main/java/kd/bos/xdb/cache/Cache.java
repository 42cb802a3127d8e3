// Stand-in for the XDB engine's executor cache scope (the stand-in engine keeps no metadata cache to fill).
package kd.bos.xdb.cache;

public class Cache implements AutoCloseable {

	private final CacheContext context;
	private final Cache previous;

	Cache(CacheContext context, Cache previous) {
		this.context = context;
		this.previous = previous;
	}

	@Override
	public void close() {
		context.restore(this, previous);
	}
}
