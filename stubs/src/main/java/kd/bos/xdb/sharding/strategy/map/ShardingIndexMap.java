// Stand-in for the XDB engine's per-table registry of MapStrategy's mapped keys and the shard index each got.
package kd.bos.xdb.sharding.strategy.map;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ShardingIndexMap {

	private static final Map<String, ShardingIndexMap> maps = new ConcurrentHashMap<>();

	private final Map<String, Long> globalIndexMap = new ConcurrentHashMap<>();

	/** The map of the table, or null when no MapStrategy computed an index on it yet. */
	public static ShardingIndexMap get(String table) {
		return maps.get(table.toLowerCase());
	}

	static ShardingIndexMap getOrCreate(String table) {
		return maps.computeIfAbsent(table.toLowerCase(), t -> new ShardingIndexMap());
	}

	/** Mapped key (the parts joined with '#') -> shard index. */
	public Map<String, Long> getGlobalIndexMap() {
		return globalIndexMap;
	}
}
