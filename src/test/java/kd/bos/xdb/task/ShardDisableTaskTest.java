/*
 * Checks that a sharddisable task returns a sharded entity's rows to its original tables. Both
 * tests go through enableThenDisable, which enables a mod=2 entity, disables it, and checks rows,
 * remaining tables, statuses and log entries. The first test also seeds archive config rows for
 * the entity and expects them deleted, along with one progress row per shard table. The second
 * forces the old path through a static field of ShardTaskConfig and expects one progress row per
 * original table.
 */
package kd.bos.xdb.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import java.util.TreeMap;

import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.service.ShardTaskConfig;

/** A sharddisable task run through TaskContainer brings the rows of a sharded entity back into its original tables. */
public class ShardDisableTaskTest {

	private static final DBRoute ROUTE = DBRoute.of("disable");

	@Test
	public void disableBringsEveryRowBackDropsTheXdbTablesAndClearsTheArchiveConfig() throws Exception {
		// The archive rows use fixed ids so that the single sum query at the end can find them.
		DB.execute(DBRoute.base, "insert into t_cbs_shard_archi (fid, fentitynumber, fstatus, fversion) values (110001, 'disable_bill', '0', 1)");
		DB.execute(DBRoute.base, "insert into t_cbs_shard_archi_route (fid, fversion, farchiconfigid, fentitynumber) values (110002, 1, 110001, 'disable_bill')");
		DB.execute(DBRoute.base, "insert into t_cbs_shard_archi_condi (fid) values (110001)");
		DB.execute(DBRoute.base, "insert into t_cbs_shard_archikanban (fid, fentitynumber) values (110003, 'disable_bill')");
		DB.execute(DBRoute.base, "insert into t_cbs_shard_archikanbanrd (fid, fentryid) values (110003, 110004)");
		long taskId = enableThenDisable("disable_bill", "t_disable_bill");
		// The new path writes one progress row per shard table: 3 tables × 2 shards = 6.
		assertEquals("[t_disable_bill$0, t_disable_bill$1, t_disable_bill_e$0, t_disable_bill_e$1, t_disable_bill_l$0, t_disable_bill_l$1]",
				TaskFixture.values("select fshard_table from t_cbs_shard_progress where ftaskid = ? order by 1", taskId));
		// The five counts must add up to 0, meaning every seeded archive, condition and kanban row
		// was deleted.
		assertEquals(0L, TaskFixture.count(DBRoute.base, "select (select count(*) from t_cbs_shard_archi where fid = 110001) + (select count(*) from t_cbs_shard_archi_route"
				+ " where fid = 110002) + (select count(*) from t_cbs_shard_archi_condi where fid = 110001) + (select count(*) from t_cbs_shard_archikanban where fid = 110003)"
				+ " + (select count(*) from t_cbs_shard_archikanbanrd where fid = 110003)"));
	}

	/** The old path (no archive routes, xdb.manager.shardDisable.oldmethod=true) moves one original table per progress row. */
	@Test
	public void oldMethodMovesOneOriginalTablePerProgressRow() throws Exception {
		// The static field is set through reflection, and the finally block resets it to false so
		// later tests in the same JVM take the new path.
		Field old = ShardTaskConfig.class.getDeclaredField("shardDisableOldMethodForce");
		old.setAccessible(true);
		old.set(null, true);
		try {
			long taskId = enableThenDisable("disable_old", "t_disable_old");
			assertEquals("[t_disable_old, t_disable_old_e, t_disable_old_l]", TaskFixture.values("select fshard_table from t_cbs_shard_progress where ftaskid = ? order by 1", taskId));
		} finally {
			old.set(null, false);
		}
	}

	/** Enables entity (table t, mod=2 on forgid, ids 1..9), then runs a sharddisable task on it; checks the rows and statuses; returns the task id. */
	private static long enableThenDisable(String entity, String t) throws Exception {
		// forgid runs 10..18, so mod=2 puts five rows (10, 12, 14, 16, 18) in shard 0 and four in
		// shard 1.
		long[] ids = { 1, 2, 3, 4, 5, 6, 7, 8, 9 };
		TaskFixture.createEntityTables(ROUTE, t, ids);
		// The snapshot is taken before enable and compared with the tables after disable.
		String rows = rows(t);
		long configId = TaskFixture.insertConfig(entity, "PKModStrategy", "mod=2", "1");
		TaskFixture.run(entity, TaskFixture.insertTask(entity, "shardenable", configId));
		assertFalse(DB.exitsTable(ROUTE, t));
		// Disable expects the config at status '3'.
		DB.execute(DBRoute.base, "update t_cbs_shard_config set fconfigstatus = '3' where fid = ?", new Object[] { configId });
		long taskId = TaskFixture.insertTask(entity, "sharddisable", configId);
		TaskFixture.run(entity, taskId);

		assertEquals(rows, rows(t));
		// Only the original tables and their $bak copies match the pattern; the shard tables and
		// $pk are gone.
		assertEquals("[" + t + ", " + t + "$bak, " + t + "_e, " + t + "_e$bak, " + t + "_l, " + t + "_l$bak]", TaskFixture.tables(ROUTE, t + "%"));
		assertEquals("2/clustertbunlock", DB.query(DBRoute.base, "select ftaskstatus, ftasknode from t_cbs_shard_task where fid = ?",
				new Object[] { taskId }, rs -> rs.next() ? rs.getString(1) + '/' + rs.getString(2) : null));
		assertEquals("[0]", TaskFixture.values("select fconfigstatus from t_cbs_shard_config where fid = ?", configId));
		assertEquals("[2]", TaskFixture.values("select distinct ftaskstatus from t_cbs_shard_progress where ftaskid = ?", taskId));
		// Polls up to 50 × 100 ms for the unlock log row before asserting the log types; if the
		// row never appears, the assertion below fails.
		for (int wait = 0; wait < 50 && TaskFixture.values("select 1 from t_cbs_shard_log where ftaskid = ? and fprogresstype = 'SHARDDISABLE#CLUSTERTBUNLOCK'", taskId).equals("[]"); wait++) {
			Thread.sleep(100);
		}
		assertEquals("[SHARDDISABLE#CLUSTERTBLOCK, SHARDDISABLE#CLUSTERTBUNLOCK, SHARDDISABLE#DATAMOVE]",
				TaskFixture.values("select distinct fprogresstype from t_cbs_shard_log where ftaskid = ? and fprogresstype like 'SHARDDISABLE#%' order by 1", taskId));
		return taskId;
	}

	/** Every row of the main, entry and _l tables, every column, in key order. */
	private static String rows(String t) {
		StringBuilder b = new StringBuilder();
		for (String s : new String[] { " order by fid", "_e order by fentryid", "_l order by fpkid" }) {
			DB.query(ROUTE, "select * from " + t + s, rs -> {
				// A single TreeMap is reused for every row; each row overwrites the same keys, and
				// sorting by lower-case label makes the text independent of column order.
				TreeMap<String, Object> row = new TreeMap<>();
				while (rs.next()) {
					for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
						row.put(rs.getMetaData().getColumnLabel(c).toLowerCase(), rs.getObject(c));
					}
					b.append(row).append('\n');
				}
				return null;
			});
		}
		return b.toString();
	}
}
