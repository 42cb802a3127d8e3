/*
 * Tracks the progress of one shard task: record counts, rounds run, elapsed time, the current key
 * position and short step notes. store adds the time used since the last store, writes text and
 * machine-readable progress to the task row in the base database, and can publish a log message.
 * The machine-readable form is the whole object, Java-serialized and Base64-encoded, and `of`
 * rebuilds a progress from it on resume. After a resume the flags are reset so the interrupted
 * step runs again.
 */
package kd.bos.xdb.task.progress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDExceptionKit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.bos.xdb.mq.ShardLogPublish;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.util.DateUtil;

public class MainProgress implements IProgress, Serializable {
    private static final long serialVersionUID = -5029384120877610858L;
    private static final Log log = LogFactory.getLog(MainProgress.class);

    /**
     * A blank or null sign means a first run, so a fresh progress is created; otherwise the stored
     * one is restored and marked to resume.
     */
    public static MainProgress of(long taskId, String entitynumber, String progressSign) {
        if (progressSign == null || progressSign.trim().length() == 0) {
            // 首次任务
            MainProgress sp = new MainProgress();
            sp.taskId = taskId;
            sp.entitynumber = entitynumber;
            return sp;

        } else {
            try {
                MainProgress sp = unserialize(progressSign);
                // Restarting the clock here means the time between the last store and this resume
                // is never added to tsUsed.
                sp.tsLastFrom = System.currentTimeMillis();// 从上次的再开始
                sp.continueSharding = true;// 中断的重新来
                sp.needDel = true;// 中断的重新来
                sp.setExecSql(null);// 中断的重新来
                // Transient fields are not restored by Java deserialization, so the semaphore
                // would be null without this line; tsLastStore likewise comes back as 0.
                sp.deletePKSemaphore = new Semaphore(1);// 中断的重新来
                return sp;

            } catch (Exception e) {
                // A sign that cannot be decoded does not fail the task; it starts over with zero
                // counters, losing the earlier position.
                log.error("MainProgress unserialize failed, start a new progress, taskId:" + taskId + ", entitynumber:" + entitynumber, e);
                MainProgress sp = new MainProgress();
                sp.taskId = taskId;
                sp.entitynumber = entitynumber;
                return sp;
            }
        }

    }

    private long taskId;
    private String entitynumber;
    /** 参与本次迁移的分表总张数 */
    private int sourceTableCount = 0;

    /** 读到的实例数据记录总量 */
    private AtomicLong totalRecord = new AtomicLong(0);

    /** 读到已经执行完成的记录量 */
    private AtomicLong movedRecord = new AtomicLong(0);
    /** 读数据执行到指定位置(主键)之后执行的轮数 */
    private int runRound = 0;
    /** 已经执行过的时长 毫秒为单位 */
    private long tsUsed = 0;
    /** 最近一次被执行的起始时间 */
    private long tsLastFrom = 0;
    /** 继续分库? */
    private boolean continueSharding = false;
    /** 需要删除? */
    private boolean needDel = false;
    /** 当前步骤是否已经执行? */
    private boolean curStepExecuted = false;
    /** 当前执行到指定位置(主键) */
    private Object toPk;
    /** 当前迁移中的子表 （对应config表的）的索引 */
    private long movingShardingIndex = -1;
    /** 最近一次存储到数据库的时间 */
    private transient long tsLastStore = 0;
    /** 进度类型【及 日志中类别】 */
    private String progressType;
    /** 正在执行的语句 */
    private String execSql;
    /** 分库索引重建中的，步骤：：做了重命名，未做删除老索引 */
    private boolean isRenamePKTempTable = false;
    /** 是否能被终止 */
    private boolean terminable = false;
    /** 方便阅读 */
    private Map<String, Object> progressDescMap = new HashMap<>();

    /**
     * Transient, so it is never written into the sign and must be recreated on every resume.
     */
    private transient Semaphore deletePKSemaphore = new Semaphore(1);

    public MainProgress() {
        super();
        // The first store of a fresh progress measures its time from this moment.
        tsLastFrom = System.currentTimeMillis();
    }

    public Semaphore getDeletePKSemaphore() {
        return deletePKSemaphore;
    }

    @Override
    public Object getToPk() {
        return toPk;
    }

