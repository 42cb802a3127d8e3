/*
 * Loads archive configuration rows from t_cbs_shard_archi on the base DB route and changes their
 * status and read/write mark. Both updates are conditional on the row's current status, so they
 * act as compare-and-set steps and report success through the updated-row count. clearArchi
 * removes a configuration together with its route rows and condition rows. All loaders share one
 * query builder and differ only in the where clause.
 */
package kd.bos.xdb.repository.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.entity.ShardArchiEntity;
import kd.bos.xdb.enums.ShardArchiStatusEnum;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.repository.ShardArchiRepository;

public class ShardArchiRepositoryImpl implements ShardArchiRepository {
	public static final ShardArchiRepositoryImpl instance = new ShardArchiRepositoryImpl();

	@Override
	public List<ShardArchiEntity> loadShardArchiList() {
		// A null condition selects every configuration row.
		return loadShardArchiWithCondition(null);
	}

	private List<ShardArchiEntity> loadShardArchiWithCondition(String condition, Object... params) {
		try {
			StringBuilder sql = new StringBuilder();
			sql.append(" select ");
			sql.append(" fid,fentitynumber,fconfigid,fstatus,farchivefield,foperationlog,fversion,frwmark ");
			sql.append(" from t_cbs_shard_archi ");
			if (condition != null) {
				sql.append(" where ").append(condition);
			}
			return DB.query(DBRoute.base, NoShardingHint.genNoShardingSQL(sql.toString()), params, rs -> {
				List<ShardArchiEntity> ret = new ArrayList<>(100);
				ShardArchiEntity chardArchiEntity = null;
				while (rs.next()) {
					chardArchiEntity = new ShardArchiEntity();
					chardArchiEntity.setId(rs.getLong(1));
					chardArchiEntity.setEntityNumber(rs.getString(2));
					chardArchiEntity.setConfigId(rs.getLong(3));
					// The status text in column 4 is converted through ShardArchiStatusEnum.from.
					chardArchiEntity.setShardArchiStatus(ShardArchiStatusEnum.from(rs.getString(4)));
					chardArchiEntity.setArchivefield(rs.getString(5));
					chardArchiEntity.setOperationLog(rs.getString(6));
					chardArchiEntity.setVersion(rs.getLong(7));
					chardArchiEntity.setRwMark(rs.getString(8));
					ret.add(chardArchiEntity);
				}
				return ret;
			});
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	@Override
	public ShardArchiEntity loadShardArchi(String entityNumber) {
		String condition = " fentitynumber = ? ";
		List<ShardArchiEntity> ret = loadShardArchiWithCondition(condition, entityNumber);
		// Only the first matching row is returned; null when no row has this entity number.
		return ret.isEmpty() ? null : ret.get(0);
	}

	@Override
	public ShardArchiEntity loadShardArchi(long id) {
		// The id is placed in the SQL as a quoted literal, so no parameters are bound for this
		// query.
		String condition = " fid = '" + id + "' ";
		List<ShardArchiEntity> ret = loadShardArchiWithCondition(condition);
		return ret.isEmpty() ? null : ret.get(0);
	}

	@Override
	public int setShardArchiStatus(long id, ShardArchiStatusEnum curStatus, ShardArchiStatusEnum nextStatus) {
		StringBuilder sql = new StringBuilder();
		sql.append(" update t_cbs_shard_archi ");
		sql.append(" set fstatus = ? ");
		sql.append(" where fid = ? and fstatus = ? ");
		// Changes the status only while the row still has curStatus. A return of 1 means the move
		// succeeded; 0 means the row is missing or already holds another status, for example after
		// another caller moved it first.
		return DB.update(DBRoute.base, sql.toString(), new Object[] { nextStatus.getKey(), id, curStatus.getKey() });
	}

	@Override
	public int setShardArchiRWMark(long id, String rwMark, ShardArchiStatusEnum statusEnum) {
		StringBuilder sql = new StringBuilder();
		sql.append(" update t_cbs_shard_archi ");
		sql.append(" set frwmark = ? ");
		sql.append(" where fid = ? and fstatus = ? ");
		// The mark is written only while the row holds statusEnum; the return value is the count
		// of updated rows.
		return DB.update(DBRoute.base, sql.toString(), new Object[] { rwMark, id, statusEnum.getKey() });
	}

	@Override
	public void clearArchi(String entityNumber) {
		ShardArchiEntity shardArchiEntity = loadShardArchi(entityNumber);
		if (shardArchiEntity != null) {
			// Route rows are linked by farchiconfigid and condition rows by fid, both equal to the
			// configuration id.
			String deleteArchiConfig = "delete from t_cbs_shard_archi where fid = " + shardArchiEntity.getId();
			String deleteArchiRoute = "delete from t_cbs_shard_archi_route where farchiconfigid = "
					+ shardArchiEntity.getId();
			String deleteArchiCondi = "delete from t_cbs_shard_archi_condi where fid = " + shardArchiEntity.getId();
			// Runs in this order: configuration, then routes, then conditions.
			DB.execute(DBRoute.base, deleteArchiConfig);
			DB.execute(DBRoute.base, deleteArchiRoute);
			DB.execute(DBRoute.base, deleteArchiCondi);
		}
	}
}
