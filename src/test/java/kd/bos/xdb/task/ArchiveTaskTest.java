/*
 * Checks that a shardarchive task moves shards 1 and 2 of an entity's main, _e and _l tables to
 * the archive_target route, together with their PK rows and route entries, and that a later
 * sharddisable task brings every row back. The entity is first split into three shards on forgid
 * by a shardenable task, and the per-shard row counts are recorded. The test then seeds the
 * archive header and route rows on base, runs the archive task, and checks tables and statuses.
 * Each run relies on the config and task statuses the step before it left behind.
 */
package kd.bos.xdb.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

/** A shardarchive task run through TaskContainer moves the listed shards of an enabled entity to the archive route. */
public class ArchiveTaskTest {

	/**
	 * The route name "archive" is the value written to foriginal_route in each archive route row,
	 * and "archive_target" in ARC is the value written to ftarget_route.
	 */
	private static final DBRoute SRC = DBRoute.of("archive");
	private static final DBRoute ARC = DBRoute.of("archive_target");

	@Test
	public void archiveMovesTheListedShardsTheirPkRowsAndRouteToTheTarget() {
		String entity = "archive_bill", t = "t_archive_bill";
		// Ids 1..9 get forgid 10..18 from the fixture, so with mod=3 each of the three shards
		// receives three main rows.
		long[] ids = new long[9];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = 1 + i;
		}
		TaskFixture.createEntityTables(SRC, t, ids);
		long configId = TaskFixture.insertConfig(entity, "PKModStrategy", "mod=3", "1");
		TaskFixture.run(entity, TaskFixture.insertTask(entity, "shardenable", configId));
		String[] tables = { t, t + "_e", t + "_l" };
		// before[s][i] is the row count of table s in shard i, taken after enable; the later
		// archive and disable checks compare against these numbers.
		long[][] before = new long[3][3];
		for (int s = 0; s < 3; s++) {
			for (int i = 0; i < 3; i++) {
				before[s][i] = TaskFixture.count(SRC, "select count(*) from " + tables[s] + "$" + i);
			}
		}

		// archive shards 1 and 2 to the other route
		DB.execute(DBRoute.base, "update t_cbs_shard_config set fconfigstatus = '5' where fid = ?", new Object[] { configId });
		// The config is put at status '5' before the archive header is inserted with fstatus '1';
		// after the run the header is expected at '0' and the config at '2'.
		long archiId = ID.genLongId();
		DB.execute(DBRoute.base, "insert into t_cbs_shard_archi (fid,fentitynumber,fconfigid,fstatus,fversion,frwmark) values (?,?,?,'1',1,'1')",
				new Object[] { archiId, entity, configId });
		// One route row per archived shard index, naming only the main table t and its shard t$i,
		// while the checks below expect the _e and _l shards to move as well.
		for (long i = 1; i <= 2; i++) {
			DB.execute(DBRoute.base, "insert into t_cbs_shard_archi_route (fid,fversion,farchiconfigid,fentitynumber,findex,foriginaltable,fshardtable,"
					+ "foriginal_route,ftarget_route,fstatus) values (?,1,?,?,?,?,?,'archive','archive_target','1')",
					new Object[] { ID.genLongId(), archiId, entity, i, t, t + "$" + i });
		}
		// The archive task refers to the archive header id rather than the shard config id.
		long taskId = TaskFixture.insertTask(entity, "shardarchive", archiId);
		TaskFixture.run(entity, taskId);

		for (int s = 0; s < 3; s++) {
			// Shard 0 keeps its exact row count on SRC, and each table also gets a $proto table on
			// ARC.
			assertEquals(before[s][0], TaskFixture.count(SRC, "select count(*) from " + tables[s] + "$0"));
			assertTrue(DB.exitsTable(ARC, tables[s] + "$proto"));
			for (int i = 1; i <= 2; i++) {
				assertFalse(DB.exitsTable(SRC, tables[s] + "$" + i));
				assertEquals(before[s][i], TaskFixture.count(ARC, "select count(*) from " + tables[s] + "$" + i));
			}
		}
		for (int i = 1; i <= 2; i++) {
			// Archived PK rows leave SRC's $pk, and ARC's $pk holds exactly the rows that match
			// ids in the moved shard.
			assertEquals(0L, TaskFixture.count(SRC, "select count(*) from " + t + "$pk where findex = " + i));
			assertEquals(before[0][i], TaskFixture.count(ARC, "select count(*) from " + t + "$pk where findex = " + i + " and fpk in (select fid from " + t + "$" + i + ")"));
		}
		assertEquals(before[0][0], TaskFixture.count(SRC, "select count(*) from " + t + "$pk where findex = 0"));
		// The $rt table on SRC lists the route of each archived shard index; shard 0 has no entry.
		assertEquals("[1:archive_target, 2:archive_target]", DB.query(SRC, "select findex, froute from " + t + "$rt order by findex", rs -> {
			StringBuilder sb = new StringBuilder();
			while (rs.next()) {
				sb.append(sb.length() == 0 ? "" : ", ").append(rs.getLong(1)).append(':').append(rs.getString(2));
			}
			return "[" + sb + "]";
		}));
		// The kanban row for the config names the archive header and carries a last execution
		// time.
		assertEquals("[" + archiId + "]", TaskFixture.values("select farchiconfig from t_cbs_shard_archikanban where fconfigid = ? and flastexectime is not null", configId));
		assertEquals("[0]", TaskFixture.values("select fstatus from t_cbs_shard_archi where fid = ?", archiId));
		assertEquals("[2]", TaskFixture.values("select fconfigstatus from t_cbs_shard_config where fid = ?", configId));
		assertEquals("[2/clustertbunlock]", TaskFixture.values("select ftaskstatus || '/' || ftasknode from t_cbs_shard_task where fid = ?", taskId));

		// a later disable brings the archived rows back too
		DB.execute(DBRoute.base, "update t_cbs_shard_config set fconfigstatus = '3' where fid = ?", new Object[] { configId });
		// Disable needs the config at status '3', which is set just above.
		long disableId = TaskFixture.insertTask(entity, "sharddisable", configId);
		TaskFixture.run(entity, disableId);
		assertEquals("[2/clustertbunlock]", TaskFixture.values("select ftaskstatus || '/' || ftasknode from t_cbs_shard_task where fid = ?", disableId));
		for (int s = 0; s < 3; s++) {
			// All three shards' rows are back in the plain table, and the except query finds no
			// $bak row missing from it.
			assertEquals(before[s][0] + before[s][1] + before[s][2], TaskFixture.count(SRC, "select count(*) from " + tables[s]));
			assertEquals(0L, TaskFixture.count(SRC, "select count(*) from (select * from " + tables[s] + "$bak except select * from " + tables[s] + ") x"));
			for (String suffix : new String[] { "$1", "$2", "$proto" }) {
				assertFalse(DB.exitsTable(ARC, tables[s] + suffix));
			}
		}
		assertFalse(DB.exitsTable(ARC, t + "$pk"));
		// The disable also removes the entity's kanban rows from base.
		assertEquals(0L, TaskFixture.count(DBRoute.base, "select count(*) from t_cbs_shard_archikanban where fentitynumber = '" + entity + "'"));
	}
}
