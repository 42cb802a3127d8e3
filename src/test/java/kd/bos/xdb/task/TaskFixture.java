package kd.bos.xdb.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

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

/** Input and runs shared by the task tests: an entity with a _l and an entry table, its config and tasks, run as the service runs them. */
public final class TaskFixture {

	private TaskFixture() {
	}

	/** Creates table t (fid, fbillno, forgid = 10 + row number), t_l and t_e with rows for ids, on route. */
	public static void createEntityTables(DBRoute route, String t, long[] ids) {
		// Table names are concatenated into the SQL, and the tables must not exist yet on route.
		DB.execute(route, "create table " + t + " (fid bigint not null primary key, fbillno varchar(20), forgid bigint)");
		DB.execute(route, "create table " + t + "_l (fpkid varchar(36) not null primary key, fid bigint, fname varchar(20))");
		DB.execute(route, "create table " + t + "_e (fentryid bigint not null primary key, fid bigint, fqty int)");
		for (int i = 0; i < ids.length; i++) {
			DB.execute(route, "insert into " + t + " values (?,?,?)", new Object[] { ids[i], "B" + i, 10L + i });
			DB.execute(route, "insert into " + t + "_l values (?,?,?)", new Object[] { "L" + i, ids[i], "n" + i });
			// Row i gets i % 3 + 1 entries with fentryid ids[i] * 10 + e, so id 3 at i = 2 gets
			// 30, 31 and 32; ids must differ for these keys to stay unique.
			for (int e = 0; e <= i % 3; e++) {
				DB.execute(route, "insert into " + t + "_e values (?,?,?)", new Object[] { ids[i] * 10 + e, ids[i], e });
			}
		}
	}

	/** Inserts a t_cbs_shard_config row sharding entity on forgid; returns its id. */
	public static long insertConfig(String entity, String strategy, String params, String status) {
		long configId = ID.genLongId();
		// fconfigstatus is the given string; the tests pass "1" and let shardenable move it to 2.
		DB.execute(DBRoute.base, "insert into t_cbs_shard_config (fid,fentitynumber,fshardingfields,fstrategyparams,fstrategy,fconfigstatus,fversion,frwmark)"
				+ " values (?,?,'forgid',?,?,?,0,'1')", new Object[] { configId, entity, params, strategy, status });
		return configId;
	}

	/** Inserts an unexecuted task of type at node clustertblock; returns its id. */
	public static long insertTask(String entity, String type, long configId) {
		long taskId = ID.genLongId();
		// Status '0' and node clustertblock with zero counters, the state of a task before it is
		// dispatched.
		DB.execute(DBRoute.base, "insert into t_cbs_shard_task (fid,fentitynumber,ftasktype,ftasknode,ftaskstatus,fwarningstatus,fcount,"
				+ "ftotal_record,fmoving_record,fconfigid,fversion) values (?,?,?,'clustertblock','0','0',0,0,0,?,0)",
				new Object[] { taskId, entity, type, configId });
		return taskId;
	}

	/** Wires the engine as the start does, then hands the task to its container as ShardTaskService.doDispatchOneTask does. */
	public static void run(String entity, long taskId) {
		// Repeated on every run: the loader, the loaded flag and the log consumer are set each
		// time.
		XDBConfig.getShardingConfigProvider().setLoader(new ShardConfigLoaderImpl());
		DBShardingRuntime.get().getConfigLoaded().set(true);
		MQFactory.subscribe("kd.bos.xdb.mq.XdbTaskMovingLog", new ShardLogConsumer());
		RequestContext rc = RequestContext.get();
		DLock lock = DLock.create(ShardTaskService.getShardTaskLockKey(rc.getAccountId(), entity));
		// The account-and-entity lock must be free here; the container gets it along with the
		// task.
		assertTrue(lock.tryLock());
		// Exactly one task row must be marked executing before it is loaded, so the loaded entity
		// carries that state.
		assertEquals(1, ShardTaskRepository.get().updateExecuting(taskId, "instance=test@127.0.0.1", "127.0.0.1", "test"));
		ShardTaskEntity task = ShardTaskRepository.get().loadTask(taskId);
		// Callers check the end state as soon as this returns; only log rows are polled for.
		new TaskContainer(ShardTaskService.get(), task, lock, rc).start();
	}

	public static long count(DBRoute route, String sql) {
		// Returns -1 when the query gives no row, a value no count can have.
		return DB.query(route, sql, rs -> rs.next() ? rs.getLong(1) : -1L);
	}

	/** The first column of every row the query on base gives for the id parameter. */
	public static String values(String sql, long id) {
		// Uses the List.toString form, "[a, b]"; no rows give "[]", which the polling loops wait
		// on.
		return DB.query(DBRoute.base, sql, new Object[] { id }, TaskFixture::firstColumn);
	}

	/** The task's status/node/total/moved. */
	public static String task(long taskId) {
		return DB.query(DBRoute.base, "select ftaskstatus, ftasknode, ftotal_record, fmoving_record from t_cbs_shard_task where fid = ?", new Object[] { taskId },
				rs -> rs.next() ? rs.getString(1) + '/' + rs.getString(2) + '/' + rs.getLong(3) + '/' + rs.getLong(4) : null);
	}

	/** The names of the tables on route that match the like pattern, in order. */
	public static String tables(DBRoute route, String like) {
		// Looks only in schema public, and names are compared as stored, so the pattern must match
		// their case.
		return DB.query(route, "select table_name from information_schema.tables where table_schema = 'public' and table_name like ? order by 1",
				new Object[] { like }, TaskFixture::firstColumn);
	}

	private static String firstColumn(ResultSet rs) throws SQLException {
		List<String> l = new ArrayList<>();
		while (rs.next()) {
			l.add(rs.getString(1));
		}
		return l.toString();
	}
}
