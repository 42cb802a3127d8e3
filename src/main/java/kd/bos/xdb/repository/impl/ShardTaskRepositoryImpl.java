/*
 * Reads and updates rows of the t_cbs_shard_task table on the base route, turning each row into a
 * ShardTaskEntity and moving tasks between statuses and nodes. Every load goes through
 * loadTaskList, which appends a caller-built WHERE fragment directly after a fixed column list.
 * Each state change is one conditional UPDATE whose WHERE clause requires the expected current
 * status or node. The returned row count therefore tells the caller whether the transition
 * happened: 0 means the row is missing or already in some other state.
 */
package kd.bos.xdb.repository.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.StringUtils;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.enums.ShardTaskTypeEnum;
import kd.bos.xdb.enums.ShardTaskWarningStatusEnum;
import kd.bos.xdb.repository.ShardTaskRepository;

public class ShardTaskRepositoryImpl implements ShardTaskRepository {

	/**
	 * Shared instance; the class has no fields, so callers share nothing but the database.
	 */
	public static final ShardTaskRepositoryImpl instance = new ShardTaskRepositoryImpl();

	@Override
	public List<ShardTaskEntity> loadUnexecutedTaskList(String condition) {
		final StringBuilder sql = new StringBuilder();
		// Produces " where ftaskstatus in('<unexecuted>','<pause>')" from the enum keys, so paused
		// tasks are listed alongside unexecuted ones.
		sql.append(" where ftaskstatus in('").append(ShardTaskStatusEnum.UNEXECUTED.getKey()).append("','")
			.append(ShardTaskStatusEnum.PAUSE.getKey()).append("')");
		// The condition is appended raw after " and ", so it must be a complete SQL predicate with
		// its literals already quoted; null adds no filter.
		if (condition != null) {
			sql.append(" and ").append(condition);
		}
		return loadTaskList(sql.toString());
	}

	@Override
	public List<ShardTaskEntity> loadRunningTaskList() {
		final StringBuilder sql = new StringBuilder();
		// Only tasks in EXECUTING status are selected.
		sql.append(" where ftaskstatus = '").append(ShardTaskStatusEnum.EXECUTING.getKey()).append("'");
		return loadTaskList(sql.toString());
	}

	@Override
	public ShardTaskEntity loadUnexecutedTask(String entityNumber) {
		// escape single quotes since the value is embedded in a SQL literal
		String condition = " fentitynumber = '" + String.valueOf(entityNumber).replace("'", "''") + "' ";
		// There is no ORDER BY, so when several rows match, which row comes first depends on the
		// database. A null entityNumber becomes the text "null" through String.valueOf.
		final List<ShardTaskEntity> ret = loadUnexecutedTaskList(condition);
		return ret.isEmpty() ? null : ret.get(0);
	}

