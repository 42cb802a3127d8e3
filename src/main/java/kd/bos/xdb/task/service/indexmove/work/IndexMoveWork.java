/*
 * Runs the index migration for one shard table as a resumable step, and records its status on that
 * table's progress row and SubProgress. doWork creates the PK temp table if it is missing, then
 * claims the progress row as executing. It then picks a reader/writer pair and runs both through a
 * TaskGroupExecutor, whose Communication reports the final state. A failed run throws and marks
 * the progress failed, and a paused run marks it suspended. Only a run that completes without
 * interruption marks the progress successful, after the SubProgress has stored its completion
 * description.
 */
package kd.bos.xdb.task.service.indexmove.work;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Set;

import kd.bos.bundle.BosRes;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.datasync.DtsExcludeSyncContext;
import kd.bos.util.StringUtils;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManagerConstant;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.mq.ShardLogPublish;
import kd.bos.xdb.repository.ShardProgressRepository;
import kd.bos.xdb.service.ShardTaskConfig;
import kd.bos.xdb.sharding.config.IndexDefine;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.SubProgress;
import kd.bos.xdb.task.service.IWork;
import kd.bos.xdb.task.service.indexmove.reader.AdaptiveIndexMoveReader;
import kd.bos.xdb.task.service.indexmove.reader.IndexMoveReader;
import kd.bos.xdb.task.service.indexmove.writer.AdaptiveIndexMoveWriter;
import kd.bos.xdb.task.service.indexmove.writer.IndexMoveWriter;
import kd.bos.xdb.taskgroup.Reader;
import kd.bos.xdb.taskgroup.TaskGroupExecutor;
import kd.bos.xdb.taskgroup.Writer;
import kd.bos.xdb.taskgroup.communication.Communication;
import kd.bos.xdb.taskgroup.enums.State;

/**
 * Each instance serves one progress record, and prePk is the only field doWork reassigns.
 */
public class IndexMoveWork implements IWork {

    protected ShardProgressEntity progressEntity;
    protected ShardTaskEntity taskEntity;
    protected Configuration configuration;
    protected SubProgress subProgress;
    /**
     * Resume point handed to the reader. It stays null on a fresh start and takes the SubProgress
     * toPk when an earlier run stored one.
     */
    protected Object prePk = null;

    public IndexMoveWork(ShardProgressEntity progressEntity, ShardTaskEntity taskEntity, Configuration configuration, SubProgress subProgress) {
        this.progressEntity = progressEntity;
        this.taskEntity = taskEntity;
        this.configuration = configuration;
        this.subProgress = subProgress;
    }

