/*
 * Reads and updates archive configuration rows through the implementation instance returned by
 * get(). Status and read/write mark changes are conditional writes: each names the status the row
 * must have now and returns the rows changed, so 0 means the row was missing or not in that
 * status.
 */
package kd.bos.xdb.repository;

import java.util.List;

import kd.bos.xdb.entity.ShardArchiEntity;
import kd.bos.xdb.enums.ShardArchiStatusEnum;
import kd.bos.xdb.repository.impl.ShardArchiRepositoryImpl;

/**
 * 分片归档配置(t_cbs_shard_archi)仓储
 */
public interface ShardArchiRepository {

	static ShardArchiRepository get() {
		return ShardArchiRepositoryImpl.instance;
	}

	List<ShardArchiEntity> loadShardArchiList();

	/**
	 * 按实体加载归档配置，不存在时返回null
	 */
	ShardArchiEntity loadShardArchi(String entityNumber);

	/**
	 * 按id加载归档配置，不存在时返回null
	 */
	ShardArchiEntity loadShardArchi(long id);

	/**
	 * 当前状态为curStatus时修改为nextStatus，返回更新行数
	 */
	int setShardArchiStatus(long id, ShardArchiStatusEnum curStatus, ShardArchiStatusEnum nextStatus);

	/**
	 * 状态为statusEnum时写入读写标识，返回更新行数
	 */
	int setShardArchiRWMark(long id, String rwMark, ShardArchiStatusEnum statusEnum);

	/**
	 * 删除实体的归档配置、归档路由及归档条件
	 */
	void clearArchi(String entityNumber);
}
