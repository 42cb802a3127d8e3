// Stand-in for the XDB engine's mod-hash strategy: the hash of the value(s) mod mod; dates formatted with pattern first.
package kd.bos.xdb.sharding.strategy.hash;

import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;

public class ModHashStrategy extends AbstractShardingStrategy {

	private final int mod;
	private final String pattern;

	public ModHashStrategy(int mod) {
		this(mod, null);
	}

	public ModHashStrategy(int mod, String pattern) {
		this.mod = mod;
		this.pattern = pattern;
	}

	@Override
	protected long index(Object[] values) {
		return hashMod(values, mod, pattern, ",");
	}
}
