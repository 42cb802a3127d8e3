/*
 * Runs the analysis migration of one split task. It first marks the task executing, then resumes
 * from the pk and sharding index kept in the SubProgress when one is stored. It wires an
 * AnalysisReader and an AnalysisWriter into a TaskGroupExecutor and reads the Communication state
 * once doStart returns. A failure is logged, published and thrown. A pause marks the split task
 * suspended and returns true. A thread interrupt returns false. Otherwise the progress text is
 * stored and the split task is marked successful. Any Throwable inside the transaction block sets
 * the parent task's split tasks from EXECUTING to FAILED and is rethrown as a runtime exception.
 */
package kd.bos.xdb.task.service.analysis.work;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;

import kd.bos.bundle.BosRes;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.datasync.DtsExcludeSyncContext;
import kd.bos.xdb.XDBManagerConstant;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.entity.ShardSplitTaskEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.mq.ShardLogPublish;
import kd.bos.xdb.repository.ShardSplitTaskRepository;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.SubProgress;
import kd.bos.xdb.task.service.IWork;
import kd.bos.xdb.task.service.analysis.reader.AnalysisReader;
import kd.bos.xdb.task.service.analysis.writer.AnalysisWriter;
import kd.bos.xdb.taskgroup.Reader;
import kd.bos.xdb.taskgroup.TaskGroupExecutor;
import kd.bos.xdb.taskgroup.Writer;
import kd.bos.xdb.taskgroup.communication.Communication;
import kd.bos.xdb.taskgroup.enums.State;

public class SplitMoveWork implements IWork {

    protected ShardSplitTaskEntity splitTaskEntity;
    protected ShardTaskEntity taskEntity;
    protected Configuration configuration;
    protected SubProgress subProgress;

    public SplitMoveWork(ShardSplitTaskEntity splitTaskEntity, ShardTaskEntity taskEntity, Configuration configuration, SubProgress subProgress) {
        this.splitTaskEntity = splitTaskEntity;
        this.taskEntity = taskEntity;
        this.configuration = configuration;
        this.subProgress = subProgress;
    }


