// Stand-in for the XDB engine's one-shard-per-month strategy: the shard index is the yyyyMM of the date (e.g. 202403).
package kd.bos.xdb.sharding.strategy.date;

import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;

public class DateMonthSrategy extends AbstractShardingStrategy {

	@Override
	protected long index(Object[] values) {
		return dateNumber(toDate(values[0]), "yyyyMM");
	}
}
