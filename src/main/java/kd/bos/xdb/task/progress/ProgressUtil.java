/*
 * Records the progress of a sharding task in the base database. It creates per-shard rows in
 * t_cbs_shard_progress and split-task rows in t_cbs_shard_splittask, and adds record counts to
 * both the shard rows and the task row in t_cbs_shard_task. Each update method builds its SQL and
 * parameters on the calling thread, then passes a callable to newThreadAndCall. That callable runs
 * the statements, updates the in-memory parent progress where the method does so, and persists the
 * child progress through store. All methods except insertProgressTable and newThreadAndCall are
 * synchronized on the class, so these updates never interleave within one JVM.
 */
package kd.bos.xdb.task.progress;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.entity.ITaskEntity;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.id.IDUtil;
import kd.bos.xdb.repository.ShardProgressRepository;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.service.ShardTaskConfig;
import kd.bos.xdb.service.action.parallel.ShardThreadPool;
import kd.bos.xdb.tablemanager.LockCreateTableCall;
import kd.bos.xdb.task.service.analysis.entity.SplitInfo;
import kd.bos.xdb.util.Threads;

public class ProgressUtil {


	/**
	 * 在对应的进度表中插入数据(具备幂等特性)
	 *
	 * @param taskEntity
	 * @param shardTable
	 * @param index
	 * @param totalRecord
	 */
	public static void insertProgressTable(ITaskEntity taskEntity, String shardTable, long index, long totalRecord) {
		// Passes a single space for both route values, so the route columns get a space rather
		// than null.
		insertProgressTable(taskEntity, shardTable, index, totalRecord, " ", " ");
	}

	/**
	 * 在对应的进度表中插入数据(具备幂等特性)
	 *
	 * @param taskEntity
	 * @param shardTable
	 * @param index
	 * @param totalRecord
	 */
	public static void insertProgressTable(ITaskEntity taskEntity, String shardTable, long index, long totalRecord, String originalRoute, String targetRoute) {
		// The lookup by task id and shard table and the insert run in one callback given to
		// LockCreateTableCall.lockAndCall with shardTable, so a repeated call for the same task
		// and table finds the row and does nothing.
		LockCreateTableCall.lockAndCall(shardTable, () -> {
			if (ShardProgressRepository.get().loadProgress(taskEntity.getTaskid(), shardTable) == null) {
				// 插入数据
				String sql = "insert into t_cbs_shard_progress (fid,ftaskid,fentitynumber,fshard_table,fshard_index,fshard_total_record,fshard_moving_record,ftaskstatus,fcreatetime,foriginalroute,ftargetroute) values (?,?,?,?,?,?,?,?,?,?,?)";
				sql = ActionUtil.wrapSQL(sql, true, true);
				long id = IDUtil.id();
				// A new row starts with zero moved records and UNEXECUTED status; the eleven
				// values follow the insert's column order.
				DB.execute(DBRoute.base, sql, new Object[]{
						id, taskEntity.getTaskid(),
						taskEntity.getEntitynumber(),
						shardTable, index, totalRecord, 0, ShardTaskStatusEnum.UNEXECUTED.getKey(), new Date(), originalRoute, targetRoute});
			}
		});
	}


	/**
	 * Adds each shard's primary-key count to its progress row in one batch, then adds the sum to
	 * the task row and to the parent's in-memory total. For example, {3 -> 5 keys, 7 -> 2 keys}
	 * gives batch rows [5, 3, taskId] and [2, 7, taskId] and adds 7 to ftotal_record; an empty map
	 * adds 0.
	 */
	public synchronized static void incrToTalRecordAndStore(ITaskEntity taskEntity, Map<Long, List<Object[]>> shardingIndexMap, IChildProgress progress) {
		Iterator<Map.Entry<Long, List<Object[]>>> iterator = shardingIndexMap.entrySet().iterator();
		List<Object[]> paramList = new ArrayList<>(3);
		long sum = 0;
		while (iterator.hasNext()) {
			Map.Entry<Long, List<Object[]>> entry = iterator.next();
			long shardingIndex = entry.getKey();
			List<Object[]> pks = entry.getValue();
			Object[] obj = {pks.size(), shardingIndex, taskEntity.getTaskid()};
			paramList.add(obj);
			sum += pks.size();
		}
		String sql = "update t_cbs_shard_progress set fshard_total_record = fshard_total_record + ? where fshard_index = ? and ftaskid = ? ";

		//上级的总记录数也要同时修改.
		String parentSql = "update t_cbs_shard_task set ftotal_record= ftotal_record + ? where fid =? ";
		Object[] parmas = {sum, taskEntity.getTaskid()};
		// The lambda needs an effectively final copy because sum is reassigned in the loop.
		long sumR = sum;

		newThreadAndCall(() -> {
			try (XDBExternal tx = XDBExternal.requiresNew("incrToTalRecordAndStore")) {
				DB.executeBatch(DBRoute.base, ActionUtil.wrapSQL(sql, true, true), paramList);
				DB.execute(DBRoute.base, ActionUtil.wrapSQL(parentSql, true, true), parmas);
				//充当上一级的统计
				progress.getParentSp().incTotalRecord(sumR);
				progress.store();
			}
			return null;
		});
	}

