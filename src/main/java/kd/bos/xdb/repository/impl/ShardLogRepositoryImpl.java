/*
 * Writes and reads rows of t_cbs_shard_log, an operation log kept per task and entity, on the base
 * route. One insert builds its own message, prefixing a timestamp and capping the length, and
 * generates the id; the other stores the prepared values of an OperationLogBody as given. Both
 * inserts also echo the entry through XDBManagerUtil.logInfo when info logging is on. The two
 * loads return the row with the highest fid for a task id or for an entity number, or null when
 * there is none.
 */
package kd.bos.xdb.repository.impl;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.entity.ShardLogEntity;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.id.IDUtil;
import kd.bos.xdb.mq.OperationLogBody;
import kd.bos.xdb.repository.ShardLogRepository;
import kd.bos.xdb.util.DateUtil;

public class ShardLogRepositoryImpl implements ShardLogRepository {
	private static final Log logger = LogFactory.getLog(ShardLogRepositoryImpl.class);
	/**
	 * Shared instance; the class holds no per-instance state.
	 */
	public static final ShardLogRepositoryImpl instance = new ShardLogRepositoryImpl();
	
	
	@Override
	public void insertOperationLog(long taskId, String entityName, String log, String progresstype) {
		String sql = "insert into t_cbs_shard_log(fid,ftaskid,fentitynumber,foperationlog,fprogresstype,fcreatetime) "
				   + "values (?,?,?,?,?,?)";
		// The dialect marker is put in front of the no-sharding form of the statement; the other
		// insert builds its SQL the same way.
		sql = "/*dialect*/" + NoShardingHint.genNoShardingSQL(sql);  //这个表不会被分库分表
		// A null progress type is stored as an empty string, so this path never writes null to
		// that column.
		if (null == progresstype) {
			progresstype = ""; //外界没有传相关的值，为空
		}
		// A message such as moved becomes "[<now, to the millisecond>] moved" before it is stored.
		SimpleDateFormat sdf = DateUtil.getDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		log = "[" + sdf.format(new Date()) + "] " + log;
		long id = IDUtil.id();
		// The cap applies after the prefix, so the timestamp always survives and only the tail of
		// a long message is cut; a 2000-character result keeps its first 1333 characters.
		int maxLength = 1333; //最多的记录字符数
		if (log.length() > maxLength) {
			log = log.substring(0, maxLength);
		}
		// fcreatetime gets its own new Date at insert time, separate from the one used in the
		// prefix.
		DB.execute(
				DBRoute.base,
				sql,
				new Object[] {id, taskId, entityName, log, progresstype, new Date()}  //时间记录的是当前的时间
		);
		// The echoed text is the prefixed and truncated message, matching what was stored.
		if (logger.isInfoEnabled()) {
			XDBManagerUtil.logInfo(MessageFormat.format(
					"XdbTaskMovingLog, taskId:{0}, entitynumber:{1}, progresstype:{2}, log:{3}", 
					taskId, entityName, progresstype, log)
			);
		}
	}


	/**
	 * Stores the body's id, message and date unchanged, with no prefix, truncation or null
	 * replacement.
	 */
	@Override
	public void insertOperationLog(OperationLogBody logBody) {
		String sql = "insert into t_cbs_shard_log(fid,ftaskid,fentitynumber,foperationlog,fprogresstype,fcreatetime) "
				   + "values (?,?,?,?,?,?)";
		sql = "/*dialect*/" + NoShardingHint.genNoShardingSQL(sql);  //这个表不会被分库分表
		DB.execute(
				DBRoute.base,
				sql,
				new Object[] {logBody.getId(), logBody.getTaskId(), logBody.getEntityName(), logBody.getLog(),
							  logBody.getProgresstype(), logBody.getDate()}
		);
		if (logger.isInfoEnabled()) {
			XDBManagerUtil.logInfo(MessageFormat.format("XdbTaskMovingLog,taskId:{0}, entitynumber:{1}, progresstype:{2}, log:{3}",
					logBody.getTaskId(), logBody.getEntityName(), logBody.getProgresstype(), logBody.getLog()));
		}
	}
	
	
	@Override
	public ShardLogEntity loadLatestLog(long taskid) {
		StringBuilder sql = new StringBuilder();
		// top 1 combined with order by fid desc returns only the row with the largest id for this
		// task.
		sql.append(" select top 1 ");
		sql.append(" fid,ftaskid,fentitynumber,foperationlog,fprogresstype,fcreatetime ");
		sql.append(" from t_cbs_shard_log where ftaskid = ? ");
		sql.append(" order by fid desc ");
		return DB.query(
				DBRoute.base, 
				sql.toString(), 
				new Object[] {taskid},
				rs -> {
					if (rs.next()) {
						ShardLogEntity logEntity = new ShardLogEntity();
						logEntity.setId(rs.getLong("fid"));
						logEntity.setTaskid(rs.getLong("ftaskid"));
						logEntity.setEntitynumber(rs.getString("fentitynumber"));
						logEntity.setOperationlog(rs.getString("foperationlog"));
						logEntity.setProgresstype(rs.getString("fprogresstype"));
						logEntity.setCreatetime(rs.getTimestamp("fcreatetime"));
						return logEntity;
					} else {
						// A task with no log rows yields null, not an empty entity.
						return null;
					}
				}
		);
	}


	/**
	 * Same mapping as the task lookup; only the filter column differs.
	 */
	@Override
	public ShardLogEntity loadLatestLog(String entitynumber) {
		StringBuilder sql = new StringBuilder();
		sql.append(" select top 1 ");
		sql.append(" fid,ftaskid,fentitynumber,foperationlog,fprogresstype,fcreatetime ");
		sql.append(" from t_cbs_shard_log where fentitynumber = ? ");  //根据模型标识过滤，而不是任务ID
		sql.append(" order by fid desc ");
		return DB.query(
				DBRoute.base,
				sql.toString(), 
				new Object[] {entitynumber},
				rs -> {
					if (rs.next()) {
						ShardLogEntity logEntity = new ShardLogEntity();
						logEntity.setId(rs.getLong("fid"));
						logEntity.setTaskid(rs.getLong("ftaskid"));
						logEntity.setEntitynumber(rs.getString("fentitynumber"));
						logEntity.setOperationlog(rs.getString("foperationlog"));
						logEntity.setProgresstype(rs.getString("fprogresstype"));
						logEntity.setCreatetime(rs.getTimestamp("fcreatetime"));
						return logEntity;
					} else {
						return null;
					}
				}
		);
	}

}