    /**
     * Returns true only on pause. A failed status claim, an interrupt and a normal completion all
     * return false, so callers cannot tell success from interruption by the return value alone.
     */
    @Override
    public boolean doWork() throws Exception {
        XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler SplitMoveWork begin,entitynumber:{0}, remark:{1}, taskId:{2}, splitTaskId:{3}",taskEntity.getEntitynumber(), splitTaskEntity.getRemark(), taskEntity.getId(), splitTaskEntity.getId()));
        // Checked before the status update, so an already interrupted thread leaves the split
        // task's status untouched.
        if (Thread.currentThread().isInterrupted()) {
            XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler SplitMoveWork interrupted,entitynumber:{0}, remark:{1}, taskId:{2}, splitTaskId:{3}",taskEntity.getEntitynumber(), splitTaskEntity.getRemark(), taskEntity.getId(), splitTaskEntity.getId()));
            return false;
        }
        // Runs with transactions not supported, so status updates and the move are not bound to a
        // caller's transaction.
        try (TXHandle tx = TX.notSupported("SplitMoveWork.doWork")) {

            try (DtsExcludeSyncContext context = DtsExcludeSyncContext.create()) {

                // 1. update taskstatus executing
                int updateResult = ShardSplitTaskRepository.get().updateSplitTaskExecuting(splitTaskEntity.getId());
                // An update count of zero or less stops the work quietly, with no exception and no
                // status change.
                if (updateResult <= 0) {
                    XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler SplitMoveWork updateSplitTaskExecuting error,entitynumber:{0}, remark:{1},taskId:{2}, splitTaskId:{3}",taskEntity.getEntitynumber(), splitTaskEntity.getRemark(), taskEntity.getId(), splitTaskEntity.getId()));
                    return  false;
                }
                boolean isContinue = false;
                Object prePk = null;
                // Stays -1 on a first run and is passed to the writer as its starting index.
                long lastIndex = -1;
                if (subProgress.getToPk() != null){
                    //这个代表是重试
                    prePk = subProgress.getToPk();
                    lastIndex = subProgress.getMovingShardingIndex();
                    isContinue = true;
                }
                if (isContinue) {
                    subProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "SplitMoveWork_0", "Continue sharding analysis, remark: {0}, interrupt position pk: {1}, index: {2}", new Object[]{splitTaskEntity.getRemark(), prePk, lastIndex}));
                }else {
                    subProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "SplitMoveWork_1", "Start shard analysis, remark: {0}, first execution...", new Object[]{splitTaskEntity.getRemark()}));
                }
                // Persists the start or resume description before the long-running group starts.
                subProgress.store();

                //2. start analysis and migration
                Reader pkReader = new AnalysisReader(splitTaskEntity, configuration, prePk);
                // The writer gets the same SubProgress and the starting index, while the reader
                // gets only the resume pk.
                Writer pkWriter = new AnalysisWriter(splitTaskEntity, configuration, subProgress, lastIndex);

                // The writer's buffer matches the page size the reader queries with.
                pkWriter.setBufferSize(XDBManagerConstant.PAGE_SIZE);

                Communication runnerCommunication = new Communication();
                // The Communication collects the group's final state and throwable. The
                // "SPLIT#"+remark name is reused as the channel for operation logs.
                TaskGroupExecutor pkGroupExecutor = TaskGroupExecutor.taskGroup(pkWriter, pkReader, configuration,runnerCommunication,"SPLIT#"+splitTaskEntity.getRemark());
                pkGroupExecutor.doStart();
                // This throw is caught by the outer catch, so a failed group also sets the split
                // tasks to FAILED and is logged a second time.
                if (runnerCommunication.getState() == State.FAILED) {
                    StringWriter sw = new StringWriter();
                    runnerCommunication.getThrowable().printStackTrace(new PrintWriter(sw));
                    String error = MessageFormat.format("ShardTaskMovingHandler SplitMoveWork stateReturnFailed,entitynumber:{0}, remark:{1}, taskId:{2}, splitTaskId:{3}, errorinfo:{4}",splitTaskEntity.getEntitynumber(),
                            splitTaskEntity.getRemark(), taskEntity.getId(), splitTaskEntity.getId(),sw.toString());
                    XDBManagerUtil.logError(error, runnerCommunication.getThrowable());
                    ShardLogPublish.get().publishOperationLog(splitTaskEntity.getId(), splitTaskEntity.getEntitynumber(), error, "SPLIT#"+splitTaskEntity.getRemark());
                    throw ExceptionUtil.asRuntimeException(sw.toString(), runnerCommunication.getThrowable());
                }
                if (runnerCommunication.getState() == State.PAUSED){//任务被暂停，修改状态并返回
                    // Returning here skips the success update, so the suspended status stays in
                    // place for a later resume from the stored progress.
                    ShardSplitTaskRepository.get().setSplitTaskSuspended(splitTaskEntity.getId());
                    ShardLogPublish.get().publishOperationLog(splitTaskEntity.getId(), splitTaskEntity.getEntitynumber(), BosRes.get("bos-xdb-manager", "SplitMoveWork_2", "task paused, remark: {0}", new Object[]{splitTaskEntity.getRemark()}), "SPLIT#"+splitTaskEntity.getRemark());
                    XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler SplitMoveWork paused,entitynumber:{0}, remark:{1}, taskId:{2}, splitTaskId:{3}",splitTaskEntity.getEntitynumber(), splitTaskEntity.getRemark(), taskEntity.getId(), splitTaskEntity.getId()));
                    return true;
                }
                // An interrupt during the group returns false without marking success or failure,
                // so the status stays executing.
                if (Thread.currentThread().isInterrupted()){
                    XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler SplitMoveWork interrupted,entitynumber:{0}, remark:{1}, taskId:{2}, splitTaskId:{3}",taskEntity.getEntitynumber(), splitTaskEntity.getRemark(), taskEntity.getId(), splitTaskEntity.getId()));
                    return false;
                }
                // 3. record analysis completed in progress
                subProgress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "SplitMoveWork_3",  "Shard analysis completed, remark: {0}", new Object[]{splitTaskEntity.getRemark()}));
                // Clears the stored SQL together with the completion text before the final store.
                subProgress.setExecSql(null);
                subProgress.store();
            }
        } catch (Throwable e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String  runtimeException = sw.toString();
            XDBManagerUtil.logError(MessageFormat.format("ShardTaskMovingHandler SplitMoveWork error, entitynumber:{0}, remark:{1}, taskId:{2}, splitTaskId:{3}, errorinfo:{4}",taskEntity.getEntitynumber(), splitTaskEntity.getRemark(), taskEntity.getId(), splitTaskEntity.getId(), runtimeException),e);
            // Keyed by the parent task id rather than the split task id, moving records from
            // EXECUTING to FAILED.
            ShardSplitTaskRepository.get().setNextSplitTaskstatus(taskEntity.getId(), ShardTaskStatusEnum.EXECUTING, ShardTaskStatusEnum.FAILED);
            throw ExceptionUtil.asRuntimeException(runtimeException, e);
        }

        // Reached only when the transaction block finishes without returning or throwing.
        ShardSplitTaskRepository.get().updateSplitTaskSuccess(splitTaskEntity.getId());
        XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler SplitMoveWork end,entitynumber:{0}, remark:{1}, taskId:{2}, splitTaskId:{3}",taskEntity.getEntitynumber(), splitTaskEntity.getRemark(), taskEntity.getId(), splitTaskEntity.getId()));
        return false;
    }
}
