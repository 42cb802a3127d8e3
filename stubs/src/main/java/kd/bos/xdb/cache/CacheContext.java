// Stand-in for the XDB engine's thread cache context: tracks the open executor cache scope of the thread.
package kd.bos.xdb.cache;

public class CacheContext {

	private static final ThreadLocal<CacheContext> current = ThreadLocal.withInitial(CacheContext::new);

	private Cache cache;

	public static CacheContext get() {
		return current.get();
	}

	public Cache createExecutorCache() {
		cache = new Cache(this, cache);
		return cache;
	}

	void restore(Cache closing, Cache previous) {
		if (cache == closing) {
			cache = previous;
		}
	}
}
