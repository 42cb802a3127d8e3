/*
 * Moves the rows of every shard table back into its original table when sharding is disabled, then
 * drops the shard tables and their helper tables. Unless the quick-disable setting is on, a first
 * pass counts rows per shard in parallel, creates one moving table per original table, records a
 * progress row per shard, and backs up the original tables. A resumed pass restores the counters
 * from the task entity instead. Both then run the unexecuted progress rows (serially or in a
 * thread pool), settle pause state, and drop the moving tables. Every mode ends by dropping
 * prototype, snapshot, map, PK, RT, archive-route and shard tables, storing mainProgress after
 * each step.
 */
package kd.bos.xdb.task.service.disablemove;

import com.alibaba.druid.util.StringUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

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
import kd.bos.xdb.mq.ShardLogPublish;
import kd.bos.xdb.repository.ShardArchiKanbanRepository;
import kd.bos.xdb.repository.ShardArchiRepository;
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
import kd.bos.xdb.task.service.disablemove.work.DisableMoveWorkAdaptive;
import kd.bos.xdb.task.service.disablemove.work.DisableMoveWorkRunner;
import kd.bos.xdb.util.Threads;

/**
 * 停用分库分表的数据迁移：经*$moving表将分表数据迁回原表，然后删除分表及相关表。
 *
 */
public final class ShardingDisableServiceAdaptive extends ShardingTaskServiceAbst {

    /**
     * Binds the task to the DATAMOVE node so the base class tracks progress under that node.
     */
    public ShardingDisableServiceAdaptive(ShardTaskEntity taskEntity, Configuration configuration) {
        super(taskEntity, configuration, ShardTaskNodeEnum.DATAMOVE);
    }

