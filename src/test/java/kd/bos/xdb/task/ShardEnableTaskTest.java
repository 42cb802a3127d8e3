package kd.bos.xdb.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.sharding.DBShardingRuntime;
import kd.bos.dlock.DLock;
import kd.bos.id.ID;
import kd.bos.mq.MQFactory;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.mq.ShardLogConsumer;
import kd.bos.xdb.repository.ShardTaskRepository;
import kd.bos.xdb.repository.impl.ShardConfigLoaderImpl;
import kd.bos.xdb.service.ShardTaskService;

/** Issue 6: a shardenable task run through TaskContainer as the service joins it moves the rows into the shards. */
public class ShardEnableTaskTest {

	private static final DBRoute ROUTE = DBRoute.of("h8");

	@Test
	public void enableMovesRowsEntriesAndLangRowsIntoTheShardOfTheirHead() throws Exception {
		long[] ids = new long[9];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = 1 + i;
		}
		enableAndCheck("h8_bill", "t_h8_bill", "mod=2", ids);
	}

	/** Creates the entity's tables with rows (forgid = 10 + row number), its config and task, runs the task, checks the end state. */
	private static void enableAndCheck(String entity, String t, String params, long[] ids) throws Exception {
		DB.execute(ROUTE, "create table " + t + " (fid bigint not null primary key, fbillno varchar(20), forgid bigint)");
		DB.execute(ROUTE, "create table " + t + "_l (fpkid varchar(36) not null primary key, fid bigint, fname varchar(20))");
		DB.execute(ROUTE, "create table " + t + "_e (fentryid bigint not null primary key, fid bigint, fqty int)");
		for (int i = 0; i < ids.length; i++) {
			DB.execute(ROUTE, "insert into " + t + " values (?,?,?)", new Object[] { ids[i], "B" + i, 10L + i });
			DB.execute(ROUTE, "insert into " + t + "_l values (?,?,?)", new Object[] { "L" + i, ids[i], "n" + i });
			for (int e = 0; e <= i % 3; e++) {
				DB.execute(ROUTE, "insert into " + t + "_e values (?,?,?)", new Object[] { ids[i] * 10 + e, ids[i], e });
			}
		}
		long configId = ID.genLongId();
		long taskId = ID.genLongId();
		DB.execute(DBRoute.base, "insert into t_cbs_shard_config (fid,fentitynumber,fshardingfields,fstrategyparams,fstrategy,fconfigstatus,fversion,frwmark)"
				+ " values (?,?,'forgid',?,'PKModStrategy','1',0,'1')", new Object[] { configId, entity, params });
		DB.execute(DBRoute.base, "insert into t_cbs_shard_task (fid,fentitynumber,ftasktype,ftasknode,ftaskstatus,fwarningstatus,fcount,"
				+ "ftotal_record,fmoving_record,fconfigid,fversion) values (?,?,'shardenable','clustertblock','0','0',0,0,0,?,0)",
				new Object[] { taskId, entity, configId });

		// as the start wires the service, and as ShardTaskService.doDispatchOneTask hands a task to its container
		XDBConfig.getShardingConfigProvider().setLoader(new ShardConfigLoaderImpl());
		DBShardingRuntime.get().getConfigLoaded().set(true);
		MQFactory.subscribe("kd.bos.xdb.mq.XdbTaskMovingLog", new ShardLogConsumer());
		RequestContext rc = RequestContext.get();
		DLock lock = DLock.create(ShardTaskService.getShardTaskLockKey(rc.getAccountId(), entity));
		assertTrue(lock.tryLock());
		assertEquals(1, ShardTaskRepository.get().updateExecuting(taskId, "instance=test@127.0.0.1", "127.0.0.1", "test"));
		ShardTaskEntity task = ShardTaskRepository.get().loadTask(taskId);
		new TaskContainer(ShardTaskService.get(), task, lock, rc).start();

		// every row in the shard its forgid gives; its entry and lang rows in the same shard; the PK table (fpk, findex)
		for (long i = 0; i < 2; i++) {
			assertEquals(0L, count("select count(*) from " + t + "$" + i + " where mod(forgid,2) <> " + i));
			assertEquals(0L, count("select count(*) from " + t + "_e$" + i + " e where not exists (select 1 from " + t + "$" + i + " b where b.fid = e.fid)"));
			assertEquals(0L, count("select count(*) from " + t + "_l$" + i + " e where not exists (select 1 from " + t + "$" + i + " b where b.fid = e.fid)"));
			assertEquals(count("select count(*) from " + t + "$" + i), count("select count(*) from " + t + "$pk where findex = " + i
					+ " and fpk in (select fid from " + t + "$" + i + ")"));
		}
		for (String s : new String[] { "", "_e", "_l" }) {
			assertEquals(count("select count(*) from " + t + s + "$bak"), count("select count(*) from " + t + s + "$0") + count("select count(*) from " + t + s + "$1"));
			assertFalse(DB.exitsTable(ROUTE, t + s));
			assertFalse(DB.exitsTable(ROUTE, t + s + "$m0") || DB.exitsTable(ROUTE, t + s + "$m1"));
		}
		assertEquals((long) ids.length, count("select count(*) from " + t + "$bak"));
		assertEquals((long) ids.length, count("select count(*) from " + t + "$pk"));

		// statuses and counters
		assertEquals("2/clustertbunlock/" + ids.length + "/" + ids.length, DB.query(DBRoute.base,
				"select ftaskstatus, ftasknode, ftotal_record, fmoving_record from t_cbs_shard_task where fid = ?", new Object[] { taskId },
				rs -> rs.next() ? rs.getString(1) + '/' + rs.getString(2) + '/' + rs.getLong(3) + '/' + rs.getLong(4) : null));
		assertEquals("2", DB.query(DBRoute.base, "select fconfigstatus from t_cbs_shard_config where fid = ?", new Object[] { configId },
				rs -> rs.next() ? rs.getString(1) : null));
		assertEquals("[2]", statuses("select distinct ftaskstatus from t_cbs_shard_splittask where ftaskid = ?", taskId));
		assertEquals("[2]", statuses("select distinct ftaskstatus from t_cbs_shard_progress where ftaskid = ?", taskId));
		assertEquals("[0]", statuses("select count(*) from t_cbs_shard_progress where ftaskid = ? and fshard_total_record <> fshard_moving_record", taskId));
		for (int wait = 0; wait < 50 && statuses("select fprogresstype from t_cbs_shard_log where ftaskid = ? and fprogresstype like '%CLUSTERTBUNLOCK'", taskId).equals("[]"); wait++) {
			Thread.sleep(100);
		}
		assertEquals("[SHARDENABLE#CLUSTERTBLOCK, SHARDENABLE#CLUSTERTBUNLOCK, SHARDENABLE#DATAMOVE, SHARDENABLE#SLICEANALYSIS]",
				statuses("select distinct fprogresstype from t_cbs_shard_log where ftaskid = ? and fprogresstype like 'SHARDENABLE#%' order by 1", taskId));
	}

	private static long count(String sql) {
		return DB.query(ROUTE, sql, rs -> rs.next() ? rs.getLong(1) : -1L);
	}

	private static String statuses(String sql, long taskId) {
		return DB.query(DBRoute.base, sql, new Object[] { taskId }, rs -> {
			List<String> l = new ArrayList<>();
			while (rs.next()) {
				l.add(rs.getString(1));
			}
			return l.toString();
		});
	}
}
