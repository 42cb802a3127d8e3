/*
 * Manages the progress rows that split one sharding task by shard table. They are loaded by task,
 * by id or by task plus shard table, and those still open are counted. State changes apply either
 * to one progress id or to every row of a task. updateExecuting returns the rows changed, so 0
 * means the progress had already left the unexecuted state.
 */
package kd.bos.xdb.repository;

import java.util.List;

import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.repository.impl.ShardProgressRepositoryImpl;

/**
 * 分片任务细分进度(t_cbs_shard_progress)仓储
 */
public interface ShardProgressRepository {

	static ShardProgressRepository get() {
		return ShardProgressRepositoryImpl.instance;
	}

	/**
	 * 加载任务未执行的细分进度，按记录数、分片索引排序
	 */
	List<ShardProgressEntity> loadUnexecutedProgressList(long taskId, String condition);

	ShardProgressEntity loadProgress(long id);

	List<ShardProgressEntity> loadProgressList(long taskId);

	ShardProgressEntity loadProgress(long taskId, String shardTable);

	int setProgressPause(long ftaskid);

	int setProgressContinue(long taskId);

	int setProgressTerminated(long taskId);

	int setProgressUnexecuted(long taskId);

	int setProgressSuspended(long progressId);

	int setProgressSuspendedByTaskId(long ftaskid);

	int setProgressFailedByTaskId(long ftaskid);

	int setProgressFaileByProgressId(long progressId);

	int updateProgressSuccess(long progressId);

	/**
	 * 统计任务未完成的细分进度数
	 */
	long countProgressUnclosed(long taskId);

	/**
	 * 未执行的细分进度标记为执行中，返回更新行数
	 */
	int updateExecuting(long progressId);
}
