package kd.bos.xdb.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Issue 8: a moveindex task run through TaskContainer rebuilds the PK table of a sharded entity with the new index columns. */
public class MoveIndexTaskTest {

	private static final DBRoute ROUTE = DBRoute.of("h12");

	@Test
	public void moveIndexRebuildsThePKTableWithTheNewIndexColumns() {
		String entity = "h12_bill", t = "t_h12_bill";
		TaskFixture.createEntityTables(ROUTE, t, new long[] { 1, 2, 3, 4, 5, 6, 7 });
		long configId = TaskFixture.insertConfig(entity, "PKModStrategy", "mod=2\nindex_pk=true\nindices=fbillno", "1");
		TaskFixture.run(entity, TaskFixture.insertTask(entity, "shardenable", configId));
		assertEquals("[2]", TaskFixture.values("select fconfigstatus from t_cbs_shard_config where fid = ?", configId));

		DB.execute(DBRoute.base, "update t_cbs_shard_config set fconfigstatus = '4' where fid = ?", new Object[] { configId });
		long fastIndexId = configId + 1;
		DB.execute(DBRoute.base, "insert into t_cbs_shard_fast_index (fid,fentitynumber,fconfigid,ffastindex,flastfastindex,fstatus)"
				+ " values (?,?,?,'fbillno,forgid','fbillno','1')", new Object[] { fastIndexId, entity, configId });
		long taskId = TaskFixture.insertTask(entity, "moveindex", configId);
		DB.execute(DBRoute.base, "update t_cbs_shard_task set ffastindex = 'fbillno,forgid', flastfastindex = 'fbillno' where fid = ?",
				new Object[] { taskId });
		TaskFixture.run(entity, taskId);

		// the PK table: fpk, findex and the new index columns, one row per row of every shard with its values
		assertEquals("fbillno,findex,forgid,fpk", DB.query(ROUTE, "select group_concat(lower(column_name) order by lower(column_name))"
				+ " from information_schema.columns where lower(table_name) = ?", new Object[] { t + "$pk" }, rs -> rs.next() ? rs.getString(1) : null));
		assertEquals(7L, TaskFixture.count(ROUTE, "select count(*) from " + t + "$pk"));
		assertEquals(7L, TaskFixture.count(ROUTE, "select count(*) from " + t + "$pk p join (select fid, fbillno, forgid, 0 i from " + t
				+ "$0 union all select fid, fbillno, forgid, 1 from " + t + "$1) s on p.fpk = s.fid and p.findex = s.i"
				+ " and p.fbillno = s.fbillno and p.forgid = s.forgid"));
		assertFalse(DB.exitsTable(ROUTE, t + "$pktmp"));

		// statuses and the new strategy parameters
		assertEquals("[2]", TaskFixture.values("select ftaskstatus from t_cbs_shard_task where fid = ?", taskId));
		assertEquals("[2]", TaskFixture.values("select fconfigstatus from t_cbs_shard_config where fid = ?", configId));
		assertEquals("[0]", TaskFixture.values("select fstatus from t_cbs_shard_fast_index where fid = ?", fastIndexId));
		assertEquals("[indices=fbillno,forgid\nmod=2\n]", TaskFixture.values("select fstrategyparams from t_cbs_shard_config where fid = ?", configId));
	}
}