    /**
     * Returns true only when the run paused with progress rows still unclosed, which leaves the
     * task suspended for a later resume. Returns false once every table has been dropped. Count,
     * move and drop failures propagate as exceptions.
     */
    @Override
    public boolean doSharding() throws Exception {
        TableManager tm = XDBConfig.getTableManager();
        if (!ShardTaskConfig.isShardingMovingDisableQuick()) {
            // The executed flag splits a first run from a resume: it is set at the end of this
            // branch, so a retried task skips recounting, recreating moving tables and rebacking
            // up originals.
            if (!mainProgress.isCurStepExecuted()) {
                // 统计记录数并创建*$moving表
                AtomicLong totalCount = new AtomicLong(0L);
                // Sized by the number of configs, but one config can submit one future per shard,
                // so the list grows past this capacity.
                List<Future<CountTableCall>> results = new ArrayList<>(configuration.getShardingConfigs().size());
                int sourceTableCount = 0;
                for (int seq = 0; seq < configuration.getShardingConfigs().size(); seq++) {
                    ShardingConfig sc = configuration.getShardingConfigs().get(seq);
                    String originalName = TableName.of(sc.getTable()).getOriginalName();
                    // An original table with no shard tables still gets one count job, run against
                    // its prototype table on the task's route, so it still receives a moving table
                    // and a progress row. For example, a config with 3 shards submits 3 jobs and a
                    // config with none submits 1.
                    List<String> shardTables = Arrays.asList(tm.getShardingTable(originalName));
                    // Only real shard tables count as source tables, so a config with no shards
                    // adds 0 here even though it submits a count job.
                    sourceTableCount += shardTables.size();
                    if (shardTables.size() == 0) {
                        results.add(calcCountPools.submit(Threads.wrapCallable(new CountShardingTableCall(
                                configuration.getRoute(), TableName.of(originalName).getPrototypeTable(),
                                originalName))));
                    } else {
                        for (String shardTable : shardTables) {
                            DBRoute dbRoute = DBRoute.of(this.getRouteOfTable(shardTable));
                            results.add(calcCountPools
                                    .submit(Threads.wrapCallable(new CountShardingTableCall(dbRoute, shardTable, originalName))));
                        }
                    }
                }
                // Each get blocks in submission order until that count finishes. A failed count
                // throws out of doSharding before any moving table or progress row is created.
                List<CountTableCall> countTableCalls = new ArrayList<>(results.size());
                for (Future<CountTableCall> f : results) {
                    countTableCalls.add(f.get());
                }
                // Grouping by original name gives shards of the same table one shared moving
                // table. For example, shards counting 100 and 250 rows add 350 to totalCount.
                Map<String, List<CountTableCall>> originalNameMap = countTableCalls.stream().collect(Collectors.groupingBy(CountTableCall::getOriginalName));
                for (Map.Entry<String, List<CountTableCall>> entry : originalNameMap.entrySet()) {
                    String originalName = entry.getKey();
                    List<CountTableCall> callList = entry.getValue();
                    AtomicLong originalNameCount = new AtomicLong(0L);
                    for (CountTableCall tableCall : callList) {
                        totalCount.addAndGet(tableCall.getCount());
                        originalNameCount.addAndGet(tableCall.getCount());
                    }
                    String mvTable = TableName.of(originalName).getMovingTable(-1L);
                    // The existence check keeps reruns from recreating the table. Progress rows
                    // are inserted only when the moving table is newly created, so a moving table
                    // left by an earlier attempt gets no new progress rows.
                    if (!tm.existTable(mvTable)) {
                        // 创建*$moving表
                        tm.createMovingTable(mvTable, -1L,
                                ActionUtil.getPkTypeEnum(taskEntity.getEntitynumber()));
                        // 插入各分表的迁移进度
                        for (CountTableCall countTableCall : entry.getValue()) {
                            String shardTable = countTableCall.getShardTable();
                            long count = countTableCall.getCount();
                            // Each progress row carries the same -1 suffix as the moving table,
                            // the shard's own database route, and the task's main route key, so
                            // each shard can later be moved from where it lives.
                            ProgressUtil.insertProgressTable(
                                    taskEntity,
                                    shardTable,
                                    -1L,
                                    count,
                                    getRouteOfTable(shardTable),
                                    configuration.getRoute().getRouteKey());
                        }
                    }
                }
                // 备份原表结构/内容为$bak
                Set<String> bakTableSet = new HashSet<>();
                // A table listed by more than one config is backed up once, tracked by
                // bakTableSet. A leftover $bak table is dropped first so backupTable starts from
                // an empty name. The table cache is cleared after each backup.
                DBRoute route = configuration.getRoute();
                for (int seq = 0; seq < configuration.getShardingConfigs().size(); seq++) {
                    String table = configuration.getShardingConfigs().get(seq).getTable();
                    if (DB.exitsTableForManager(route, table) && !bakTableSet.contains(table)) {
                        if (DB.exitsTable(route, table + "$bak")) {
                            // 如果之前备份表存在,则删除
                            ActionUtil.dropTable(route, table + "$bak");
                        }
                        ActionUtil.backupTable(route, table);
                        tm.clearCahce(table);
                        bakTableSet.add(table);
                        this.mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingDisableService_2", "Bakup")+ table);
                        this.mainProgress.store();
                    }
                }
                // 首次进行数据迁移
                this.mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingDisableService_0", "Start data migration, first execution..."));
                // Counters start from zero here. The executed flag is set before storeTotalRecord
                // receives mainProgress.
                this.mainProgress.setMovedRecord(0L);
                this.mainProgress.setSourceTableCount(sourceTableCount);
                this.mainProgress.setCurStepExecuted(true);
                // 初始化总数
                ProgressUtil.storeTotalRecord(taskEntity, totalCount.get(), mainProgress);
            } else {
                // 继续数据迁移
                this.mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingDisableService_1", "Continue Data Migration"));
                // On resume the totals come from the task entity, so the displayed progress
                // continues from the rows already moved instead of restarting at zero.
                this.mainProgress.setTotalRecord(this.taskEntity.getTotalRecord());
                this.mainProgress.setMovedRecord(this.taskEntity.getMovingRecord());
                this.mainProgress.store(true);
            }
            // 检查所有分表字段
            for (ShardingConfig shardingConfig : configuration.getShardingConfigs()) {
                String tableName = shardingConfig.getTable();
                // Shard table columns are checked on first runs and resumes alike, before any rows
                // move.
                XDBManagerUtil.checkAllShardTableColumn(tableName, this.taskEntity.getEntitynumber());
            }
            // 原表不存在时创建原表
            for (int seq = 0; seq < configuration.getShardingConfigs().size(); seq++) {
                String table = configuration.getShardingConfigs().get(seq).getTable();
                // A missing original table is recreated. The second argument tells
                // createOriginalTable whether a snapshot table for it exists.
                if (!tm.existTable(table)) {
                    tm.createOriginalTable(table, tm.existTable(TableName.of(table).getOriginalsnapTable()));
                    this.mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingDisableService_3", "Create table") + table);
                    this.mainProgress.store();
                }
            }
            // 查询所有的未执行的progress进度
            List<ShardProgressEntity> shardProgressEntities = ShardProgressRepository.get()
                    .loadUnexecutedProgressList(taskEntity.getId(), null);
            // The pause flag decides below whether the task is suspended or resumes its cleanup.
            boolean isPaused = false;
            // No unexecuted rows but some still unclosed means other migration work is pending, so
            // the task fails. With nothing unclosed it only logs and goes on to cleanup.
            if (shardProgressEntities.isEmpty()) {
                if (ShardProgressRepository.get().countProgressUnclosed(taskEntity.getId()) > 0L) {
                    throw ExceptionUtil.wrap(BosRes.get("bos-xdb-manager", "DataMove_3", "There are outstanding parallel migration task"));
                }
                XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler datamove doDataMoving end,entitynumber:{0}, taskId:{1}, progressCount:{2}",
                        this.taskEntity.getEntitynumber(), this.taskEntity.getId(), shardProgressEntities.size()));
            } else if (!ShardTaskConfig.isEnableMovingParallel()) {
                // The serial path checks for a pause before each progress row and stops at the
                // first row whose doWork reports a pause. After each finished row the SQL text is
                // cleared and progress is stored.
                for (ShardProgressEntity progressEntity : shardProgressEntities) {
                    if (this.shardTaskRuntime.isTaskPaused(this.configuration.getMainTable())) {
                        isPaused = true;
                        break;
                    }
                    SubProgress subProgress = SubProgress.of(progressEntity.getId(),
                            this.taskEntity.getEntitynumber(), progressEntity.getProgresssign());
                    subProgress.setParentSp(this.mainProgress);
                    DisableMoveWorkAdaptive moveWork = new DisableMoveWorkAdaptive(progressEntity, this.taskEntity,
                            this.configuration, subProgress);
                    isPaused = moveWork.doWork();
                    if (isPaused) {
                        break;
                    }
                    mainProgress.setExecSql(null);
                    this.mainProgress.store(false);
                }
            } else {
                // Every unexecuted row is submitted at once, with no pause check before
                // submitting. The try-with-resources closes the pool when this block ends,
                // including when the exception below is thrown.
                try (ShardThreadPool threadPool = new ShardThreadPool()) {
                    threadPool.setTable(this.taskEntity.getEntitynumber());
                    threadPool.setName("XDB-DisableParallelThread-");
                    threadPool.start();
                    List<Future<Boolean>> futureList = new ArrayList<>(shardProgressEntities.size());
                    for (ShardProgressEntity progressEntity : shardProgressEntities) {
                        SubProgress subProgress = SubProgress.of(progressEntity.getId(),
                                this.taskEntity.getEntitynumber(), progressEntity.getProgresssign());
                        subProgress.setParentSp(this.mainProgress);
                        Future<Boolean> future = threadPool.submit(Threads.wrapCallable(
                                new DisableMoveWorkRunner(new DisableMoveWorkAdaptive(progressEntity, this.taskEntity, this.configuration, subProgress),
                                        this.configuration.getRoute(), progressEntity)));
                        futureList.add(future);
                    }
                    boolean isException = false;
                    String runtimeException = "";
                    // Results are read in submission order. isPaused becomes true once any worker
                    // reports a pause, but later futures are still awaited. After the first
                    // failure, every remaining future is cancelled.
                    for (Future<Boolean> future : futureList) {
                        try {
                            if (isException) {
                                future.cancel(true);
                                continue;
                            }
                            if (!isPaused) {
                                isPaused = future.get();
                            } else {
                                // 已暂停时仍等待任务结束，以便暴露其异常
                                future.get();
                            }
                        } catch (Throwable e) {
                            // Each failure is logged with its full stack trace, marks the current
                            // node as interrupted for the main table, and is published to the
                            // operation log. Only the first trace is kept for the rethrow.
                            StringWriter sw = new StringWriter();
                            e.printStackTrace(new PrintWriter(sw));
                            String error = MessageFormat.format(
                                    "ShardTaskMovingHandler ShardingDataMoveService future.get error,entitynumber:{0}, taskId:{1}, isException:{2}, errorinfo:{3}",
                                    this.taskEntity.getEntitynumber(), this.taskEntity.getId(), isException,
                                    sw.toString());
                            XDBManagerUtil.logError(error, e);
                            ShardTaskRuntime.get().setTaskInterruptedCurrentNode(true,
                                    this.configuration.getMainTable());
                            ShardLogPublish.get().publishOperationLog(this.taskEntity.getId(),
                                    this.taskEntity.getEntitynumber(), error, this.getProgressType());
                            if (!isException) {
                                runtimeException = sw.toString();
                                isException = true;
                            }
                        }
                    }
                    // After a failure, the pool is shut down and polled every 200 ms until all
                    // running workers end. The first failure is then rethrown, so no cleanup below
                    // runs.
                    if (isException) {
                        threadPool.shutdown();
                        while (!threadPool.isTerminated()) {
                            Thread.sleep(200);
                        }
                        throw ExceptionUtil.wrap(runtimeException);
                    }
                }
            }
            // Unclosed rows are counted only after all work has returned. On pause with rows left,
            // the task is marked suspended, logged and published, and true is returned.
            long unclosed = ShardProgressRepository.get().countProgressUnclosed(taskEntity.getId());
            if (isPaused) {
                if (unclosed != 0L) {
                    // 标记任务挂起
                    ShardTaskRepository.get().setTaskSuspended(taskEntity.getId());
                    XDBManagerUtil.logInfo(MessageFormat.format(
                            "ArchiveTaskHandler ShardingDataMoveService doSharding paused,entitynumber:{0}, taskId:{1}",
                            this.taskEntity.getEntitynumber(), this.taskEntity.getId()));
                    ShardLogPublish.get().publishOperationLog(taskEntity.getId(), taskEntity.getEntitynumber(),
                            BosRes.get("bos-xdb-manager", "ShardActionDisableDataMove_0", "Task Paused"),
                            this.getProgressType());
                    return true;
                }
                // The run paused but no rows remain unclosed, so the work is complete. The status
                // is moved from PAUSE to EXECUTING and the pause limit is released before cleanup
                // continues.
                ShardTaskRepository.get().setNextTaskstatus(taskEntity.getId(), ShardTaskStatusEnum.PAUSE,
                        ShardTaskStatusEnum.EXECUTING);
                ShardingManager.get().notifyLimitTaskPaused(false, this.configuration.getMainTable());
            } else if (ShardTaskRuntime.get().isTaskPaused(this.configuration.getMainTable())) {
                // A pause was requested but no worker saw it before finishing, so the status is
                // reset the same way.
                ShardTaskRepository.get().setNextTaskstatus(taskEntity.getId(), ShardTaskStatusEnum.PAUSE,
                        ShardTaskStatusEnum.EXECUTING);
                ShardingManager.get().notifyLimitTaskPaused(false, this.configuration.getMainTable());
            }
            // Rows left unclosed without a pause stop the task here, keeping the moving tables so
            // a later run can resume.
            if (unclosed > 0L) {
                throw new RuntimeException(
                        BosRes.get("bos-xdb-manager", "DataMove_3", "There are outstanding parallel migration task"));
            }
            // 删除*$moving表
            this.mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardActionDisableDataMove_3", "Delete Intermediate Table"));
            this.mainProgress.store(true);
            // Each moving table is dropped on the task route and removed from the table cache, so
            // later lookups do not see it.
            for (int seq = 0; seq < configuration.getShardingConfigs().size(); seq++) {
                ShardingConfig sc = configuration.getShardingConfigs().get(seq);
                String mvTable = TableName.of(sc.getTable()).getMovingTable(-1L);
                ActionUtil.dropTable(configuration.getRoute(), mvTable);
                tm.removeCahce(mvTable);
            }
        }
        // 删除所有分表
        this.mainProgress.setProgressDesc_2(BosRes.get("bos-xdb-manager", "ShardActionDisableDataMove_4", "Delete All Shard Tables"));
        this.mainProgress.store(true);

        MainTableConfig mainConfig = XDBConfig.getShardingConfigProvider()
                .getConfigByEntity(this.taskEntity.getEntitynumber());
        // Archive routes come from the entity's main config. Prototype and PK copies may exist on
        // each of them.
        Set<String> archiveRoutes = mainConfig.getOptions().getIndexRoute().getAllArchiveRoutes();

        // For each table, the prototype and snapshot tables are dropped on the main route. The
        // map, PK and RT tables are dropped only for the main table config. The prototype and PK
        // tables are dropped on each archive route where they exist. Finally, each shard table is
        // dropped on its own route.
        for (ShardingConfig shardingConfig : configuration.getShardingConfigs()) {
            String tableName = shardingConfig.getTable();
            TableName tn = TableName.of(tableName);
            // 删除原型表
            ActionUtil.dropTable(configuration.getRoute(), tn.getPrototypeTable());
            ActionUtil.dropTable(configuration.getRoute(), tn.getOriginalsnapTable());
            this.mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ActionUtil_0", "Delete Prototype Table: {0}", new Object[] { tn.getPrototypeTable() }));
            this.mainProgress.store(true);
            if (shardingConfig instanceof MainTableConfig) {
                // 删除映射表
                ActionUtil.dropTable(configuration.getRoute(), tn.getMapTable());
                this.mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ActionUtil_1", "Delete Map Table: {0}", new Object[] { tn.getMapTable() }));
                this.mainProgress.store(true);
                // 删除PK表
                ActionUtil.dropTable(configuration.getRoute(), tn.getPKTable());
                this.mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ActionUtil_2", "Delete Pk Table: {0}", new Object[] { tn.getPKTable() }));
                this.mainProgress.store(true);
                // 删除RT表
                ActionUtil.dropTable(configuration.getRoute(), tn.getRTTable());
                this.mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ActionUtil_6", "Delete RT Table: {0}", new Object[] { tn.getRTTable() }));
                this.mainProgress.store(true);
            }

            // 删除归档数据原型表
            for (String archiveRoute : archiveRoutes) {
                if (DB.exitsTable(DBRoute.of(archiveRoute), tn.getPrototypeTable())) {
                    ActionUtil.dropTable(DBRoute.of(archiveRoute), tn.getPrototypeTable());
                    this.mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ActionUtil_5", "Delete shard prototype table: {0}, archive route: {1}", new Object[] { tn.getPrototypeTable(), archiveRoute }));
                    this.mainProgress.store(true);
                }
            }

            // 删除归档数据pk表
            for (String archiveRoute : archiveRoutes) {
                if (DB.exitsTable(DBRoute.of(archiveRoute), tn.getPKTable())) {
                    ActionUtil.dropTable(DBRoute.of(archiveRoute), tn.getPKTable());
                    this.mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ActionUtil_5", "Delete shard prototype table: {0}, archive route: {1}", new Object[] { tn.getPKTable(), archiveRoute }));
                    this.mainProgress.store(true);
                }
            }

            // The table's cache is cleared before its shard list is read and each shard is
            // dropped.
            tm.clearCahce(tableName);
            for (String sharingTable : tm.getShardingTable(tableName)) {
                DBRoute dbRoute = DBRoute.of(this.getRouteOfTable(sharingTable));
                ActionUtil.dropTable(dbRoute, sharingTable);
                this.mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ActionUtil_3", "Delete Shard Table: {0}", new Object[] { sharingTable }));
                this.mainProgress.store(true);
            }
        }
        // Archive and kanban records for the entity are cleared only after all of its tables are
        // gone.
        ShardArchiRepository.get().clearArchi(this.taskEntity.getEntitynumber());
        ShardArchiKanbanRepository.get().clearArchiKanban(this.taskEntity.getEntitynumber());

        this.mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "DataMove_4", "Data Migration Complete"));
        this.mainProgress.store(true);
        // False tells the caller the migration completed rather than paused.
        return false;
    }

    /**
     * Finds the database route holding a shard by looking up the shard name in the main table's
     * index route. When that lookup gives null or an empty string, it falls back to the main
     * config's db route key. For example, a shard with no index-route entry resolves to the
     * default route key.
     */
    private String getRouteOfTable(String tableName) {
        String originalName = TableName.of(tableName).getOriginalName();
        MainTableConfig mainConfig = XDBConfig.getShardingConfigProvider().getMainConfig(originalName);
        String curRoute = mainConfig.getOptions().getIndexRoute().getRoute(tableName);
        return StringUtils.isEmpty(curRoute) ? mainConfig.getOptions().getDbRouteKey() : curRoute;
    }
}
