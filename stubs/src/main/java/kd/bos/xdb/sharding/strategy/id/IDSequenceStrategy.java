// Stand-in for the XDB engine's ID-sequence strategy: the shard index is the creation time of a time-based id, formatted with pattern.
package kd.bos.xdb.sharding.strategy.id;

import java.util.Date;

import kd.bos.id.ID;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;

public class IDSequenceStrategy extends AbstractShardingStrategy {

	private final String pattern;

	public IDSequenceStrategy(String pattern) {
		this.pattern = pattern;
	}

	/** The digits of ID.getCreateTime(id) formatted with pattern: yyyy-MM -> 202403. */
	@Override
	protected long index(Object[] values) {
		Object v = values[0];
		Date created = isDate(v) ? toDate(v) : ID.getCreateTime(toLong(v));
		return dateNumber(created, pattern);
	}
}