	/**
	 * Single-shard variant: adds totalRecord to one shard row and the task row, then stores;
	 * unlike incrToTalRecordAndStore it leaves the parent's in-memory total unchanged.
	 */
	public synchronized static void incrToTalRecord(ITaskEntity taskEntity, long shardingIndex, long totalRecord, IChildProgress progress) {
		Object[] parmas = {totalRecord, shardingIndex, taskEntity.getTaskid()};
		String sql = "update t_cbs_shard_progress set fshard_total_record = fshard_total_record + ? where fshard_index = ? and ftaskid = ? ";

		//上级的总记录数也要同时修改.
		String parentSql = "update t_cbs_shard_task set ftotal_record= ftotal_record + ? where fid =? ";
		Object[] parentParmas = {totalRecord, taskEntity.getTaskid()};
		newThreadAndCall(() -> {
			try (XDBExternal tx = XDBExternal.requiresNew("incrToTalRecordAndStore")) {
				DB.execute(DBRoute.base, ActionUtil.wrapSQL(sql, true, true), parmas);
				DB.execute(DBRoute.base, ActionUtil.wrapSQL(parentSql, true, true), parentParmas);
				progress.store();
			}
			return null;
		});
	}


	/**
	 * 记录当前已经转移的记录数
	 *
	 * @param taskEntity
	 * @param shardingIndex
	 * @param movingRecord
	 * @param progress
	 */
	public synchronized static void incrMoveRecordAndStore(ITaskEntity taskEntity, long shardingIndex, long movingRecord, IChildProgress progress) {
		// Matches the shard row by fshard_index and task id; the overload below matches by
		// fshard_table instead.
		String sql = "update t_cbs_shard_progress set fshard_moving_record = fshard_moving_record + ? where fshard_index = ? and ftaskid = ? ";
		Object[] parmas = {movingRecord, shardingIndex, taskEntity.getTaskid()};

		//上级的已转移记录数也要同时修改.
		String parentSql = "update t_cbs_shard_task set fmoving_record = fmoving_record + ? where fid =? ";
		Object[] parentParmas = {movingRecord, taskEntity.getTaskid()};

		newThreadAndCall(() -> {
			try (XDBExternal tx = XDBExternal.requiresNew("incrMoveRecordAndStore")) {
				DB.execute(DBRoute.base, ActionUtil.wrapSQL(sql, true, true), parmas);
				DB.execute(DBRoute.base, ActionUtil.wrapSQL(parentSql, true, true), parentParmas);
				//充当上一级的统计
				progress.getParentSp().incMovedRecord(movingRecord);
				// Stores without publishing an operation log, unlike the table-name overload,
				// which calls store().
				progress.store(false);
			}
			return null;
		});
	}

	/**
	 * 记录当前已经转移的记录数
	 *
	 * @param taskEntity
	 * @param shardingTable
	 * @param movingRecord
	 * @param progress
	 */
	public synchronized static void incrMoveRecordAndStore(ITaskEntity taskEntity, String shardingTable, long movingRecord, IChildProgress progress) {
		String sql = "update t_cbs_shard_progress set fshard_moving_record = fshard_moving_record + ? where fshard_table = ? and ftaskid = ? ";
		Object[] parmas = {movingRecord, shardingTable, taskEntity.getTaskid()};

		//上级的已转移记录数也要同时修改.
		String parentSql = "update t_cbs_shard_task set fmoving_record = fmoving_record + ? where fid =? ";
		Object[] parentParmas = {movingRecord, taskEntity.getTaskid()};
		newThreadAndCall(() -> {
			try (XDBExternal tx = XDBExternal.requiresNew("incrMoveRecordAndStore")) {
				DB.execute(DBRoute.base, ActionUtil.wrapSQL(sql, true, true), parmas);
				DB.execute(DBRoute.base, ActionUtil.wrapSQL(parentSql, true, true), parentParmas);
				progress.getParentSp().incMovedRecord(movingRecord);
				progress.store();
			}
			return null;
		});
	}

