// Stand-in for the platform's cluster broadcaster of sharding state; this process is the only node.
package kd.bos.db.sharding;

import kd.bos.db.sharding.configchanged.DBShardingConfigNotifier;
import kd.bos.id.ID;

public class ShardingManager {

	private static final ShardingManager instance = new ShardingManager();

	public static ShardingManager get() {
		return instance;
	}

	/** Every node reloads the entity's sharding configs. */
	public void notifyReloadShardingConfig(String entityNumber) {
		DBShardingConfigNotifier.fireReloadShardingConfig(entityNumber);
	}

	/** Sets or clears the "task paused" flag of mainTable on every node. */
	public void notifyLimitTaskPaused(boolean paused, String mainTable) {
		ShardTaskRuntime.get().setTaskPausedCurrentNode(paused, mainTable);
	}

	/** Sets table's read/write permission on every node and returns the new rw-mark (a version token). */
	public String notifyLimitTableRW(String table, boolean readWrite) {
		DBShardingRuntime.get().setTableRWAtCurrentNode(readWrite, readWrite, table);
		return String.valueOf(ID.genLongId());
	}
}
