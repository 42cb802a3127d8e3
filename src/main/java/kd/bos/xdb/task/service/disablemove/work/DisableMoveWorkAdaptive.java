/*
 * Moves the rows of one shard table named by a progress record, running a reader and writer pair
 * through a task group and recording each stage in the progress tables. doWork marks the progress
 * executing and describes the run, resuming from the sub-progress's saved key if one exists. It
 * then finds the matching sharding config, resolves the primary-key column and builds the column
 * list with getColumns. Finally it starts a TaskGroupExecutor and maps the state left in its
 * Communication to a failure, a pause or completion. The four fields are set once in the
 * constructor and read throughout.
 */
package kd.bos.xdb.task.service.disablemove.work;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

import kd.bos.bundle.BosRes;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.ORM;
import kd.bos.orm.datasync.DtsExcludeSyncContext;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManagerConstant;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.mq.ShardLogPublish;
import kd.bos.xdb.repository.ShardProgressRepository;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.tablemanager.meta.Column;
import kd.bos.xdb.tablemanager.meta.MetaFactory;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.SubProgress;
import kd.bos.xdb.task.service.IWork;
import kd.bos.xdb.task.service.disablemove.reader.AdaptiveDisableReader;
import kd.bos.xdb.task.service.disablemove.writer.AdaptiveDisableWriter;
import kd.bos.xdb.taskgroup.Reader;
import kd.bos.xdb.taskgroup.TaskGroupExecutor;
import kd.bos.xdb.taskgroup.Writer;
import kd.bos.xdb.taskgroup.communication.Communication;
import kd.bos.xdb.taskgroup.enums.State;

/**
 * 自适应策略
 */
public class DisableMoveWorkAdaptive implements IWork {

    protected ShardProgressEntity progressEntity;
    protected ShardTaskEntity taskEntity;
    protected Configuration configuration;
    protected SubProgress subProgress;

    public DisableMoveWorkAdaptive(ShardProgressEntity progressEntity, ShardTaskEntity taskEntity,
                                   Configuration configuration, SubProgress subProgress) {
        this.progressEntity = progressEntity;
        this.taskEntity = taskEntity;
        this.configuration = configuration;
        this.subProgress = subProgress;
    }

