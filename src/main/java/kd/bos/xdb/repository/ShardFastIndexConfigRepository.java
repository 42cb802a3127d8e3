/*
 * Declares the read and update operations on the fast-index configuration table, one row per
 * entity. Callers reach the shared implementation through the static accessor. The status and
 * read/write-mark updates are conditional on a current status and return the number of rows
 * changed, so a zero result means another caller moved the row first.
 */
package kd.bos.xdb.repository;

import java.util.List;

import kd.bos.xdb.entity.ShardFastIndexConfigEntity;
import kd.bos.xdb.enums.ShardFastIndexStatusEnum;
import kd.bos.xdb.repository.impl.ShardFastIndexConfigRepositoryImpl;

/**
 * 快速索引配置(t_cbs_shard_fast_index)仓储
 */
public interface ShardFastIndexConfigRepository {

	/**
	 * Returns the single shared implementation instance rather than building a new repository on
	 * each call.
	 */
	static ShardFastIndexConfigRepository get() {
		return ShardFastIndexConfigRepositoryImpl.instance;
	}

	List<ShardFastIndexConfigEntity> loadFastIndexConfigList();

	/**
	 * 按实体加载快速索引配置，不存在时返回null
	 */
	ShardFastIndexConfigEntity loadFastIndexConfig(String entityNumber);

	/**
	 * Loads by the row id, which is the id that the status, mark and reset methods take.
	 */
	ShardFastIndexConfigEntity loadFastIndexConfig(long id);

	/**
	 * 当前状态为curStatus时修改为nextStatus，返回更新行数
	 */
	int setFastIndexConfigStatus(long fastIndexConfigId, ShardFastIndexStatusEnum curStatus, ShardFastIndexStatusEnum nextStatus);

	int setFastIndexConfigRWMark(long configId, String rwMark, ShardFastIndexStatusEnum curStatus);

	/**
	 * Stores fastIndex as the new index and lastFastIndex as the previous one; resetting with
	 * "fbillno" then "fbillno,forgid" leaves fastIndex "fbillno,forgid" and the last index
	 * "fbillno", and returns 1.
	 */
	int resetFastIndex(long id, String lastFastIndex, String fastIndex);
}
