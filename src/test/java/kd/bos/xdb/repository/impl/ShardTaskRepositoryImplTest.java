/*
 * Drives the task repository's status moves on rows inserted directly in t_cbs_shard_task. Each
 * move is a conditional update that returns 1 when it applies and 0 when the task is in a state it
 * does not accept. Taking a task for execution succeeds for one caller only, after which the task
 * is paused, suspended, continued, failed and terminated in turn. The fast-index reset is checked
 * against the stored last and new index.
 */
package kd.bos.xdb.repository.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.entity.ShardFastIndexConfigEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.repository.ShardFastIndexConfigRepository;
import kd.bos.xdb.repository.ShardTaskRepository;

/** The task status rules: the CAS take of an unexecuted task and the pause / continue / terminate moves; the reset of a fast index. */
public class ShardTaskRepositoryImplTest {

	private final ShardTaskRepository repo = ShardTaskRepository.get();

	/**
	 * Inserts a task at the given node with status "0", which loads as UNEXECUTED.
	 */
	private long insertTask(ShardTaskNodeEnum node) {
		long id = DB.genGlobalLongId();
		DB.execute(DBRoute.base, "insert into t_cbs_shard_task(fid,fentitynumber,ftasktype,ftasknode,ftaskstatus,fwarningstatus,fcount,fversion)"
				+ " values (?,?,?,?,?,?,?,?)", new Object[] { id, "task_entity", "shardenable", node.getKey(), "0", "0", 0, 0 });
		return id;
	}

	private ShardTaskStatusEnum status(long id) {
		return repo.loadTask(id).getTaskstatus();
	}

	@Test
	public void unexecutedTaskIsTakenOnceAndOnlyOnce() {
		long id = insertTask(ShardTaskNodeEnum.DATAMOVE);
		// The take is a compare-and-set on the unexecuted status: the first caller changes one row
		// and the second changes none.
		assertEquals(1, repo.updateExecuting(id, "instance=i1@10.0.0.1", "10.0.0.1", "i1"));
		assertEquals(0, repo.updateExecuting(id, "instance=i2@10.0.0.2", "10.0.0.2", "i2"));
		ShardTaskEntity t = repo.loadTask(id);
		assertEquals(ShardTaskStatusEnum.EXECUTING, t.getTaskstatus());
		// Only the winning caller's node, host and instance are stored, together with a start
		// time.
		assertEquals("instance=i1@10.0.0.1", t.getRunnode());
		assertEquals("10.0.0.1", t.getRunHost());
		assertEquals("i1", t.getRunInstance());
		assertNotNull(t.getStarttime());
	}

	@Test
	public void pauseContinueTerminateMoveOnlyFromAllowedStates() {
		long id = insertTask(ShardTaskNodeEnum.DATAMOVE);
		// unexecuted: nothing but the take applies
		assertEquals(0, repo.setTaskPause(id));
		assertEquals(0, repo.setTaskContinue(id));
		assertEquals(0, repo.setTaskTerminated(id));
		assertEquals(ShardTaskStatusEnum.UNEXECUTED, status(id));

		repo.updateExecuting(id, "n", "h", "i");
		assertEquals(0, repo.setTaskContinue(id));
		assertEquals(0, repo.setTaskTerminated(id));
		// Pause applies only to an executing task, and once paused neither pause nor continue
		// applies again.
		assertEquals(1, repo.setTaskPause(id));
		assertEquals(ShardTaskStatusEnum.PAUSE, status(id));
		assertEquals(0, repo.setTaskPause(id));
		assertEquals(0, repo.setTaskContinue(id));

		// paused -> suspended; continue puts it back to unexecuted
		assertEquals(1, repo.setTaskSuspended(id));
		assertEquals(1, repo.setTaskContinue(id));
		assertEquals(ShardTaskStatusEnum.UNEXECUTED, status(id));

		// failed -> terminated, and a terminated task stays so
		repo.updateExecuting(id, "n", "h", "i");
		// Moves executing to failed, the state from which terminate applies.
		assertEquals(1, repo.setNextTaskstatus(id, ShardTaskStatusEnum.EXECUTING, ShardTaskStatusEnum.FAILED));
		assertEquals(1, repo.setTaskTerminated(id));
		assertEquals(ShardTaskStatusEnum.TERMINATED, status(id));
		assertEquals(0, repo.setTaskContinue(id));
		// Terminated is final: neither continue nor a new take changes it.
		assertEquals(0, repo.updateExecuting(id, "n", "h", "i"));
		assertEquals(ShardTaskStatusEnum.TERMINATED, status(id));

		// an executing task is paused only at the analysis / data / index move nodes
		long locking = insertTask(ShardTaskNodeEnum.CLUSTERTBLOCK);
		repo.updateExecuting(locking, "n", "h", "i");
		// At the cluster-lock node an executing task refuses the pause and stays executing.
		assertEquals(0, repo.setTaskPause(locking));
		assertEquals(ShardTaskStatusEnum.EXECUTING, status(locking));
	}

	@Test
	public void resetFastIndexStoresTheNewAndTheLastIndex() {
		long id = DB.genGlobalLongId();
		// The last index starts as a single space.
		DB.execute(DBRoute.base, "insert into t_cbs_shard_fast_index (fid,fentitynumber,ffastindex,flastfastindex,fstatus) values (?,'task_entity','fbillno',' ','0')",
				new Object[] { id });
		assertEquals(1, ShardFastIndexConfigRepository.get().resetFastIndex(id, "fbillno", "fbillno,forgid"));
		ShardFastIndexConfigEntity e = ShardFastIndexConfigRepository.get().loadFastIndexConfig(id);
		assertEquals("fbillno,forgid", e.getFastIndex());
		assertEquals("fbillno", e.getLastFastIndex());
	}
}
