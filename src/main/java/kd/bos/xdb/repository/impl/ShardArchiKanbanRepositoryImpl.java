/*
 * Reads and writes archive-kanban header rows in t_cbs_shard_archikanban and their per-route
 * detail rows in t_cbs_shard_archikanbanrd, all on the base DB route. A header is found by entity
 * number. Detail rows carry the header's id in their fid column, so clearing details or a whole
 * kanban deletes by that id. The shared singleton holds no state, so each call goes straight to
 * the database.
 */
package kd.bos.xdb.repository.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.IDService;
import kd.bos.xdb.entity.ShardArchiKanbanDetailEntity;
import kd.bos.xdb.entity.ShardArchiKanbanEntity;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.repository.ShardArchiKanbanRepository;

public class ShardArchiKanbanRepositoryImpl implements ShardArchiKanbanRepository {

	public static final ShardArchiKanbanRepositoryImpl instance = new ShardArchiKanbanRepositoryImpl();

	@Override
	public ShardArchiKanbanEntity loadShardArchiKanban(String entityNumber) {
		String condition = " fentitynumber = ? ";
		List<ShardArchiKanbanEntity> ret = loadShardArchiWithCondition(condition, entityNumber);
		// When several rows share the entity number, only the first returned by the query is used;
		// returns null when none match.
		return ret.isEmpty() ? null : ret.get(0);
	}

	@Override
	public boolean insertShardArchiKanban(String entityNumber, long configid, long archiconfigId) {
		String sql = "insert into t_cbs_shard_archikanban (fid,fconfigid,fcreatetime,fmodifytime,"
				+ "fentitynumber,flastexectime,farchiconfig) values (?,?,?,?,?,?,?)";
		// The id comes from IDService; the creation, modify and last-execution times each get a
		// new Date taken at call time.
		Object[] params = new Object[] { IDService.get().genLongId(), configid, new Date(), new Date(), entityNumber,
				new Date(), archiconfigId };
		return DB.execute(DBRoute.base, sql, params);
	}

	@Override
	public int clearShardArchiKanbanRouteDetail(long archiKanbanId) {
		String deleteRouteDeail = "delete from t_cbs_shard_archikanbanrd where fid = " + archiKanbanId;
		// Returns the number of rows deleted; every detail row whose fid equals the header id is
		// removed.
		return DB.update(DBRoute.base, deleteRouteDeail, null);
	}

	@Override
	public void insertShardArchiKanbanRouteDetail(List<ShardArchiKanbanDetailEntity> detailEntities, long fid) {
		// A null or empty list inserts nothing.
		if (detailEntities == null || detailEntities.isEmpty()) {
			return;
		}
		// Sorts the caller's list in place by route, so fseq follows route order: routes "b" then
		// "a" are stored with "a" at seq 1 and "b" at seq 2. Each row is then inserted by its own
		// statement with a freshly generated entry id.
		Collections.sort(detailEntities, Comparator.comparing(ShardArchiKanbanDetailEntity::getRoute));
		String sql = "insert into t_cbs_shard_archikanbanrd (fid, fentryid, fseq, fshardtable, froute, ftabletype) values (?,?,?,?,?,?)";
		int i = 1;
		for (ShardArchiKanbanDetailEntity detailEntity : detailEntities) {
			Object[] params = new Object[] { fid, IDService.get().genLongId(), i++, detailEntity.getShardtable(),
					detailEntity.getRoute(), detailEntity.getTabletype() };
			DB.execute(DBRoute.base, sql, params);
		}
	}

	@Override
	public void updateDate(long archiKanbanId) {
		String sql = "update t_cbs_shard_archikanban set fmodifytime = ?, flastexectime = ? where fid = "
				+ archiKanbanId;
		Object[] params = new Object[] { new Date(), new Date() };
		// Modify time and last-execution time are both set to the moment of the call.
		DB.execute(DBRoute.base, sql, params);
	}

	@Override
	public void clearArchiKanban(String entityNumber) {
		ShardArchiKanbanEntity kanbanEntity = loadShardArchiKanban(entityNumber);
		if (kanbanEntity != null) {
			String deleteKanbanSql = "delete from t_cbs_shard_archikanban where fid = " + kanbanEntity.getId();
			String deleteDetail = "delete from t_cbs_shard_archikanbanrd where fid = " + kanbanEntity.getId();
			// Nothing is deleted when no kanban exists for the entity number. The header row is
			// deleted first, then every detail row keyed by the same id.
			DB.execute(DBRoute.base, deleteKanbanSql, null);
			DB.execute(DBRoute.base, deleteDetail, null);
		}
	}

	private List<ShardArchiKanbanEntity> loadShardArchiWithCondition(String condition, Object... params) {
		try {
			StringBuilder sql = new StringBuilder();
			sql.append(" select ");
			sql.append(" fid,fconfigid,fcreatetime,fmodifytime,fentitynumber,flastexectime,farchiconfig ");
			sql.append(" from t_cbs_shard_archikanban ");
			// A null condition loads every kanban row.
			if (condition != null) {
				sql.append(" where ").append(condition);
			}
			return DB.query(DBRoute.base, NoShardingHint.genNoShardingSQL(sql.toString()), params, rs -> {
				List<ShardArchiKanbanEntity> ret = new ArrayList<>(100);
				ShardArchiKanbanEntity shardArchiKanbanEntity = null;
				while (rs.next()) {
					shardArchiKanbanEntity = new ShardArchiKanbanEntity();
					// Only columns 1, 2, 5 and 7 are mapped; the selected timestamp columns are
					// not set on the entity.
					shardArchiKanbanEntity.setId(rs.getLong(1));
					shardArchiKanbanEntity.setConfigId(rs.getLong(2));
					shardArchiKanbanEntity.setEntitynumber(rs.getString(5));
					shardArchiKanbanEntity.setArchiConfig(rs.getLong(7));
					ret.add(shardArchiKanbanEntity);
				}
				return ret;
			});
		} catch (Exception e) {
			// Any failure in building or running the query is rethrown through ExceptionUtil.wrap.
			throw ExceptionUtil.wrap(e);
		}
	}
}
