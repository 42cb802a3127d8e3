/*
 * Exercises the sharding metadata service against meta_bill. Its configuration is one MapStrategy
 * row on forgid, and its main and entry tables each get three shard tables. The class setup
 * creates the tables, replaces the config row and loads the configs once, so every test sees them
 * registered with the provider. Condition keys are "field$operator", and the results for forgid
 * follow hash mod 3, except that 7 is pinned to shard 0. The detail snapshot in t_cbs_shard_detail
 * is checked to rebuild the same configs and to follow privacy-table and entity syncs.
 */
package kd.bos.xdb.mservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.entity.ShardConfigStrategyFactory;
import kd.bos.xdb.entity.ShardConfigStrategyFactoryTest;
import kd.bos.xdb.repository.impl.ShardConfigLoaderImpl;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.FilterType;

/** The metadata service and the config detail snapshot on meta_bill, sharded into t_meta_bill$0..2. */
public class ShardingMetadataServiceTest {

	/**
	 * One service instance is shared by all tests; its answers depend on the configs registered in
	 * setup.
	 */
	private static final ShardingMetadataService service = ShardingMetadataService.getInstance();

	/**
	 * Removes earlier config and detail rows for meta_bill first, so the inserted row is the only
	 * config the loader finds.
	 */
	@BeforeClass
	public static void shardMetaBill() throws Exception {
		DB.execute(DBRoute.basedata, "create table if not exists t_meta_bill (fid bigint not null primary key, fbillno varchar(50), forgid bigint)");
		DB.execute(DBRoute.basedata, "create table if not exists t_meta_bill_e (fentryid bigint not null primary key, fid bigint, fqty int)");
		DB.execute(DBRoute.basedata, "create table if not exists t_meta_plain (fid bigint not null primary key, forgid bigint)");
		DB.execute(DBRoute.base, "delete from t_cbs_shard_config where fentitynumber = 'meta_bill'");
		DB.execute(DBRoute.base, "delete from t_cbs_shard_detail where fentitynumber = 'meta_bill'");
		// the orgid part: hash mod 3 (a small long is its own hash), except 7 -> 0
		DB.execute(DBRoute.base, "insert into t_cbs_shard_config(fid,fentitynumber,fshardingfields,fstrategyparams,fstrategy,fconfigstatus,fversion,frwmark)"
				+ " values (?,?,?,?,?,?,?,?)", new Object[] { DB.genGlobalLongId(), "meta_bill", "forgid", "mapper.0=hashmod,3,7:0", "MapStrategy", "2", 1L, "1" });
		// Creates shards 0 to 2 of both the main and the entry table inside the extended context
		// that the table manager is run under here.
		DB.__setupExtContextForUsingXdbTableManager(DBRoute.basedata, false, () -> {
			for (int i = 0; i < 3; i++) {
				XDBConfig.getTableManager().createShardingTable("t_meta_bill", i);
				XDBConfig.getTableManager().createShardingTable("t_meta_bill_e", i);
			}
			return null;
		});
		load();
	}

	/**
	 * Each load registers the configs with the provider and sorts them by table name, so two loads
	 * can be compared as lists.
	 */
	private static List<ShardingConfig> load() {
		List<ShardingConfig> configs = new ArrayList<>(new ShardConfigLoaderImpl().load("meta_bill"));
		configs.forEach(XDBConfig.getShardingConfigProvider()::addConfig);
		configs.sort((a, b) -> a.getTable().compareTo(b.getTable()));
		return configs;
	}

	/**
	 * Takes alternating key and value arguments; a key such as "forgid$=" names the field and the
	 * operator.
	 */
	private static List<String> tables(Object... keysAndValues) {
		Map<String, Object> params = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			params.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return service.getShardingTableName("meta_bill", params);
	}

