/*
 * Runs the slice-analysis step of a sharding task: it cuts the main table's primary-key space into
 * split tasks, runs each split as a parallel move work, then decides whether the step completed,
 * paused or failed. When the main strategy is an ID sequence and the key is a long, it builds one
 * split per calendar day between the creation times of the smallest and largest key and stores
 * them directly. Otherwise a background AnalysisReaderRunner, given this service and a shared
 * Communication, produces splits while a polling loop feeds them to a ShardThreadPool. Leftover
 * unexecuted splits are then submitted, all futures are awaited, and the task is suspended, failed
 * or finished.
 */
package kd.bos.xdb.task.service.analysis;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;

import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.sharding.ShardTaskRuntime;
import kd.bos.id.ID;
import kd.bos.id.IDRange;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.entity.ShardSplitTaskEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.mq.ShardLogPublish;
import kd.bos.xdb.repository.ShardSplitTaskRepository;
import kd.bos.xdb.repository.ShardTaskRepository;
import kd.bos.xdb.service.action.parallel.ShardThreadPool;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.tablemanager.PkTypeEnum;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.SubProgress;
import kd.bos.xdb.task.service.ShardingTaskServiceAbst;
import kd.bos.xdb.task.service.analysis.entity.SplitInfo;
import kd.bos.xdb.task.service.analysis.work.SplitMoveWork;
import kd.bos.xdb.task.service.analysis.work.SplitMoveWorkRunner;
import kd.bos.xdb.taskgroup.communication.Communication;
import kd.bos.xdb.taskgroup.enums.State;
import kd.bos.xdb.taskgroup.runner.AnalysisReaderRunner;
import kd.bos.xdb.util.DateUtil;
import kd.bos.xdb.util.Threads;

public final class ShardingAnalysisService extends ShardingTaskServiceAbst {

    /**
     * Splits waiting for dispatch; doSharding takes them with a non-blocking poll, and the
     * capacity is fixed at 10000 entries.
     */
    private ArrayBlockingQueue<ShardSplitTaskEntity> splitTaskQueue = new ArrayBlockingQueue(10000);

    public ShardingAnalysisService(ShardTaskEntity taskEntity, Configuration configuration) {
        super(taskEntity,
                configuration,
                ShardTaskNodeEnum.SLICEANALYSIS);
    }

    /**
     * Returns the same queue instance that doSharding polls, so any holder of this service adds to
     * the splits being dispatched.
     */
    public ArrayBlockingQueue<ShardSplitTaskEntity> getSplitTaskQueue() {
        return splitTaskQueue;
    }