	/**
	 * The condition is appended right after the table name, so it must start with " where" (the
	 * callers pass one); null loads every row.
	 */
	public List<ShardTaskEntity> loadTaskList(final String condition) {
		final StringBuilder sql = new StringBuilder();
		sql.append(" select ");
		sql.append(" fid,fentitynumber,ftasktype,ftasknode,ftaskstatus,fwarningstatus,fstarttime,fendtime,fcount,frunnode, ");
		sql.append(" fprogress,fprogressdesc,fprogresssign,fcreatetime,fmodifytime,ftotal_record,fmoving_record,fconfigid, ");
		sql.append(" fversion,fhost,frunhost,fruninstance,ffastindex,flastfastindex ");
		sql.append(" from t_cbs_shard_task ");
		if (condition != null) {
			sql.append(condition);
		}
		return DB.query(DBRoute.base, sql.toString(), rs -> {
			// The initial capacity of 100 is only a sizing hint; the list grows to hold all
			// matching rows.
			List<ShardTaskEntity> ret = new ArrayList<>(100);
			while (rs.next()) {
				ShardTaskEntity taskEntity = new ShardTaskEntity();
				taskEntity.setId(rs.getLong("fid"));
				taskEntity.setEntitynumber(rs.getString("fentitynumber"));
				taskEntity.setTasktype(ShardTaskTypeEnum.from(rs.getString("ftasktype")));
				taskEntity.setTasknode(ShardTaskNodeEnum.from(rs.getString("ftasknode")));
				taskEntity.setTaskstatus(ShardTaskStatusEnum.from(rs.getString("ftaskstatus")));
				taskEntity.setWarningstatus(ShardTaskWarningStatusEnum.from(rs.getString("fwarningstatus")));
				taskEntity.setStarttime(rs.getTimestamp("fstarttime"));
				taskEntity.setEndtime(rs.getTimestamp("fendtime"));
				// By JDBC rules, getInt and getLong return 0 for SQL NULL, so an empty fcount,
				// ftotal_record, fmoving_record, fconfigid or fversion reads as 0.
				taskEntity.setCount(rs.getInt("fcount"));
				taskEntity.setRunnode(rs.getString("frunnode"));
				taskEntity.setProgress(rs.getString("fprogress"));
				taskEntity.setProgressdesc(rs.getString("fprogressdesc"));
				taskEntity.setProgresssign(rs.getString("fprogresssign"));
				taskEntity.setCreatetime(rs.getTimestamp("fcreatetime"));
				taskEntity.setModifytime(rs.getTimestamp("fmodifytime"));
				taskEntity.setTotalRecord(rs.getLong("ftotal_record"));
				taskEntity.setMovingRecord(rs.getLong("fmoving_record"));
				taskEntity.setConfigid(rs.getLong("fconfigid"));
				taskEntity.setVersion(rs.getInt("fversion"));
				taskEntity.setHost(rs.getString("fhost"));
				taskEntity.setRunHost(rs.getString("frunhost"));
				taskEntity.setRunInstance(rs.getString("fruninstance"));
				taskEntity.setFastIndex(rs.getString("ffastindex"));
				taskEntity.setLastFastIndex(rs.getString("flastfastindex"));
				ret.add(taskEntity);
			}
			return ret;
		});
	}

	@Override
	public ShardTaskEntity loadTask(long taskId) {
		// taskId is a long, so concatenating it cannot change the shape of the SQL.
		String condition = " where fid = " + taskId + " ";
		List<ShardTaskEntity> ret = loadTaskList(condition);
		return ret.isEmpty() ? null : ret.get(0);
	}

	/**
	 * 可能同一个任务有多个机器同时执行 cas
	 */
	@Override
	public int setNextTaskNode(long taskId, ShardTaskNodeEnum curNode, ShardTaskNodeEnum nextNode) {
		// Compare-and-set on the node. For example, if two machines both move task 7 from
		// DATAMOVE, the first update returns 1 and the second finds ftasknode no longer equal to
		// DATAMOVE and returns 0. A successful move also resets the warning status to NORMAL.
		StringBuilder sql = new StringBuilder();
		sql.append(" update t_cbs_shard_task ");
		sql.append(" set ftasknode = ?, fwarningstatus = ? ");
		sql.append(" where fid = ? and ftasknode = ? ");
		return DB.update(DBRoute.base, sql.toString(), new Object[] { nextNode.getKey(), ShardTaskWarningStatusEnum.NORMAL.getKey(), taskId,
				curNode.getKey()});
	}

	@Override
	public int setTaskWarningstatus(long taskId, ShardTaskNodeEnum curNode) {
		// Marks a timeout only while the task is still EXECUTING at curNode; if it has already
		// moved on, nothing changes and 0 is returned.
		StringBuilder sql = new StringBuilder();
		sql.append(" update t_cbs_shard_task ");
		sql.append(" set fwarningstatus = ?, ftaskstatus = ? ");
		sql.append(" where fid = ? and ftasknode = ? and ftaskstatus = ? ");
		return DB.update(DBRoute.base, sql.toString(), new Object[] { ShardTaskWarningStatusEnum.TIMEOUT.getKey(), ShardTaskStatusEnum.SUSPENDED.getKey(), taskId,
				curNode.getKey(), ShardTaskStatusEnum.EXECUTING.getKey()});
	}

