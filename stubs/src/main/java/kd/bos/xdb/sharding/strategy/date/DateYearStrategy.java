// Stand-in for the XDB engine's one-shard-per-year strategy: the shard index is the yyyy of the date (e.g. 2024).
package kd.bos.xdb.sharding.strategy.date;

import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;

public class DateYearStrategy extends AbstractShardingStrategy {

	@Override
	protected long index(Object[] values) {
		return dateNumber(toDate(values[0]), "yyyy");
	}
}
