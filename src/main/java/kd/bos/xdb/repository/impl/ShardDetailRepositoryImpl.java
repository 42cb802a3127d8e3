/*
 * Reads, counts, deletes and batch-inserts rows of t_cbs_shard_detail on the base route. Every
 * load goes through one select that takes an optional where fragment with bound parameters, sorts
 * by entity number and then level, and maps each row by column name into a ShardDetailEntity.
 * Counts by entity number or by table name return the single count(*) value. An insert gives each
 * row a fresh id and the current time as both creation and update time, so a caller replacing an
 * entity's details can delete by entity number and then insert the new list.
 */
package kd.bos.xdb.repository.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.entity.ShardDetailEntity;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.repository.ShardDetailRepository;
import kd.bos.xdb.service.ActionUtil;

public class ShardDetailRepositoryImpl implements ShardDetailRepository {
	private static final Log log = LogFactory.getLog(ShardDetailRepositoryImpl.class);
	/**
	 * Shared instance; the class holds no per-instance state.
	 */
	public static final ShardDetailRepositoryImpl instance = new ShardDetailRepositoryImpl();
	
	
	@Override
	public List<ShardDetailEntity> loadDetailList() {
		// The empty list pairs with the null condition; it must not be null, because the query
		// calls toArray on it.
		List<Object> paramList = new ArrayList<Object>(1);
		return loadDetailList(null, paramList);
	}
	
	
	/**
	 * The placeholders in condition must match paramList in count and order; the condition text
	 * itself is appended without escaping, so values belong in paramList.
	 */
	public List<ShardDetailEntity> loadDetailList(String condition, List<Object> paramList) {
		//构造SQL语句
		StringBuilder sql = new StringBuilder();
		sql.append(" select ");
		sql.append(" fid,fname,fentitynumber,ftablename,fshardfield,fshardproperties,findexfield,findexproperties,"
				 + "fparenttable,fjoinfield,fparentfield,fatrribute,fdbroutekey,flevel,fcreatetime,fupdatetime ");
		sql.append(" from t_cbs_shard_detail ");
		if (condition != null) {
			sql.append(" where ").append(condition);
		}
		// Sorting by entity number then level keeps each entity's rows together with lower levels
		// first, so callers can rely on that order.
		sql.append(" order by fentitynumber,flevel ");
		//数据执行结果解析
		return DB.query(
				DBRoute.base, 
				NoShardingHint.genNoShardingSQL(sql.toString()),paramList.toArray(),
				rs -> {
					List<ShardDetailEntity> ret = new ArrayList<ShardDetailEntity>(100);
					while (rs.next()) {
						ShardDetailEntity detailEntity = new ShardDetailEntity();
						// Columns are read by name here, so the order of the select list does not
						// matter to this mapping.
						detailEntity.setId(rs.getLong("fid"));
						detailEntity.setName(rs.getString("fname"));
						detailEntity.setEntitynumber(rs.getString("fentitynumber"));
						detailEntity.setTablename(rs.getString("ftablename"));
						detailEntity.setShardfield(rs.getString("fshardfield"));
						detailEntity.setShardproperties(rs.getString("fshardproperties"));
						detailEntity.setIndexfield(rs.getString("findexfield"));
						detailEntity.setIndexproperties(rs.getString("findexproperties"));
						detailEntity.setParenttable(rs.getString("fparenttable"));
						detailEntity.setJoinfield(rs.getString("fjoinfield"));
						detailEntity.setParentfield(rs.getString("fparentfield"));
						detailEntity.setAtrribute(rs.getString("fatrribute"));
						detailEntity.setDbRouteKey(rs.getString("fdbroutekey"));
						detailEntity.setLevel(rs.getInt("flevel"));
						detailEntity.setCreatetime(rs.getTimestamp("fcreatetime"));
						detailEntity.setUpdatetime(rs.getTimestamp("fupdatetime"));
						ret.add(detailEntity);
					}
					return ret;
				}
		);
	}


