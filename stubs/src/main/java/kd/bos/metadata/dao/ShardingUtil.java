// Stand-in for the platform's metadata sharding helper (called by reflection): entities here have no runtime group tables.
package kd.bos.metadata.dao;

import java.util.List;

import kd.bos.xdb.sharding.config.ShardingConfig;

public class ShardingUtil {

	/** Sharding configs of the entity's runtime group tables, or null when it has none (always, here). */
	public static List<ShardingConfig> getGroupTableShardingConfigsInEntityByNumber(String entityNumber, List<ShardingConfig> configs,
			boolean isMock) {
		return null;
	}
}