	@Test
	public void shardTablesOfTheConditionsOnShardingFields() {
		// 4 mod 3 is 1, so only shard 1 matches.
		assertEquals(Arrays.asList("t_meta_bill$1"), tables("forgid$=", 4L));
		// 7 is mapped to 0 explicitly and 5 mod 3 is 2; the fbillno condition is on no sharding
		// field and adds nothing.
		assertEquals(Arrays.asList("t_meta_bill$0", "t_meta_bill$2"), tables("forgid$in", Arrays.asList(7L, 5L), "fbillno$=", "b"));
		// A range on forgid cannot be narrowed, so every shard table is returned.
		assertEquals(Arrays.asList("t_meta_bill$0", "t_meta_bill$1", "t_meta_bill$2"), tables("forgid$>", 1L));
		// Without a condition on the sharding field the list is empty, not all shards.
		assertEquals(Collections.emptyList(), tables("fbillno$=", "b"));
		assertEquals(Collections.emptyList(), service.getShardingTableName("meta_plain", Collections.singletonMap("forgid$=", 4L)));
		// With xdb.enable set to false the same condition yields nothing; the property is cleared
		// in finally so later tests run enabled.
		System.setProperty("xdb.enable", "false");
		try {
			assertEquals(Collections.emptyList(), tables("forgid$=", 4L));
		} finally {
			System.clearProperty("xdb.enable");
		}
		try {
			// A key without the $operator part is rejected with an exception.
			tables("forgid", 4L);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("missing property or operator"));
		}
	}

	@Test
	public void modValuesGroupedByTheShardTheyMapTo() {
		// Grouping by shard: 4 and 10 give 1, 5 gives 2, 9 gives 0, and 7 goes to 0 through its
		// explicit entry.
		Map<Integer, List<Object>> expected = new HashMap<>();
		expected.put(0, Arrays.asList(7L, 9L));
		expected.put(1, Arrays.asList(4L, 10L));
		expected.put(2, Arrays.asList(5L));
		assertEquals(expected, service.getModValuesByModField("meta_bill", "forgid", Arrays.asList(4L, 5L, 7L, 9L, 10L)));
		// A field that is not the sharding field gives an empty map.
		assertEquals(Collections.emptyMap(), service.getModValuesByModField("meta_bill", "fbillno", Arrays.asList(4L, 5L)));
	}

	@Test
	public void existingShardTablesOfAShardedTableOnly() throws Exception {
		assertArrayEquals(new String[] { "t_meta_bill$0", "t_meta_bill$1", "t_meta_bill$2" }, service.getExistShardingTables("basedata", "t_meta_bill"));
		// A table without shards gives an empty array rather than null.
		assertArrayEquals(new String[0], service.getExistShardingTables("basedata", "t_meta_nosuch"));
		assertTrue(service.isXDBEnableByEntity("meta_bill"));
	}

	@Test
	public void detailSnapshotRoundTripAndSync() throws Exception {
		// With the snapshot rows gone, the next load writes them again: one row for the main table
		// and one for the entry table.
		DB.execute(DBRoute.base, "delete from t_cbs_shard_detail where fentitynumber = 'meta_bill'");
		List<ShardingConfig> first = load();
		assertEquals(2L, count("fentitynumber = 'meta_bill'"));
		// A second load reads the snapshot back and must describe the same configs as the first.
		assertEquals(describe(first), describe(load()));
		// a privacy table joins its parent's config
		service.syncPrivacyXDBConfig("t_meta_bill_e", "t_meta_bill_e_pr");
		ChildrenTableConfig privacy = (ChildrenTableConfig) XDBConfig.getShardingConfigProvider().getConfig("t_meta_bill_e_pr");
		assertEquals("t_meta_bill_e", privacy.getParent().getTable());
		assertEquals("fentryid", privacy.getParentField());
		assertEquals(1L, count("ftablename = 't_meta_bill_e_pr' and fparenttable = 't_meta_bill_e' and fatrribute = 'is_privacy_table'"));
		// a snapshot that lost the entry's row follows the entity's tables again after a sync
		DB.execute(DBRoute.base, "delete from t_cbs_shard_detail where ftablename = 't_meta_bill_e'");
		service.syncEntityXDBConfig("meta_bill");
		for (int i = 0; i < 100 && count("ftablename = 't_meta_bill_e'") == 0; i++) {
			Thread.sleep(50);
		}
		assertEquals(describe(first), describe(load()));
	}

	@Test
	public void customStrategySampleLoads() {
		String sample = ShardConfigStrategyFactory.getSampleParameter("custom_strategy")
				.replace("kd.bos.xdb.biz.strategy.GLVoucherOrgPeriodStrategy", ShardConfigStrategyFactoryTest.StepStrategy.class.getName());
		assertEquals(3, ShardConfigStrategyFactory.create("custom_strategy", sample + "\nstep=10").shardingIndex(new FilterType[] { FilterType.eq }, new Object[] { 35L })[0]);
	}

	/**
	 * The where text is pasted into the SQL, so callers pass literal conditions.
	 */
	private static long count(String where) {
		return DB.query(DBRoute.base, "select count(*) from t_cbs_shard_detail where " + where, rs -> rs.next() ? rs.getLong(1) : 0L);
	}

	/**
	 * Reduces each config to its table, level, sharding fields, parent join, route key and enabled
	 * flag, so configs from separate loads compare as strings.
	 */
	private static List<String> describe(List<ShardingConfig> configs) {
		List<String> ret = new ArrayList<>();
		for (ShardingConfig c : configs) {
			String parent = c instanceof ChildrenTableConfig ? ((ChildrenTableConfig) c).getParent().getTable() + "."
					+ ((ChildrenTableConfig) c).getParentField() + "=" + ((ChildrenTableConfig) c).getJoinField().toLowerCase() : "";
			ret.add(c.getTable() + " " + c.getLevel() + " " + Arrays.toString(c.getShardingFields()) + " " + parent + " "
					+ c.getOptions().getDbRouteKey() + " " + c.isEnabled());
		}
		return ret;
	}
}
