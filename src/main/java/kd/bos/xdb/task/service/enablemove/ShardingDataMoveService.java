/*
 * Runs the data-move stage of a sharding task. It prepares every non-main sharding table and, if
 * needed, the main table's PK table, then runs an EnableMoveWork for each unexecuted progress
 * record, either one by one or through a thread pool. The pause and failure results from those
 * works decide whether the task is suspended, resumed or failed. After moving, it drops the
 * intermediate moving tables of the main table and its child tables, can back up original tables
 * from a stored resume index, and marks the stage complete. mainProgress is the parent of every
 * sub-progress and is stored after each step.
 */
package kd.bos.xdb.task.service.enablemove;

import com.google.common.collect.Multimap;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.sharding.ShardTaskRuntime;
import kd.bos.db.sharding.ShardingManager;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.mq.ShardLogPublish;
import kd.bos.xdb.repository.ShardProgressRepository;
import kd.bos.xdb.repository.ShardTaskRepository;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.service.ShardTaskConfig;
import kd.bos.xdb.service.action.parallel.ShardThreadPool;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.SubProgress;
import kd.bos.xdb.task.service.ShardingTaskServiceAbst;
import kd.bos.xdb.task.service.enablemove.work.EnableMoveWork;
import kd.bos.xdb.task.service.enablemove.work.EnableMoveWorkRunner;
import kd.bos.xdb.util.Threads;

/**
 * Task service fixed to the DATAMOVE node; the entry point is doSharding.
 */
public final class ShardingDataMoveService extends ShardingTaskServiceAbst {

	/**
	 * 数据迁移实例化
	 * 
	 * @param taskEntity
	 */
	public ShardingDataMoveService(ShardTaskEntity taskEntity, Configuration configuration) {
		super(taskEntity, configuration, ShardTaskNodeEnum.DATAMOVE);
	}

