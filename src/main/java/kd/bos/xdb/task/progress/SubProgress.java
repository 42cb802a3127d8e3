/*
 * Holds the resumable state of one data-moving run of a sharding task and persists it to a
 * fprogresssign column as a Base64 Java-serialized string. That state covers the last primary key,
 * the shard index, the current table, the elapsed time and a small description map. of() either
 * creates a fresh object or restores one from a stored sign, marking the restored one as a
 * continuation. store() adds the time since the last store to the elapsed total and writes the
 * sign to the split-task or progress table according to isSplit. It can also publish an operation
 * log built from the parent MainProgress figures.
 */
package kd.bos.xdb.task.progress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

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

public class SubProgress implements IChildProgress, Serializable {

	private static final long serialVersionUID = 8384640737012615429L;
	
	private static final Log log = LogFactory.getLog(SubProgress.class);

	/**
	 * With an empty or blank sign, starts a fresh progress for the given task. With a sign,
	 * returns the deserialized object marked as a resumed run: start time reset to now,
	 * continueSharding and needDel set, exec SQL cleared, runRound incremented. Its taskId and
	 * entitynumber then come from the sign, not the arguments. If deserializing fails, the error
	 * is logged and a fresh progress is used.
	 */
	public static SubProgress of(long taskId, String entitynumber, String progressSign) {
		SubProgress sp;
		if (progressSign == null || progressSign.trim().length() == 0) {
			sp = new SubProgress();
		} else {
			try {
				sp = unserialize(progressSign);
				sp.tsLastFrom = System.currentTimeMillis();
				sp.continueSharding = true;
				sp.needDel = true;
				sp.setExecSql(null);
				sp.runRound++;
				return sp;
			} catch (Exception e) {
				log.error("SubProgress unserialize failed, start a new progress, taskId:" + taskId + ", entitynumber:" + entitynumber, e);
				sp = new SubProgress();
			}
		}
		sp.taskId = taskId;
		sp.entitynumber = entitynumber;
		return sp;
	}
	
	private boolean isSplit = false;

	public boolean isSplit() {
		return isSplit;
	}

	public void setSplit(boolean split) {
		isSplit = split;
	}

	private long taskId;
	private String entitynumber;
	private String movingTable; // 当前正在移动数据的表
	private MainProgress parentSp;
	private boolean originTableCreated = false;

	private int runRound = 0;
	private long tsUsed = 0;
	private long tsLastFrom = 0;

	// 停机后续跑时需要做一次哈希分表并记录所有分表情况.
	private boolean continueSharding = false;

	// 重发时的, 目标表再删一次的记录.
	private boolean needDel = false;

	/**
	 * 根据主键范围来进行查询的话，这里就是最后一条记录的主键.
	 */
	private Object toPk = null;

	/**
	 * Starts at -1 until a shard index is set.
	 */
	private long movingShardingIndex = -1;

	/**
	 * Transient, so it is 0 after deserializing, and the first store of a resumed run measures
	 * from tsLastFrom, which of() has just reset.
	 */
	private transient long tsLastStore = 0;
	
	
	private String execSql;

	public SubProgress() {
		tsLastFrom = System.currentTimeMillis();
	}

	@Override
	public Object getToPk() {
		return toPk;
	}

	@Override
	public void setToPk(Object toPk) {
		this.toPk = toPk;
	}

	public long getMovingShardingIndex() {
		return movingShardingIndex;
	}

	@Override
	public void setMovingShardingIndex(long movingShardingIndex) {
		this.movingShardingIndex = movingShardingIndex;
	}

	private Map<String, Object> progressDescMap = new HashMap<>();

	/**
	 * 设置进度数据
	 *
	 * @param key
	 * @param value
	 */
	@Override
	public void setProgressDesc(String key, Object value) {
		// A null value removes the key instead of storing null.
		if (value == null) {
			progressDescMap.remove(key);
		} else {
			progressDescMap.put(key, value);
		}
	}

	@Override
	public void setProgressDesc_1(Object value) {
		setProgressDesc("p1", value);
		setProgressDesc_2(null); // 设置当前值, 则下级值清空
		setProgressDesc_3(null);
	}

	@Override
	public void setProgressDesc_2(Object value) {
		setProgressDesc("p2", value);
		setProgressDesc_3(null); // 设置当前值, 则下级值清空
	}

	@Override
	public void setProgressDesc_3(Object value) {
		setProgressDesc("p3", value);
	}