    /**
     * Returns true when the step ends paused, false when it completes; throws when analysis or a
     * split fails, or when splits remain unclosed afterwards.
     */
    @Override
    public boolean doSharding() throws Exception {
        AbstractShardingStrategy mainShardingStrategy = (AbstractShardingStrategy) configuration.getMainShardingConfig().getShardingStrategy();
        mainShardingStrategy.ensureTableInited();
        // The alias is lowercased and concatenated straight into the min/max SQL as the column
        // name.
        String pkField = configuration.getRootDT().getPrimaryKey().getAlias().toLowerCase();
        PkTypeEnum pkTypeEnum = XDBManagerUtil.getPkTypeEnum(configuration.getEntitynumber());
        Object minPk = this.getMinPk(configuration.getRoute(), configuration.getMainTable(), pkField);
        Communication analysisCommunication = new Communication();
        // A step already marked executed skips split generation; its remaining splits are picked
        // up later from the repository's unexecuted list.
        if (!mainProgress.isCurStepExecuted()) {
            // A null minimum means the table has no rows, so there is nothing to split.
            if (minPk != null) {
                // Day splits need a long key because ID.getCreateTime takes a Long.
                if (mainShardingStrategy.isIDSequence() && pkTypeEnum == PkTypeEnum.pk_long) {
                    Object maxPk = this.getMaxPk(configuration.getRoute(), configuration.getMainTable(), pkField);
                    Date minDate = ID.getCreateTime((Long) minPk);
                    Date maxDate = ID.getCreateTime((Long) maxPk);
                    // Whole days between the two creation times plus one, using integer division.
                    // Example: min at 02:00 and max 36 hours later at 14:00 next day gives 36/24 =
                    // 1, plus 1 = 2, so the loop runs i = 0, 1, 2 and the check below drops the
                    // third day.
                    long dValue = (maxDate.getTime() - minDate.getTime()) / 1000L / 60L / 60L / 24L + 1L;
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(minDate);
                    // nexCalendar stays one day ahead of calendar, so each split's tail is the
                    // next day's minimum ID and equals the next split's head, leaving no gaps
                    // between days.
                    Calendar nexCalendar = Calendar.getInstance();
                    nexCalendar.setTime(minDate);
                    nexCalendar.add(Calendar.DATE, 1);
                    SimpleDateFormat sdf = DateUtil.getDateFormat("yyyyMMdd");
                    String maxDay = sdf.format(maxDate);
                    List<SplitInfo> splitList = new ArrayList(10000);
                    for (int i = 0; i <= dValue; ++i) {
                        String day = sdf.format(calendar.getTime());
                        // yyyyMMdd strings compare in calendar order as integers; a non-negative
                        // difference means this day is not after the max key's day.
                        if (Integer.parseInt(maxDay) - Integer.parseInt(day) >= 0) {
                            Date curDate = calendar.getTime();
                            IDRange idRange = ID.getIDRangeOfDay(curDate);
                            // Both calendars advance only inside this branch, so once a day fails
                            // the check every later iteration sees the same day and is skipped
                            // too.
                            calendar.add(Calendar.DATE, 1);
                            Date nextDate = nexCalendar.getTime();
                            IDRange nextIdRange = ID.getIDRangeOfDay(nextDate);
                            nexCalendar.add(Calendar.DATE, 1);
                            SplitInfo splitInfo = new SplitInfo();
                            splitList.add(splitInfo);
                            splitInfo.setRemark(day);
                            splitInfo.setHeadPk(idRange.getMinId());
                            splitInfo.setTailPk(nextIdRange.getMinId());
                            // Row counts are not computed here; each split starts at zero.
                            splitInfo.setTotalCount(0L);
                            // Numbers are 1-based and consecutive because skipped days can only
                            // come at the end of the loop.
                            splitInfo.setNum(i + 1);
                        }
                    }

                    // Existing splits for this task are removed first, so repeating this branch
                    // after an interrupted run does not duplicate them.
                    ShardSplitTaskRepository.get().deleteSplitTask(taskEntity.getId());
                    // 添加splitTask分片任务
                    ShardSplitTaskRepository.get().insertSplitTask(taskEntity.getId(), taskEntity.getEntitynumber(), splitList);
                    // 更新mainProgress
                    mainProgress.setCurStepExecuted(true);
                    mainProgress.setSourceTableCount(configuration.getShardingConfigs().size());
                    mainProgress.store(false);

                    List<ShardSplitTaskEntity> splitTaskEntities = ShardSplitTaskRepository.get().loadUnexecutedSplitTaskList(taskEntity.getId());
                    this.splitTaskQueue.drainTo(Collections.singleton(splitTaskEntities));
                    // Setting SUCCEEDED lets the dispatch loop below finish; the stored splits
                    // reach the pool through the unexecuted list after that loop.
                    analysisCommunication.setState(State.SUCCEEDED);
                } else {
                    // Other strategies or key types are analysed on a separate thread that reports
                    // its state through analysisCommunication, which the loop below watches.
                    AnalysisReaderRunner analysisReaderRunner = new AnalysisReaderRunner(this, taskEntity, configuration, minPk, mainProgress);
                    analysisReaderRunner.setRunnerCommunication(analysisCommunication);
                    analysisReaderRunner.setTaskId(this.taskEntity.getId());
                    final Thread analysisThreadReader = new Thread(Threads.wrapRunnable(analysisReaderRunner), "XDB-AnalysisReaderRunner-" + this.taskEntity.getEntitynumber());
                    analysisThreadReader.start();

                    // Marks the communication failed, with a timestamp, if the reader thread has
                    // already stopped without finishing or has reported failure itself.
                    if ((!analysisThreadReader.isAlive() && !analysisCommunication.isFinished()) ||
                            analysisCommunication.getState() == State.FAILED) {
                        analysisCommunication.setState(State.FAILED);
                        analysisCommunication.setTimestamp(System.currentTimeMillis());
                    }
                }
            } else {
                analysisCommunication.setState(State.SUCCEEDED);
            }
        } else {
            analysisCommunication.setState(State.SUCCEEDED);
        }
        boolean isPaused = false;
        boolean isException = false;
        String runtimeException = "";
        //开启统计任务组
        try (ShardThreadPool threadPool = new ShardThreadPool()) {
            threadPool.setTable(taskEntity.getEntitynumber());
            threadPool.setName("XDB-AnalysisParallelThread-");
            threadPool.start();

            List<Future<Boolean>> futureList = new ArrayList(10000);
            // The two-second sleep runs after every poll, including a successful one, so at most
            // one split is submitted per two seconds.
            while (!analysisCommunication.isFinished()) {
                ShardSplitTaskEntity splitEntity = this.getSplitTaskQueue().poll();
                if (splitEntity != null) {
                    //非同步的解决方案
                    SubProgress subProgress = SubProgress.of(splitEntity.getId(), taskEntity.getEntitynumber(), splitEntity.getProgresssign());
                    subProgress.setParentSp(mainProgress);
                    subProgress.setMovingTable(splitEntity.getRemark());
                    subProgress.setSplit(true);
                    Future<Boolean> future = threadPool.submit(Threads.wrapCallable(new SplitMoveWorkRunner(new SplitMoveWork(splitEntity, taskEntity, configuration, subProgress), configuration.getRoute(), splitEntity)));
                    futureList.add(future);
                }
                Thread.sleep(2000L);
            }
            // Analysis failure: the stack trace is logged, the current node is flagged interrupted
            // for the main table, and an operation log is published; runtimeException keeps only
            // the first error text.
            if (analysisCommunication.getState() == State.FAILED) {
                StringWriter sw = new StringWriter();
                analysisCommunication.getThrowable().printStackTrace(new PrintWriter(sw));
                String error = MessageFormat.format("ShardTaskMovingHandler AnalysisWork error,entitynumber:{0}, taskId:{1}, isException:{2}, errorinfo:{3}", taskEntity.getEntitynumber(), taskEntity.getId(), isException, sw.toString());
                XDBManagerUtil.logError(error, analysisCommunication.getThrowable());
                ShardTaskRuntime.get().setTaskInterruptedCurrentNode(
                        true, configuration.getMainTable());
                ShardLogPublish.get().publishOperationLog(taskEntity.getId(), taskEntity.getEntitynumber(), error, getProgressType());
                if (!isException) {
                    runtimeException = sw.toString();
                    isException = true;
                }
            } else if (analysisCommunication.getState() == State.PAUSED) {
                isPaused = true;
            }
            if (!isException && !isPaused) {
                // Submits every split still recorded as unexecuted, which covers the day splits
                // stored above and any left from an earlier run.
                List<ShardSplitTaskEntity> splitTaskEntities = ShardSplitTaskRepository.get().loadUnexecutedSplitTaskList(taskEntity.getId());
                if (!splitTaskEntities.isEmpty()) {
                    for (ShardSplitTaskEntity splitEntity : splitTaskEntities) {
                        SubProgress subProgress = SubProgress.of(splitEntity.getId(), taskEntity.getEntitynumber(), splitEntity.getProgresssign());
                        subProgress.setParentSp(mainProgress);
                        subProgress.setMovingTable(splitEntity.getRemark());
                        subProgress.setSplit(true);
                        Future<Boolean> future = threadPool.submit(Threads.wrapCallable(new SplitMoveWorkRunner(new SplitMoveWork(splitEntity, taskEntity, configuration, subProgress), configuration.getRoute(), splitEntity)));
                        futureList.add(future);
                    }
                }
            }
            // After an error, remaining futures are cancelled with interruption. Before a pause,
            // each result overwrites isPaused; once one returns true the rest are awaited but
            // ignored. Example: results false, true, false leave isPaused true.
            for (Future<Boolean> future : futureList) {
                try {
                    if (isException) {
                        future.cancel(true);
                    } else if (!isPaused) {
                        isPaused = future.get();
                    } else {
                        future.get();
                    }
                } catch (Throwable e) {
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    String error = MessageFormat.format("ShardTaskMovingHandler ShardingAnalysisService future.get error,entitynumber:{0}, taskId:{1}, isException:{2}, errorinfo:{3}", taskEntity.getEntitynumber(), taskEntity.getId(), isException, sw.toString());
                    XDBManagerUtil.logError(error, e);
                    ShardTaskRuntime.get().setTaskInterruptedCurrentNode(
                            true, configuration.getMainTable());
                    ShardLogPublish.get().publishOperationLog(taskEntity.getId(), taskEntity.getEntitynumber(), error, getProgressType());
                    if (!isException) {
                        runtimeException = sw.toString();
                        isException = true;
                    }
                }
            }
            // Waits for all pool threads to stop, checking every 200 ms, before throwing the first
            // recorded stack trace.
            if (isException) {
                threadPool.shutdown();
                while (!threadPool.isTerminated()) {
                    Thread.sleep(200L);
                }
                throw ExceptionUtil.wrap(runtimeException);
            }
        }
        // Counted after the pool has closed, so it reflects every submitted split's final state.
        long unclosed = ShardSplitTaskRepository.get().countSplitTaskUnclosed(taskEntity.getId());
        // A pause reported by a split work suspends the task and returns before the unclosed
        // check.
        if (isPaused) {
            ShardTaskRepository.get().setTaskSuspended(taskEntity.getId());
            XDBManagerUtil.logInfo(MessageFormat.format("ArchiveTaskHandler ShardingAnalysisService doSharding paused,entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(), taskEntity.getId()));
            ShardLogPublish.get().publishOperationLog(taskEntity.getId(), taskEntity.getEntitynumber(), BosRes.get("bos-xdb-manager", "ShardActionDisableDataMove_0", "Task Paused"), getProgressType());
            return true;
        }
        // A pause flagged in the runtime for the main table is handled the same way as one
        // reported by a split.
        if (ShardTaskRuntime.get().isTaskPaused(configuration.getMainTable())) {
            ShardTaskRepository.get().setTaskSuspended(taskEntity.getId());
            XDBManagerUtil.logInfo(MessageFormat.format("ArchiveTaskHandler ShardingAnalysisService doSharding paused,entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(), taskEntity.getId()));
            ShardLogPublish.get().publishOperationLog(taskEntity.getId(), taskEntity.getEntitynumber(), BosRes.get("bos-xdb-manager", "ShardActionDisableDataMove_0", "Task Paused"), getProgressType());
            return true;
        }
        // Without a pause or error, any split left unclosed means the step did not complete.
        if (unclosed > 0L) {
            throw new RuntimeException(BosRes.get("bos-xdb-manager", "ShardingAnalysisService_0", "There are outstanding analysis task"));
        }
        return false;
    }

    /**
     * Single-row aggregate; MIN over an empty table yields SQL NULL, which reaches the caller as
     * null.
     */
    private Object getMinPk(DBRoute route, String table, String pkField) {
        StringBuilder sql = new StringBuilder(128);
        sql.append(" select min(").append(pkField).append(") from ").append(table);
        return DB.query(route, sql.toString(), resultSet -> {
            if (resultSet.next()) {
                return resultSet.getObject(1);
            }
            return null;
        });
    }

    /**
     * Same query shape as getMinPk; called only after a non-null minimum, so the table has rows.
     */
    private Object getMaxPk(DBRoute route, String table, String pkField) {
        StringBuilder sql = new StringBuilder(128);
        sql.append(" select max(").append(pkField).append(") from ").append(table);
        return DB.query(route, sql.toString(), resultSet -> {
            if (resultSet.next()) {
                return resultSet.getObject(1);
            }
            return null;
        });
    }
}
