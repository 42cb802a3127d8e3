/*
 * Key-value cache for the migration manager that uses Redis, or a database store when the Redis
 * cache component reports an exception.
 */
package kd.bos.xdb.cache;

import java.util.concurrent.TimeUnit;

import kd.bos.ha.component.ComponentStatusManager;
import kd.bos.xdb.eventbus.StoreBase;
import kd.bos.xdb.eventbus.db.AccountDBStore;
import kd.bos.xdb.eventbus.redis.AccountRedisStore;

public class XDBManagerCache {

	private final StoreBase store;

	/**
	 * Builds a new instance on each call, so the Redis health check runs again every time.
	 */
	public static XDBManagerCache get(){
		return new XDBManagerCache();
	}
	
	private XDBManagerCache() {
		if(ComponentStatusManager.isException("redis.serversForCache")) {
			// Both stores share the "XDBManager#" prefix and a default expiry of 2 × 86400 =
			// 172800 seconds.
			store = new AccountDBStore("XDBManager#", (int)TimeUnit.DAYS.toSeconds(2));
		}else {
			store = new AccountRedisStore("XDBManager#", (int)TimeUnit.DAYS.toSeconds(2));
		}
	}

	public <T> void set(String key, T value) {
		store.set(key, value);
	}

	public <T> void set(String key, T value, int expire) {
		store.set(key, value, expire);
	}

	public long inc(String key, long inc) {
		return store.inc(key, inc);
	}

	public long inc(String key, long inc, int timeout) {
		return store.inc(key, inc, timeout);
	}
}
