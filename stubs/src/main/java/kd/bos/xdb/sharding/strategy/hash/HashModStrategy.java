// Stand-in for the XDB engine's hash-mod strategy: params mod (default 3), delim (joins several values, default ","), pattern (dates).
package kd.bos.xdb.sharding.strategy.hash;

import java.util.Map;

import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;

public class HashModStrategy extends AbstractShardingStrategy {

	private final int mod;
	private final String delim;
	private final String pattern;

	public HashModStrategy(Map<String, String> params) {
		this.mod = Integer.parseInt(params.getOrDefault("mod", "3").trim());
		this.delim = params.getOrDefault("delim", ",");
		String p = params.get("pattern");
		this.pattern = p == null || p.trim().isEmpty() ? null : p.trim();
	}

	@Override
	protected long index(Object[] values) {
		return hashMod(values, mod, pattern, delim);
	}
}
