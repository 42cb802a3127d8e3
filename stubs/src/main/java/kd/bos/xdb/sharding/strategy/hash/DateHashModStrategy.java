// Stand-in for the XDB engine's date-hash strategy: the hash of the date formatted with pattern, mod mod.
package kd.bos.xdb.sharding.strategy.hash;

import java.text.SimpleDateFormat;

import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.util.HashCodeUtil;

public class DateHashModStrategy extends AbstractShardingStrategy {

	private final String pattern;
	private final int mod;

	public DateHashModStrategy(String pattern, int mod) {
		this.pattern = pattern;
		this.mod = mod;
	}

	@Override
	protected long index(Object[] values) {
		String day = new SimpleDateFormat(pattern).format(toDate(values[0]));
		return Math.floorMod(HashCodeUtil.getHashCodeSingle(day), mod);
	}
}
