/*
 * Reads shard configuration rows and changes their status, read/write mark and sharding parameter
 * through the implementation instance from get(). Status and mark writes apply only while the row
 * has the named current status, and return the rows updated, 0 when that guard fails.
 */
package kd.bos.xdb.repository;

import java.util.List;

import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.enums.ShardConfigStatusEnum;
import kd.bos.xdb.repository.impl.ShardConfigRepositoryImpl;

/**
 * 分片配置(t_cbs_shard_config)仓储
 */
public interface ShardConfigRepository {

	static ShardConfigRepository get() {
		return ShardConfigRepositoryImpl.instance;
	}

	List<ShardConfigEntity> loadConfigList();

	/**
	 * 按实体加载分片配置，不存在时返回null
	 */
	ShardConfigEntity loadConfig(String entityNumber);

	/**
	 * 当前状态为curConfigStatus时修改为nextConfigStatus，返回更新行数
	 */
	int setConfigstatus(long configId, ShardConfigStatusEnum curConfigStatus, ShardConfigStatusEnum nextConfigStatus);

	/**
	 * 状态为curConfigStatus时写入读写标识，返回更新行数
	 */
	int setConfigRWmark(long configId, String rwmark, ShardConfigStatusEnum curConfigStatus);

	int setConfigParameter(long configId, String shardingParameter);
}