	/**
	 * Sets the task total to an absolute value rather than adding to it, then copies it into the
	 * MainProgress and stores with logging.
	 */
	public synchronized static void storeTotalRecord(ITaskEntity taskEntity, long totalRecord, MainProgress progress) {
		String sql = "update t_cbs_shard_task set ftotal_record=? where fid =? ";
		Object[] parmas = {totalRecord, taskEntity.getTaskid()};
		newThreadAndCall(() -> {
			try (XDBExternal tx = XDBExternal.requiresNew("storeTotalRecord")) {
				DB.execute(DBRoute.base, ActionUtil.wrapSQL(sql, true, true), parmas);
				//更新并保证内存的数值和数据库一致
				progress.setTotalRecord(totalRecord);
				progress.store(true);
			}
			return null;
		});
	}



	/**
	 * Inserts one UNEXECUTED split-task row carrying the split's key range and count, stores the
	 * progress without a log, and returns the generated id. Because newThreadAndCall waits for the
	 * callable, the row is written before the id is returned unless an exception is thrown.
	 */
	public synchronized static long insertSplitTask(ITaskEntity taskEntity,SplitInfo splitInfo,MainProgress progress){
        StringBuilder sql = new StringBuilder();
        sql.append("insert into t_cbs_shard_splittask (");
        sql.append(" fid,ftaskid,fentitynumber,fnum,fheadpk,ftailpk,fremark,");
        sql.append(" ftotalcount,ftaskstatus,fcreatetime ");
        sql.append(" )values (?,?,?,?,?,?,?,?,?,?)");

        long id = ID.genLongId();
        List<Object> obj = new ArrayList<>(12);
        obj.add(id);
        obj.add(taskEntity.getTaskid());
        obj.add(taskEntity.getEntitynumber());
        obj.add(splitInfo.getNum());
        obj.add(splitInfo.getHeadPk());
        obj.add(splitInfo.getTailPk());
        obj.add(splitInfo.getRemark());
        obj.add(splitInfo.getTotalCount());
        obj.add(ShardTaskStatusEnum.UNEXECUTED.getKey());
        obj.add(new Date());
        newThreadAndCall(() -> {
			try (XDBExternal tx = XDBExternal.requiresNew("incrToTalRecordAndStore")) {
				DB.execute(DBRoute.base, ActionUtil.wrapSQL(sql.toString(), true, true), obj.toArray());
				progress.store(false);
			}
			return null;
		});
        return id;
	}

	/**
	 * Waits for the callable in both branches. When ShardTaskConfig.isEnableStoreInTx() is true,
	 * it is submitted to a fresh one-thread ShardThreadPool and future.get() blocks; otherwise it
	 * runs on the calling thread. Failures are rethrown through ExceptionUtil.wrap, so
	 * synchronized callers hold the class lock until the work ends.
	 */
	public static void newThreadAndCall(Callable call) {
		if (ShardTaskConfig.isEnableStoreInTx()) {
			try {
				// 在单独的线程中执行
				try (ShardThreadPool shardThreadPool = new ShardThreadPool(1, 1)) {
					shardThreadPool.start();
					Future<Object> future = shardThreadPool.submit(Threads.wrapCallable(call));
					try {
						future.get();
					} catch (Throwable e1) {
						// On failure, the stack trace is captured as text, the pool is shut down
						// and polled every 200 ms until terminated, and the text is thrown
						// wrapped; the outer catch wraps it again.
						StringWriter sw = new StringWriter();
						e1.printStackTrace(new PrintWriter(sw));
						shardThreadPool.shutdown();
						while (!shardThreadPool.isTerminated()) {
							Thread.sleep(200L);
						}
						throw ExceptionUtil.wrap(sw.toString());
					}
				}
			} catch (Throwable e) {
				throw ExceptionUtil.wrap(e);
			}
		} else {
			try {
				call.call();
			} catch (Exception e) {
				if(e instanceof SQLException){
				}
				throw ExceptionUtil.wrap(e);
			}
		}

	}
}
