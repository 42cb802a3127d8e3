// Stand-in for the XDB engine's long-value strategy: the shard index is the (non-negative) value itself.
package kd.bos.xdb.sharding.strategy.value;

import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;

public class LongValueStrategy extends AbstractShardingStrategy {

	@Override
	protected long index(Object[] values) {
		long v = toLong(values[0]);
		if (v < 0) {
			throw new IllegalArgumentException("A shard index cannot be negative: " + v);
		}
		return v;
	}
}
