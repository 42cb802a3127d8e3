/*
 * Counts the rows of every shard table, creates one moving table and one progress record per
 * logical table, runs a move work for each unexecuted progress record, and then drops the sharding
 * structures. doSharding has two modes. In the non-quick mode it counts rows on the inherited
 * calcCountPools and persists the totals on the first run, or reloads them on a resumed run. It
 * then runs the works one by one or on a ShardThreadPool, handles pause and failure, and drops the
 * moving tables. Both modes end by dropping the prototype, snapshot, map, PK and shard tables,
 * writing a progress description to mainProgress after each step.
 */
package kd.bos.xdb.task.service.disablemove;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.bundle.BosRes;
import kd.bos.db.sharding.ShardTaskRuntime;
import kd.bos.db.sharding.ShardingManager;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.mq.ShardLogPublish;
import kd.bos.xdb.repository.ShardProgressRepository;
import kd.bos.xdb.repository.ShardTaskRepository;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.service.ShardTaskConfig;
import kd.bos.xdb.service.action.parallel.ShardThreadPool;
import kd.bos.xdb.service.calc.CountShardingTableCall;
import kd.bos.xdb.service.calc.CountTableCall;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.ProgressUtil;
import kd.bos.xdb.task.progress.SubProgress;
import kd.bos.xdb.task.service.ShardingTaskServiceAbst;
import kd.bos.xdb.task.service.disablemove.work.DisableMoveWork;
import kd.bos.xdb.task.service.disablemove.work.DisableMoveWorkRunner;
import kd.bos.xdb.util.Threads;

/**
 * mainProgress, calcCountPools and shardTaskRuntime are not declared here, so they come from
 * ShardingTaskServiceAbst.
 */
public final class ShardingDisableService extends ShardingTaskServiceAbst {

    /**
     * The node passed to the base class is fixed to DATAMOVE for every disable task.
     */
    public ShardingDisableService(ShardTaskEntity taskEntity, Configuration configuration) {
        super(taskEntity, configuration, ShardTaskNodeEnum.DATAMOVE);
    }

