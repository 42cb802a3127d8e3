/*
 * Checks how the loader turns one t_cbs_shard_config row into the configs of an entity. A row for
 * loader_bill with PKModStrategy mod=4 gives a main-table config and an entry-table config. The
 * entry config is linked to the main config object, and the main config's strategy returns the
 * shard index. A row whose sharding fields are null produces no configs.
 */
package kd.bos.xdb.repository.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.FilterType;

/** Loading a t_cbs_shard_config row into the entity's sharding configs. */
public class ShardConfigLoaderImplTest {

	@Test
	public void loadsMainAndEntryConfigsWhoseStrategyGivesTheShardIndex() {
		// Both tables must exist, since the loader finds the entry table t_loader_bill_e alongside
		// the main table.
		DB.execute(DBRoute.basedata, "create table if not exists t_loader_bill (fid bigint not null primary key, fbillno varchar(50), forgid bigint)");
		DB.execute(DBRoute.basedata, "create table if not exists t_loader_bill_e (fentryid bigint not null primary key, fid bigint, fqty int)");
		// Deleting first keeps a single config row even when the test runs again on the same
		// database.
		DB.execute(DBRoute.base, "delete from t_cbs_shard_config where fentitynumber = 'loader_bill'");
		DB.execute(DBRoute.base, "insert into t_cbs_shard_config(fid,fentitynumber,fshardingfields,fstrategyparams,fstrategy,fconfigstatus,fversion,frwmark)"
				+ " values (?,?,?,?,?,?,?,?)", new Object[] { DB.genGlobalLongId(), "loader_bill", "forgid", "mod=4", "PKModStrategy", "2", 1L, "1" });

		Set<ShardingConfig> configs = new ShardConfigLoaderImpl().load("loader_bill");

		MainTableConfig main = null;
		ChildrenTableConfig entry = null;
		for (ShardingConfig c : configs) {
			if (c.getTable().equals("t_loader_bill")) {
				main = (MainTableConfig) c;
			} else if (c.getTable().equals("t_loader_bill_e")) {
				entry = (ChildrenTableConfig) c;
			}
		}
		assertNotNull(main);
		assertNotNull(entry);
		// Exactly the main and the entry table, with no others.
		assertEquals(2, configs.size());
		assertEquals("loader_bill", main.getEntitynumber());
		assertEquals("forgid", main.getShardingFields()[0]);
		assertEquals("fid", main.getPKField());
		assertEquals(true, main.isEnabled());
		// The entry config holds the same main config object, not a copy.
		assertSame(main, entry.getParent());
		assertEquals("fid", entry.getJoinField().toLowerCase());
		FilterType[] eq = { FilterType.eq };
		// mod=4: 10 gives 2 and 13 gives 1.
		assertEquals(2, main.getShardingStrategy().shardingIndex(eq, new Object[] { 10L })[0]);
		assertEquals(1, main.getShardingStrategy().shardingIndex(eq, new Object[] { 13L })[0]);
	}

	@Test
	public void configRowWithoutShardingFieldsIsSkipped() {
		// A row with null sharding fields is skipped without error, so the set comes back empty.
		DB.execute(DBRoute.base, "insert into t_cbs_shard_config(fid,fentitynumber,fshardingfields,fstrategyparams,fstrategy,fconfigstatus,fversion,frwmark)"
				+ " values (?,?,?,?,?,?,?,?)", new Object[] { DB.genGlobalLongId(), "loader_nofields", null, "mod=4", "PKModStrategy", "2", 1L, "1" });
		assertTrue(new ShardConfigLoaderImpl().load("loader_nofields").isEmpty());
	}
}
