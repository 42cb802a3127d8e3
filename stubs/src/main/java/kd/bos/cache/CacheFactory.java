// Stand-in for the platform's cache factory: in-memory caches shared by the whole process (one node).
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;

public class CacheFactory {

	private static final CacheFactory common = new CacheFactory();

	private final Map<String, MemoryCache> regions = new ConcurrentHashMap<String, MemoryCache>();

	public static CacheFactory getCommonCacheFactory() {
		return common;
	}

	/** The default cache; keys are used as given. */
	public DistributeSessionlessCache getDistributeSessionlessCache() {
		return getDistributeSessionlessCache("", null);
	}

	/**
	 * The cache of a region. Unless the policy says otherwise, keys are per tenant and account
	 * (prefixed with the current RequestContext's tenant#account#).
	 */
	public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
		// Regions here are plain maps inside this JVM, so values are seen only by this process and
		// are lost on restart, unlike the platform's distributed cache, which all nodes share.
		final MemoryCache store = regions.computeIfAbsent(region == null ? "" : region, r -> new MemoryCache());
		if (policy == null || !policy.isTenantable()) {
			return store;
		}
		return new DistributeSessionlessCache() {
			private String k(String key) {
				RequestContext rc = RequestContext.get();
				return rc.getTenantId() + '#' + rc.getAccountId() + '#' + key;
			}

			public void put(String key, String value, int timeoutSeconds) {
				store.put(k(key), value, timeoutSeconds);
			}

			public Object get(String key) {
				return store.get(k(key));
			}

			public void remove(String key) {
				store.remove(k(key));
			}

			public long inc(String key, int timeout, TimeUnit unit) {
				return store.inc(k(key), timeout, unit);
			}
		};
	}

	private static final class MemoryCache implements DistributeSessionlessCache {

		private static final class Entry {
			final String value;
			final long expiresAt; // 0 = never

			Entry(String value, long expiresAt) {
				this.value = value;
				this.expiresAt = expiresAt;
			}
		}

		private final Map<String, Entry> map = new ConcurrentHashMap<String, Entry>();

		private Entry live(String key) {
			Entry e = map.get(key);
			if (e != null && e.expiresAt != 0 && e.expiresAt <= System.currentTimeMillis()) {
				map.remove(key, e);
				return null;
			}
			return e;
		}

		private static long expiry(long millis) {
			return millis > 0 ? System.currentTimeMillis() + millis : 0;
		}

		public void put(String key, String value, int timeoutSeconds) {
			map.put(key, new Entry(value, expiry(timeoutSeconds * 1000L)));
		}

		public Object get(String key) {
			Entry e = live(key);
			return e == null ? null : e.value;
		}

		public void remove(String key) {
			map.remove(key);
		}

		public synchronized long inc(String key, int timeout, TimeUnit unit) {
			Entry e = live(key);
			long n = 1;
			if (e != null && e.value != null) {
				try {
					n = Long.parseLong(e.value.trim()) + 1;
				} catch (NumberFormatException ex) {
					n = 1;
				}
			}
			map.put(key, new Entry(String.valueOf(n), expiry(unit.toMillis(timeout))));
			return n;
		}
	}
}
