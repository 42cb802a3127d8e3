/*
 * Runs the index-migration step of a sharding task. It prepares PK temp tables and per-shard
 * moving tables, writes one progress row per source table, and moves index data shard by shard,
 * either in sequence or on a thread pool. It then drops the moving tables, swaps the PK temp table
 * in for the PK table on each route, and writes the fast index into the stored strategy
 * parameters. State is split between mainProgress, which records whether setup and the rename
 * already ran, and shard progress rows in the repository. Because of this split, a paused or
 * interrupted run resumes with only the unexecuted shards.
 */
package kd.bos.xdb.task.service.indexmove;

import com.alibaba.druid.util.StringUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.sharding.ShardTaskRuntime;
import kd.bos.db.sharding.ShardingManager;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.mq.ShardLogPublish;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.repository.ShardProgressRepository;
import kd.bos.xdb.repository.ShardTaskRepository;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.service.ShardTaskConfig;
import kd.bos.xdb.service.action.parallel.ShardThreadPool;
import kd.bos.xdb.service.calc.CountShardingTableCall;
import kd.bos.xdb.service.calc.CountTableCall;
import kd.bos.xdb.sharding.config.DataRowsRange;
import kd.bos.xdb.sharding.config.IndexDefine;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.PkTypeEnum;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.ProgressUtil;
import kd.bos.xdb.task.progress.SubProgress;
import kd.bos.xdb.task.service.ShardingTaskServiceAbst;
import kd.bos.xdb.task.service.indexmove.work.IndexMoveWork;
import kd.bos.xdb.task.service.indexmove.work.IndexMoveWorkRunner;
import kd.bos.xdb.util.Threads;

/**
 * Binds the shared task base to the INDEXMOVE node; doSharding is the entry point and the private
 * helpers below serve only it.
 */
public class ShardingIndexMoveService extends ShardingTaskServiceAbst {

    public ShardingIndexMoveService(ShardTaskEntity taskEntity, Configuration configuration) {
        super(taskEntity, configuration, ShardTaskNodeEnum.INDEXMOVE);
    }

