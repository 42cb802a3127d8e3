// Stand-in for the XDB engine's PK-mod strategy: the shard index is the numeric value mod mod.
package kd.bos.xdb.sharding.strategy.number;

import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;

public class PKModStrategy extends AbstractShardingStrategy {

	private final int mod;

	public PKModStrategy(int mod) {
		this.mod = mod;
	}

	@Override
	protected long index(Object[] values) {
		return Math.floorMod(toLong(values[0]), (long) mod);
	}
}