    @Override
    public boolean doWork() throws Exception {
        XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler DisableMoveWork begin,"
                        + "entitynumber:{0}, tableName:{1}, taskId:{2}, progressId:{3}",
                taskEntity.getEntitynumber(), progressEntity.getShardTable(),
                taskEntity.getId(), progressEntity.getId()));
        // This check runs before any state is written, so an interrupted thread leaves the
        // progress row untouched.
        if (Thread.currentThread().isInterrupted()) {
            XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler DisableMoveWork interrupted,"
                            + "entitynumber:{0}, tableName:{1}, taskId:{2}, progressId:{3}",
                    taskEntity.getEntitynumber(), progressEntity.getShardTable(),
                    taskEntity.getId(), progressEntity.getId()));

            return false;
        }
        TableManager tableManager = XDBConfig.getTableManager();
        // The migration runs outside a transaction, and both scopes close before the success
        // update at the end of the method.
        try (TXHandle tx = TX.notSupported("DisableMoveWork.doWork")) {
            try (DtsExcludeSyncContext ctx = DtsExcludeSyncContext.create()) {
                // 更新进度表状态为执行中。
                int updated = ShardProgressRepository.get().updateExecuting(progressEntity.getId());
                // Zero updated rows means the row did not enter the executing state; the method
                // stops without marking it failed or successful.
                if (updated <= 0) {
                    XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler DisableMoveWork updateExecuting error,"
                                    + "entitynumber:{0}, tableName:{1},taskId:{2}, progressId:{3}",
                            taskEntity.getEntitynumber(), progressEntity.getShardTable(),
                            taskEntity.getId(), progressEntity.getId()));

                    return false;
                }
                // 查询该逻辑表所有的分表
                String tableName = TableName.of(progressEntity.getShardTable()).getOriginalName();
                // Arrays.asList returns a fixed-size list, which still permits the in-place sort
                // below.
                List<String> shardingTables = Arrays.asList(tableManager.getShardingTable(tableName));
                // 按分表键值从小到大排序
                shardingTables.sort((key1, key2) -> {
                    long index1 = TableName.of(key1).getShardingIndex();
                    long index2 = TableName.of(key2).getShardingIndex();
                    // Orders the tables by the difference of their sharding indexes: indexes 3 and
                    // 10 give -7, so shard 3 sorts first.
                    return (int) (index1 - index2);
                });
                // 断点续迁的起始主键
                Object lastPk = null;
                // A non-null toPk is a position stored by an earlier run; it becomes the reader's
                // starting key for resuming.
                if (subProgress.getToPk() != null) {
                    lastPk = subProgress.getToPk();
                    subProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager","DisableDataMoveCallable_2",
                            "Continue to migrate table data {0}, number of shards={1}, shardingTable:{2},fromPK={3}",
                            tableName, shardingTables.size(), progressEntity.getShardTable(), lastPk));
                } else {
                    subProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager","DisableDataMoveCallable_3",
                            "Migration table data {0}, number of shards={1}", tableName, shardingTables.size()));
                }
                subProgress.store();

                ShardingConfig shardingConfig = null;
                // The first config whose table has the same original name wins. If none matches,
                // the migration block is skipped and the method still falls through to
                // updateProgressSuccess.
                for (ShardingConfig sc : configuration.getShardingConfigs()) {
                    String originalName = TableName.of(sc.getTable()).getOriginalName();
                    if (originalName.equals(tableName)) {
                        shardingConfig = sc;
                        break;
                    }
                }
                if (shardingConfig != null) {
                    //查询主键字段
                    String pkField = null;
                    // The key column is fixed for these config kinds; for any other config it is
                    // the primary-key alias of the ORM entity type named by the config.
                    if (ShardConfigEntity.isTcTableShardingDBConfig(shardingConfig)) {
                        pkField = "FID";
                    } else if (ShardConfigEntity.isWbTableShardingDBConfig(shardingConfig)) {
                        pkField = "FEntryId";
                    } else if (ShardConfigEntity.isLangTableShardingDBConfig(shardingConfig)) {
                        pkField = "fpkid";
                    } else if (ShardConfigEntity.isPrivacyTableShardingDBConfig(shardingConfig)) {
                        pkField = "fpkid";
                    } else {
                        pkField = ORM.create().getDataEntityType(shardingConfig.getName()).getPrimaryKey().getAlias();
                    }
                    //准备进度
                    String shardingTable = progressEntity.getShardTable();

                    subProgress.setProgressDesc_2(BosRes.get("bos-xdb-manager","DisableDataMoveCallable_4",
                            "Migrate Shard Table Data {0}", shardingTable));
                    subProgress.setMovingTable(shardingTable);
                    subProgress.store();

                    String columnFields = getColumns(pkField);

                    Reader reader = new AdaptiveDisableReader(
                            progressEntity, configuration, pkField, columnFields, lastPk);

                    Writer writer = new AdaptiveDisableWriter(
                            progressEntity, configuration, pkField, columnFields, subProgress);
                    boolean isCross = false;
                    // 目标库路由不同表示跨库。跨机处理的写缓存
                    if (!progressEntity.getTargetRoute().equalsIgnoreCase(progressEntity.getOriginalRoute())) {
                        writer.setBufferSize(XDBManagerConstant.CROSS_INSERT_PAGE_SIZE);
                        isCross = true;
                    }

                    Communication communication = new Communication();
                    TaskGroupExecutor taskGroupExecutor = TaskGroupExecutor.taskGroup(writer, reader, configuration, communication
                            , "MOVE#" + isCross + "#" + progressEntity.getShardTable(),
                            isCross);
                    taskGroupExecutor.doStart();

                    // The outcome is read from communication after doStart returns. On failure the
                    // stack trace is logged and published as an operation log, then thrown; the
                    // outer catch logs it again and marks the progress failed.
                    if (communication.getState() == State.FAILED) {
                        StringWriter sw = new StringWriter();
                        communication.getThrowable().printStackTrace(new PrintWriter(sw));
                        String error = MessageFormat.format("ShardTaskMovingHandler DisableMoveWork stateReturnFailed,"
                                        + "entitynumber:{0}, tableName:{1}, taskId:{2}, splitTaskId:{3}, errorinfo:{4}",
                                progressEntity.getEntitynumber(), progressEntity.getShardTable(),
                                taskEntity.getId(), progressEntity.getId(), sw.toString());
                        XDBManagerUtil.logError(error, communication.getThrowable());

                        // 插入操作日志
                        ShardLogPublish.get().publishOperationLog(progressEntity.getId(),
                                progressEntity.getEntitynumber(), error, "MOVE#" + progressEntity.getShardTable());

                        // 抛出异常
                        throw ExceptionUtil.asRuntimeException(sw.toString(), communication.getThrowable());
                    }
                    // A pause suspends the progress and returns from inside the try, so the
                    // success update at the end is never reached.
                    if (communication.getState() == State.PAUSED) {
                        // 更新进度表状态为暂停
                        ShardProgressRepository.get().setProgressSuspended(progressEntity.getId());

                        ShardLogPublish.get().publishOperationLog(progressEntity.getId(), progressEntity.getEntitynumber(),
                                BosRes.get("bos-xdb-manager","DisableMoveWork_2","Task paused, tableName: {0}", progressEntity.getShardTable()),
                                "MOVE#" + progressEntity.getShardTable());

                        XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler DisableMoveWork paused,"
                                + "entitynumber:{0}, tableName:{1}, taskId:{2}, splitTaskId:{3}",progressEntity.getEntitynumber(), progressEntity.getShardTable()
                                , taskEntity.getId(), progressEntity.getId()));

                        return true;
                    }
                    // An interruption during the run returns false and leaves the progress neither
                    // successful nor failed.
                    if (Thread.currentThread().isInterrupted()) {
                        XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler DisableMoveWork interrupted,"
                                        + "entitynumber:{0}, tableName:{1}, taskId:{2}, splitTaskId:{3}",
                                taskEntity.getEntitynumber(), progressEntity.getShardTable(),
                                taskEntity.getId(), progressEntity.getId()));

                        return false;
                    }

                    subProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager","DisableDataMoveCallable_5",
                            "Data migration, tableName: {0}, shardingTable: {1}, data migration completed", tableName, shardingTable));
                    // Clears the stored SQL once the shard table is done, so the sub-progress no
                    // longer shows the last statement.
                    subProgress.setExecSql(null);
                    subProgress.store();
                }
            }
        } catch (Throwable e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String runtimeException = sw.toString();
            XDBManagerUtil.logError(MessageFormat.format("ShardTaskMovingHandler DisableMoveWork error, "
                            + "entitynumber:{0}, shardTable:{1}, taskId:{2}, splitTaskId:{3}, errorinfo:{4}",
                    taskEntity.getEntitynumber(), progressEntity.getShardTable(),
                    taskEntity.getId(), progressEntity.getId(), runtimeException), e);
            // 更新分表进度表状态为发生异常
            ShardProgressRepository.get().setProgressFailedByTaskId(progressEntity.getId());
            throw ExceptionUtil.asRuntimeException(runtimeException, e);
        }
        // Reached after a normal run, and also when no sharding config matched.
        ShardProgressRepository.get().updateProgressSuccess(progressEntity.getId());
        XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler DisableMoveWork end,"
                        + "entitynumber:{0}, shardTable:{1}, taskId:{2}, splitTaskId:{3}",
                taskEntity.getEntitynumber(), progressEntity.getShardTable(),
                taskEntity.getId(), progressEntity.getId()));
        // Success also returns false; only the paused branch returns true.
        return false;
    }

    /**
     * Builds a comma-separated list of the shard table's columns, read from the original route,
     * with the key column moved to the front. For columns A, ID, B and key ID the loop builds
     * "A,B", and the result is "ID,A,B". Key matching ignores case, and the prefix uses pkField's
     * own spelling.
     */
    private String getColumns(String pkField) {
        List<Column> columnList = MetaFactory.getMeta().queryColumns(progressEntity.getOriginalRoute(), progressEntity.getShardTable());
        // A lone key column returns early. Without this, the last-column branch would delete from
        // an empty builder and throw.
        if (columnList.size() == 1 && pkField.equalsIgnoreCase(columnList.get(0).getColumnName())) {
            return pkField;
        }

        StringBuilder columnStr = new StringBuilder();

        int n = columnList.size();
        for (int i = 0; i < n; i++) {
            String columnName = columnList.get(i).getColumnName();
            if (columnName.equalsIgnoreCase(pkField)) {
                // 主键列，如果是最后一列，将后面的"," 去掉
                if(i == n - 1){
                    columnStr.delete(columnStr.length() - 1, columnStr.length());
                }
                continue;
            }
            columnStr.append(columnList.get(i).getColumnName());
            if (i != n - 1) {
                columnStr.append(',');
            }
        }
        columnStr.insert(0, pkField + ',');
        return columnStr.toString();
    }

}