	@Override
	public int setTaskPause(long taskId) {
		// Pausing is allowed only for an EXECUTING task at SLICEANALYSIS, DATAMOVE or INDEXMOVE;
		// at any other node the call returns 0.
		StringBuilder sql = new StringBuilder();
		sql.append(" update t_cbs_shard_task ");
		sql.append(" set ftaskstatus = ? ");
		sql.append(" where fid = ? and ftaskstatus = ? and ftasknode in(?,?,?)");
		return DB.update(DBRoute.base, sql.toString(), new Object[] { ShardTaskStatusEnum.PAUSE.getKey(), taskId, ShardTaskStatusEnum.EXECUTING.getKey(),
				ShardTaskNodeEnum.SLICEANALYSIS.getKey(), ShardTaskNodeEnum.DATAMOVE.getKey(),ShardTaskNodeEnum.INDEXMOVE.getKey()});
	}

	@Override
	public int setTaskContinue(long taskId) {
		// Moves a SUSPENDED or FAILED task back to UNEXECUTED with a NORMAL warning, so
		// loadUnexecutedTaskList will list it again.
		StringBuilder sql = new StringBuilder();
		sql.append(" update t_cbs_shard_task ");
		sql.append(" set ftaskstatus = ?, fwarningstatus = ?");
		sql.append(" where fid = ? and ftaskstatus in(?,?)");
		return DB.update(DBRoute.base, sql.toString(), new Object[] { ShardTaskStatusEnum.UNEXECUTED.getKey(), ShardTaskWarningStatusEnum.NORMAL.getKey(), taskId,
				ShardTaskStatusEnum.SUSPENDED.getKey(), ShardTaskStatusEnum.FAILED.getKey()});
	}

	@Override
	public int setTaskTerminated(long taskId) {
		// Only SUSPENDED or FAILED tasks can be terminated; running or paused tasks return 0.
		StringBuilder sql = new StringBuilder();
		sql.append(" update t_cbs_shard_task ");
		sql.append(" set ftaskstatus = ? ");
		sql.append(" where fid = ? and ftaskstatus in(?,?)");
		return DB.update(DBRoute.base, sql.toString(), new Object[] { ShardTaskStatusEnum.TERMINATED.getKey(), taskId, ShardTaskStatusEnum.SUSPENDED.getKey(),
				ShardTaskStatusEnum.FAILED.getKey()});
	}

	@Override
	public int setTaskUnexecuted(long taskId) {
		// Returns an EXECUTING or PAUSE task to UNEXECUTED.
		StringBuilder sql = new StringBuilder();
		sql.append(" update t_cbs_shard_task ");
		sql.append(" set ftaskstatus = ? ");
		sql.append(" where fid = ? and ftaskstatus in(?,?)");
		return DB.update(DBRoute.base, sql.toString(), new Object[] { ShardTaskStatusEnum.UNEXECUTED.getKey(), taskId, ShardTaskStatusEnum.EXECUTING.getKey(),
				ShardTaskStatusEnum.PAUSE.getKey()});
	}

	@Override
	public int setTaskSuspended(long taskId) {
		// Suspends a task that is EXECUTING or PAUSE.
		StringBuilder sql = new StringBuilder();
		sql.append(" update t_cbs_shard_task ");
		sql.append(" set ftaskstatus = ? ");
		sql.append(" where fid = ? and ftaskstatus in(?,?)");
		return DB.update(DBRoute.base, sql.toString(), new Object[] { ShardTaskStatusEnum.SUSPENDED.getKey(), taskId, ShardTaskStatusEnum.EXECUTING.getKey(),
				ShardTaskStatusEnum.PAUSE.getKey()});
	}

