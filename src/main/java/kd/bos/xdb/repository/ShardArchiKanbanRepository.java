/*
 * Reads and maintains the archive dashboard of an entity through the implementation instance
 * returned by get(). A dashboard is created with its shard and archive configuration ids. Its
 * route details are keyed by the dashboard id: clearShardArchiKanbanRouteDetail removes them and
 * insertShardArchiKanbanRouteDetail adds rows under the given fid.
 */
package kd.bos.xdb.repository;

import java.util.List;

import kd.bos.xdb.entity.ShardArchiKanbanDetailEntity;
import kd.bos.xdb.entity.ShardArchiKanbanEntity;
import kd.bos.xdb.repository.impl.ShardArchiKanbanRepositoryImpl;

/**
 * 分片归档看板(t_cbs_shard_archikanban、t_cbs_shard_archikanbanrd)仓储
 */
public interface ShardArchiKanbanRepository {

	/**
	 * Returns the static instance held by the implementation class instead of creating one per
	 * call.
	 */
	static ShardArchiKanbanRepository get() {
		return ShardArchiKanbanRepositoryImpl.instance;
	}

	/**
	 * 按实体加载归档看板，不存在时返回null
	 */
	ShardArchiKanbanEntity loadShardArchiKanban(String entityNumber);

	boolean insertShardArchiKanban(String entityNumber, long configid, long archiconfigId);

	/**
	 * 清除看板的分表路由明细
	 */
	int clearShardArchiKanbanRouteDetail(long archiKanbanId);

	void insertShardArchiKanbanRouteDetail(List<ShardArchiKanbanDetailEntity> detailEntities, long fid);

	/**
	 * 更新修改时间及最近执行时间
	 */
	void updateDate(long archiKanbanId);

	/**
	 * 删除实体的看板及其明细
	 */
	void clearArchiKanban(String entityNumber);
}
