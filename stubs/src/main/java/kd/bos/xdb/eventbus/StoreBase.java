// Stand-in for the XDB engine's account-scoped key/value store: values and counters with expiry, in memory.
package kd.bos.xdb.eventbus;

import java.util.Map;

import kd.bos.context.RequestContext;

public abstract class StoreBase {

	private static final class Entry {
		final Object value;
		final long expireAt;

		Entry(Object value, long expireAt) {
			this.value = value;
			this.expireAt = expireAt;
		}
	}

	private final String keyPrefix;
	private final int defaultExpireSeconds;

	protected StoreBase(String keyPrefix, int defaultExpireSeconds) {
		this.keyPrefix = keyPrefix;
		this.defaultExpireSeconds = defaultExpireSeconds;
	}

	/** The map the entries live in (one per store kind). */
	protected abstract Map<String, Object> entries();

	private String key(String key) {
		RequestContext rc = RequestContext.get();
		return rc.getTenantId() + "#" + rc.getAccountId() + "#" + keyPrefix + key;
	}

	private static long expireAt(int seconds) {
		return seconds <= 0 ? Long.MAX_VALUE : System.currentTimeMillis() + seconds * 1000L;
	}

	public <T> void set(String key, T value) {
		set(key, value, defaultExpireSeconds);
	}

	public <T> void set(String key, T value, int expireSeconds) {
		entries().put(key(key), new Entry(value, expireAt(expireSeconds)));
	}

	public long inc(String key, long delta) {
		return inc(key, delta, defaultExpireSeconds);
	}

	public long inc(String key, long delta, int timeoutSeconds) {
		long now = System.currentTimeMillis();
		Entry e = (Entry) entries().compute(key(key), (k, o) -> {
			Entry old = (Entry) o;
			long base = old == null || old.expireAt < now || !(old.value instanceof Number) ? 0L
					: ((Number) old.value).longValue();
			return new Entry(base + delta, expireAt(timeoutSeconds));
		});
		return ((Number) e.value).longValue();
	}
}
