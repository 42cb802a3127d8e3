// Stand-in for the XDB engine's sharding strategy: computes the shard index of a row from its sharding values.
package kd.bos.xdb.sharding.strategy;

import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.FilterType;

public interface ShardingStrategy {

	/** The config this strategy is bound to (set by ShardingConfig.table/childrenTable). */
	ShardingConfig getConfig();

	/**
	 * The shard indexes matching values[i] (the value of config.getShardingFields()[i]) under filterTypes[i].
	 * With every filter eq: the one shard index at [0]. An empty array means every shard.
	 */
	long[] shardingIndex(FilterType[] filterTypes, Object[] values);

	/** Creates the auxiliary tables of the bound config (prototype, original snapshot, map) when they are missing. */
	void ensureTableInited() throws Exception;
}
