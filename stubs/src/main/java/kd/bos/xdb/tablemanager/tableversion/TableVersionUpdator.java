// Stand-in for the XDB engine's table metadata version: counters per table; bumps are skipped while masked.
package kd.bos.xdb.tablemanager.tableversion;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class TableVersionUpdator {

	private static final Map<String, AtomicLong> versions = new ConcurrentHashMap<>();
	private static final Map<String, AtomicInteger> masks = new ConcurrentHashMap<>();

	private final String routeKey;

	public TableVersionUpdator(String routeKey) {
		this.routeKey = routeKey;
	}

	private String key(String table) {
		return routeKey + '/' + table.toLowerCase();
	}

	public void maskIncVersion(String table) {
		masks.computeIfAbsent(key(table), k -> new AtomicInteger()).incrementAndGet();
	}

	public void unmaskIncVersion(String table) {
		masks.computeIfPresent(key(table), (k, m) -> m.decrementAndGet() <= 0 ? null : m);
	}

	public void incVersion(String table) {
		if (!masks.containsKey(key(table))) {
			versions.computeIfAbsent(key(table), k -> new AtomicLong()).incrementAndGet();
		}
	}
}