	@Override
	public int updateExecuting(long taskId, String frunnode, String runhost, String runinstance) {
		// Claims a task by moving it from UNEXECUTED to EXECUTING, recording where it runs and
		// stamping fstarttime. A PAUSE row that loadUnexecutedTaskList returns does not match here
		// and yields 0.
		return setTaskstatus(taskId, ShardTaskStatusEnum.UNEXECUTED, ShardTaskStatusEnum.EXECUTING, frunnode, runhost, runinstance, true,false);
	}

	@Override
	public int updateSuccess(long taskId) {
		StringBuilder sql = new StringBuilder();
		sql.append(" update t_cbs_shard_task ");
		sql.append(" set ftaskstatus = ?,fwarningstatus = ?, fmodifytime = ? ");
		sql.append(", fendtime = ? ");
		// Success is accepted from EXECUTING or PAUSE; fmodifytime and fendtime get separate Date
		// objects created a moment apart.
		sql.append(" where fid = ? and ftaskstatus in(?,?) ");
		List<Object> paramList = new ArrayList<>();
		paramList.add(ShardTaskStatusEnum.SUCCESS.getKey());
		paramList.add(ShardTaskWarningStatusEnum.NORMAL.getKey());
		paramList.add(new Date());
		paramList.add(new Date());
		paramList.add(taskId);
		paramList.add(ShardTaskStatusEnum.EXECUTING.getKey());
		paramList.add(ShardTaskStatusEnum.PAUSE.getKey());
		Object[] params = paramList.toArray();
		return DB.update(DBRoute.base, sql.toString(), params);
	}

	@Override
	public int setNextTaskstatus(long taskId, ShardTaskStatusEnum curTaskstatus, ShardTaskStatusEnum nextTaskstatus) {
		// No run location and no start or end time are written; only the status and fmodifytime
		// change.
		return setTaskstatus(taskId, curTaskstatus, nextTaskstatus, null, null, null, false,false);
	}

	/**
	 * Builds the SET list on the fly, and the parameter list must grow in the same order as the
	 * placeholders are appended.
	 */
	private int setTaskstatus(long taskId, ShardTaskStatusEnum curTaskstatus, ShardTaskStatusEnum nextTaskstatus, String frunnode, String runhost,
			String runinstance, boolean isStart, boolean isEnd) {
		StringBuilder sql = new StringBuilder();
		sql.append(" update t_cbs_shard_task ");
		sql.append(" set ftaskstatus = ?,fmodifytime = ? ");
		List<Object> paramList = new ArrayList<>();
		paramList.add(nextTaskstatus.getKey());
		paramList.add(new Date());
		// Values that StringUtils.isEmpty reports as empty are skipped, which leaves the stored
		// column as it is instead of clearing it.
		if (!StringUtils.isEmpty(frunnode)) {
			sql.append(", frunnode = ? ");
			paramList.add(frunnode);
		}
		if (!StringUtils.isEmpty(runhost)) {
			sql.append(", frunhost = ? ");
			paramList.add(runhost);
		}
		if (!StringUtils.isEmpty(runinstance)) {
			sql.append(", fruninstance = ? ");
			paramList.add(runinstance);
		}
		if (isStart) {
			sql.append(", fstarttime = ? ");
			paramList.add(new Date());
		}
		if (isEnd) {
			sql.append(", fendtime = ? ");
			paramList.add(new Date());
		}
		// The WHERE parameters come last, after every SET parameter. For example, updateExecuting
		// with all three strings gives [EXECUTING, now, node, host, instance, now, taskId,
		// UNEXECUTED].
		sql.append(" where fid = ? and ftaskstatus = ? ");
		paramList.add(taskId);
		paramList.add(curTaskstatus.getKey());
		Object[] params = paramList.toArray();
		return DB.update(DBRoute.base, sql.toString(), params);
	}
}
