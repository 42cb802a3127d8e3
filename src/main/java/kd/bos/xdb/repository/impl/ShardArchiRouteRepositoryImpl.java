/*
 * Reads archive route rows from t_cbs_shard_archi_route on the base DB route. Each row links an
 * original table and route to a shard table and target route, with a status and archive field. The
 * three public loaders share one query builder and differ only in their where clause: all rows,
 * rows for one entity number, or rows for one entity number and version.
 */
package kd.bos.xdb.repository.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.entity.ShardArchiRouteEntity;
import kd.bos.xdb.enums.ShardArchiDetailStatusEnum;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.repository.ShardArchiRouteRepository;

public class ShardArchiRouteRepositoryImpl implements ShardArchiRouteRepository {
	public static final ShardArchiRouteRepositoryImpl instance = new ShardArchiRouteRepositoryImpl();

	@Override
	public List<ShardArchiRouteEntity> loadShardArchiRouteList() {
		// A null condition loads every route row.
		return loadShardArchiDetailWithCondition(null);
	}

	private List<ShardArchiRouteEntity> loadShardArchiDetailWithCondition(String condition, Object... params) {
		try {
			StringBuilder sql = new StringBuilder();
			sql.append(" select ");
			sql.append(" fid,fversion,farchiconfigid,fentitynumber,findex,foriginaltable,fshardtable, ");
			sql.append(" foriginal_route,ftarget_route,fstatus,farchivefield ");
			sql.append(" from t_cbs_shard_archi_route ");
			if (condition != null) {
				sql.append(" where ").append(condition);
			}
			return DB.query(DBRoute.base, NoShardingHint.genNoShardingSQL(sql.toString()), params, rs -> {
				List<ShardArchiRouteEntity> ret = new ArrayList<>(100);
				ShardArchiRouteEntity archiDetailEntity = null;
				while (rs.next()) {
					archiDetailEntity = new ShardArchiRouteEntity();
					archiDetailEntity.setId(rs.getLong(1));
					archiDetailEntity.setVersioin(rs.getLong(2));
					archiDetailEntity.setArchiConfigId(rs.getLong(3));
					archiDetailEntity.setEntityNumber(rs.getString(4));
					archiDetailEntity.setIndex(rs.getLong(5));
					archiDetailEntity.setOriginalTable(rs.getString(6));
					archiDetailEntity.setShardTable(rs.getString(7));
					archiDetailEntity.setOriginalRoute(rs.getString(8));
					archiDetailEntity.setTargetRoute(rs.getString(9));
					// Column 10 holds the status text, which is converted through
					// ShardArchiDetailStatusEnum.from.
					archiDetailEntity.setDetailStatusEnum(ShardArchiDetailStatusEnum.from(rs.getString(10)));
					archiDetailEntity.setArchivefield(rs.getString(11));
					ret.add(archiDetailEntity);
				}
				return ret;
			});
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	@Override
	public List<ShardArchiRouteEntity> loadShardArchiRouteList(String entityNumber) {
		String condition = " fentitynumber = ? ";
		// Returns every route row for the entity; the query has no order clause, so rows come in
		// database order.
		return loadShardArchiDetailWithCondition(condition, entityNumber);
	}

	@Override
	public List<ShardArchiRouteEntity> loadShardArchiRouteListByVersion(String entityNumber, long version) {
		// The entity number is bound as a parameter while the version is inlined as a quoted
		// literal; version 3 gives "fversion = '3'".
		String condition = " fentitynumber = ?  and fversion = '" + version + "' ";
		return loadShardArchiDetailWithCondition(condition, entityNumber);
	}
}
