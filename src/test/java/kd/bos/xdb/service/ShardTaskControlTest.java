/*
 * Runs real enable tasks on route control, stopped by an H2 trigger that pauses them just as data
 * moving starts. It then checks what the task form's actions do next: continue resumes from the
 * progress rows, terminate drops the tables the task built, a dead node's task is reset and
 * retried, and a changed task wakes the dispatcher's sleeping timer. The trigger and the test
 * thread share the pause fields, and a finally block always puts back the static state the tests
 * change: the trigger, the moving items and the inserted log row. Every run ends in assertMoved,
 * which requires each row to be in exactly one shard.
 */
package kd.bos.xdb.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;

import org.h2.tools.TriggerAdapter;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.sharding.ShardingManager;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.xdb.changetask.ShardChangeTaskNotifier;
import kd.bos.xdb.repository.ShardProgressRepository;
import kd.bos.xdb.repository.ShardTaskRepository;
import kd.bos.xdb.task.TaskFixture;

/** The task form's pause, continue and terminate, the retry of a dead node's task, the dispatcher woken by a changed task. */
public class ShardTaskControlTest {

	/**
	 * Route holding the entity tables and their shard tables.
	 */
	private static final DBRoute ROUTE = DBRoute.of("control");
	/**
	 * Nine row ids; with mod=2 they fill two shards.
	 */
	private static final long[] IDS = { 1, 2, 3, 4, 5, 6, 7, 8, 9 };
	/**
	 * Written by the test and read in the trigger; it is reset to 0 once the trigger fires, so the
	 * pause happens only once.
	 */
	private static volatile long pauseTask;
	private static volatile String pauseTable;

	/** Pauses pauseTask as the task form does (setTaskPause, notifyLimitTaskPaused) when its first progress row starts executing. */
	public static class PauseTrigger extends TriggerAdapter {
		@Override
		public void fire(Connection conn, ResultSet oldRow, ResultSet newRow) throws SQLException {
			long taskId = newRow.getLong("ftaskid");
			// Reacts only to the watched task's progress row changing to status "1".
			if (taskId == pauseTask && "1".equals(newRow.getString("ftaskstatus"))) {
				pauseTask = 0;
				ShardTaskRepository.get().setTaskPause(taskId);
				ShardingManager.get().notifyLimitTaskPaused(true, pauseTable);
			}
		}
	}

	@Test
	public void pausedTaskContinuesFromItsProgress() {
		long taskId = runUntilPaused("paused_bill", "t_paused_bill");
		// The task moves back once, and both of its progress rows, one per shard, are set to
		// continue.
		assertEquals(1, ShardTaskRepository.get().setTaskContinue(taskId));
		assertEquals(2, ShardProgressRepository.get().setProgressContinue(taskId));
		// Lifts the limit the trigger set on the table before the task is run again.
		ShardingManager.get().notifyLimitTaskPaused(false, "t_paused_bill");
		TaskFixture.run("paused_bill", taskId);
		assertMoved(taskId, "t_paused_bill");
	}

	@Test
	public void terminateDropsWhatTheTaskBuiltAndFallsBackToSuspendedWhenADropFails() {
		long taskId = runUntilPaused("terminated_bill", "t_terminated_bill");
		ShardingManager.get().notifyLimitTaskPaused(false, "t_terminated_bill");
		// A view on shard $1 makes dropping that table fail, so the first terminate attempt
		// throws.
		DB.execute(ROUTE, "create view v_terminated_bill as select * from t_terminated_bill$1");
		assertEquals(1, ShardTaskRepository.get().setTaskTerminated(taskId));
		try {
			ShardingTerminateServiceHelper.dropShardingProcessTable(ShardTaskRepository.get().loadTask(taskId));
			fail();
		} catch (KDException expected) {
			// After the failed drop the task reads the same as when it was paused, so the
			// terminate can be issued again.
			assertEquals("6/datamove/9/0", TaskFixture.task(taskId));
		}
		DB.execute(ROUTE, "drop view v_terminated_bill");
		// Terminate applies a second time because the failed drop set the task back to suspended.
		assertEquals(1, ShardTaskRepository.get().setTaskTerminated(taskId));
		ShardingTerminateServiceHelper.dropShardingProcessTable(ShardTaskRepository.get().loadTask(taskId));
		// Only the original three tables remain, and the original table still has all 9 rows.
		assertEquals("[t_terminated_bill, t_terminated_bill_e, t_terminated_bill_l]", TaskFixture.tables(ROUTE, "t_terminated_bill%"));
		assertEquals(9L, TaskFixture.count(ROUTE, "select count(*) from t_terminated_bill"));

		// an archive task that had copied shards 0 and 1 to route control_archive: its tables there and its index rows go
		DBRoute archive = DBRoute.of("control_archive");
		long archiveTask = TaskFixture.insertTask("terminated_bill", "shardarchive", 0);
		// The archive task is put into status "4" directly, and its progress rows are given status
		// "6" with the archive route as target.
		DB.execute(DBRoute.base, "update t_cbs_shard_task set ftaskstatus = '4' where fid = ?", new Object[] { archiveTask });
		DB.execute(archive, "create table t_terminated_bill$proto (fid bigint)");
		DB.execute(archive, "create table t_terminated_bill$pk (fpk bigint, findex bigint)");
		// Index rows for shards 0, 1 and 2; only the rows of the shards the task had copied are
		// removed.
		DB.execute(archive, "insert into t_terminated_bill$pk values (1, 0), (2, 1), (3, 2)");
		for (long i = 0; i < 2; i++) {
			DB.execute(archive, "create table t_terminated_bill$" + i + " (fid bigint)");
			DB.execute(DBRoute.base, "insert into t_cbs_shard_progress (fid, ftaskid, fentitynumber, fshard_table, fshard_index, ftaskstatus, ftargetroute)"
					+ " values (?, ?, 'terminated_bill', ?, ?, '6', 'control_archive')", new Object[] { ID.genLongId(), archiveTask, "t_terminated_bill$" + i, i });
		}
		ShardingTerminateServiceHelper.dropArchiveMoveProcessTable(ShardTaskRepository.get().loadTask(archiveTask));
		// The copied shards and the proto table are dropped from the archive route, while the pk
		// table stays with only its shard-2 row.
		assertEquals("[t_terminated_bill$pk]", TaskFixture.tables(archive, "t_terminated_bill%"));
		assertEquals(1L, TaskFixture.count(archive, "select count(*) from t_terminated_bill$pk where findex = 2"));
	}