    /**
     * Returns true only when the move paused while progress rows remain unclosed, after the task
     * is marked suspended; every other normal exit returns false, and failures surface as
     * exceptions. The steps run in a fixed order: PK temp tables, counting and moving tables, data
     * move, moving-table cleanup, PK rename, strategy update.
     */
    @Override
    public boolean doSharding() throws Exception {
        Set<IndexDefine> fastIndexDefineSet = configuration.getFastIndexDefineSet();
        // When the fast index change fails validation, nothing is migrated: only the description
        // is stored and false is returned, so no table is created or dropped.
        if (!XDBManagerUtil.validateFastIndexConfigurable(configuration.getFastIndex(), configuration.getLastFastIndex())) {
            mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingIndexMoveService_1", "Continue Index Data Migration"));
            mainProgress.store(true);
            return false;
        }
        TableManager tm = XDBConfig.getTableManager();

        // create index pk table
        boolean useIndexPK = configuration.getMainShardingConfig().isIndexPK();
        TableName mainTN = TableName.of(configuration.getMainTable());

        // 先行开启独立分片的indexpk特性
        if (useIndexPK && !tm.existTable(mainTN.getPKTempTable())) {
            // The temp tables are prepared on every archive route and on the main route before any
            // rows move, and the later rename step walks the same route set.
            MainTableConfig mainConfig = XDBConfig.getShardingConfigProvider().getConfigByEntity(taskEntity.getEntitynumber());
            Set<String> allShardRoutes = mainConfig.getOptions().getIndexRoute().getAllArchiveRoutes();
            // Because this is a set, the main route is visited once even when it is also listed as
            // an archive route.
            allShardRoutes.add(configuration.getRoute().getRouteKey());
            for (String shardRoute : allShardRoutes) {
                //检查当前分片数据路由数据库是否存在IndexPK中转表, 不存在则在分片所属的数据库中创建
                String pkTempTable = TableName.of(mainTN.getPKTempTable()).getPKTempTable();
                // Creation is skipped per route when the table already exists, so a rerun after
                // partial setup only fills in missing routes.
                if (!DB.exitsTable(DBRoute.of(shardRoute), pkTempTable)) {
                    tm.createPKTempTable(shardRoute, pkTempTable, XDBManagerUtil.getPkTypeEnum(taskEntity.getEntitynumber()), configuration.getMainShardingConfig().getOptions().getDataRowsRange(), fastIndexDefineSet.toArray(new IndexDefine[fastIndexDefineSet.size()]));
                }
            }
        }
        // not executed, first execution
        // create moving moving table, insert shard progress
        if (!mainProgress.isCurStepExecuted()) {
            
            /*
             *  1. Query count(*) from sharding tables
             *  2. Create moving table
             *  3. Insert shard progress
             * */
            
            AtomicLong totalCount = new AtomicLong(0);
            ShardingConfig sc = configuration.getMainShardingConfig();
            String originalName = TableName.of(sc.getTable()).getOriginalName();
            List<String> shardTables = Arrays.asList(tm.getShardingTable(originalName));

            List<Future<CountTableCall>> results = new ArrayList<>(shardTables.size());
            // With no sharding tables, the prototype table is counted as the single source on the
            // main route; otherwise each shard is counted on the route resolved by
            // getRouteOfTable.
            if (shardTables.size() == 0) {
                results.add(calcCountPools.submit(Threads.wrapCallable(new CountShardingTableCall(configuration.getRoute(), TableName.of(originalName).getPrototypeTable(), originalName))));
            }
            else {
                for (String shardTable : shardTables) {
                    DBRoute shardTableRoute = DBRoute.of(getRouteOfTable(shardTable));
                    results.add(calcCountPools.submit(Threads.wrapCallable(new CountShardingTableCall(shardTableRoute, shardTable, originalName))));
                }
            }
            List<CountTableCall> countTableCalls = new ArrayList<>(results.size());
            // Every count is awaited before any moving table is created, so a failed count
            // surfaces from get as an exception before setup is written.
            for (Future<CountTableCall> f : results) {
                countTableCalls.add(f.get());
            }

            for (CountTableCall tableCall : countTableCalls) {
                // create moving table
                String shardTable = tableCall.getShardTable();
                TableName tableName = TableName.of(shardTable);
                long count = tableCall.getCount();
                totalCount.addAndGet(count);

                long shardingIndex;
                // The prototype table gets index -1, the same index the cleanup below uses for the
                // common-table moving table, so both steps name the same table.
                if (tableName.isPrototypeTable()) {
                    shardingIndex = -1;
                }
                else {
                    shardingIndex = tableName.getShardingIndex();
                }
                String mvTable = tableName.getMovingTable(shardingIndex);
                // The progress row is inserted only together with a newly created moving table, so
                // a moving table left by an earlier attempt does not get a second progress row.
                if (!tm.existTable(mvTable)) {
                    tm.createMovingTable(mvTable, shardingIndex, ActionUtil.getPkTypeEnum(taskEntity.getEntitynumber()));
                    ProgressUtil.insertProgressTable(taskEntity, shardTable, shardingIndex, count, configuration.getRoute().getRouteKey(), getRouteOfTable(shardTable));
                }
            }
            mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingIndexMoveService_0", "Start index data migration, first execution..."));
            mainProgress.setMovedRecord(0L);
            // This is 0 when only the prototype table exists, because it is taken from the shard
            // list rather than from the count results.
            mainProgress.setSourceTableCount(shardTables.size());
            // This flag sends a later run into the resume branch, so counting and moving-table
            // creation happen once per task.
            mainProgress.setCurStepExecuted(true);
            ProgressUtil.storeTotalRecord(taskEntity, totalCount.get(), mainProgress);
        }
        // execute before, continue executing
        else {
            mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingIndexMoveService_1", "Continue Index Data Migration"));
            // On resume, the totals come from the task entity rather than from a recount.
            mainProgress.setTotalRecord(taskEntity.getTotalRecord());
            mainProgress.setMovedRecord(taskEntity.getMovingRecord());
            mainProgress.store(true);
        }

        // Only progress rows not yet executed are loaded; this is how a resumed run skips finished
        // shards.
        List<ShardProgressEntity> shardProgressEntities = ShardProgressRepository.get().loadUnexecutedProgressList(taskEntity.getId(), null);

        // move data stage
        boolean isPaused = false;
        // No pending rows while unclosed ones remain is treated as an error, so cleanup never
        // starts while such rows exist.
        if (shardProgressEntities.isEmpty()) {
            if (ShardProgressRepository.get().countProgressUnclosed(taskEntity.getId()) > 0) {
                throw ExceptionUtil.wrap(BosRes.get("bos-xdb-manager", "ShardingIndexMoveService_2", "There are outstanding parallel index migration task"));
            }

            XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler indexMove doIndexMoving end,entitynumber:{0}, taskId:{1}, progressCount:{2}", taskEntity.getEntitynumber(), taskEntity.getId(), shardProgressEntities.size()));
        } else {
            // if indexMove is single thread
            if (!ShardTaskConfig.isEnableMovingParallel()) {
                for (ShardProgressEntity progressEntity : shardProgressEntities) {
                    if (shardTaskRuntime.isTaskPaused(configuration.getMainTable())) {
                        isPaused = true;
                        break;
                    }
                    SubProgress subProgress = SubProgress.of(progressEntity.getId(), taskEntity.getEntitynumber(), progressEntity.getProgresssign());
                    subProgress.setParentSp(mainProgress);
                    subProgress.setMovingTable(progressEntity.getShardTable());
                    IndexMoveWork indexMoveWork = new IndexMoveWork(progressEntity, taskEntity, configuration, subProgress);
                    isPaused = indexMoveWork.doWork();
                    if (isPaused) {
                        break;
                    }
                    mainProgress.setExecSql(null);
                    mainProgress.store(false);
                }
            }
            // multithreaded parallel indexMove
            else {
                // try-with-resources closes the pool on every exit, including the exception thrown
                // after the futures are drained.
                try (ShardThreadPool threadPool = new ShardThreadPool()) {
                    threadPool.setTable(taskEntity.getEntitynumber());
                    threadPool.setName("XDB-IndexMoveParallelThread-");
                    threadPool.start();
                    List<Future<Boolean>> futureList = new ArrayList<>(shardProgressEntities.size());
                    for (ShardProgressEntity progressEntity : shardProgressEntities) {
                        SubProgress subProgress = SubProgress.of(progressEntity.getId(), taskEntity.getEntitynumber(), progressEntity.getProgresssign());
                        subProgress.setParentSp(mainProgress);
                        subProgress.setMovingTable(progressEntity.getShardTable());
                        // Each shard runs as its own IndexMoveWorkRunner, with its own SubProgress
                        // linked to the shared main progress.
                        Future<Boolean> future = threadPool.submit(Threads.wrapCallable(new IndexMoveWorkRunner(new IndexMoveWork(progressEntity, taskEntity, configuration, subProgress), configuration.getRoute(), progressEntity)));
                        futureList.add(future);
                    }
                    boolean isException = false;
                    String runtimeException = "";
                    // Futures are drained in submit order. After the first failure, the remaining
                    // futures are cancelled. Once a pause is seen, later results are still awaited
                    // but cannot clear the flag.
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
                            // Every failure is logged and published and marks the current node
                            // interrupted, but only the first stack trace is kept for the
                            // exception thrown after the loop.
                            StringWriter sw = new StringWriter();
                            e.printStackTrace(new PrintWriter(sw));
                            String error = MessageFormat.format("ShardTaskMovingHandler ShardingDataMoveService future.get error,entitynumber:{0}, taskId:{1}, isException:{2}, errorinfo:{3}", taskEntity.getEntitynumber(), taskEntity.getId(), isException, sw.toString());
                            XDBManagerUtil.logError(error, e);
                            ShardTaskRuntime.get().setTaskInterruptedCurrentNode(true, configuration.getMainTable());
                            ShardLogPublish.get().publishOperationLog(taskEntity.getId(), taskEntity.getEntitynumber(), error, getProgressType());
                            if (!isException) {
                                runtimeException = sw.toString();
                                isException = true;
                            }
                        }
                    }
                    // The pool is shut down and polled every 200 ms until all tasks end, so no
                    // shard is still running when the first error is rethrown.
                    if (isException) {
                        threadPool.shutdown();
                        while (!threadPool.isTerminated()) {
                            Thread.sleep(200L);
                        }
                        throw ExceptionUtil.wrap(runtimeException);
                    }
                }
            }
        }

        // Unclosed rows are counted once here, and that count drives both the pause handling and
        // the final guard.
        long unclosed = ShardProgressRepository.get().countProgressUnclosed(taskEntity.getId());
        if (isPaused) {
            // A pause with unclosed rows suspends the task and returns true, leaving the moving
            // tables and PK temp tables in place for the next run.
            if (unclosed != 0) {
                ShardTaskRepository.get().setTaskSuspended(taskEntity.getId());
                XDBManagerUtil.logInfo(MessageFormat.format("ArchiveTaskHandler ShardingIndexMoveService doSharding paused,entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(), taskEntity.getId()));
                ShardLogPublish.get().publishOperationLog(taskEntity.getId(), taskEntity.getEntitynumber(), BosRes.get("bos-xdb-manager", "ShardingIndexMoveService_3", "Task Paused"), getProgressType());
                return true;
            }
            // set task status
            ShardTaskRepository.get().setNextTaskstatus(taskEntity.getId(), ShardTaskStatusEnum.PAUSE, ShardTaskStatusEnum.EXECUTING);
            //notify scheduler paused task
            ShardingManager.get().notifyLimitTaskPaused(false, configuration.getMainTable());
        } else {
            // A pause reported by the runtime but not observed by any work is handled like a pause
            // with nothing left: the status is moved and the scheduler notified.
            if (ShardTaskRuntime.get().isTaskPaused(configuration.getMainTable())) {
                //set task status
                ShardTaskRepository.get().setNextTaskstatus(taskEntity.getId(), ShardTaskStatusEnum.PAUSE, ShardTaskStatusEnum.EXECUTING);
                //notify scheduler paused task
                ShardingManager.get().notifyLimitTaskPaused(false, configuration.getMainTable());
            }
        }
        // Any unclosed row still left at this point stops the run before cleanup begins.
        if (unclosed > 0) {
            throw new RuntimeException(BosRes.get("bos-xdb-manager", "ShardingIndexMoveService_4", "There are outstanding parallel migration task"));
        }
        mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingIndexMoveService_5", "Delete Intermediate Table"));
        mainProgress.store(true);
        // delete moving table
        ShardingConfig sc = configuration.getMainShardingConfig();
        // The shard list is read again because the counting branch may not have run in this call.
        List<String> shardTables = Arrays.asList(tm.getShardingTable(TableName.of(sc.getTable()).getOriginalName()));
        // common table
        if (shardTables.isEmpty()) {
            // In the common-table case, the single moving table is dropped on the main route and
            // its table-manager cache entry removed with it.
            String mvTable = mainTN.getMovingTable(-1);
            ActionUtil.dropTable(configuration.getRoute(), mvTable);
            tm.removeCahce(mvTable);
        } else {
            // sharding tables
            for (String shardTable : shardTables) {
                TableName tableName = TableName.of(shardTable);
                // Each shard's moving table is named from its own sharding index, matching the
                // names used when it was created.
                String mvTable = tableName.getMovingTable(tableName.getShardingIndex());
                ActionUtil.dropTable(configuration.getRoute(), mvTable);
                tm.removeCahce(mvTable);
            }
        }

        // replace the PK table with the PK temp table, unless the temp table is empty while the PK table has data
        if (!mainProgress.isRenamePkTempTable()) {
            // The rename flag in mainProgress limits this swap to one run; it is set only after
            // every route has been handled.
            MainTableConfig mainConfig = XDBConfig.getShardingConfigProvider().getConfigByEntity(taskEntity.getEntitynumber());
            Set<String> allShardRoutes = mainConfig.getOptions().getIndexRoute().getAllArchiveRoutes();
            allShardRoutes.add(configuration.getRoute().getRouteKey());
            for (String routeStr : allShardRoutes) {
                DBRoute archiveRoute = DBRoute.of(routeStr);
                boolean existPKTempData = countPKData(mainTN.getPKTempTable(), archiveRoute);
                boolean existPKData = countPKData(mainTN.getPKTable(), archiveRoute);
                // An empty temp table next to a filled PK table means there is nothing to swap, so
                // the temp table is dropped and the PK table kept. In every other case, including
                // both tables being empty, the PK table is dropped and the temp table renamed into
                // its place.
                if (!existPKTempData && existPKData) {
                    ActionUtil.dropTable(archiveRoute, mainTN.getPKTempTable());
                    mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingIndexMoveService_6", "Remove PK Temporary Table"));
                    continue;
                }

                ActionUtil.dropTable(archiveRoute, mainTN.getPKTable());
                ActionUtil.renameTable(mainTN.getPKTempTable(), mainTN.getPKTable(), routeStr);
                // On the listed database types, with long keys and partitions, each partition
                // table is renamed too; for example, three partitions rename _p0, _p1 and _p2.
                List<Integer> partitionsWithInPGSeries = getPartitionsWithInPGSeries(XDBManagerUtil.getPkTypeEnum(taskEntity.getEntitynumber()), configuration.getMainShardingConfig().getOptions().getDataRowsRange());
                for (Integer partition : partitionsWithInPGSeries) {
                    String partitionSuffix = "_p" + partition;
                    ActionUtil.renameTable(mainTN.getPKTempTable() + partitionSuffix, mainTN.getPKTable() + partitionSuffix, routeStr);
                }
                mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingIndexMoveService_7", "Rename Temporary Table"));
            }
            mainProgress.setRenamePkTempTable();
            mainProgress.store(true);
        }

        
        // rebuild sharding strategy
        String fastIndex = configuration.getFastIndex();
        // The stored strategy parameters are rewritten with the new fast index as indices, keeping
        // the other recognised keys.
        String strategyParams = configuration.getConfigEntity().getStrategyparams();
        String shardingParams = rebuildShardingStrategtParameter(strategyParams, fastIndex);
        ShardConfigRepository.get().setConfigParameter(configuration.getConfigEntity().getId(), shardingParams);
        mainProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingIndexMoveService_8", "Index Data Migration Completed"));
        mainProgress.store(true);
        return false;
    }

    /**
     * Returns 0 to partitions-1 only when partitions is positive, the key type is pk_long and the
     * current connection's database type is one of those listed; otherwise it returns an empty
     * list and no partition rename happens. The type is read from the connection holder, not from
     * the route being renamed.
     */
    private List<Integer> getPartitionsWithInPGSeries(PkTypeEnum typeEnum, DataRowsRange drr) {
        int p = drr.getPartitions();
        DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
        List<Integer> partTableSuffixList = new ArrayList<>();
        if (p > 0 && typeEnum == PkTypeEnum.pk_long) {
            switch (dbType) {
                case postgresql:
                case gs:
                case gs100:
                case gaussdb:
                case gauss200:
                case gbase:
                case kingbase:
                case vastbase:
                    for (int i = 0; i < p; i++) {
                        partTableSuffixList.add(i);
                    }
                    break;
                default:
                    //do nothing
                    break;
            }
        }
        return partTableSuffixList;
    }

    /**
     * Reports whether the table exists on the route and has at least one row; a missing table
     * counts as empty.
     */
    private boolean countPKData(String pkTable, DBRoute route) {
        if (!DB.exitsTable(route, pkTable)) {
            return false;
        }
        return DB.query(route, "select top 1 fpk from " + pkTable, rs -> {
            if (rs.next()) {
                return true;
            } else {
                return false;
            }
        });
    }

    /**
     * Rebuilds the text in the order range, indices, cust_class, mod, delim, pattern, and always
     * takes indices from fastIndex. For example, range=1, indices=a, mod=4 with fastIndex b gives
     * range=1\nindices=b\nmod=4\n.
     */
    private String rebuildShardingStrategtParameter(String strategyParams, String fastIndex) {
        Properties ps = new Properties();
        try {
            ps.load(new StringReader(strategyParams));
        } catch (IOException e) {
            throw ExceptionUtil.wrap(e);
        }
        String ret = (ps.getProperty("range") != null ? ("range=" + ps.getProperty("range") + '\n') : "")
                + "indices=" + fastIndex + '\n';
        String customClass = ps.getProperty("cust_class");
        if (customClass != null) {
            // Skipping one character past the first occurrence of the value steps over its line
            // break, and the rest of the original text is appended verbatim; Math.min keeps
            // substring in range when the value ends the text.
            int pos = strategyParams.indexOf(customClass) + customClass.length() + 1;
            ret += "cust_class=" + customClass + '\n' + strategyParams.substring(Math.min(pos, strategyParams.length()));
        }
        ret += (ps.getProperty("mod") != null ? ("mod=" + ps.getProperty("mod") + '\n') : "")
                + (ps.getProperty("delim") != null ? ("delim=" + ps.getProperty("delim") + '\n') : "");
        String pattern = ps.getProperty("pattern");
        if (pattern != null) {
            ret += "pattern=" + ps.getProperty("pattern") + '\n';
            int pos = strategyParams.indexOf(pattern) + pattern.length() + 1;
            // Text is appended only when something remains after the skipped character, that is,
            // when pos is less than the length.
            if (pos != strategyParams.length() && strategyParams.length() >= pos) {
                ret += strategyParams.substring(pos);
            }
        }

        return ret;
    }

    /**
     * Uses the index route configured for the table and falls back to the main config's route key
     * when that route is null or empty. The config is looked up by the table's original name, so
     * every shard of a table uses the same config.
     */
    private String getRouteOfTable(String tableName) {
        String originalName = TableName.of(tableName).getOriginalName();
        MainTableConfig mainConfig = XDBConfig.getShardingConfigProvider().getMainConfig(originalName);
        String curRoute = mainConfig.getOptions().getIndexRoute().getRoute(tableName);
        return StringUtils.isEmpty(curRoute) ? mainConfig.getOptions().getDbRouteKey() : curRoute;
    }
}
