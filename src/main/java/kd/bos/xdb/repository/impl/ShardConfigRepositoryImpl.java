/*
 * Reads and updates rows of the t_cbs_shard_config table on the base route. Each load builds one
 * select, appends an optional where text as is, wraps it as no-sharding SQL and maps every row by
 * position into a ShardConfigEntity; a lookup by entity number quotes the value and keeps the
 * first match. The status and read/write-mark updates only change a row whose current status
 * equals the given one, so the returned row count tells the caller whether its expected status
 * still held. A configuration flag decides whether a failed load is logged and turned into an
 * empty list or rethrown.
 */
package kd.bos.xdb.repository.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.bundle.BosRes;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.constant.ShardingFormConst;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.enums.ShardConfigStatusEnum;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.repository.ShardConfigRepository;

public class ShardConfigRepositoryImpl implements ShardConfigRepository, ShardingFormConst {
	private static final Log log = LogFactory.getLog(ShardConfigRepositoryImpl.class);
	/**
	 * Shared instance; the class keeps no per-instance state, so all callers can use this one
	 * object.
	 */
	public static final ShardConfigRepositoryImpl instance = new ShardConfigRepositoryImpl();
	
	/**
	 * Live value of the xdb.manager.ignore_config_error setting; the observer registered below
	 * starts it at false and rewrites it whenever the setting changes.
	 */
	private static boolean ignoreConfigError=false;
	static {
		ConfigurationUtil.observeBoolean("xdb.manager.ignore_config_error",ignoreConfigError, v->ignoreConfigError=v);
	}
	
	@Override
	public List<ShardConfigEntity> loadConfigList() {
		// A null condition adds no where clause, so every configuration row is returned.
		return loadConfigList(null);
	}
	
	
	/**
	 * The condition is pasted into the SQL verbatim after where, so any values in it must already
	 * be escaped; the column order in the select fixes the index numbers read below.
	 */
	public List<ShardConfigEntity> loadConfigList(String condition) {
		try {
			//构造sql语句
			StringBuilder sql = new StringBuilder();
			sql.append(" select ");
			sql.append(" fid,fentitynumber,fshardingfields,fstrategyparams,fstrategy,fconfigstatus,fversion,frwmark ");
			sql.append(" from t_cbs_shard_config ");  //这个表不会被分库分表，它是重要的信息
			if (condition != null) {
				sql.append(" where ").append(condition);
			}
			//执行sql并返回，解析结果，保存到列表
			return DB.query(
					DBRoute.base,
					NoShardingHint.genNoShardingSQL(sql.toString()),
					rs -> {
						List<ShardConfigEntity> ret = new ArrayList<ShardConfigEntity>(100);
						while (rs.next()) {
							ShardConfigEntity configEntity = new ShardConfigEntity();
							configEntity.setId(rs.getLong(1));
							configEntity.setEntitynumber(rs.getString(2));
							String shardingFields = rs.getString(3);
							// A field list such as "a,b" becomes the array {a, b}; a null column
							// leaves both the array and the raw string null.
							configEntity.setShardingProperties(shardingFields == null ? null : shardingFields.split(","));
							configEntity.setShardingfields(shardingFields);
							configEntity.setStrategyparams(rs.getString(4));
							configEntity.setStrategy(rs.getString(5));
							configEntity.setConfigstatus(ShardConfigStatusEnum.from(rs.getString(6)));
							configEntity.setVersion(rs.getLong(7));
							configEntity.setRwmark(rs.getString(8));
							ret.add(configEntity);
						}
						return ret;
					}
			);
		} catch(Exception ex) {
			// The request context is read only to put the tenant and account ids into the log
			// message.
			RequestContext rc = RequestContext.get();
			// With the flag on, a broken table or broken metadata yields an empty list and a
			// warning, so callers carry on as if no configuration exists; otherwise the error is
			// logged and rethrown wrapped.
			if(ignoreConfigError) {
				log.warn(BosRes.get("bos-xdb-manager","ShardingServiceImpl_0",
						 "A/C set {0}#{1} is incorrectly configured to load shards, please check whether the metadata{2} and table structure are correct.", 
						new Object[] {rc.getTenantId(), rc.getAccountId(),"bos_cbs_shard_config"}),
						ex);
				return Collections.emptyList();
			}
			log.error(BosRes.get("bos-xdb-manager","ShardingServiceImpl_0",
					   "A/C set {0}#{1} is incorrectly configured to load shards, please check whether the metadata{2} and table structure are correct.", 
					   new Object[] {rc.getTenantId(), rc.getAccountId(),"bos_cbs_shard_config"}),
					   ex);
			throw ExceptionUtil.wrap(ex);
		}
	}
	
	
	/**
	 * Doubling single quotes turns O'x into 'O''x' inside the literal; String.valueOf turns a null
	 * number into the text null instead of throwing.
	 */
	@Override
	public ShardConfigEntity loadConfig(String entityNumber) {
		//单引号转义，防止拼接的条件被注入
		String condition = " fentitynumber = '" + String.valueOf(entityNumber).replace("'", "''") + "' ";
		List<ShardConfigEntity> ret = loadConfigList(condition);
		// Only the first matching row is returned; no match gives null rather than an empty
		// entity.
		return ret.isEmpty() ? null : ret.get(0);
	}
	
	
	/**
	 * Works as a compare-and-set: the update matches only while the row still has curConfigStatus,
	 * so 0 means the id is absent or another caller already moved the status.
	 */
	@Override
	public int setConfigstatus(long configId, ShardConfigStatusEnum curConfigStatus, ShardConfigStatusEnum nextConfigStatus) {
		StringBuilder sql = new StringBuilder();
		sql.append(" update t_cbs_shard_config ");
		sql.append(" set fconfigstatus = ? ");
		sql.append(" where fid = ? and fconfigstatus = ? ");
		return DB.update(
				DBRoute.base,
				sql.toString(), 
				new Object[] {nextConfigStatus.getKey(), configId, curConfigStatus.getKey()}
		);
	}
	
	
	/**
	 * Besides setting the mark, this increments fversion so a reader holding an older version can
	 * detect the change; it also applies only while the status still equals curConfigStatus.
	 */
	@Override
	public int setConfigRWmark(long configId, String rwmark, ShardConfigStatusEnum curConfigStatus) {
		StringBuilder sql = new StringBuilder();
		sql.append(" update t_cbs_shard_config ");
		sql.append(" set frwmark = ?, fversion = fversion + 1 ");
		sql.append(" where fid = ? and fconfigstatus = ? ");
		return DB.update(
				DBRoute.base,
				sql.toString(), 
				new Object[] {rwmark, configId, curConfigStatus.getKey()}
		);
	}


	/**
	 * Overwrites the strategy parameters without a status check or a version increment; the result
	 * is the number of rows changed, 0 for an unknown id.
	 */
	@Override
	public int setConfigParameter(long configId, String shardingParameter) {
		StringBuilder sql = new StringBuilder();
		sql.append(" update t_cbs_shard_config set fstrategyparams=? where fid = ?");
		return DB.update(
				DBRoute.base,
				sql.toString(), 
				new Object[] {shardingParameter, configId}
		);
	}


}