	@Test
	public void taskOfADeadNodeIsResetLoggedAndRunAgain() throws Exception {
		long taskId = runUntilPaused("retried_bill", "t_retried_bill");
		ShardingManager.get().notifyLimitTaskPaused(false, "t_retried_bill");
		// as a node that died in datamove leaves it: executing on an instance gone from the cluster, its last log (the highest id) 11 minutes old
		DB.execute(DBRoute.base, "update t_cbs_shard_task set ftaskstatus = '1', fruninstance = 'dead-instance' where fid = ?", new Object[] { taskId });
		DB.execute(DBRoute.base, "update t_cbs_shard_progress set ftaskstatus = '1' where ftaskid = ?", new Object[] { taskId });
		DB.execute(DBRoute.base, "insert into t_cbs_shard_log (fid, ftaskid, fentitynumber, foperationlog, fprogresstype, fcreatetime)"
				+ " values (?, ?, 'retried_bill', 'last', '', dateadd(minute, -11, current_timestamp))", new Object[] { Long.MAX_VALUE - 14, taskId });
		// Starts the account with no empty-poll cache entry before dispatching.
		cache().remove(emptyKey());
		try {
			dispatch("dispatchOneTask", "retried_bill");
		} finally {
			// The log row is removed even when dispatch throws, so it cannot be taken as the
			// latest log of a later run.
			DB.execute(DBRoute.base, "delete from t_cbs_shard_log where fid = ?", new Object[] { Long.MAX_VALUE - 14 });
		}
		// The retry resets the task to status 0 at the same node and clears every progress row
		// back to "0".
		assertEquals("0/datamove/9/0", TaskFixture.task(taskId));
		assertEquals("[0]", TaskFixture.values("select distinct ftaskstatus from t_cbs_shard_progress where ftaskid = ?", taskId));
		// The retry is logged once, with progress type MOVINGHANDLER.
		assertEquals("[MOVINGHANDLER]", TaskFixture.values("select fprogresstype from t_cbs_shard_log where ftaskid = ? and foperationlog like '%retry%'", taskId));
		dispatch("dispatchOneTask", "retried_bill");
		assertMoved(taskId, "t_retried_bill");
	}