	public String getMovingTable() {
		return movingTable;
	}

	public void setMovingTable(String movingTable) {
		this.movingTable = movingTable;
	}

	@Override
	public MainProgress getParentSp() {
		return parentSp;
	}

	public void setParentSp(MainProgress parentSp) {
		this.parentSp = parentSp;
	}

	@Override
	public void setExecSql(String execSql) {
		this.execSql = execSql;
	}

	String progress() {
		return BosRes.get("bos-xdb-manager", "ShardingMovingProgress_0", 
				"{0}, {1} source tables, executed {2} times, elapsed time {3}, last start time {4}", new Object[]{getParentSp().recordPercent(), getParentSp().getSourceTableCount(), runRound, formatUsedTS(),
				DateUtil.getDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(tsLastFrom))});
	}

	/**
	 * tsUsed is in milliseconds; for example, 3,725,000 ms gives s = 3725, m = 62 and h = 1,
	 * printed as 1 hour, 2 minutes (62 % 60) and 5 seconds (3725 % 60).
	 */
	private String formatUsedTS() {
		long s = tsUsed / 1000;
		if (s < 60) {
			return BosRes.get("bos-xdb-manager", "ShardingMovingProgress_4", "{0} Seconds", new Object[]{s});
		}
		long m = s / 60;
		if (m < 60) {
			return BosRes.get("bos-xdb-manager", "ShardingMovingProgress_5", "{0}minutes{1}seconds",
					new Object[]{m, s % 60});
		}
		long h = m / 60;
		return BosRes.get("bos-xdb-manager", "ShardingMovingProgress_6", "{0}hours{1}minutes{2}seconds",
				new Object[]{h, m % 60, s % 60});
	}

	/**
	 * Uses HashMap.toString, so the order of entries is not fixed.
	 */
	String progressDesc() {
		return progressDescMap.toString();
	}

	String progressSign() {
		return serialize();
	}

	public boolean isOriginTableCreated() {
		return originTableCreated;
	}

	public void setOriginTableCreated(boolean originTableCreated) {
		this.originTableCreated = originTableCreated;
	}

	/**
	 * Java serialization writes every non-transient field, including the values in
	 * progressDescMap, so a value that is not Serializable makes this throw a wrapped runtime
	 * exception.
	 */
	private String serialize() {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ObjectOutputStream os = new ObjectOutputStream(out);
			os.writeObject(this);
			return Base64.getEncoder().encodeToString(out.toByteArray());
		} catch (Exception e) {
			throw KDExceptionKit.wrapRuntimeException(e);
		}
	}

	private static SubProgress unserialize(String encoded) {
		try {
			ByteArrayInputStream in = new ByteArrayInputStream(Base64.getDecoder().decode(encoded));
			ObjectInputStream is = new ObjectInputStream(in);
			return (SubProgress) is.readObject();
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

	@Override
	public void store(boolean isLog) {
		// Elapsed time is added in segments: with tsLastFrom at 1,000 ms, a first store at 4,000
		// adds 3,000, and a second store at 6,000 adds 2,000 to tsUsed.
		long segUsed;
		if (tsLastStore == 0) {
			segUsed = System.currentTimeMillis() - tsLastFrom;
		} else {
			segUsed = System.currentTimeMillis() - tsLastStore;
		}
		tsUsed += segUsed;
		tsLastStore = System.currentTimeMillis();
		String sql;
		// isSplit only chooses the table the sign is written to; in both cases the row is matched
		// with taskId as fid.
		if (isSplit) {
			sql = "update t_cbs_shard_splittask set fprogresssign = ? where fid = ? ";
		} else {
			sql = "update t_cbs_shard_progress set fprogresssign = ? where fid = ? ";
		}
		Object[] parmas = {progressSign(), taskId};
		sql = ActionUtil.wrapSQL(sql, true, true);
		DB.execute(DBRoute.base, sql, parmas);

		// The log message reads the parent's percentage, source table count and progress type, so
		// parentSp must be set whenever isLog is true.
		if (isLog) {
			String msg = progress() + "\r\n" + progressDesc();
			if(!StringUtils.isEmpty(execSql)) {
				msg = msg + "\r\n" + execSql;
			}
			ShardLogPublish.get()
					.publishOperationLog(taskId, entitynumber, msg, getParentSp().getProgressType()
							+ (null != movingTable ? "#" + movingTable : ""));
		}
	}

	@Override
	public void store() {
		store(true);
	}
}
