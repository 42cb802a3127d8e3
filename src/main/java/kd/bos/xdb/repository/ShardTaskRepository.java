/*
 * Loads sharding tasks and drives their state through the implementation instance from get(). Node
 * and status changes are compare-and-set writes: setNextTaskNode and setNextTaskstatus update a
 * row only while it is still at the given current value and return the rows changed, so 0 shows
 * the task had already moved. updateExecuting also records the run node, host and instance.
 */
package kd.bos.xdb.repository;

import java.util.List;

import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.repository.impl.ShardTaskRepositoryImpl;

/**
 * 分片任务(t_cbs_shard_task)仓储
 */
public interface ShardTaskRepository {

	static ShardTaskRepository get() {
		return ShardTaskRepositoryImpl.instance;
	}

	List<ShardTaskEntity> loadUnexecutedTaskList(String condition);

	List<ShardTaskEntity> loadRunningTaskList();

	ShardTaskEntity loadUnexecutedTask(String entityNumber);

	ShardTaskEntity loadTask(long taskId);

	/**
	 * 当前节点为curNode时切换到nextNode，返回更新行数
	 */
	int setNextTaskNode(long taskId, ShardTaskNodeEnum curNode, ShardTaskNodeEnum nextNode);

	int setTaskWarningstatus(long taskId, ShardTaskNodeEnum curNode);

	int setTaskPause(long taskId);

	int setTaskContinue(long taskId);

	int setTaskTerminated(long taskId);

	int setTaskUnexecuted(long taskId);

	int setTaskSuspended(long taskId);

	int updateExecuting(long taskId, String frunnode, String runhost, String runinstance);

	int updateSuccess(long taskId);

	/**
	 * 当前状态为curTaskstatus时修改为nextTaskstatus，返回更新行数
	 */
	int setNextTaskstatus(long taskId, ShardTaskStatusEnum curTaskstatus, ShardTaskStatusEnum nextTaskstatus);
}
