/*
 * Writes sharding task operation logs, either from separate values or from an OperationLogBody
 * taken off MQ, and reads the latest log of a task or of an entity.
 */
package kd.bos.xdb.repository;

import kd.bos.xdb.entity.ShardLogEntity;
import kd.bos.xdb.mq.OperationLogBody;
import kd.bos.xdb.repository.impl.ShardLogRepositoryImpl;

/**
 * 分片任务操作日志(t_cbs_shard_log)仓储
 */
public interface ShardLogRepository {

	static ShardLogRepository get() {
		return ShardLogRepositoryImpl.instance;
	}

	void insertOperationLog(long taskId, String entityName, String log, String progresstype);

	/**
	 * 写入MQ消费到的操作日志
	 */
	void insertOperationLog(OperationLogBody logBody);

	ShardLogEntity loadLatestLog(long taskid);

	ShardLogEntity loadLatestLog(String entitynumber);
}
