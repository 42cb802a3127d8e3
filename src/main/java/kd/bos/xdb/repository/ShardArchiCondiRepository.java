package kd.bos.xdb.repository;

import kd.bos.xdb.repository.impl.ShardArchiCondiRepositoryImpl;

/**
 * 分片归档条件(t_cbs_shard_archi_condi)仓储
 */
public interface ShardArchiCondiRepository {

	static ShardArchiCondiRepository get() {
		return ShardArchiCondiRepositoryImpl.instance;
	}
}
