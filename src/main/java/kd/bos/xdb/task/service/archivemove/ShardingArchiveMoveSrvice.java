/*
 * Moves an entity's archived sharding tables from their original database routes to target routes,
 * as one resumable step of a shard task. On the first run, it creates prototype and pk tables on
 * each target route and counts the rows of every existing source shard table in parallel. It then
 * writes one progress row per table. On later runs, it restores the totals from the task entity
 * instead. It then runs the unexecuted progress rows through ArchiveMoveWork, either serially or
 * on a thread pool, and returns early if paused. After the moves it drops the source shard tables,
 * rewrites the RT routing rows, drops or cleans the source pk tables, and stamps the archive
 * kanban date. mainProgress is stored after most steps so a rerun can pick up from the recorded
 * step and drop marker.
 */
package kd.bos.xdb.task.service.archivemove;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.sharding.ShardTaskRuntime;
import kd.bos.db.sharding.ShardingManager;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.entity.ShardArchiEntity;
import kd.bos.xdb.entity.ShardArchiKanbanEntity;
import kd.bos.xdb.entity.ShardArchiRouteEntity;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.mq.ShardLogPublish;
import kd.bos.xdb.repository.ShardArchiKanbanRepository;
import kd.bos.xdb.repository.ShardProgressRepository;
import kd.bos.xdb.repository.ShardTaskRepository;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.service.ShardTaskConfig;
import kd.bos.xdb.service.action.parallel.ShardThreadPool;
import kd.bos.xdb.service.calc.CountShardingTableCall;
import kd.bos.xdb.service.calc.CountTableCall;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.ProgressUtil;
import kd.bos.xdb.task.progress.SubProgress;
import kd.bos.xdb.task.service.ShardingTaskServiceAbst;
import kd.bos.xdb.task.service.archivemove.work.ArchiveMoveWork;
import kd.bos.xdb.task.service.archivemove.work.ArchiveMoveWorkRunner;
import kd.bos.xdb.util.Threads;

/**
 * 分表归档迁移
 * <p>
 * 在目标库创建原型表和pk表，按分表插入progress记录（一条记录表示一张分表的数据迁移），
 * 串行或并行迁移数据，然后删除源库分表、更新RT表路由并清理源库pk数据。
 */
public class ShardingArchiveMoveSrvice extends ShardingTaskServiceAbst {

    /**
     * Binds the task and its configuration to the ARCHIVEMOVE node of the shard task.
     */
    public ShardingArchiveMoveSrvice(ShardTaskEntity shardTaskEntity, Configuration configuration) {
        super(shardTaskEntity, configuration, ShardTaskNodeEnum.ARCHIVEMOVE);
    }

