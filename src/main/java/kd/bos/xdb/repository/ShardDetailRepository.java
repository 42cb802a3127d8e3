/*
 * Loads, counts, deletes and inserts shard configuration detail rows, chosen by entity or, for
 * countDetailByTable, by physical table name; get() returns the implementation instance.
 */
package kd.bos.xdb.repository;

import java.util.List;

import kd.bos.xdb.entity.ShardDetailEntity;
import kd.bos.xdb.repository.impl.ShardDetailRepositoryImpl;

/**
 * 分片配置明细(t_cbs_shard_detail)仓储
 */
public interface ShardDetailRepository {

	static ShardDetailRepository get() {
		return ShardDetailRepositoryImpl.instance;
	}

	List<ShardDetailEntity> loadDetailList();

	List<ShardDetailEntity> loadDetailList(String entityNumber);

	long countDetail(String entityNumber);

	long countDetailByTable(String ftablename);

	void deleteDetail(String entityNumber);

	void insertDetail(List<ShardDetailEntity> detailEntityList);
}
