/*
 * Checks that a moveindex task rebuilds the $pk table of an enabled entity so it holds fbillno and
 * forgid next to fpk and findex. One test uses PKModStrategy and the other a custom strategy
 * class. Each test first enables the entity, then insertMoveIndexTask prepares the config status,
 * fast-index row and task on base. The task is run through TaskFixture.run, and the test then
 * checks the $pk columns and rows, the statuses and the rewritten strategy parameters.
 */
package kd.bos.xdb.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.xdb.entity.ShardConfigStrategyFactoryTest;

/** A moveindex task run through TaskContainer rebuilds the PK table of a sharded entity with the new index columns. */
public class MoveIndexTaskTest {

	private static final DBRoute ROUTE = DBRoute.of("moveindex");

	/** Sets the enabled config to index-changing, adds its fast-index row (id configId + 1) and a moveindex task from fbillno to fbillno,forgid; returns the task id. */
	private static long insertMoveIndexTask(String entity, long configId) {
		// Status '4' marks the config as changing its index; the tests expect it back at '2' once
		// the task has finished.
		DB.execute(DBRoute.base, "update t_cbs_shard_config set fconfigstatus = '4' where fid = ?", new Object[] { configId });
		// Using configId + 1 as the fast-index id lets the test find this row later without a
		// query; ffastindex holds the new columns and flastfastindex the old ones.
		DB.execute(DBRoute.base, "insert into t_cbs_shard_fast_index (fid,fentitynumber,fconfigid,ffastindex,flastfastindex,fstatus)"
				+ " values (?,?,?,'fbillno,forgid','fbillno','1')", new Object[] { configId + 1, entity, configId });
		long taskId = TaskFixture.insertTask(entity, "moveindex", configId);
		// insertTask does not fill the index columns, so the task row gets the same new and old
		// lists here.
		DB.execute(DBRoute.base, "update t_cbs_shard_task set ffastindex = 'fbillno,forgid', flastfastindex = 'fbillno' where fid = ?",
				new Object[] { taskId });
		return taskId;
	}

	@Test
	public void moveIndexRebuildsThePKTableWithTheNewIndexColumns() {
		String entity = "moveindex_bill", t = "t_moveindex_bill";
		TaskFixture.createEntityTables(ROUTE, t, new long[] { 1, 2, 3, 4, 5, 6, 7 });
		// index_pk=true with indices=fbillno makes the enable step build a $pk table that already
		// carries fbillno.
		long configId = TaskFixture.insertConfig(entity, "PKModStrategy", "mod=2\nindex_pk=true\nindices=fbillno", "1");
		TaskFixture.run(entity, TaskFixture.insertTask(entity, "shardenable", configId));
		assertEquals("[2]", TaskFixture.values("select fconfigstatus from t_cbs_shard_config where fid = ?", configId));

		long fastIndexId = configId + 1;
		long taskId = insertMoveIndexTask(entity, configId);
		TaskFixture.run(entity, taskId);

		// the PK table: fpk, findex and the new index columns, one row per row of every shard with its values
		assertEquals("fbillno,findex,forgid,fpk", DB.query(ROUTE, "select group_concat(lower(column_name) order by lower(column_name))"
				+ " from information_schema.columns where lower(table_name) = ?", new Object[] { t + "$pk" }, rs -> rs.next() ? rs.getString(1) : null));
		assertEquals(7L, TaskFixture.count(ROUTE, "select count(*) from " + t + "$pk"));
		// With mod=2 the shards $0 and $1 hold all 7 rows, so 7 joined matches means every $pk row
		// carries the right index and column values.
		assertEquals(7L, TaskFixture.count(ROUTE, "select count(*) from " + t + "$pk p join (select fid, fbillno, forgid, 0 i from " + t
				+ "$0 union all select fid, fbillno, forgid, 1 from " + t + "$1) s on p.fpk = s.fid and p.findex = s.i"
				+ " and p.fbillno = s.fbillno and p.forgid = s.forgid"));
		assertFalse(DB.exitsTable(ROUTE, t + "$pktmp"));

		// statuses and the new strategy parameters
		assertEquals("[2]", TaskFixture.values("select ftaskstatus from t_cbs_shard_task where fid = ?", taskId));
		assertEquals("[2]", TaskFixture.values("select fconfigstatus from t_cbs_shard_config where fid = ?", configId));
		// The fast-index row ends at status '0'.
		assertEquals("[0]", TaskFixture.values("select fstatus from t_cbs_shard_fast_index where fid = ?", fastIndexId));
		// The rewritten parameters no longer contain the index_pk line, and indices now lists both
		// columns; every line ends in a newline.
		assertEquals("[indices=fbillno,forgid\nmod=2\n]", TaskFixture.values("select fstrategyparams from t_cbs_shard_config where fid = ?", configId));
	}

	@Test
	public void moveIndexOfACustomStrategyWhoseClassIsTheLastLineWithAProgressWithoutTargetRoute() {
		// The class line is appended last in the parameters so the test can check that it stays in
		// place after the rewrite.
		String entity = "moveindex_cust", t = "t_moveindex_cust", cls = "cust_class=" + ShardConfigStrategyFactoryTest.StepStrategy.class.getName();
		TaskFixture.createEntityTables(ROUTE, t, new long[] { 1, 2, 3, 4, 5, 6, 7 });
		// Rows have forgid 10..16, so with step=4 they fall into shards 2 (10, 11), 3 (12 to 15)
		// and 4 (16), the three shards joined below.
		long configId = TaskFixture.insertConfig(entity, "custom_strategy", "step=4\nindex_pk=true\nindices=fbillno\n" + cls, "1");
		TaskFixture.run(entity, TaskFixture.insertTask(entity, "shardenable", configId));
		long taskId = insertMoveIndexTask(entity, configId);
		// forgid 10, 11 are in shard 2 (10 / 4): its progress row has no target route
		DB.execute(DBRoute.base, "insert into t_cbs_shard_progress (fid,ftaskid,fentitynumber,fshard_table,fshard_index,fshard_total_record,ftaskstatus,"
				+ "foriginalroute,ftargetroute) values (?,?,?,?,2,2,'0','moveindex',null)", new Object[] { ID.genLongId(), taskId, entity, t + "$2" });
		TaskFixture.run(entity, taskId);

		// The task still reaches status 2 although the seeded progress row has a null target
		// route.
		assertEquals("[2]", TaskFixture.values("select ftaskstatus from t_cbs_shard_task where fid = ?", taskId));
		assertEquals(7L, TaskFixture.count(ROUTE, "select count(*) from " + t + "$pk p join (select fid, fbillno, forgid, 2 i from " + t + "$2 union all"
				+ " select fid, fbillno, forgid, 3 from " + t + "$3 union all select fid, fbillno, forgid, 4 from " + t + "$4) s"
				+ " on p.fpk = s.fid and p.findex = s.i and p.fbillno = s.fbillno and p.forgid = s.forgid"));
		// The rewritten parameters keep the class line, still as the last line.
		assertEquals("[indices=fbillno,forgid\n" + cls + "\n]", TaskFixture.values("select fstrategyparams from t_cbs_shard_config where fid = ?", configId));
	}
}
