// Stand-in for the platform's sharding runtime of this node: config-loaded flag and per-table read/write permission.
package kd.bos.db.sharding;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.db.sharding.tablerw.DBAnyRWContext;

public class DBShardingRuntime {

	private static final DBShardingRuntime instance = new DBShardingRuntime();

	/** Set true by whoever loads the sharding configs the first time. */
	private final AtomicBoolean configLoaded = new AtomicBoolean();
	/** table (lower case) -> {readable, writable}; tables not in it are readable and writable. */
	private final Map<String, boolean[]> tableRW = new ConcurrentHashMap<String, boolean[]>();

	public static DBShardingRuntime get() {
		return instance;
	}

	public DBAnyRWContext setupThreadDBAnyRWContext() {
		return new DBAnyRWContext();
	}

	public AtomicBoolean getConfigLoaded() {
		return configLoaded;
	}

	public void setTableRWAtCurrentNode(boolean readable, boolean writable, String table) {
		tableRW.put(table.toLowerCase(), new boolean[] { readable, writable });
	}
}