    /**
     * Returns true only when the task was paused with progress rows still unclosed, leaving it
     * suspended. It returns false when there is no routing change or when the whole move and
     * cleanup finished. Failures in counting, in parallel work, or unclosed rows after the moves
     * surface as exceptions.
     */
    @Override
    public boolean doSharding() throws Exception {
        TableManager tm = XDBConfig.getTableManager();
        // 1 标记主进度可终止
        this.mainProgress.setTerminable(true);
        // The terminable flag is persisted before any work, so the task can be stopped during
        // setup and moving; step 5 clears it again.
        this.mainProgress.store(false);
        // curStepExecuted is set only after every progress row has been inserted, so setup runs
        // once per task and later runs take the resume branch.
        if (!mainProgress.isCurStepExecuted()) { //表示当前步骤未执行,插入progress表
            // 2 在目标库创建原型表和pk表
            List<ShardArchiRouteEntity> shardArchiRouteEntities = this.configuration.getShardArchiRouteEntities();
            // Keyed by shard index so a counted shard table can find its original and target
            // route. Collectors.toMap throws IllegalStateException if two route entities share an
            // index.
            Map<Long, ShardArchiRouteEntity> archiRouteMap = shardArchiRouteEntities.stream().collect(Collectors.toMap(ShardArchiRouteEntity::getIndex, Function.identity()));
            if (shardArchiRouteEntities.isEmpty()) {
                // 实体主表没修改过分表,分库配置
                mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingArchiveMoveSrvice_0", "No changes in sharding table routing"));
                mainProgress.store(true);
                return false;
            }
            // A set, so each target database is prepared once; for example, three shards moving to
            // two targets create tables on two routes.
            Set<String> targetRouteSet = shardArchiRouteEntities.stream().map(ShardArchiRouteEntity::getTargetRoute).collect(Collectors.toSet());
            for (String targetRoute : targetRouteSet) {
                // Every sharding config gets its prototype table on the target, copied from the
                // prototype on the current context route. An existing table is left as is, which
                // also makes a rerun of this step harmless.
                for (int i = 0; i < this.configuration.getShardingConfigs().size(); i++) {
                    ShardingConfig sc = this.configuration.getShardingConfigs().get(i);
                    String prototypeTable = TableName.of(sc.getTable()).getPrototypeTable();
                    // 创建原型表
                    if (!(DB.exitsTableForManager(DBRoute.of(targetRoute), prototypeTable))) {
                        tm.createCrossTable(ExtContext.get().getDBRoute(), prototypeTable, targetRoute, prototypeTable);
                        mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingArchiveMoveSrvice_1", "Create prototype table {1} in target database {0}", targetRoute, prototypeTable));
                        mainProgress.store(true);
                    }
                }
                // 创建快速索引表
                String pkTable = TableName.of(this.configuration.getMainTable()).getPKTable();
                // The pk table exists only for the main table. It is built with the entity's pk
                // type plus the data rows range and index definitions of the main sharding config.
                if (!(DB.exitsTableForManager(DBRoute.of(targetRoute), pkTable))) {
                    tm.createPKTable(targetRoute, pkTable, XDBManagerUtil.getPkTypeEnum(taskEntity.getEntitynumber()), this.configuration.getMainShardingConfig().getOptions().getDataRowsRange(), this.configuration.getMainShardingConfig().getOptions().getIndexDefines());
                    mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingArchiveMoveSrvice_9", "Create fast index table {1} in target database {0}", targetRoute, pkTable));
                    mainProgress.store(true);
                }
            }

            // 3 插入progress表
            AtomicLong totalCount = new AtomicLong(0);
            // 3.2 获取分表记录数 有多少执行
            List<Future<CountTableCall>> results = new ArrayList<>(shardArchiRouteEntities.size());
            // Counts every expected shard table, including ones missing on the source. For
            // example, 2 configs × 3 route entities give 6, even if one table is absent and gets
            // no progress row.
            int sourceTableCount = 0;
            for (int i = 0; i < this.configuration.getShardingConfigs().size(); i++) {
                ShardingConfig sc = this.configuration.getShardingConfigs().get(i);
                String originalName = TableName.of(sc.getTable()).getOriginalName();
                sourceTableCount += shardArchiRouteEntities.size();
                for (ShardArchiRouteEntity archiRouteEntity : shardArchiRouteEntities) {
                    DBRoute route = DBRoute.of(archiRouteEntity.getOriginalRoute());
                    String shardTable = TableName.of(originalName).getShardingTable(archiRouteEntity.getIndex());//根据分表索引获取分表名
                    // A missing source shard table is not fatal. It is reported as a TABLENOTEXITS
                    // operation log and skipped, so no count or progress row exists for it.
                    if (DB.exitsTableForManager(route, shardTable)) {
                        results.add(calcCountPools.submit(Threads.wrapCallable(new CountShardingTableCall(route, shardTable, originalName))));
                        continue;
                    }
                    String error = MessageFormat.format(
                            "ShardTaskMovingHandler TaskContainer original table not exits, taskId:{0}, entitynumber:{1}, originalRoute:{2}, shardTable:{3}",
                            taskEntity.getId(), taskEntity.getEntitynumber(), route.getRouteKey(), shardTable
                    );
                    ShardLogPublish.get().publishOperationLog(taskEntity.getId(), taskEntity.getEntitynumber(), error, "TABLENOTEXITS");
                }

            }
            // 等待计数结果
            List<CountTableCall> countTableCalls = new ArrayList<>(results.size());
            // Blocks until each count is done. All counts are gathered before any progress row is
            // inserted, so a failed count aborts with no rows written and curStepExecuted still
            // false.
            for (Future<CountTableCall> f : results) {
                countTableCalls.add(f.get());
            }
            // 获取分表记录数 progresslist插入
            for (CountTableCall tableCall : countTableCalls) {
                String shardTable = tableCall.getShardTable();
                TableName tableName = TableName.of(shardTable);
                long count = tableCall.getCount();
                totalCount.addAndGet(count);
                long shardingIndex;
                // A prototype table is keyed as index -1 when looking up its route entity; real
                // shard tables use their parsed index.
                if (tableName.isPrototypeTable()) {
                    shardingIndex = -1;
                } else {
                    shardingIndex = tableName.getShardingIndex();
                }
                ShardArchiRouteEntity routeEntity = archiRouteMap.get(shardingIndex);
                // Each progress row records the shard table, its index, row count and both routes,
                // which later drive the move, the drops and the RT rewrite.
                ProgressUtil.insertProgressTable(taskEntity, shardTable, shardingIndex, count, routeEntity.getOriginalRoute(), routeEntity.getTargetRoute());
            }
            mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingArchiveMoveSrvice_2", "Start sharding archive data migration, first execution..."));
            mainProgress.setMovedRecord(0);
            mainProgress.setSourceTableCount(sourceTableCount);
            mainProgress.setCurStepExecuted(true);
            // The summed count becomes the task's total; for example, shard counts 100, 250 and 0
            // store 350.
            ProgressUtil.storeTotalRecord(taskEntity, totalCount.get(), mainProgress);
        } else {
            mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingArchiveMoveSrvice_3", "Continue sharding archive data migration"));
            // A resumed run does not recount; totals and moved rows come from the task entity
            // saved by earlier runs.
            mainProgress.setTotalRecord(taskEntity.getTotalRecord());
            mainProgress.setMovedRecord(taskEntity.getMovingRecord());
            mainProgress.store(true);
        }

        // 4 串行或者并行执行数据归档
        // 获取未执行的进度记录
        List<ShardProgressEntity> shardProgressEntities =
                ShardProgressRepository.get().loadUnexecutedProgressList(taskEntity.getId(), null);
        boolean isPaused = false;
        // No unexecuted rows but some still unclosed means earlier work never finished, so the
        // step refuses to continue to cleanup.
        if (shardProgressEntities.isEmpty()) {
            if (ShardProgressRepository.get().countProgressUnclosed(taskEntity.getId()) > 0) {
                throw ExceptionUtil.wrap(BosRes.get("bos-xdb-manager", "ShardingArchiveMoveSrvice_4", "There are unfinished parallel sharding archive migration tasks"));
            }
            XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler archiveMove doArchiveMoving end,entitynumber:{0}, taskId:{1}, progressCount:{2}", taskEntity.getEntitynumber(), taskEntity.getId(), shardProgressEntities.size()));
        } else {
            // 4.1 串行执行
            if (!ShardTaskConfig.isEnableMovingParallel()) {
                for (ShardProgressEntity progressEntity : shardProgressEntities) {
                    // The pause is checked between tables. doWork itself returns true when it
                    // paused inside a table, and either case stops the loop.
                    if (shardTaskRuntime.isTaskPaused(this.configuration.getMainTable())) {
                        isPaused = true;
                        break;
                    }
                    SubProgress subProgress = SubProgress.of(progressEntity.getId(), taskEntity.getEntitynumber(), progressEntity.getProgresssign());
                    subProgress.setParentSp(mainProgress);
                    subProgress.setMovingTable(progressEntity.getShardTable());
                    ArchiveMoveWork archiveMoveWork = new ArchiveMoveWork(progressEntity, taskEntity, this.configuration, subProgress);
                    isPaused = archiveMoveWork.doWork();
                    if (isPaused) {
                        break;
                    }
                    // Clears the last SQL shown on the main progress once a table finishes.
                    mainProgress.setExecSql(null);
                    mainProgress.store(false);
                }
            } else {
                // 4.2 并行执行
                try (ShardThreadPool threadPool = new ShardThreadPool()) {
                    threadPool.setTable(taskEntity.getEntitynumber());
                    threadPool.setName("XDB-ArchiveMoveParallelThread-");
                    threadPool.start();
                    List<Future<Boolean>> futureList = new ArrayList<>(shardProgressEntities.size());
                    for (ShardProgressEntity progressEntity : shardProgressEntities) {
                        SubProgress subProgress = SubProgress.of(progressEntity.getId(), taskEntity.getEntitynumber(), progressEntity.getProgresssign());
                        subProgress.setParentSp(mainProgress);
                        subProgress.setMovingTable(progressEntity.getShardTable());
                        // Each table runs as its own ArchiveMoveWorkRunner with its own
                        // SubProgress under mainProgress; futures are kept in submit order.
                        Future<Boolean> future = threadPool.submit(Threads.wrapCallable(new ArchiveMoveWorkRunner(new ArchiveMoveWork(progressEntity, taskEntity, this.configuration, subProgress), this.configuration.getRoute(), progressEntity)));
                        futureList.add(future);
                    }
                    boolean isException = false;
                    String runtimeException = "";
                    // Futures are awaited in submit order. The first true result marks the run
                    // paused, but the remaining futures are still awaited, so all workers finish
                    // before the unclosed count below.
                    for (Future<Boolean> future : futureList) {
                        try {
                            // After the first failure, futures not yet awaited are cancelled with
                            // interruption instead of awaited.
                            if (isException) {
                                future.cancel(true);
                                continue;
                            }
                            if (!isPaused) {
                                isPaused = future.get();
                            } else {
                                // 已暂停时仍等待其余任务结束
                                future.get();
                            }
                        } catch (Throwable e) {
                            StringWriter sw = new StringWriter();
                            e.printStackTrace(new PrintWriter(sw));
                            String error = MessageFormat.format("ShardTaskMovingHandler ShardingArchiveMoveService future.get error,entitynumber:{0}, taskId:{1}, isException:{2}, errorinfo:{3}", taskEntity.getEntitynumber(), taskEntity.getId(), isException, sw.toString());
                            XDBManagerUtil.logError(error, e);
                            // Each failure marks the current node of the main table as interrupted
                            // in ShardTaskRuntime, logs it and publishes it as an operation log.
                            ShardTaskRuntime.get().setTaskInterruptedCurrentNode(true, this.configuration.getMainTable());
                            ShardLogPublish.get().publishOperationLog(taskEntity.getId(), taskEntity.getEntitynumber(), error, getProgressType());
                            // Only the first failure's stack trace is kept and later rethrown;
                            // later failures are only logged.
                            if (!isException) {
                                isException = true;
                                runtimeException = sw.toString();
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

        // 4.3 如果暂停中断没有完成的情况
        long unclosed = ShardProgressRepository.get().countProgressUnclosed(taskEntity.getId());
        // Paused with rows left: the task is marked suspended and true is returned, so the
        // remaining rows run on the next start. Paused with nothing left: the pause arrived too
        // late to stop any work. The status moves from PAUSE back to EXECUTING, the pause notice
        // is cleared, and cleanup continues.
        if (isPaused) {
            if (unclosed != 0L) {
                ShardTaskRepository.get().setTaskSuspended(taskEntity.getId());
                XDBManagerUtil.logInfo(MessageFormat.format("ArchiveTaskHandler ShardingArchiveMoveService doSharding paused,entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(), taskEntity.getId()));

                ShardLogPublish.get().publishOperationLog(taskEntity.getId(), taskEntity.getEntitynumber(), BosRes.get("bos-xdb-manager", "ShardingArchiveMoveSrvice_5", "Task paused"), getProgressType());

                return true;
            } else {
                ShardTaskRepository.get().setNextTaskstatus(taskEntity.getId(), ShardTaskStatusEnum.PAUSE, ShardTaskStatusEnum.EXECUTING);
                ShardingManager.get().notifyLimitTaskPaused(false, this.configuration.getMainTable());
            }
        } else if (ShardTaskRuntime.get().isTaskPaused(this.configuration.getMainTable())) {
            ShardTaskRepository.get().setNextTaskstatus(taskEntity.getId(), ShardTaskStatusEnum.PAUSE, ShardTaskStatusEnum.EXECUTING);
            ShardingManager.get().notifyLimitTaskPaused(false, this.configuration.getMainTable());
        }
        // Not paused yet unclosed rows remain, so the source tables must not be dropped.
        if (unclosed > 0L) {
            throw new RuntimeException(BosRes.get("bos-xdb-manager", "ShardingArchiveMoveSrvice_6", "There are unfinished parallel migration tasks"));
        }

        // 5 删除源库分表  更新mainProgress Progress表
        this.mainProgress.setTerminable(false);
        this.mainProgress.store(false);
        mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingArchiveMoveSrvice_7", "Delete sharding table in original database"));
        mainProgress.store(true);
        List<ShardProgressEntity> entityList = ShardProgressRepository.get().loadProgressList(taskEntity.getId());
        // movingShardingIndex is reused as a drop marker holding the id of the last progress row
        // whose table was dropped. If it reads 12 after a restart, rows with id 12 or lower are
        // skipped and only later tables are dropped.
        long from = mainProgress.getMovingShardingIndex();
        for (ShardProgressEntity progressEntity : entityList) {
            if (progressEntity.getId() > from) {
                String shardTable = progressEntity.getShardTable();
                ActionUtil.dropTable(DBRoute.of(progressEntity.getOriginalRoute()), shardTable);
                mainProgress.setMovingShardingIndex(progressEntity.getId());
                mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingArchiveMoveSrvice_8", "Delete") + shardTable);
                mainProgress.store(true);
            }
        }

        // 6 更新RT表中分表索引的路由
        mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingArchiveMoveSrvice_10", "Delete data in original database pk index table"));
        mainProgress.store(true);
        TableName mainTN = TableName.of(this.configuration.getMainTable());
        // The RT table is checked and created through the TableManager before any routing rows are
        // written.
        if (!tm.existTable(mainTN.getRTTable())) {
            //创建表
            tm.createRTTable(mainTN.getRTTable());
        }
        // 将分表索引路由改为目标库
        for (ShardProgressEntity progressEntity : entityList) {
            // Delete-then-insert keeps one RT row per index. With 2 configs and shard index 5
            // there are two progress rows with the same index and route; the second pass deletes
            // the first insert and writes it again. A rerun also does not duplicate rows.
            deleteShardingIndexRoute(progressEntity.getShardIndex());
            insertShardingIndexRoute(progressEntity.getShardIndex(), progressEntity.getTargetRoute());
        }

        // 7 删除源pk表
        List<ShardArchiRouteEntity> shardArchiRouteEntities = this.configuration.getShardArchiRouteEntities();
        Set<String> originalRouteSet = shardArchiRouteEntities.stream().map(ShardArchiRouteEntity::getOriginalRoute).collect(Collectors.toSet());
        Set<String> hasDropPk = new HashSet<>(1);
        for (String originalRoute : originalRouteSet) {
            // The configuration's own route is skipped, so its pk and prototype tables are never
            // dropped here.
            if (originalRoute.equalsIgnoreCase(this.configuration.getRoute().getRouteKey())) {
                continue;
            }
            // 7 判断route上分表是否都不存在了 在RT表中已经去除了这个route分表索引
            if (countShardingIndexRoute(originalRoute) == 0) {
                if (DB.exitsTableForManager(DBRoute.of(originalRoute), mainTN.getPKTable())) {
                    ActionUtil.dropTable(DBRoute.of(originalRoute), mainTN.getPKTable());
                    mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingArchiveMoveSrvice_12", "Delete sharding database pk table, sharding route: {0}", originalRoute));
                    mainProgress.store(true);
                }
                for (int i = 0; i < this.configuration.getShardingConfigs().size(); i++) {
                    ShardingConfig sc = this.configuration.getShardingConfigs().get(i);
                    String prototypeTable = TableName.of(sc.getTable()).getPrototypeTable();
                    if (DB.exitsTable(DBRoute.of(originalRoute), prototypeTable)) {
                        ActionUtil.dropTable(DBRoute.of(originalRoute), prototypeTable);
                        mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingArchiveMoveSrvice_13", "Delete sharding database prototype table, sharding route {0}", originalRoute));
                        mainProgress.store(true);
                    }
                }
                // Recorded so step 8 skips row deletes on a route whose pk table no longer exists.
                hasDropPk.add(originalRoute);
            }
        }

        // 8 删除主键数据
        for (ShardArchiRouteEntity archiRouteEntity : shardArchiRouteEntities) {
            if (hasDropPk.contains(archiRouteEntity.getOriginalRoute())) {
                continue;
            }
            deletePkData(archiRouteEntity);
            mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingArchiveMoveSrvice_11", "Delete data in original database pk table, sharding findex:") + archiRouteEntity.getIndex());
            mainProgress.store(true);
        }

        // 9 更新看板上次归档日期
        Configuration reloadedConfiguration = new Configuration(taskEntity);
        ShardArchiKanbanRepository kanbanRepository = ShardArchiKanbanRepository.get();
        String entityNumber = taskEntity.getEntitynumber();
        ShardArchiKanbanEntity kanbanEntity = kanbanRepository.loadShardArchiKanban(entityNumber);
        // The first archive of an entity has no kanban row yet, so one is inserted and then
        // reloaded to obtain its id.
        if (kanbanEntity == null) {
            ShardArchiEntity archiEntity = reloadedConfiguration.getArchiEntity();
            kanbanRepository.insertShardArchiKanban(entityNumber, archiEntity.getConfigId(), archiEntity.getId());
            kanbanEntity = kanbanRepository.loadShardArchiKanban(entityNumber);
        }
        kanbanRepository.updateDate(kanbanEntity.getId());

        return false;
    }

    /**
     * Removes the RT routing row of one shard index. The SQL runs on the configuration's route
     * after NoShardingHint.genNoShardingSQL and KSQL.dialect.
     */
    private void deleteShardingIndexRoute(long shardingIndex) {
        String deleteShardingIndexRouteSQL = KSQL.dialect(NoShardingHint.genNoShardingSQL("delete from " + TableName.of(this.configuration.getMainTable()).getRTTable() + " where findex = ? "));
        DB.execute(this.configuration.getRoute(), deleteShardingIndexRouteSQL, new Object[]{shardingIndex});
    }

    /**
     * Adds the RT row pointing a shard index at its new route. It is paired with
     * deleteShardingIndexRoute so each index keeps a single row.
     */
    private void insertShardingIndexRoute(long shardingIndex, String route) {
        String insertShardingIndexRouteSQL = KSQL.dialect(NoShardingHint.genNoShardingSQL("insert into " + TableName.of(this.configuration.getMainTable()).getRTTable() + "(findex,froute) values (?,?)"));
        DB.execute(this.configuration.getRoute(), insertShardingIndexRouteSQL, new Object[]{shardingIndex, route});
    }

    /**
     * Counts RT rows still pointing at a route, read from the configuration's route; it returns 0
     * when the result set has no row.
     */
    private long countShardingIndexRoute(String route) {
        String countShardingIndexRouteSQL = KSQL.dialect(NoShardingHint.genNoShardingSQL("select count(1) from " + TableName.of(this.configuration.getMainTable()).getRTTable() + " where froute = ? "));
        return DB.query(this.configuration.getRoute(), countShardingIndexRouteSQL, new Object[]{route}, (ResultSet rs) -> {
            if (rs.next()) {
                return rs.getLong(1);
            }
            return 0L;
        });
    }

    /**
     * Runs on the shard's original route, not the configuration's route, and removes only that
     * index's rows from the pk table there.
     */
    private void deletePkData(ShardArchiRouteEntity archiRouteEntity) {
        String deletePkDataSQL = KSQL.dialect(NoShardingHint.genNoShardingSQL("delete from " + TableName.of(this.configuration.getMainTable()).getPKTable() + " where findex = ? "));
        DB.execute(DBRoute.of(archiRouteEntity.getOriginalRoute()), deletePkDataSQL, new Object[]{archiRouteEntity.getIndex()});
    }

}
