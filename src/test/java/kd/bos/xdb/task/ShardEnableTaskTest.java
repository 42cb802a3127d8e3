/*
 * Checks that a shardenable task moves the main, _e and _l rows into shards $0 and $1 by forgid
 * mod 2, with each entry and lang row in its head row's shard. The test also checks that a $pk row
 * exists for each moved row and that $bak copies are kept. It expects the original and $m tables
 * to be dropped and verifies the task, config, split-task and progress statuses, the counters and
 * the log types. enableAndCheck performs one setup-run-check cycle, and count and statuses are
 * shorthands for TaskFixture queries.
 */
package kd.bos.xdb.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** A shardenable task run through TaskContainer as the service joins it moves the rows into the shards. */
public class ShardEnableTaskTest {

	private static final DBRoute ROUTE = DBRoute.of("enable");

	@Test
	public void enableMovesRowsEntriesAndLangRowsIntoTheShardOfTheirHead() throws Exception {
		// Ids 1..9 give forgid 10..18, so shard 0 gets five main rows and shard 1 gets four.
		long[] ids = new long[9];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = 1 + i;
		}
		enableAndCheck("enable_bill", "t_enable_bill", "mod=2", ids);
	}

	/** Creates the entity's tables with rows (forgid = 10 + row number), its config and task, runs the task, checks the end state. */
	private static void enableAndCheck(String entity, String t, String params, long[] ids) throws Exception {
		TaskFixture.createEntityTables(ROUTE, t, ids);
		long configId = TaskFixture.insertConfig(entity, "PKModStrategy", params, "1");
		long taskId = TaskFixture.insertTask(entity, "shardenable", configId);
		TaskFixture.run(entity, taskId);

		// every row in the shard its forgid gives; its entry and lang rows in the same shard; the PK table (fpk, findex)
		for (long i = 0; i < 2; i++) {
			assertEquals(0L, count("select count(*) from " + t + "$" + i + " where mod(forgid,2) <> " + i));
			// Entry and lang rows must follow their head row: none may sit in a shard that lacks
			// their fid.
			assertEquals(0L, count("select count(*) from " + t + "_e$" + i + " e where not exists (select 1 from " + t + "$" + i + " b where b.fid = e.fid)"));
			assertEquals(0L, count("select count(*) from " + t + "_l$" + i + " e where not exists (select 1 from " + t + "$" + i + " b where b.fid = e.fid)"));
			// The $pk rows with findex i must match the ids in shard i one for one.
			assertEquals(count("select count(*) from " + t + "$" + i), count("select count(*) from " + t + "$pk where findex = " + i
					+ " and fpk in (select fid from " + t + "$" + i + ")"));
		}
		for (String s : new String[] { "", "_e", "_l" }) {
			// The $bak copy must equal the sum of both shards for each table, so no row is lost or
			// doubled.
			assertEquals(count("select count(*) from " + t + s + "$bak"), count("select count(*) from " + t + s + "$0") + count("select count(*) from " + t + s + "$1"));
			assertFalse(DB.exitsTable(ROUTE, t + s));
			assertFalse(DB.exitsTable(ROUTE, t + s + "$m0") || DB.exitsTable(ROUTE, t + s + "$m1"));
		}
		assertEquals(ids.length, count("select count(*) from " + t + "$bak"));
		assertEquals(ids.length, count("select count(*) from " + t + "$pk"));

		// statuses and counters
		assertEquals("2/clustertbunlock/" + ids.length + "/" + ids.length, TaskFixture.task(taskId));
		assertEquals("2", DB.query(DBRoute.base, "select fconfigstatus from t_cbs_shard_config where fid = ?", new Object[] { configId },
				rs -> rs.next() ? rs.getString(1) : null));
		assertEquals("[2]", statuses("select distinct ftaskstatus from t_cbs_shard_splittask where ftaskid = ?", taskId));
		assertEquals("[2]", statuses("select distinct ftaskstatus from t_cbs_shard_progress where ftaskid = ?", taskId));
		// No progress row may have a moved count that differs from its total.
		assertEquals("[0]", statuses("select count(*) from t_cbs_shard_progress where ftaskid = ? and fshard_total_record <> fshard_moving_record", taskId));
		// Polls up to 5 s for the unlock log row before the log types are checked.
		for (int wait = 0; wait < 50 && statuses("select fprogresstype from t_cbs_shard_log where ftaskid = ? and fprogresstype like '%CLUSTERTBUNLOCK'", taskId).equals("[]"); wait++) {
			Thread.sleep(100);
		}
		assertEquals("[SHARDENABLE#CLUSTERTBLOCK, SHARDENABLE#CLUSTERTBUNLOCK, SHARDENABLE#DATAMOVE, SHARDENABLE#SLICEANALYSIS]",
				statuses("select distinct fprogresstype from t_cbs_shard_log where ftaskid = ? and fprogresstype like 'SHARDENABLE#%' order by 1", taskId));
	}

	private static long count(String sql) {
		return TaskFixture.count(ROUTE, sql);
	}

	private static String statuses(String sql, long taskId) {
		return TaskFixture.values(sql, taskId);
	}
}