    @Override
    public boolean doSharding() throws Exception {
        TableManager tm = XDBConfig.getTableManager();
        // In quick mode the whole counting and move phase is skipped, and execution falls straight
        // through to dropping the tables at the end of the method.
        if (!ShardTaskConfig.isShardingMovingDisableQuick()) {  //非快速模式：先迁移数据再删除分表
            // The counting, moving-table creation and total storage run only while the current
            // step is unmarked. A resumed run takes the else branch and reuses the totals saved on
            // taskEntity.
            if (!mainProgress.isCurStepExecuted()) {
                //计算源表中的数据数量
                AtomicLong totalCount = new AtomicLong(0);
                //计算出每个分表需要处理的数量
                List<Future<CountTableCall>> results = new ArrayList<>(configuration.getShardingConfigs().size());
                // Counts physical shard tables only. For example, config A with 3 shards and
                // config B with none submit 4 count calls, but sourceTableCount ends at 3.
                int sourceTableCount = 0;
                for (int seq = 0; seq < configuration.getShardingConfigs().size(); seq++) {
                    ShardingConfig sc = configuration.getShardingConfigs().get(seq);
                    String originalName = TableName.of(sc.getTable()).getOriginalName();
                    List<String> shardTables = Arrays.asList(tm.getShardingTable(originalName));
                    sourceTableCount += shardTables.size();
                    // A table with no shard tables still gets a count, taken from its prototype
                    // table, so it also receives a moving table and a progress record below.
                    if (shardTables.size() == 0) {
                        results.add(calcCountPools.submit(Threads.wrapCallable(new CountShardingTableCall(configuration.getRoute(), TableName.of(originalName).getPrototypeTable(), originalName))));
                    } else {
                        for (String table : shardTables) {
                            results.add(calcCountPools.submit(Threads.wrapCallable(new CountShardingTableCall(configuration.getRoute(), table, originalName))));
                        }
                    }
                }
                List<CountTableCall> countTableCalls = new ArrayList<>(results.size());
                // get blocks in submission order. If any count call fails, doSharding throws
                // before any moving table or progress record is created.
                for (Future<CountTableCall> f : results) {
                    countTableCalls.add(f.get());
                }
                // Grouping by original name merges the counts of all shards of one logical table.
                // For example, shards with 10, 20 and 5 rows yield one entry with
                // originalNameCount 35.
                Map<String, List<CountTableCall>> originalNameMap = countTableCalls.stream().collect(Collectors.groupingBy(CountTableCall::getOriginalName));
                for (Map.Entry<String, List<CountTableCall>> entry : originalNameMap.entrySet()) {
                    //以下代码是分别计算每个表的数量，并创建移库表和进度记录
                    String originalName = entry.getKey();
                    List<CountTableCall> callList = entry.getValue();
                    AtomicLong originalNameCount = new AtomicLong(0L);
                    for (CountTableCall tableCall : callList) {
                        totalCount.addAndGet(tableCall.getCount());
                        originalNameCount.addAndGet(tableCall.getCount());
                    }
                    // Index -1 names the single moving table per logical table. The cleanup loop
                    // uses the same index, so it drops the same tables.
                    String mvTable = TableName.of(originalName).getMovingTable(-1);
                    // The progress record is inserted only together with a newly created moving
                    // table. If the moving table already exists, no second record is added.
                    if (!tm.existTable(mvTable)) {
                        tm.createMovingTable(mvTable, -1, ActionUtil.getPkTypeEnum(taskEntity.getEntitynumber()));
                        ProgressUtil.insertProgressTable(taskEntity, originalName, -1, originalNameCount.get());
                    }
                }

                mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingDisableService_0", "Start data migration, first execution..."));
                // The moved count restarts at zero because the totals were just recounted. The
                // step flag is set before the totals are stored, so the next run resumes instead
                // of recounting.
                mainProgress.setMovedRecord(0);//已经迁移的总量清零，重新计算
                mainProgress.setSourceTableCount(sourceTableCount);
                mainProgress.setCurStepExecuted(true);
                ProgressUtil.storeTotalRecord(taskEntity, totalCount.get(), mainProgress);

            } else {
                mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingDisableService_1", "Continue Data Migration"));
                // On resume, the totals and moved count come from the values last persisted on
                // taskEntity, not from a fresh count.
                mainProgress.setTotalRecord(taskEntity.getTotalRecord());
                mainProgress.setMovedRecord(taskEntity.getMovingRecord());
                mainProgress.store(true);
            }
            List<ShardProgressEntity> shardProgressEntities = ShardProgressRepository.get().loadUnexecutedProgressList(taskEntity.getId(), null);
            // Every pending table's columns are checked against the entity before any move work
            // starts, so a mismatch fails the task before any data is touched.
            for (ShardProgressEntity progressEntity : shardProgressEntities) {
                String tableName = progressEntity.getShardTable();
                XDBManagerUtil.checkAllShardTableColumn(tableName, taskEntity.getEntitynumber());
            }
            boolean isPaused = false;

            // With nothing left to run, remaining unclosed records cannot be completed by this
            // run, so the task fails instead of dropping the tables.
            if (shardProgressEntities.isEmpty()) {
                //迁移任务已经全部成功，判断是否有未完成丢弃
                if (ShardProgressRepository.get().countProgressUnclosed(taskEntity.getId()) > 0L) {
                    throw ExceptionUtil.wrap(BosRes.get("bos-xdb-manager", "DataMove_3", "There are outstanding parallel migration task"));
                } else {
                    XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler datamove doDataMoving end,entitynumber:{0}, taskId:{1}, progressCount:{2}", taskEntity.getEntitynumber(), taskEntity.getId(), shardProgressEntities.size()));
                }
            } else if (!ShardTaskConfig.isEnableMovingParallel()) {
                for (ShardProgressEntity progressEntity : shardProgressEntities) {
                    if (shardTaskRuntime.isTaskPaused(configuration.getMainTable())) {
                        isPaused = true;
                        break;
                    }
                    SubProgress subProgress = SubProgress.of(progressEntity.getId(), taskEntity.getEntitynumber(), progressEntity.getProgresssign());
                    subProgress.setParentSp(mainProgress);
                    DisableMoveWork moveWork = new DisableMoveWork(progressEntity, taskEntity, configuration, subProgress);
                    isPaused = moveWork.doWork();
                    if (isPaused) {
                        break;
                    } else {
                        // After each finished record, the last executed SQL is cleared and the
                        // main progress is stored.
                        mainProgress.setExecSql(null);
                        mainProgress.store(false);
                    }
                }
            } else {
                // try-with-resources closes the pool when this block exits, whether normally or
                // through the exception thrown below.
                try (ShardThreadPool threadPool = new ShardThreadPool()) {
                    threadPool.setTable(taskEntity.getEntitynumber());
                    threadPool.setName("XDB-DisableParallelThread-");
                    threadPool.start();
                    List<Future<Boolean>> futureList = new ArrayList<>(shardProgressEntities.size());
                    for (ShardProgressEntity progressEntity : shardProgressEntities) {
                        SubProgress subProgress = SubProgress.of(progressEntity.getId(), taskEntity.getEntitynumber(), progressEntity.getProgresssign());
                        subProgress.setParentSp(mainProgress);
                        // 创建一个任务
                        Future<Boolean> future = threadPool.submit(Threads.wrapCallable(
                                new DisableMoveWorkRunner(new DisableMoveWork(progressEntity, taskEntity, configuration, subProgress), configuration.getRoute(), progressEntity)
                        ));
                        futureList.add(future);
                    }

                    // 等待任务执行结束
                    boolean isException = false;
                    String runtimeException = "";
                    // Futures are awaited in submission order. Once one fails, every later future
                    // is cancelled instead of awaited. After a pause is seen, later futures are
                    // still awaited, but their result no longer changes isPaused.
                    for (Future<Boolean> future : futureList) {
                        try {
                            // 如果已经出现异常，取消剩余任务
                            if (isException) {
                                future.cancel(true);
                                continue;
                            }

                            // 如果有任务拿回是执行暂停，那isPaused 为true
                            if (!isPaused) {
                                isPaused = future.get();
                            } else {
                                future.get();
                            }
                        } catch (Throwable e) {
                            // The stack trace is captured as text for both the error log and the
                            // published operation log. Only the first failure's trace is kept for
                            // the rethrown exception.
                            StringWriter sw = new StringWriter();
                            e.printStackTrace(new PrintWriter(sw));
                            String error = MessageFormat.format(
                                    "ShardTaskMovingHandler ShardingDataMoveService future.get error,entitynumber:{0}, taskId:{1}, isException:{2}, errorinfo:{3}",
                                    taskEntity.getEntitynumber(),
                                    taskEntity.getId(),
                                    isException,
                                    sw.toString()
                            );
                            XDBManagerUtil.logError(error, e);
                            // Each failure flags the current node of the main table as interrupted
                            // in the shard task runtime.
                            ShardTaskRuntime.get().setTaskInterruptedCurrentNode(true, configuration.getMainTable());
                            ShardLogPublish.get().publishOperationLog(taskEntity.getId(), taskEntity.getEntitynumber(), error, this.getProgressType());
                            if (!isException) {
                                runtimeException = sw.toString();
                                isException = true;
                            }
                        }
                    }

                    // 有异常，抛给上层
                    if (isException) {
                        // The pool is shut down and polled every 200 ms until all workers stop, so
                        // the exception is raised only after no work is still running.
                        threadPool.shutdown();
                        while (!threadPool.isTerminated()) {
                            Thread.sleep(200);
                        }
                        throw ExceptionUtil.wrap(runtimeException);
                    }
                }
            }
            // Counted after all works have returned, so it reflects the records still open at the
            // end of this run.
            long unclosed = ShardProgressRepository.get().countProgressUnclosed(taskEntity.getId());            //查询未关闭的进度数

            // A pause leads to suspension only while records remain open. If every record closed
            // anyway, the status moves from PAUSE back to EXECUTING and the method continues to
            // cleanup.
            if (isPaused) {
                // 真正执行暂停逻辑
                if (unclosed != 0) {
                    // 任务状态改为已暂停
                    ShardTaskRepository.get().setTaskSuspended(taskEntity.getId());
                    XDBManagerUtil.logInfo(MessageFormat.format("ArchiveTaskHandler ShardingDataMoveService doSharding paused,entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(), taskEntity.getId()));
                    ShardLogPublish.get().publishOperationLog(taskEntity.getId(), taskEntity.getEntitynumber(), BosRes.get("bos-xdb-manager", "ShardActionDisableDataMove_0", "Task Paused"), this.getProgressType());
                    return true;
                } else {
                    // 没有未关闭的进度，任务状态由暂停切回执行中
                    ShardTaskRepository.get().setNextTaskstatus(taskEntity.getId(), ShardTaskStatusEnum.PAUSE, ShardTaskStatusEnum.EXECUTING);
                    ShardingManager.get().notifyLimitTaskPaused(false, configuration.getMainTable());
                }
            } else {
                // 运行时已标记暂停，同样将任务状态切回执行中
                if (ShardTaskRuntime.get().isTaskPaused(configuration.getMainTable())) {
                    ShardTaskRepository.get().setNextTaskstatus(taskEntity.getId(), ShardTaskStatusEnum.PAUSE, ShardTaskStatusEnum.EXECUTING);
                    ShardingManager.get().notifyLimitTaskPaused(false, configuration.getMainTable());
                }
            }

            //存在未关闭的进度则报错
            if (unclosed > 0L) {
                throw new RuntimeException(BosRes.get("bos-xdb-manager", "DataMove_3", "There are outstanding parallel migration task"));
            }

            mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardActionDisableDataMove_3", "Delete Intermediate Table"));
            mainProgress.store(true);

            //删除移库表
            for (int seq = 0; seq < configuration.getShardingConfigs().size(); seq++) {
                ShardingConfig sc = configuration.getShardingConfigs().get(seq);
                String mvTable = TableName.of(sc.getTable()).getMovingTable(-1);
                ActionUtil.dropTable(configuration.getRoute(), mvTable);
                tm.removeCahce(mvTable);
            }
        }

        // Both modes reach this point, so in quick mode it is the first step that runs.
        mainProgress.setProgressDesc_2(BosRes.get("bos-xdb-manager", "ShardActionDisableDataMove_4", "Delete All Shard Tables"));
        mainProgress.store(true);

        //删除原来数据库的分表和主表
        for (ShardingConfig shardingConfig : configuration.getShardingConfigs()) {
            String tableName = shardingConfig.getTable();
            TableName tn = TableName.of(tableName);
            // 删除主表
            ActionUtil.dropTable(configuration.getRoute(), tn.getPrototypeTable());
            // 删除快照
            ActionUtil.dropTable(configuration.getRoute(), tn.getOriginalsnapTable());
            mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ActionUtil_0", "Delete Prototype Table: {0}", new Object[]{tn.getPrototypeTable()}));
            mainProgress.store(true);
            if (shardingConfig instanceof MainTableConfig) {
                // 删除ID映射表
                ActionUtil.dropTable(configuration.getRoute(), tn.getMapTable());
                mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ActionUtil_1", "Delete Map Table: {0}", new Object[]{tn.getMapTable()}));
                mainProgress.store(true);
                // 删除PK映射表
                ActionUtil.dropTable(configuration.getRoute(), tn.getPKTable());
                mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ActionUtil_2", "Delete Pk Table: {0}", new Object[]{tn.getPKTable()}));
                mainProgress.store(true);
            }
            // The cache entry for the table is cleared just before its shard tables are listed for
            // dropping.
            tm.clearCahce(tableName);
            // 删除分表
            for (String sharingTable : tm.getShardingTable(tableName)) {
                ActionUtil.dropTable(configuration.getRoute(), sharingTable);
                mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ActionUtil_3", "Delete Shard Table: {0}", new Object[]{sharingTable}));
                mainProgress.store(true);
            }
        }
        // The final description is stored before returning false, which tells the caller the task
        // completed instead of pausing.
        mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "DataMove_4", "Data Migration Complete"));
        mainProgress.store(true);
        return false;
    }
}