	/**
	 * Returns true only when a pause left unclosed progress records and the task was set
	 * suspended. Returns false after moving, cleanup and backup all finish. Throws if a parallel
	 * work fails or unclosed records remain when not paused.
	 */
	@Override
	public boolean doSharding() throws Exception {
		TableManager tm = XDBConfig.getTableManager();
		DBRoute route = configuration.getRoute();

		// 初始化需要迁移的表
		for (ShardingConfig sc : configuration.getShardingConfigs()) {

			// Reference comparison, so only the main config object itself is skipped.
			if (sc == configuration.getMainShardingConfig()) {
				continue;
			}
			sc.getShardingStrategy().ensureTableInited();
		}

		boolean useIndexPK = configuration.getMainShardingConfig().isIndexPK();
		TableName mainTN = TableName.of(configuration.getMainTable());
		// Created only when the main config uses an index PK and the table is missing, so a rerun
		// reuses an existing PK table.
		if (useIndexPK && !tm.existTable(mainTN.getPKTable())) {
			tm.createPKTable(ExtContext.get().getDBRoute(), mainTN.getPKTable(),
					XDBManagerUtil.getPkTypeEnum(taskEntity.getEntitynumber()),
					configuration.getMainShardingConfig().getOptions().getDataRowsRange(),
					configuration.getMainShardingConfig().getOptions().getIndexDefines());
		}

		// 初始化进度条
		if (ShardTaskConfig.isEnableMovingParallel()) {
			mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "DataMove_1","Migrate Data in Parallel"));
		}else {
			mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "DataMove_2","Serial Migration of Data"));
		}
		mainProgress.setTotalRecord(taskEntity.getTotalRecord());
		mainProgress.store(true);
		// 载入数据
		List<ShardProgressEntity> shardProgressEntities = ShardProgressRepository.get()
				.loadUnexecutedProgressList(taskEntity.getId(), null);

		boolean isPaused = false;

		// With nothing left to execute, any record still unclosed means the move cannot finish, so
		// it throws; a count of zero skips moving and goes straight to cleanup.
		if (shardProgressEntities.isEmpty()) {
			if (ShardProgressRepository.get().countProgressUnclosed(taskEntity.getId()) > 0) {
				throw ExceptionUtil.wrap(BosRes.get("bos-xdb-manager", "DataMove_3","There are outstanding parallel migration task"));
			}else {
				XDBManagerUtil.logInfo(MessageFormat.format(
						"ShardTaskMovingHandler datamove doDataMoving end,entitynumber:{0}, taskId:{1}, progressCount:{2}",
						taskEntity.getEntitynumber(), taskEntity.getId(), shardProgressEntities.size()));
			}
		} else {
			if (!ShardTaskConfig.isEnableMovingParallel()) {
				//单线程任务
				for (ShardProgressEntity progressEntity : shardProgressEntities) {
					// Pause is checked before each record, so a pause stops between records and
					// the rest stay unexecuted for a later run.
					if (shardTaskRuntime.isTaskPaused(configuration.getMainTable())) {
						isPaused = true;
						break;
					}
					SubProgress subProgress = SubProgress.of(progressEntity.getId(), taskEntity.getEntitynumber(),
							progressEntity.getProgresssign());
					subProgress.setMovingTable(progressEntity.getShardTable());
					subProgress.setParentSp(mainProgress);
					EnableMoveWork moveWork = new EnableMoveWork(progressEntity, taskEntity, configuration, subProgress);
					// A true result from doWork means the work paused, which ends the serial loop.
					isPaused = moveWork.doWork();
					if (isPaused) {
						break;
					}
					// Exec SQL is cleared after each finished record before the parent progress is
					// stored.
					mainProgress.setExecSql(null);
					mainProgress.store(false);
					}
			}else {
				//多线程任务
				try (ShardThreadPool threadPool = new ShardThreadPool();) {
					threadPool.setTable(taskEntity.getEntitynumber());
					threadPool.setName("XDB-MoveParallelThread-");
					threadPool.start();

					// Every record is submitted before any result is awaited, so works run
					// concurrently.
					List<Future<Boolean>> futureList = new ArrayList<>(shardProgressEntities.size());
					for (ShardProgressEntity progressEntity : shardProgressEntities) {

						SubProgress subProgress = SubProgress.of(progressEntity.getId(), taskEntity.getEntitynumber(),
								progressEntity.getProgresssign());
						subProgress.setMovingTable(progressEntity.getShardTable());
						subProgress.setParentSp(mainProgress);
						Future<Boolean> future = threadPool
								.submit(Threads
										.wrapCallable(new EnableMoveWorkRunner(
												new EnableMoveWork(progressEntity, taskEntity, configuration,subProgress),
												configuration.getRoute(), progressEntity)));
						futureList.add(future);
					}

					boolean isException = false;
					String runtimeException = "";
					// Futures are awaited in submit order. After the first failure, every later
					// future is cancelled. Once one future reports a pause, later results are
					// still awaited but cannot clear isPaused.
					for (Future<Boolean> future : futureList) {
						try {
							if (isException) {
								future.cancel(true);
								continue;
							}
							if (!isPaused) {
								isPaused = future.get();
							} else {
								future.get();
							}
						} catch (Throwable e) {
							StringWriter sw = new StringWriter();
							e.printStackTrace(new PrintWriter(sw));
							String error = MessageFormat.format(
									"ShardTaskMovingHandler ShardingDataMoveService future.get error,entitynumber:{0}, taskId:{1}, isException:{2}, errorinfo:{3}",
									taskEntity.getEntitynumber(), taskEntity.getId(), isException, sw.toString());
							XDBManagerUtil.logError(error, e);
							// Each failure marks the current node interrupted for the main table
							// and publishes its own log, but only the first stack trace is kept
							// for the thrown exception.
							ShardTaskRuntime.get().setTaskInterruptedCurrentNode(true, configuration.getMainTable());
							ShardLogPublish.get().publishOperationLog(taskEntity.getId(), taskEntity.getEntitynumber(),
									error, this.getProgressType());
							if (!isException) {
								runtimeException = sw.toString();
								isException = true;
							}
						}
					}

					// Polls every 200 ms until the pool has terminated, so no worker is still
					// running when the exception leaves this method.
					if (isException) {
						threadPool.shutdown();
						while (!threadPool.isTerminated()) {
							Thread.sleep(200);
						}
						throw ExceptionUtil.wrap(runtimeException);
					}
				}
			}
		}

		// Counted once after moving. The same value drives both the pause decision and the final
		// check.
		long unclosed = ShardProgressRepository.get().countProgressUnclosed(taskEntity.getId());
		if (isPaused) {
			// Paused with records left: the task is suspended and true is returned, so no cleanup
			// runs.
			if (unclosed != 0) {
				// 设置任务为暂停
				ShardTaskRepository.get().setTaskSuspended(taskEntity.getId());
				XDBManagerUtil.logInfo(MessageFormat.format(
						"ArchiveTaskHandler ShardingDataMoveService doSharding paused,entitynumber:{0}, taskId:{1}",
						taskEntity.getEntitynumber(), taskEntity.getId()));
				ShardLogPublish.get().publishOperationLog(taskEntity.getId(), taskEntity.getEntitynumber(),
						BosRes.get("bos-xdb-manager", "ShardActionDisableDataMove_0", "Task Paused"),
						this.getProgressType());
				return true;
			}
			// Paused but no record left open, meaning all work finished. The pause status is reset
			// between PAUSE and EXECUTING, the limit pause is lifted, and cleanup continues.
			ShardTaskRepository.get().setNextTaskstatus(taskEntity.getId(), ShardTaskStatusEnum.PAUSE,
					ShardTaskStatusEnum.EXECUTING);
			ShardingManager.get().notifyLimitTaskPaused(false, configuration.getMainTable());
		} else {
			// 执行中取消暂停
			if (ShardTaskRuntime.get().isTaskPaused(configuration.getMainTable())) {
				ShardTaskRepository.get().setNextTaskstatus(taskEntity.getId(), ShardTaskStatusEnum.PAUSE,
						ShardTaskStatusEnum.EXECUTING);
				ShardingManager.get().notifyLimitTaskPaused(false, configuration.getMainTable());
			}
		}
		// Not paused but records still open, so dropping the moving tables would lose data; the
		// run fails instead.
		if (unclosed > 0) {
			throw new RuntimeException(BosRes.get("bos-xdb-manager", "DataMove_3","There are outstanding parallel migration task"));
		}

		// 删除移入表的中间表
		mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardActionEnableDataMove_7","Delete Header Intermediate Table"));
		mainProgress.store(true);
		// Sorted ascending by numeric suffix; the child-table drop below reuses each index.
		String[] movingTables = getMovingTable();
		for (String movingTable : movingTables) {
			ActionUtil.dropTable(route, movingTable);
			tm.removeCahce(movingTable);
		}

		// 删除移入子表的中间表
		mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardActionEnableDataMove_8","Delete Sub-table Intermediate Table"));
		mainProgress.store(true);
		Multimap<ShardingConfig, ShardingConfig> multimap = configuration.getMultimap();
		Map<ShardingConfig, Collection<ShardingConfig>> map = multimap.asMap();
		for (Map.Entry<ShardingConfig, Collection<ShardingConfig>> entry : map.entrySet()) {
			ShardingConfig key = entry.getKey();
			if (key instanceof MainTableConfig) {
				continue;
			}
			for (String movingTable : movingTables) {
				TableName entryTN = TableName.of(movingTable);
				// A child moving table takes the index of the main moving table. For example, main
				// moving index 3 gives the child table's moving table with index 3.
				String subMovingTable = TableName.of(key.getTable()).getMovingTable(entryTN.getMovingIndex());
				ActionUtil.dropTable(route, subMovingTable);
				tm.removeCahce(subMovingTable);
			}
		}
		
		if (ShardTaskConfig.isEnableMovingBackup()) {
			// Resumes one past the stored index, so a stored 1 starts at config 2. The index is
			// stored after each config, even when its original table is missing, so a restart
			// skips configs already handled.
			int from = (int) mainProgress.getMovingShardingIndex() + 1;
			for(int seq = from ;seq < configuration.getShardingConfigs().size();seq++){
				ShardingConfig  sc =configuration.getShardingConfigs().get(seq);
				String originalName = TableName.of(sc.getTable()).getOriginalName();
				if(DB.exitsTable(route, originalName)){
					// An existing $bak copy is dropped first so the new backup replaces it.
					if(DB.exitsTable(route, originalName+"$bak")) {
						ActionUtil.dropTable(route, originalName+"$bak");
					}
					ActionUtil.backupTable(route, originalName);
				}
				mainProgress.setMovingShardingIndex(seq);
				mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardActionDisableDataMove_1","Backup")+originalName);
				mainProgress.store(true);
			}
		}
		mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "DataMove_4","Data Migration Complete"));
		mainProgress.store(true);
		return false;
	}

	// 获取按序号排序后的移入表
	private String[] getMovingTable() throws SQLException {

		// Names come from the table manager for the main table and are then ordered by their "$m"
		// index.
		String[] movingTables = XDBConfig.getTableManager().getMovingTable(configuration.getMainTable());
		movingTables = getSortTables(movingTables, "$m");
		return movingTables;
	}

	/**
	 * Returns the names ordered by the number after the last occurrence of split, matched
	 * case-insensitively. Arrays of length 0 or 1 are returned unchanged. A non-numeric suffix
	 * throws NumberFormatException.
	 */
	private String[] getSortTables(String[] sortTables, String split) {

		split = split.toUpperCase();
		if (sortTables.length > 1) {
			Map<Long, String> map = new HashMap<Long, String>(sortTables.length);
			String[] sortedMovingtables = new String[sortTables.length];
			long[] indexes = new long[sortTables.length];
			// The split position is taken from the first name only and applied to all names, so
			// every name must have the same prefix length. For example, with "T$M10" and "T$M2"
			// the position is 1, the suffixes are 10 and 2, and the order is T$M2, T$M10.
			int lastIndexOfMV = sortTables[0].toUpperCase().lastIndexOf(split);
			for (int i = 0; i < sortTables.length; i++) {
				String mi = sortTables[i];

				long index = Long.parseLong(mi.substring(lastIndexOfMV + split.length()));
				indexes[i] = index;
				map.put(index, mi);
			}

			// sort
			Arrays.sort(indexes);
			for (int i = 0; i < indexes.length; i++) {
				// Sorted indexes are mapped back to names through the map; names that share an
				// index map to one entry.
				sortedMovingtables[i] = map.get(indexes[i]);
			}

			return sortedMovingtables;
		}

		return sortTables;
	}
}