    @Override
    public void setToPk(Object toPk) {
        this.toPk = toPk;
    }

    @Override
    public void setMovingShardingIndex(long movingShardingIndex) {
        this.movingShardingIndex = movingShardingIndex;

    }

    public long getMovingShardingIndex() {
        return movingShardingIndex;
    }

    /** 方便阅读用 */
    @Override
    public void setProgressDesc(String k, Object v) {
        // Passing null removes the key, so cleared levels do not show up in progressDesc.
        if (v == null) {
            progressDescMap.remove(k);
        } else {
            progressDescMap.put(k, v);
        }
    }

    /** 方便阅读用 */
    @Override
    public void setProgressDesc_1(Object v) {
        // The descriptions nest: setting p1 clears p2 and p3, and setting p2 clears p3, so old
        // sub-steps never sit beside a new parent step.
        setProgressDesc("p1", v);
        setProgressDesc_2(null);

        setProgressDesc_3(null);
    }

    /** 方便阅读用 */
    @Override
    public void setProgressDesc_2(Object v) {
        setProgressDesc("p2", v);
        setProgressDesc_3(null);
    }

    /** 方便阅读用 */
    @Override
    public void setProgressDesc_3(Object v) {
        setProgressDesc("p3", v);
    }

    public void setTotalRecord(long totalRecord) {
        // Replaces the counter object rather than setting it, so an AtomicLong obtained earlier
        // from getTotalRecord no longer tracks this progress.
        this.totalRecord = new AtomicLong(totalRecord);
    }

    /**
     * Adds to the counter in place, so callers holding the object from getTotalRecord see the new
     * total.
     */
    public synchronized void incTotalRecord(long incTotalRecord) {
        totalRecord.getAndAdd(incTotalRecord);
    }

    public AtomicLong getTotalRecord() {
        return totalRecord;
    }

    public void setMovedRecord(long movedRecord) {
        this.movedRecord = new AtomicLong(movedRecord);
    }

    // 统计类信息
    public synchronized void incMovedRecord(long incMovedRecord) {
        movedRecord.getAndAdd(incMovedRecord);
    }

    public AtomicLong getMovedRecord() {
        return movedRecord;
    }

    public void incRunRound() {
        runRound++;
    }

    public int getSourceTableCount() {
        return sourceTableCount;
    }

    public void setSourceTableCount(int sourceTableCount) {
        this.sourceTableCount = sourceTableCount;
    }

    public String getProgressType() {
        return progressType;
    }

    public void setProgressType(String progressType) {
        this.progressType = progressType;
    }

    @Override
    public void setExecSql(String execSql) {
        this.execSql = execSql;
    }

