/*
 * Declares access to the split-task table, which holds the sub-tasks that an analysis task is cut
 * into, one per split range. A task's sub-tasks are written together from a list of split ranges
 * and deleted together by task id. Each is then moved through its statuses one by one or for the
 * whole task. The int results are row counts, so callers can tell whether a status move applied.
 */
package kd.bos.xdb.repository;

import java.util.List;

import kd.bos.xdb.entity.ShardSplitTaskEntity;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.repository.impl.ShardSplitTaskRepositoryImpl;
import kd.bos.xdb.task.service.analysis.entity.SplitInfo;

/**
 * 分析拆分任务(t_cbs_shard_splittask)仓储
 */
public interface ShardSplitTaskRepository {

	/**
	 * Hands out the shared implementation instance.
	 */
	static ShardSplitTaskRepository get() {
		return ShardSplitTaskRepositoryImpl.instance;
	}

	List<ShardSplitTaskEntity> loadUnexecutedSplitTaskList(long taskId);

	ShardSplitTaskEntity loadSplitTask(long subTaskid);

	List<ShardSplitTaskEntity> loadSplitTaskList(long taskId);

	int setSplitTaskPause(long ftaskid);

	int setSplitTaskTerminated(long taskId);

	int setSplitTaskContinue(long taskId);

	int setSplitTaskUnexecuted(long taskId);

	int setSplitTaskSuspended(long subTaskid);

	int setSplitTaskFailedByTaskId(long ftaskid);

	int updateSplitTaskSuccess(long subTaskid);

	/**
	 * A status move guarded by the current status; it returns 0 when the sub-task is no longer in
	 * curTaskstatus.
	 */
	int setNextSplitTaskstatus(long subTaskid, ShardTaskStatusEnum curTaskstatus, ShardTaskStatusEnum nextTaskstatus);

	/**
	 * Counts the task's sub-tasks that are still open.
	 */
	long countSplitTaskUnclosed(long taskId);

	int updateSplitTaskExecuting(long subTaskid);

	void deleteSplitTask(long taskId);

	/**
	 * 写入任务的拆分区间
	 */
	void insertSplitTask(long taskId, String entitynumber, List<SplitInfo> splitList);
}
