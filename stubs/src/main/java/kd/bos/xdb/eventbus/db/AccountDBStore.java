// Stand-in for the XDB engine's database-backed account store (used when redis is down): kept in memory here.
package kd.bos.xdb.eventbus.db;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.xdb.eventbus.StoreBase;

public class AccountDBStore extends StoreBase {

	private static final Map<String, Object> store = new ConcurrentHashMap<>();

	public AccountDBStore(String keyPrefix, int defaultExpireSeconds) {
		super(keyPrefix, defaultExpireSeconds);
	}

	@Override
	protected Map<String, Object> entries() {
		return store;
	}
}
