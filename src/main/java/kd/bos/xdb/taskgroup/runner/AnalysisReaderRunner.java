/*
 * Splits the main table of a sharding task into primary-key segments on its own thread and hands
 * each segment to the analysis service's split-task queue. run opens the XDB, cache, read-write
 * and sharding contexts, runs doWork under the configured route, and records the outcome as
 * paused, succeeded or failed. doWork walks forward from a start key, uses getSegPk to find each
 * segment boundary and countSize to size the final open-ended segment, and saves every segment
 * through ProgressUtil before reloading and queueing it. The shared MainProgress holds the resume
 * point, so a paused run carries on after the last recorded segment.
 */
package kd.bos.xdb.taskgroup.runner;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.sharding.DBShardingRuntime;
import kd.bos.db.sharding.ShardTaskRuntime;
import kd.bos.db.sharding.tablerw.DBAnyRWContext;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.XDBManagerConstant;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.cache.Cache;
import kd.bos.xdb.cache.CacheContext;
import kd.bos.xdb.engine.ShardingContext;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.repository.ShardSplitTaskRepository;
import kd.bos.xdb.sharding.sql.StatementType;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.MainProgress;
import kd.bos.xdb.task.progress.ProgressUtil;
import kd.bos.xdb.task.service.analysis.ShardingAnalysisService;
import kd.bos.xdb.task.service.analysis.entity.SplitInfo;

public class AnalysisReaderRunner extends AbstractRunner implements Runnable {

	private ShardTaskEntity taskEntity;
	private Configuration configuration;

	private MainProgress mainProgress;
    private ShardingAnalysisService analysisProService;
    /**
     * Start key used when no resume point is recorded; null means the first lookup has no key
     * filter and starts from the table's lowest key.
     */
    private Object minPk;

	public AnalysisReaderRunner(ShardingAnalysisService analysisProService,
                                ShardTaskEntity taskEntity, Configuration configuration, Object minPk, MainProgress mainProgress) {
	    this.analysisProService = analysisProService;
		this.taskEntity = taskEntity;
		this.configuration = configuration;
		this.mainProgress = mainProgress;
		this.minPk = minPk;
	}

	@Override
	protected void shutDown() {

	}

	@Override
	public void run() {
		Thread.currentThread()
				.setName("XDB-AnalysisReaderRunner-" + taskEntity.getEntitynumber());
		try (XDBExternal xdbe = XDBExternal.notSupportedAlways("xdb.AnalysisReaderRunner");
			Cache cc = CacheContext.get().createExecutorCache();
			DBAnyRWContext dbAnyRWContext = DBShardingRuntime.get().setupThreadDBAnyRWContext();
			ShardingContext ctx = ShardingContext.create();) {

			ctx.setStatementType(StatementType.insert);

			boolean isPaused = DB.__call(true, () -> {
				return DB.__setupExtContextForUsingXdbTableManager(configuration.getRoute(), false, () -> {
					return doWork();
				});
			});
			if (isPaused) {
				super.markPaused();
			} else {
				super.markSuccsess();
			}

		} catch (Throwable e) {
			// Any Throwable, including one raised while closing the resources, marks the runner
			// failed instead of escaping the thread.
			super.markFailed(e);
		}

	}

