// Stand-in for the platform's per-node task flags: paused (set through ShardingManager) and interrupted.
package kd.bos.db.sharding;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ShardTaskRuntime {

	private static final ShardTaskRuntime instance = new ShardTaskRuntime();

	private final Set<String> paused = ConcurrentHashMap.newKeySet();
	private final Set<String> interrupted = ConcurrentHashMap.newKeySet();

	public static ShardTaskRuntime get() {
		return instance;
	}

	private static void mark(Set<String> set, boolean on, String mainTable) {
		if (on) {
			set.add(mainTable.toLowerCase());
		} else {
			set.remove(mainTable.toLowerCase());
		}
	}

	public boolean isTaskPaused(String mainTable) {
		return paused.contains(mainTable.toLowerCase());
	}

	public boolean isTaskInterrupted(String mainTable) {
		return interrupted.contains(mainTable.toLowerCase());
	}

	public void setTaskInterruptedCurrentNode(boolean isInterrupted, String mainTable) {
		mark(interrupted, isInterrupted, mainTable);
	}

	/** Called by ShardingManager.notifyLimitTaskPaused. */
	public void setTaskPausedCurrentNode(boolean isPaused, String mainTable) {
		mark(paused, isPaused, mainTable);
	}
}
