/*
 * Runs the migration of one shard. It marks the shard's progress record as executing and resumes
 * from the key saved in the sub-progress, if there is one. It then creates any missing sharding
 * table for this shard index and drives a DataMoveReader and DataMoveWriter through a
 * TaskGroupExecutor. The executor's Communication state decides the outcome: failure is logged,
 * published and rethrown; pause suspends the progress record; normal completion marks it
 * successful. Any throwable inside the work, including the failure rethrow, marks the progress
 * failed before propagating.
 */
package kd.bos.xdb.task.service.enablemove.work;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;

import kd.bos.bundle.BosRes;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.datasync.DtsExcludeSyncContext;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.mq.ShardLogPublish;
import kd.bos.xdb.repository.ShardProgressRepository;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.SubProgress;
import kd.bos.xdb.task.service.IWork;
import kd.bos.xdb.task.service.enablemove.reader.DataMoveReader;
import kd.bos.xdb.task.service.enablemove.writer.DataMoveWriter;
import kd.bos.xdb.taskgroup.Reader;
import kd.bos.xdb.taskgroup.TaskGroupExecutor;
import kd.bos.xdb.taskgroup.Writer;
import kd.bos.xdb.taskgroup.communication.Communication;
import kd.bos.xdb.taskgroup.enums.State;

public class EnableMoveWork implements IWork {
	protected ShardProgressEntity progressEntity;
	protected ShardTaskEntity taskEntity;
	protected Configuration configuration;
	protected SubProgress subProgress;
	/**
	 * Key taken from the sub-progress and handed to the reader as its lower bound, so keys up to
	 * and including it are skipped. It stays null on a fresh run, and the reader then starts from
	 * the first key.
	 */
	protected Object prePk = null;
	
	public EnableMoveWork(ShardProgressEntity progressEntity, ShardTaskEntity taskEntity,
		Configuration configuration, SubProgress subProgress) {
		this.progressEntity = progressEntity;
		this.taskEntity = taskEntity;
		this.configuration = configuration;
		this.subProgress = subProgress;
	}
	
