// Stand-in for the XDB engine's strategy of child tables: a child row lives in the shard of its parent row.
package kd.bos.xdb.sharding.strategy;

import kd.bos.xdb.sharding.sql.FilterType;

public class FollowParentStrategy extends AbstractShardingStrategy {

	/** The shard of a child row is its parent's, which its own values do not tell: every shard. */
	@Override
	public long[] shardingIndex(FilterType[] filterTypes, Object[] values) {
		return new long[0];
	}

	@Override
	protected long index(Object[] values) {
		throw new UnsupportedOperationException("A child table follows the shard of its parent row: " + getConfig());
	}
}
