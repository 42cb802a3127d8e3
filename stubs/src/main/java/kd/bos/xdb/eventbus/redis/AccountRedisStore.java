// Stand-in for the XDB engine's redis-backed account store: an in-memory map in this one process.
package kd.bos.xdb.eventbus.redis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.xdb.eventbus.StoreBase;

public class AccountRedisStore extends StoreBase {

	private static final Map<String, Object> store = new ConcurrentHashMap<>();

	public AccountRedisStore(String keyPrefix, int defaultExpireSeconds) {
		super(keyPrefix, defaultExpireSeconds);
	}

	@Override
	protected Map<String, Object> entries() {
		return store;
	}
}