    /**
     * Returns true only when the task group ends PAUSED. Success, an interrupt and a failed claim
     * of the progress row all return false, and failures are rethrown as runtime exceptions.
     */
    @Override
    public boolean doWork() throws Exception {

        XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler IndexMoveWork begin,entitynumber:{0}, tableName:{1}, taskId:{2}, progressId:{3}",
                this.taskEntity.getEntitynumber(), this.progressEntity.getShardTable(), this.taskEntity.getId(),
                this.progressEntity.getId()));

        // 如果已经被打断，则不再执行当前任务
        if (Thread.currentThread().isInterrupted()) {
            XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler IndexMoveWork interrupted,entitynumber:{0}, tableName:{1}, taskId:{2}, progressId:{3}",
                    this.taskEntity.getEntitynumber(), this.progressEntity.getShardTable(), this.taskEntity.getId(),
                    this.progressEntity.getId()));
            // Nothing has been claimed or created yet, so the progress row is left as it was.
            return false;
        }

        // 创建临时表
        TableManager tableManager = XDBConfig.getTableManager();
        TableName mainTableName = TableName.of(this.configuration.getMainTable());
        // The temp table is created once per main table and reused by later steps. Its shape comes
        // from the entity's PK type, the configured data rows range and the fast index
        // definitions. This runs before the try below, so an error here propagates without the
        // progress being marked failed.
        if (!tableManager.existTable(mainTableName.getPKTempTable())) {
            tableManager.createPKTempTable(
                    ExtContext.get().getDBRoute(),
                    mainTableName.getPKTempTable(),
                    XDBManagerUtil.getPkTypeEnum(this.taskEntity.getEntitynumber()),
                    this.configuration.getMainShardingConfig().getOptions().getDataRowsRange(),
                    this.configuration.getFastIndexDefineSet().toArray(new IndexDefine[this.configuration.getFastIndexDefineSet().size()]));
        }

        // Both resources are closed on every exit from this block, including the early returns and
        // throws. The success update at the end therefore runs after they are released.
        try (TXHandle tx = TX.notSupported("IndexMoveWork.doWork");
                DtsExcludeSyncContext __oper = DtsExcludeSyncContext.create();) {

            // 设置执行状态
            int updateRes = ShardProgressRepository.get().updateExecuting(this.progressEntity.getId());
            // A count of zero or less means the row was not switched to executing, so the run
            // stops with false before any reading or writing.
            if (updateRes <= 0) {
                XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler IndexMoveWork updateExecuting error,entitynumber:{0}, shardTable:{1},taskId:{2}, progressId:{3}",
                        this.taskEntity.getEntitynumber(), this.progressEntity.getShardTable(), this.taskEntity.getId(),
                        this.progressEntity.getId()));
                // 获取状态更新不成功，不再执行任务
                return false;
            }

            boolean isContinue = false;
            // A stored toPk means an earlier run got partway. For example, a toPk of 1000 becomes
            // prePk 1000 for the reader and selects the "Continue" description with lastPk 1000.
            if (this.subProgress.getToPk() != null) {
                this.prePk = this.subProgress.getToPk();
                isContinue = true;
            }

            if (isContinue) {
                this.subProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "IndexMoveWork_0", "Continue index migration, shardTable: {0}, header pks: {1}, lastPk: {2}",
                        this.progressEntity.getShardTable(),
                        this.progressEntity.getShardTotalRecord(), this.prePk));
            }
            else {
                this.subProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "IndexMoveWork_1", "Start index migration, shardTable: {0}, header pks: {1}",
                        this.progressEntity.getShardTable(),
                        this.progressEntity.getShardTotalRecord()));
            }
            // Storing here makes the start or continue description visible before the possibly
            // long task group run.
            this.subProgress.store();

            // 是否跨库
            boolean isCross = false;
            // 通过任务组调度
            Reader pkReader = null;
            Writer pkWriter = null;
            // 无归档路由且开关开启时走旧的读写逻辑
            MainTableConfig mainConfig = XDBConfig.getShardingConfigProvider().getConfigByEntity(this.taskEntity.getEntitynumber());
            Set<String> archiveRoutes = mainConfig.getOptions().getIndexRoute().getAllArchiveRoutes();
            boolean oldMethodForce = ShardTaskConfig.isShardDisableOldMethodForce();

            // The older IndexMoveReader/IndexMoveWriter pair is used only when the entity has no
            // archive routes and the switch is on. Any archive route, or the switch being off,
            // selects the adaptive pair.
            if (archiveRoutes.isEmpty() && oldMethodForce) {
                pkReader = new IndexMoveReader(this.progressEntity, this.configuration, prePk);
                pkWriter = new IndexMoveWriter(this.progressEntity, this.configuration, this.subProgress);

            }
            else {
                pkReader = new AdaptiveIndexMoveReader(this.progressEntity, this.configuration, prePk);
                pkWriter = new AdaptiveIndexMoveWriter(this.progressEntity, this.configuration, this.subProgress);
                // Cross-database mode exists only on the adaptive path, and needs a non-empty
                // target route that differs from the original ignoring case. With original "db1",
                // target "DB1" is not cross but "db2" is. A cross run gets the cross-insert buffer
                // size, and isCross is passed to the executor.
                if (StringUtils.isNotEmpty(progressEntity.getTargetRoute()) && !progressEntity.getTargetRoute().equalsIgnoreCase(progressEntity.getOriginalRoute())) {
                    // 跨库时设置缓冲区大小
                    pkWriter.setBufferSize(XDBManagerConstant.CROSS_INSERT_PAGE_SIZE);
                    // 设置为跨库操作
                    isCross = true;
                }
            }

            // 执行任务组
            Communication pkCommunication = new Communication();
            // The group name carries the cross flag and table, e.g. "INDEXMOVE#true#t_x" for a
            // cross-database run of t_x. After doStart returns, pkCommunication holds the final
            // state and any throwable.
            TaskGroupExecutor indexMoveGroupExecutor = TaskGroupExecutor.taskGroup(pkWriter, pkReader, this.configuration, pkCommunication, "INDEXMOVE#" + isCross + "#" + this.progressEntity.getShardTable(),
                    isCross);
            indexMoveGroupExecutor.doStart();

            // 如果没有执行成功，判断是否是暂停，暂停则更新状态为暂停，异常则设置状态为异常
            if (pkCommunication.getState() == State.FAILED) {
                // The stack trace is formatted once and reused in the log line, the operation log
                // and the thrown exception's message.
                StringWriter sw = new StringWriter();
                pkCommunication.getThrowable().printStackTrace(new PrintWriter(sw));
                String error = MessageFormat.format(
                        "ShardTaskMovingHandler IndexMoveWork stateReturnFailed,entitynumber:{0}, shardTable:{1}, taskId:{2}, splitTaskId:{3}, errorinfo:{4}",
                        this.progressEntity.getEntitynumber(), this.progressEntity.getShardTable(), this.taskEntity.getId(), this.progressEntity.getId(),
                        sw.toString());
                XDBManagerUtil.logError(error, pkCommunication.getThrowable());
                ShardLogPublish.get().publishOperationLog(this.progressEntity.getId(), this.progressEntity.getEntitynumber(), error , "INDEXMOVE#" + this.progressEntity.getShardTable());
                // This throw is caught by the Throwable handler below, which logs again, marks the
                // progress failed and rethrows. A failed group therefore always ends with a failed
                // progress row.
                throw ExceptionUtil.asRuntimeException(sw.toString(), pkCommunication.getThrowable());
            }

            if (pkCommunication.getState() == State.PAUSED) {// 暂停状态
                // 更新状态
                ShardProgressRepository.get().setProgressSuspended(this.progressEntity.getId());
                ShardLogPublish.get().publishOperationLog(this.progressEntity.getId(), this.progressEntity.getEntitynumber(),
                        BosRes.get("bos-xdb-manager", "IndexMoveWork_2", "task paused, shardTable: {0}",
                                this.progressEntity.getShardTable()),
                        "INDEXMOVE#" + this.progressEntity.getShardTable());
                XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler IndexMoveWork paused,entitynumber:{0}, shardTable:{1}, taskId:{2}, splitTaskId:{3}",
                        this.progressEntity.getEntitynumber(), this.progressEntity.getShardTable(), this.taskEntity.getId(), this.progressEntity.getId()));
                // 暂停状态，不再执行
                return true;
            }

            // 如果已经被打断，则不再执行当前任务
            if (Thread.currentThread().isInterrupted()) {
                XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler IndexMoveWork interrupted,entitynumber:{0}, shardTable:{1}, taskId:{2}, splitTaskId:{3}",
                        this.taskEntity.getEntitynumber(), this.progressEntity.getShardTable(), this.taskEntity.getId(),
                        this.progressEntity.getId()));
                // An interrupt after the group run returns false without marking success or
                // failure. The row keeps the executing state set above.
                return false;
            }

            this.subProgress.setProgressDesc_1(
                    BosRes.get("bos-xdb-manager", "IndexMoveWork_3", "Index migration completed, shardTable: {0}", this.progressEntity.getShardTable()));
            // Clearing the exec SQL and storing the completion description happen inside the
            // block, while the resources are still open.
            this.subProgress.setExecSql(null);
            this.subProgress.store();

        }
        catch (Throwable e) {
            // Any Throwable from the block reaches here and marks this progress record failed
            // before being rethrown as a runtime exception. This includes the FAILED rethrow above
            // and errors from the status updates.
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String errorInfo = sw.toString();
            XDBManagerUtil.logError(
                    MessageFormat.format("ShardTaskMovingHandler IndexMoveWork error, entitynumber:{0}, shardTable:{1}, taskId:{2}, splitTaskId:{3}, errorinfo:{4}",
                            this.taskEntity.getEntitynumber(), this.progressEntity.getShardTable(),
                            this.taskEntity.getId(), this.progressEntity.getId(), errorInfo),
                    e);
            ShardProgressRepository.get().setProgressFailedByTaskId(this.progressEntity.getId());
            throw ExceptionUtil.asRuntimeException(errorInfo, e);
        }

        // Reached only when the block ends without a return or throw, meaning the group run
        // completed and the thread was not interrupted.
        ShardProgressRepository.get().updateProgressSuccess(this.progressEntity.getId());

        XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler IndexMoveWork end,entitynumber:{0}, shardTable:{1}, taskId:{2}, splitTaskId:{3}",
                this.taskEntity.getEntitynumber(), this.progressEntity.getShardTable(), this.taskEntity.getId(),
                this.progressEntity.getId()));

        // Success also returns false, so the caller can tell only a pause apart from the other
        // outcomes.
        return false;

    }
}
