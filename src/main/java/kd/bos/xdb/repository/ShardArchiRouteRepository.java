/*
 * Loads archive route rows: all of them, those of one entity, or those of one entity at a given
 * archive version, the value ShardArchiEntity.version holds; get() returns the implementation
 * instance.
 */
package kd.bos.xdb.repository;

import java.util.List;

import kd.bos.xdb.entity.ShardArchiRouteEntity;
import kd.bos.xdb.repository.impl.ShardArchiRouteRepositoryImpl;

/**
 * 分片归档路由(t_cbs_shard_archi_route)仓储
 */
public interface ShardArchiRouteRepository {

	static ShardArchiRouteRepository get() {
		return ShardArchiRouteRepositoryImpl.instance;
	}

	List<ShardArchiRouteEntity> loadShardArchiRouteList();

	List<ShardArchiRouteEntity> loadShardArchiRouteList(String entityNumber);

	/**
	 * 加载实体某一归档版本的路由
	 */
	List<ShardArchiRouteEntity> loadShardArchiRouteListByVersion(String entityNumber, long version);
}
