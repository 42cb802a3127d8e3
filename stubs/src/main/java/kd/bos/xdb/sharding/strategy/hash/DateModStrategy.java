// Stand-in for the XDB engine's date-mod strategy: the date formatted with pattern, read as a number, mod mod.
package kd.bos.xdb.sharding.strategy.hash;

import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;

public class DateModStrategy extends AbstractShardingStrategy {

	private final String pattern;
	private final int mod;

	public DateModStrategy(String pattern, int mod) {
		this.pattern = pattern;
		this.mod = mod;
	}

	/** yyyy-MM-dd of 2024-03-05 with mod 3: 20240305 % 3. */
	@Override
	protected long index(Object[] values) {
		return Math.floorMod(dateNumber(toDate(values[0]), pattern), (long) mod);
	}
}
