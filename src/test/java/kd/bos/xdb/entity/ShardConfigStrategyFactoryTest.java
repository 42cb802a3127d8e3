/*
 * Builds each strategy type through the factory from a type name and newline-separated key=value
 * parameters. It checks the shard index the strategy returns for one or two equality values, or
 * the exception that creation raises. The helper wraps every value in an eq filter and reads only
 * the first index returned.
 */
package kd.bos.xdb.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.Test;

import kd.bos.id.ID;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.BaseCustomStrategy;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;

/** The strategy rules: the index each strategy created from its type and parameters computes, and the errors. */
public class ShardConfigStrategyFactoryTest {

	/** A user strategy: the value divided by the "step" parameter. */
	public static class StepStrategy extends BaseCustomStrategy {
		/**
		 * Receives the parsed parameter map, which holds the "step" entry read in index.
		 */
		public StepStrategy(Map<String, String> params) {
			super(params);
		}

		@Override
		protected long index(Object[] values) {
			// Uses long division, so 35 with step=10 gives 3.
			return toLong(values[0]) / Long.parseLong(getParams().get("step"));
		}
	}

	/**
	 * Builds one eq filter per value, so a two-field strategy such as MapStrategy receives two
	 * filters.
	 */
	private static long index(String type, String params, Object... values) {
		FilterType[] eq = new FilterType[values.length];
		java.util.Arrays.fill(eq, FilterType.eq);
		return ShardConfigStrategyFactory.create(type, params).shardingIndex(eq, values)[0];
	}

	@Test
	public void eachStrategyComputesTheIndexOfItsParameters() throws Exception {
		Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-03-05 10:30");
		Date sameDay = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-03-05 23:59");
		assertEquals(2024, index("DateYearStrategy", "", d));
		assertEquals(202403, index("DateMonthStrategy", "", d));
		assertEquals(20240305, index("DateDayStrategy", "", d));
		// With no parameters PKModStrategy divides by 3, and "mod=4" overrides that.
		assertEquals(10 % 3, index("PKModStrategy", "", 10L));
		assertEquals(10 % 4, index("PKModStrategy", "mod=4", 10L));
		// A freshly generated id maps to the current year and month as a yyyyMM number.
		assertEquals(Long.parseLong(new SimpleDateFormat("yyyyMM").format(new Date())), index("IDSequenceStrategy", "", ID.genLongId()));
		// With no parameters DateModStrategy takes the yyyyMMdd number mod 3; the pattern
		// parameter changes the date part, so 2024 mod 5 gives 4.
		assertEquals(20240305 % 3, index("DateModStrategy", "", d));
		assertEquals(2024 % 5, index("DateModStrategy", "pattern=yyyy\nmod=5", d));
		long dayHash = index("DateHashModStrategy", "mod=7", d);
		assertTrue(dayHash >= 0 && dayHash < 7);
		// Both hash strategies give the same index for two times on the same day, so only the day
		// enters the hash.
		assertEquals(dayHash, index("DateHashStrategy", "mod=7", sameDay));
		assertEquals(12 % 5, index("ModHashStrategy", "mod=5", 12L));
		assertEquals(12 % 4, index("HashModStrategy", "mod=4", 12L));
		assertEquals(42, index("LongValueStrategy", "", 42L));
		// map: the year, then field 2 mapped by hash mod 3 (or its explicit value)
		assertEquals(20242, index("MapStrategy", "mapper.1=hashmod,3", d, 5L));
		assertEquals(20241, index("MapStrategy", "mapper.1=hashmod,3,X:1", d, "X"));
		// The class named by cust_class is loaded and given all the parameters, including step.
		assertEquals(3, index("custom_strategy", "cust_class=" + StepStrategy.class.getName() + "\nstep=10", 35L));

		// The pk_field value " fid " is read back as "fid", so surrounding spaces are trimmed.
		ShardingStrategy ss = ShardConfigStrategyFactory.create("PKModStrategy", "index_pk=true\nid_sequence=true\npk_field= fid ");
		assertTrue(((AbstractShardingStrategy) ss).isIndexPK());
		assertTrue(((AbstractShardingStrategy) ss).isIDSequence());
		assertEquals("fid", ((AbstractShardingStrategy) ss).getPKField());
	}

	@Test
	public void unknownTypeAndMissingCustomClassAreRejected() {
		expect(UnsupportedOperationException.class, "NoSuchStrategy", "NoSuchStrategy", "");
		// A known name can still be refused: DateValueStrategy is not supported by the factory.
		expect(UnsupportedOperationException.class, "DateValueStrategy", "DateValueStrategy", "index_pk=true");
		expect(IllegalArgumentException.class, "Missing Cls Parameter", "custom_strategy", "step=10");
		expect(IllegalArgumentException.class, "com.example.NoSuchStrategy", "custom_strategy", "cust_class=com.example.NoSuchStrategy");
		// MapStrategy needs at least one mapper parameter.
		expect(IllegalArgumentException.class, "parameter is empty", "MapStrategy", "");
	}

	/**
	 * fail() throws an AssertionError, which is an Error and not an Exception, so a creation that
	 * succeeds escapes the catch and fails the test instead of being checked as the expected
	 * exception.
	 */
	private static void expect(Class<? extends Exception> type, String text, String strategy, String params) {
		try {
			ShardConfigStrategyFactory.create(strategy, params);
			fail(strategy + " created from " + params);
		} catch (Exception e) {
			assertEquals(type, e.getClass());
			assertTrue(e.getMessage(), e.getMessage().contains(text));
		}
	}
}
