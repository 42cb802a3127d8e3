/*
 * Reads and updates rows of t_cbs_shard_fast_index on the base route. Every load runs one select
 * with an optional where fragment, wraps it as no-sharding SQL, maps rows by position into
 * ShardFastIndexConfigEntity and rethrows any failure wrapped; lookups by entity number or by id
 * keep the first match or return null. The status and read/write-mark updates are guarded by the
 * row's current status, so a zero count signals a stale expectation, while resetting the fast
 * index overwrites both index columns with no guard.
 */
package kd.bos.xdb.repository.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.entity.ShardFastIndexConfigEntity;
import kd.bos.xdb.enums.ShardFastIndexStatusEnum;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.repository.ShardFastIndexConfigRepository;

public class ShardFastIndexConfigRepositoryImpl implements ShardFastIndexConfigRepository {

	/**
	 * Shared instance; the class holds no per-instance state.
	 */
	public static final ShardFastIndexConfigRepositoryImpl instance = new ShardFastIndexConfigRepositoryImpl();
	
	
	@Override
	public List<ShardFastIndexConfigEntity> loadFastIndexConfigList() {
		// A null condition adds no where clause, so every fast-index row is returned.
		return loadFastIndexConfigWithCondition(null);
	}
	
	
	/**
	 * 加载快速索引配置记录列表，可附加一个where条件串
	 * @param condition where条件，为null时不加条件
	 * @return 快速索引配置记录列表
	 */
	private List<ShardFastIndexConfigEntity> loadFastIndexConfigWithCondition(String condition) {
		// Any failure, whether building or running the query, is wrapped and rethrown; this load
		// never falls back to an empty list.
		try {
			//构造sql语句
			StringBuilder sql = new StringBuilder();
			sql.append(" select ");
			// The column order here fixes the index numbers read in the mapping below.
			sql.append(" fid,fentitynumber,fconfigid,ffastindex,flastfastindex,foperationlog,fstatus,frwmark ");
			sql.append(" from t_cbs_shard_fast_index ");  //这个表不会被分库分表，它是重要的信息
			if (condition != null) {
				sql.append(" where ").append(condition);
			}
			//执行sql并返回，解析结果，保存到列表
			return DB.query(
					DBRoute.base, 
					NoShardingHint.genNoShardingSQL(sql.toString()),
					rs -> {
						List<ShardFastIndexConfigEntity> ret = new ArrayList<ShardFastIndexConfigEntity>(100);
						while (rs.next()) {
							ShardFastIndexConfigEntity indexConfigEntity = new ShardFastIndexConfigEntity();
							indexConfigEntity.setId(rs.getLong(1));
							indexConfigEntity.setEntityNumber(rs.getString(2));
							indexConfigEntity.setConfigId(rs.getLong(3));
							indexConfigEntity.setFastIndex(rs.getString(4));
							indexConfigEntity.setLastFastIndex(rs.getString(5));
							indexConfigEntity.setOperationLog(rs.getString(6));
							// The stored status text is turned into the enum through
							// ShardFastIndexStatusEnum.from.
							indexConfigEntity.setShardFastIndexStatus(ShardFastIndexStatusEnum.from(rs.getString(7)));
							indexConfigEntity.setRwMark(rs.getString(8));
							ret.add(indexConfigEntity);
						}
						return ret;
					}
			);
		} catch (Exception ex) {
			throw ExceptionUtil.wrap(ex);
		}
	}


	/**
	 * Doubling single quotes keeps the number inside its literal, e.g. a'b becomes 'a''b'; a null
	 * number becomes the text null.
	 */
	@Override
	public ShardFastIndexConfigEntity loadFastIndexConfig(String entityNumber) {
		//单引号转义，防止拼接的条件被注入
		String condition = " fentitynumber = '" + String.valueOf(entityNumber).replace("'", "''") + "' ";
		List<ShardFastIndexConfigEntity> ret = loadFastIndexConfigWithCondition(condition);
		return ret.isEmpty() ? null : ret.get(0);
	}


	@Override
	public ShardFastIndexConfigEntity loadFastIndexConfig(long id) {
		// The id is a long, so concatenation cannot introduce quotes; id 42 gives fid = '42'.
		String condition = " fid = '" + id + "' ";
		List<ShardFastIndexConfigEntity> ret = loadFastIndexConfigWithCondition(condition);
		return ret.isEmpty() ? null : ret.get(0);
	}


	/**
	 * Compare-and-set: the row changes only while its status equals curStatus, so 0 means another
	 * caller moved it first or the id is absent.
	 */
	@Override
	public int setFastIndexConfigStatus(long fastIndexConfigId, ShardFastIndexStatusEnum curStatus, ShardFastIndexStatusEnum nextStatus) {
		StringBuilder sql = new StringBuilder();
		sql.append(" update t_cbs_shard_fast_index ");
		sql.append(" set fstatus = ? ");
		sql.append(" where fid = ? and fstatus = ? ");
		return DB.update(
				DBRoute.base,
				sql.toString(),
				new Object[] {nextStatus.getKey(), fastIndexConfigId, curStatus.getKey()}
		);
	}


	/**
	 * The mark changes only while the status equals curStatus; unlike the shard config table, no
	 * version column is incremented here.
	 */
	@Override
	public int setFastIndexConfigRWMark(long configId, String rwMark, ShardFastIndexStatusEnum curStatus) {
		StringBuilder sql = new StringBuilder();
		sql.append(" update t_cbs_shard_fast_index ");
		sql.append(" set frwmark = ? ");
		sql.append(" where fid = ? and fstatus = ? ");
		return DB.update(
				DBRoute.base,
				sql.toString(),
				new Object[] {rwMark, configId, curStatus.getKey()}
		);
	}


	/**
	 * The bind order differs from the argument order: resetFastIndex(7, "old", "new") sets
	 * ffastindex to new and flastfastindex to old for fid 7.
	 */
	@Override
	public int resetFastIndex(long id, String lastFastIndex, String fastIndex) {
		StringBuilder sql = new StringBuilder();
		sql.append(" update t_cbs_shard_fast_index ");
		sql.append(" set ffastindex = ?, flastfastindex = ? ");
		sql.append(" where fid = ? ");
		return DB.update(
				DBRoute.base, 
				sql.toString(), 
				new Object[] {fastIndex, lastFastIndex, id}
		);
	}

	
}