    /**
     * Fills the localized template with percent and counts, table count, rounds, formatted elapsed
     * time and last start time.
     */
    public String progress() {
        // 【当前进度】 ： [xxx]% [xxx / xxxx], [xxx]个源表 执行[xxx]轮, 耗时 [xx]时[xx]分[xx]秒, 上次开始于[xxxx-xx-xx xx:xx:xx]
        return BosRes.get("bos-xdb-manager", "ShardingMovingProgress_0", "{0}, {1} source tables, executed {2} times, elapsed time {3}, last start time {4}",
            new Object[] {recordPercent(), sourceTableCount, runRound, formatUsedTS(),
                DateUtil.getDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(tsLastFrom))});

    }

    /**
     * 格式化时长
     */
    private String formatUsedTS() {
        // Whole seconds are used. For example, tsUsed 3725000 gives s = 3725, m = 62 and h = 1,
        // shown as 1 hour, 2 minutes, 5 seconds; 45000 shows as 45 seconds.
        long s = tsUsed / 1000;
        if (s < 60) {
            return BosRes.get("bos-xdb-manager", "ShardingMovingProgress_4", "{0} Seconds", new Object[] {s});
        }
        long m = s / 60;
        if (m < 60) {
            // xxx分xx秒
            return BosRes.get("bos-xdb-manager", "ShardingMovingProgress_5", "{0}minutes{1}seconds",
                new Object[] {m, s % 60});
        }
        long h = m / 60;
        // xxx时xx分xx秒
        return BosRes.get("bos-xdb-manager", "ShardingMovingProgress_6", "{0}hours{1}minutes{2}seconds",
            new Object[] {h, m % 60, s % 60});
    }

    public String recordPercent() {
        // Returns early on a zero total so the division below never divides by zero.
        if (totalRecord.get() == 0) {
            return "0%, 0/0";
        }
        // Worked example: moved 1 of total 3 gives 100/3 at scale 2, which is "33.33%, 1/3"; moved
        // equal to total gives "100.00%".
        BigDecimal p = new BigDecimal(movedRecord + "").multiply(new BigDecimal("100"))
            .divide(new BigDecimal(totalRecord + ""), 2, BigDecimal.ROUND_HALF_DOWN);
        return p + "%, " + movedRecord + "/" + totalRecord;
    }

    /** 方便阅读用，stringify */
    String progressDesc() {
        return progressDescMap.toString();
    }

    /** 机器可读的进度，序列化 */
    String progressSign() {
        return serialize();
    }

    /** 序列化 */
    private String serialize() {
        try {
            // All non-transient fields are written, including toPk and the values in
            // progressDescMap, so they must be Serializable or the write fails and is rethrown as
            // a runtime exception.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(out);
            os.writeObject(this);
            return Base64.getEncoder().encodeToString(out.toByteArray());

        } catch (Exception e) {
            throw KDExceptionKit.wrapRuntimeException(e);
        }
    }

    /** 反序列化 */
    private static MainProgress unserialize(String encoded) {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(Base64.getDecoder().decode(encoded));
            ObjectInputStream is = new ObjectInputStream(in);
            // Any decoding or class error is wrapped and rethrown; `of` catches it and starts a
            // new progress.
            return (MainProgress)is.readObject();
        } catch (Exception e) {
            throw KDExceptionKit.wrapRuntimeException(e);
        }
    }

    @Override
    public boolean isContinueSharding() {
        return continueSharding;
    }

    @Override
    public boolean isNeedDel() {
        return needDel;
    }

    @Override
    public void setNeedDel(boolean needDel) {
        this.needDel = needDel;
    }

    public void setContinueSharding(boolean continueSharding) {
        this.continueSharding = continueSharding;
    }

    public boolean isCurStepExecuted() {
        return curStepExecuted;
    }

    public void setCurStepExecuted(boolean curStepExecuted) {
        this.curStepExecuted = curStepExecuted;
    }

    @Override
    public void store(boolean isLog) {
        long segUsed;
        // tsLastStore is 0 for the first store after construction or resume, so that store
        // measures from tsLastFrom. For example, tsLastFrom 1000 and a store at 4000 add 3000; a
        // next store at 6000 adds 2000, giving tsUsed 5000.
        if (tsLastStore == 0) {
            segUsed = System.currentTimeMillis() - tsLastFrom;
        } else {
            segUsed = System.currentTimeMillis() - tsLastStore;
        }
        tsUsed += segUsed;// 累计
        tsLastStore = System.currentTimeMillis();

        // 进度存盘
        String sql =
            "update t_cbs_shard_task set fprogress = ?, fprogressdesc = ?, fprogresssign = ? where fid = ? ";
        // progress() and progressSign() are called after tsUsed is updated, so both the stored
        // text and the serialized state include the time just measured.
        Object[] parmas = new Object[] {progress(), progressDesc(), progressSign(), taskId};

        sql = ActionUtil.wrapSQL(sql, true, true);
        DB.execute(DBRoute.base, sql, parmas);

        String msg = progress() + "\r\n" + progressDesc();

        // execSql is added to the log message only, never to the stored progress columns.
        if (!StringUtils.isEmpty(execSql)) {
            msg += "\r\n" + execSql;
        }
        // With isLog false the progress is still saved to the database; only the published
        // operation log is skipped.
        if (isLog) {
            ShardLogPublish.get().publishOperationLog(taskId, entitynumber, msg, progressType);
        }
    }

    @Override
    public void store() {
        this.store(true);
    }

    public void setRenamePkTempTable() {
        isRenamePKTempTable = true;
    }

    public boolean isRenamePkTempTable() {
        return isRenamePKTempTable;
    }

    public boolean isTerminable() {
        return terminable;
    }

    public void setTerminable(boolean terminable) {
        this.terminable = terminable;
    }



}