	@Override
	public boolean doWork() throws Exception {
		XDBManagerUtil.logInfo(MessageFormat.format(
			"ShardTaskMovingHandler EnableMoveWork begin,entitynumber:{0}, shardTable:{1}, taskId:{2}, progressId:{3}",
			taskEntity.getEntitynumber(), progressEntity.getShardTable(), taskEntity.getId(),
			progressEntity.getId()));
		// Checked before the progress record is touched, so a thread that is already interrupted
		// leaves the record unchanged.
		if (Thread.currentThread().isInterrupted()) {
			XDBManagerUtil.logInfo(MessageFormat.format(
				"ShardTaskMovingHandler EnableMoveWork interrupted,entitynumber:{0}, shardTable:{1}, taskId:{2}, progressId:{3}",
				taskEntity.getEntitynumber(), progressEntity.getShardTable(), taskEntity.getId(),
				progressEntity.getId()));
			return false;
		}
		//从此处开始启动数据迁移
		try (TXHandle tx = TX.notSupported("EnableMoveWork.doWork");
				DtsExcludeSyncContext context = DtsExcludeSyncContext.create()) {
			int updated = ShardProgressRepository.get().updateExecuting(progressEntity.getId());
			
			// No row updated means the record could not be switched to executing, so the run stops
			// here without moving data or marking failure.
			if (updated <= 0) {
				XDBManagerUtil.logInfo(MessageFormat.format(
					"ShardTaskMovingHandler EnableMoveWork updateExecuting error,entitynumber:{0}, shardTable:{1},taskId:{2}, progressId:{3}",
					taskEntity.getEntitynumber(), progressEntity.getShardTable(),
					taskEntity.getId(), progressEntity.getId()));
				return false;
			}
			
			boolean isContinue = false;
			// A non-null toPk is treated as a resume point and changes both the stored description
			// and the reader's starting key.
			if (subProgress.getToPk() != null) {
				prePk = subProgress.getToPk();
				isContinue = true;
			}
			
			if (isContinue) {
				subProgress.setProgressDesc_1(
					BosRes.get("bos-xdb-manager", "DataMoveCallableMove_1",
						"Continue to migrate shards, index: {0}, header pks: {1}, lastPk: {2}",
						progressEntity.getShardIndex(),
						progressEntity.getShardTotalRecord(), prePk));
			} else {
				subProgress.setProgressDesc_1(
					BosRes.get("bos-xdb-manager", "DataMoveCallableMove_2",
						"Start migrating shards, index: {0}, header pks: {1}",
						progressEntity.getShardIndex(),
						progressEntity.getShardTotalRecord()));
			}
			subProgress.store();
			
			// 创建新的分表
			TableManager tm = XDBConfig.getTableManager();
			// Every sharding config gets its table for this shard index before any key is sent.
			// Existing tables are left as they are, so running again after a pause or failure does
			// not recreate them.
			for (ShardingConfig shardingConfig : configuration.getShardingConfigs()) {
				TableName entryTN = TableName.of(shardingConfig.getTable());
				String shardingTable = entryTN.getShardingTable(progressEntity.getShardIndex());
				if (!tm.existTable(shardingTable)) {
					tm.createShardingTable(shardingTable, progressEntity.getShardIndex());
				}
			}
			
			Reader pkReader = new DataMoveReader(progressEntity, configuration, prePk);
			Writer pkWriter = new DataMoveWriter(progressEntity, configuration, subProgress);
			Communication runnerCommunication = new Communication();
			TaskGroupExecutor pkGroupExecutor = TaskGroupExecutor.taskGroup(pkWriter, pkReader,
				configuration, runnerCommunication, "MOVE#" + progressEntity.getShardTable());
			// After doStart, the checks below read the final state from runnerCommunication rather
			// than from a return value.
			pkGroupExecutor.doStart();
			if (runnerCommunication.getState() == State.FAILED) {
				StringWriter sw = new StringWriter();
				runnerCommunication.getThrowable().printStackTrace(new PrintWriter(sw));
				String error = MessageFormat.format(
					"ShardTaskMovingHandler EnableMoveWork stateReturnFailed,entitynumber:{0}, shardTable:{1}, taskId:{2}, splitTaskId:{3}, errorinfo:{4}",
					progressEntity.getEntitynumber(), progressEntity.getShardTable(),
					taskEntity.getId(), progressEntity.getId(), sw.toString());
				XDBManagerUtil.logError(error, runnerCommunication.getThrowable());
				
				ShardLogPublish.get().publishOperationLog(progressEntity.getId(),
					progressEntity.getEntitynumber(), error,
					"MOVE#" + progressEntity.getShardTable());
				
				// This exception is caught by the catch below, which logs a second time, marks the
				// progress failed and rethrows.
				throw ExceptionUtil.asRuntimeException(sw.toString(),
					runnerCommunication.getThrowable());
			}
			if (runnerCommunication.getState() == State.PAUSED) {
				ShardProgressRepository.get().setProgressSuspended(progressEntity.getId());
				ShardLogPublish.get().publishOperationLog(progressEntity.getId(),
					progressEntity.getEntitynumber(),
					BosRes.get("bos-xdb-manager", "DataMoveWork_2", "Task paused, index:{0}",
						progressEntity.getShardIndex()),
					"MOVE#" + progressEntity.getShardTable());
				XDBManagerUtil.logInfo(MessageFormat.format(
					"ShardTaskMovingHandler EnableMoveWork paused,entitynumber:{0}, shardTable:{1}, taskId:{2}, splitTaskId:{3}",
					progressEntity.getEntitynumber(), progressEntity.getShardTable(),
					taskEntity.getId(), progressEntity.getId()));
				// Returning here skips updateProgressSuccess after the try block, so the record
				// stays suspended.
				return true;
			}
			if (Thread.currentThread().isInterrupted()) {
				XDBManagerUtil.logInfo(MessageFormat.format(
					"ShardTaskMovingHandler EnableMoveWork interrupted,entitynumber:{0}, shardTable:{1}, taskId:{2}, splitTaskId:{3}",
					taskEntity.getEntitynumber(), progressEntity.getShardTable(),
					taskEntity.getId(), progressEntity.getId()));
				// An interrupt during the run also returns before the success update and without
				// storing the completed description.
				return false;
			}
			
			subProgress.setProgressDesc_1(
				BosRes.get("bos-xdb-manager", "DataMoveWork_3", "Shard migration completed, index:{0}",
					progressEntity.getShardIndex()));
			subProgress.setExecSql(null);
			subProgress.store();
		} catch (Throwable e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String stackTrace = sw.toString();
			XDBManagerUtil.logError(
				MessageFormat.format(
					"ShardTaskMovingHandler EnableMoveWork error, entitynumber:{0}, shardTable:{1}, taskId:{2}, splitTaskId:{3}, errorinfo:{4}",
					taskEntity.getEntitynumber(), progressEntity.getShardTable(),
					taskEntity.getId(), progressEntity.getId(), stackTrace),
				e);
			// Runs for any throwable in the block, including the FAILED-state exception, so the
			// record ends up failed whichever stage broke.
			ShardProgressRepository.get().setProgressFailedByTaskId(progressEntity.getId());
			throw ExceptionUtil.asRuntimeException(stackTrace, e);
		}
		// Reached only when the executor neither failed nor paused and the thread was not
		// interrupted.
		ShardProgressRepository.get().updateProgressSuccess(progressEntity.getId());
		XDBManagerUtil.logInfo(MessageFormat.format(
			"ShardTaskMovingHandler EnableMoveWork end,entitynumber:{0}, shardTable:{1}, taskId:{2}, splitTaskId:{3}",
			taskEntity.getEntitynumber(), progressEntity.getShardTable(), taskEntity.getId(),
			progressEntity.getId()));
		// Completion returns false, as interruption and the early exits do; only the pause path
		// returns true.
		return false;
	}
}
