// Stand-in for the XDB engine's one-shard-per-day strategy: the shard index is the yyyyMMdd of the date (e.g. 20240305).
package kd.bos.xdb.sharding.strategy.date;

import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;

public class DateDayStrategy extends AbstractShardingStrategy {

	@Override
	protected long index(Object[] values) {
		return dateNumber(toDate(values[0]), "yyyyMMdd");
	}
}