	@Override
	public List<ShardDetailEntity> loadDetailList(String entityNumber) {
		// Bound as a parameter, so the entity number needs no quoting or escaping.
		String condition = " fentitynumber = ? ";
		List<Object> paramList = new ArrayList<Object>(1);
		paramList.add(entityNumber);
		return loadDetailList(condition, paramList);
	}

	
	@Override
	public long countDetail(String entityNumber) {
		StringBuilder sql = new StringBuilder();
		sql.append(" select count(*) from t_cbs_shard_detail ");
		sql.append(" where fentitynumber = ? ");
		return DB.query(
				DBRoute.base, 
				sql.toString(), 
				new Object[] {entityNumber},
				rs -> {
					// count(*) without group by returns exactly one row, so the 0L branch is a
					// fallback only.
					if (rs.next()) {
						return rs.getLong(1);
					} else {
						//这里应该永远不会发生
						return 0L;
					}
				}
		);
	}


	/**
	 * Counts detail rows that name this physical table, whatever entity they belong to.
	 */
	@Override
	public long countDetailByTable(String ftablename) {
		StringBuilder sql = new StringBuilder();
		sql.append(" select count(*) from t_cbs_shard_detail ");
		sql.append(" where ftablename = ? ");
		return DB.query(
				DBRoute.base,
				sql.toString(),
				new Object[] {ftablename},
				rs -> {
					if (rs.next()) {
						return rs.getLong(1);
					} else {
						//这里应该永远不会发生
						return 0L;
					}
				}
		);
	}


	/**
	 * Removes every detail row of the entity in one statement; the number of deleted rows is not
	 * returned.
	 */
	@Override
	public void deleteDetail(String entityNumber) {
		StringBuilder sql = new StringBuilder();
		sql.append(" delete from t_cbs_shard_detail ");
		sql.append(" where fentitynumber = ? ");
		DB.execute(
				DBRoute.base, 
				sql.toString(),
				new Object[] {entityNumber}
		);
	}


	/**
	 * Each entity in the list becomes one parameter row of a single batch, in list order.
	 */
	@Override
	public void insertDetail(List<ShardDetailEntity> detailEntityList) {
		//拼sql语句
		StringBuilder sql = new StringBuilder();
		sql.append("insert into t_cbs_shard_detail (");
		sql.append(" fid,fname,fentitynumber,ftablename,fshardfield,fshardproperties,findexfield,findexproperties,"
				 + "fparenttable,fjoinfield,fparentfield,");
		sql.append(" fatrribute,fdbroutekey,flevel,fcreatetime,fupdatetime ");
		sql.append(" )values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		//参数列表
		List<Object[]> paramList = new ArrayList<Object[]>(detailEntityList.size());
		for (int i = 0; i < detailEntityList.size(); i++) {
			List<Object> obj = new ArrayList<Object>(12);
			//生成的唯一id
			obj.add(ID.genLongId());
			ShardDetailEntity detailEntity = detailEntityList.get(i);
			obj.add(detailEntity.getName());
			obj.add(detailEntity.getEntitynumber());
			obj.add(detailEntity.getTablename());
			obj.add(detailEntity.getShardfield());
			obj.add(detailEntity.getShardproperties());
			obj.add(detailEntity.getIndexfield());
			obj.add(detailEntity.getIndexproperties());
			obj.add(detailEntity.getParenttable());
			obj.add(detailEntity.getJoinfield());
			obj.add(detailEntity.getParentfield());
			obj.add(detailEntity.getAtrribute());
			obj.add(detailEntity.getDbRouteKey());
			// Values are added in exactly the column order of the insert list above; moving one
			// shifts every later column.
			obj.add(detailEntity.getLevel());
			//插入的时候，创建时间和更新时间都是当前时间
			obj.add(new Date());
			obj.add(new Date());
			paramList.add(obj.toArray());
		}
		// The statement goes through ActionUtil.wrapSQL before running, while the loads use
		// NoShardingHint directly.
		DB.executeBatch(DBRoute.base, ActionUtil.wrapSQL(sql.toString(), true, true), paramList);
	}
	
}