	/**
	 *
	 * @return true：暂停导致分析线程结束，false：正常分片完成导致分析线程结束
	 * @throws Exception
	 */
	public boolean doWork() throws Exception {
		XDBManagerUtil.logInfo(
				MessageFormat.format("ShardTaskMovingHandler AnalysisReaderRunner begin,entitynumber:{0}, taskId:{1}",
						taskEntity.getEntitynumber(), taskEntity.getId()));

		String pkField = configuration.getRootDT().getPrimaryKey().getAlias().toLowerCase();
        boolean isContinue = false;

        Object lastPk = minPk;
        long lastNum = 0;
		// A stored toPk means an earlier run was interrupted, so the scan resumes from that key
		// and the last segment number; for example, a stored index of 4 makes the next segment
		// number 5.
		if(mainProgress.getToPk() != null) {
            lastPk = mainProgress.getToPk();
            lastNum = mainProgress.getMovingShardingIndex();
            isContinue = true;
        }

        if(isContinue){
            mainProgress.setProgressDesc_1(
                    BosRes.get("bos-xdb-manager", "AnalysisWork_0",
                            "Continue to segment segmentation, interrupt position pk:{0},num:{1}",
                            new Object[] {  lastPk, lastNum }));
        }else{
            mainProgress.setProgressDesc_1(
                    BosRes.get("bos-xdb-manager", "AnalysisWork_1",
                            "Start segment segmentation, the first execution..."));
        }
        mainProgress.store();

		Object headPk = lastPk, tailPk = null;
		// The long index goes through a string to become an int, so an index above
		// Integer.MAX_VALUE would throw NumberFormatException here.
		int num = Integer.parseInt(String.valueOf(lastNum)) + 1;
		while (true) {
			// The pause flag is checked only between segments, so a segment that was already
			// queued is kept and the stored progress points to it.
			if (ShardTaskRuntime.get().isTaskPaused(configuration.getMainTable())) {
				return true;
			}

			tailPk = this.getSegPk(headPk, pkField);
			// A null boundary ends the scan, and all rows from headPk onward form the last
			// segment.
			if (tailPk == null) {
				SplitInfo splitInfo = new SplitInfo();
				splitInfo.setRemark(Integer.toString(num));
				splitInfo.setHeadPk(headPk);
                // The final segment has no upper key, so a single space is stored as its tail and
                // its row count is measured rather than assumed.
                splitInfo.setTailPk(" ");
                splitInfo.setTotalCount(countSize(headPk, pkField));
				splitInfo.setNum(num);

                // Only the final segment marks the current step as executed, and it leaves toPk
                // and the index unchanged.
                mainProgress.setCurStepExecuted(true);
                long id = ProgressUtil.insertSplitTask(taskEntity, splitInfo, mainProgress);
                // The task is reloaded by the id just inserted, so the queue receives the stored
                // record rather than the in-memory SplitInfo.
                this.analysisProService.getSplitTaskQueue().put(ShardSplitTaskRepository.get().loadSplitTask(id));

				XDBManagerUtil.logInfo(MessageFormat.format(
						"ShardTaskMovingHandler AnalysisReaderRunner end,entitynumber:{0}, taskId:{1}",
						taskEntity.getEntitynumber(), taskEntity.getId()));
				return false;
			}

			SplitInfo splitInfo = new SplitInfo();
			splitInfo.setRemark(Integer.toString(num));
			splitInfo.setHeadPk(headPk);
			splitInfo.setTailPk(tailPk);
			// A full segment is recorded as holding ID_SEG_SIZE rows, and no count query is run
			// for it.
			splitInfo.setTotalCount(XDBManagerConstant.ID_SEG_SIZE);
			splitInfo.setNum(num);

            // 保存读取进度
            mainProgress.setToPk(tailPk);
            mainProgress.setMovingShardingIndex(num);
            long id = ProgressUtil.insertSplitTask(taskEntity, splitInfo, mainProgress);
            this.analysisProService.getSplitTaskQueue().put(ShardSplitTaskRepository.get().loadSplitTask(id));

			// The boundary becomes the next head, and because lookups use >=, the boundary key is
			// included in the next segment's range.
			headPk = tailPk;
			num++;
		}
	}

	/**
	 * Builds a query that returns one key from the main table in ascending key order, with
	 * ID_SEG_SIZE placed after 1 in the top clause. The where filter is added only when a start
	 * key exists, and the method returns null when no row comes back.
	 */
	private Object getSegPk(Object lastPk, String pkField) {
		StringBuilder sql = new StringBuilder();
		List<Object> params = new ArrayList<>(1);
		sql.append("select top 1,").append(XDBManagerConstant.ID_SEG_SIZE).append(" ");
		sql.append(pkField);
		sql.append(" from ").append(configuration.getMainTable());
		if (lastPk != null) {
			sql.append(" where ").append(pkField).append(" >= ? ");
			params.add(lastPk);
		}
		sql.append(" order by ").append(pkField).append(" asc ");
		return DB.query(configuration.getRoute(), sql.toString(), params.toArray(), rs -> {
			if (rs.next()) {
				return rs.getObject(1);
			}
			return null;
		});
	}

	/**
	 * Counts keys at or above lastPk, or counts the whole table when lastPk is null, and returns 0
	 * if the query yields no row.
	 */
	private long countSize(Object lastPk, String pkField) {
		StringBuilder sql = new StringBuilder();
		List<Object> params = new ArrayList<>(1);
		sql.append("select count(").append(pkField).append(") ");
		sql.append(" from ").append(configuration.getMainTable());
		if (lastPk != null) {
			sql.append(" where ").append(pkField).append(" >= ? ");
			params.add(lastPk);
		}
		return DB.query(configuration.getRoute(), sql.toString(), params.toArray(), rs -> {
			if (rs.next()) {
				return rs.getLong(1);
			}
			return 0L;
		});
	}
}