	@Test
	public void changedTaskWakesTheDispatcherAfterItsEmptyPolls() throws Exception {
		// The listener passes each change notice to the service's heartbeat, as the service's
		// start does.
		ShardChangeTaskNotifier.registerChangeTaskListener(info -> ShardTaskService.get().fireHeartBeat(info)); // as start() does
		cache().remove(emptyKey());
		// Runs one more pass than the configured empty-loop limit with no task present, pushing
		// the account past its empty polls.
		for (long i = 0; i <= ShardTaskConfig.getTaskEmptyLoopTimes(); i++) {
			dispatch("dispatchTask", "woken_bill");
		}
		TaskFixture.createEntityTables(ROUTE, "t_woken_bill", IDS);
		long taskId = TaskFixture.insertTask("woken_bill", "shardenable", TaskFixture.insertConfig("woken_bill", "PKModStrategy", "mod=2", "1"));
		// Once past the empty limit, the new task is not picked up and stays unexecuted at its
		// first node.
		dispatch("dispatchTask", "woken_bill");
		assertEquals("0/clustertblock/0/0", TaskFixture.task(taskId));
		// the timer's sleep once every account is over the empty polls
		Field f = ShardTaskService.class.getDeclaredField("waitForTaskNew");
		f.setAccessible(true);
		Object waitForTaskNew = f.get(ShardTaskService.get());
		Thread timer = new Thread(() -> {
			synchronized (waitForTaskNew) {
				try {
					waitForTaskNew.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		});
		timer.start();
		// Waits until the thread is actually inside wait() before the change is submitted, or the
		// notify could come too early and be lost.
		while (timer.getState() != Thread.State.WAITING && timer.isAlive()) {
			Thread.sleep(10);
		}
		// Submitting a change task must notify the monitor and clear the account's empty-poll
		// entry.
		ShardTaskService.get().submitChangeTask("woken_bill");
		timer.join(5000);
		assertFalse(timer.isAlive());
		assertNull(cache().get(emptyKey()));
		dispatch("dispatchTask", "woken_bill");
		assertMoved(taskId, "t_woken_bill");
	}

	/** Creates the entity's rows (forgid 10..18), its mod=2 config and enable task, and runs it until the form pauses it as datamove starts. */
	private static long runUntilPaused(String entity, String t) {
		TaskFixture.createEntityTables(ROUTE, t, IDS);
		long taskId = TaskFixture.insertTask(entity, "shardenable", TaskFixture.insertConfig(entity, "PKModStrategy", "mod=2", "1"));
		DB.execute(DBRoute.base, "create trigger pause_trigger after update on t_cbs_shard_progress for each row call '" + PauseTrigger.class.getName() + "'");
		try {
			pauseTask = taskId;
			pauseTable = t;
			TaskFixture.run(entity, taskId);
		} finally {
			DB.execute(DBRoute.base, "drop trigger pause_trigger");
		}
		// The task and every one of its progress rows end in status 6.
		assertEquals("6/datamove/9/0", TaskFixture.task(taskId));
		assertEquals("[6]", TaskFixture.values("select distinct ftaskstatus from t_cbs_shard_progress where ftaskid = ?", taskId));
		return taskId;
	}

	/** The task ended as an uninterrupted run: every row of every table in exactly one shard. */
	private static void assertMoved(long taskId, String t) {
		// Waits up to 20 seconds, in 100 ms steps, while the task is still executing.
		for (int i = 0; i < 200 && TaskFixture.task(taskId).startsWith("1"); i++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		assertEquals("2/clustertbunlock/9/9", TaskFixture.task(taskId));
		for (String s : new String[] { "", "_e", "_l" }) {
			// Each table's key column: fid for the main table, fentryid for the entry table and
			// fpkid for the _l table.
			String k = s.equals("_l") ? "fpkid" : s.equals("_e") ? "fentryid" : "fid";
			// Unions shards 0 and 1 of one table under the alias k.
			String both = " from (select " + k + " k from " + t + s + "$0 union all select " + k + " from " + t + s + "$1) x";
			long all = TaskFixture.count(ROUTE, "select count(*) from " + t + s + "$bak");
			assertEquals(all, TaskFixture.count(ROUTE, "select count(*)" + both));
			// The total count and the distinct count of keys across both shards both equal the
			// $bak count, so each row is in exactly one shard.
			assertEquals(all, TaskFixture.count(ROUTE, "select count(distinct k)" + both));
		}
	}

	/** Runs ShardTaskService's dispatchTask (the timer's pass for this account) or dispatchOneTask, with xdb.shardingmoving.items = account=entity. */
	private static void dispatch(String method, String entity) throws Exception {
		// Points the static moving items at only this account and entity through reflection, and
		// puts the previous map back in finally.
		Field items = ShardTaskConfig.class.getDeclaredField("movingItems");
		items.setAccessible(true);
		Object all = items.get(null);
		RequestContext rc = RequestContext.get();
		items.set(null, Collections.singletonMap(rc.getAccountId(), Collections.singleton(entity)));
		try {
			// The dispatch methods are private, so they are called by reflection with the current
			// request context.
			Method m = ShardTaskService.class.getDeclaredMethod(method, RequestContext.class);
			m.setAccessible(true);
			m.invoke(ShardTaskService.get(), rc);
		} finally {
			items.set(null, all);
		}
	}

	private static DistributeSessionlessCache cache() {
		return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
	}

	/**
	 * Key of the account's empty-poll entry, built from the current tenant and account.
	 */
	private static String emptyKey() {
		return ShardTaskService.getTaskEmptyCachkey(RequestContext.get().getTenantId(), RequestContext.get().getAccountId());
	}
}
