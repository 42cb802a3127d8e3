/*
 * Splits one batch of source rows across main-table shards and records each shard's primary keys
 * in that shard's moving table. doBatchInsert works out each row's shard index from its sharding
 * columns and groups the keys by index in a TreeMap, in ascending index order. For each shard it
 * creates the moving table and a progress-table entry the first time, then inserts the keys in
 * pages. After that it updates the shared progress object (current shard index, last key,
 * delete-on-redo flag) and stores it.
 */
package kd.bos.xdb.task.service.analysis.writer;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManagerConstant;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.entity.ShardSplitTaskEntity;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.IChildProgress;
import kd.bos.xdb.task.progress.ProgressUtil;
import kd.bos.xdb.taskgroup.WriterAbst;
import kd.bos.xdb.transport.record.RowRecord;

/**
 * 头分片解析段
 *
 */
public class AnalysisWriter extends WriterAbst {

	private ShardSplitTaskEntity splitTaskEntity;

	private ShardingConfig mainShardingConfig;

	/**
	 * Rows whose shard index is not above this value are skipped. The constructor supplies the
	 * starting value, and each batch resets it to -1, so later batches keep any index above -1.
	 */
	private long lastIndex;

	private AbstractShardingStrategy mainShardingStrategy;

	private FilterType[] fts;

	private DBRoute route;

	private TableManager tm = XDBConfig.getTableManager();

	private int loop = 0;

	/**
	 * 数据写入器
	 *
	 * @param splitTaskEntity
	 * @param configuration
	 * @param progress
	 * @param lastIndex
	 */
	public AnalysisWriter(ShardSplitTaskEntity splitTaskEntity, Configuration configuration, IChildProgress progress, long lastIndex) {
		super(configuration, progress);

		this.splitTaskEntity = splitTaskEntity;
		this.lastIndex = lastIndex;
		mainShardingConfig = configuration.getMainShardingConfig();

		this.mainShardingStrategy = (AbstractShardingStrategy) mainShardingConfig.getShardingStrategy();
		// One filter type per sharding field, each set to eq, so the strategy treats every row's
		// column values as exact matches.
		this.fts = new FilterType[mainShardingConfig.getShardingFields().length];
		// 只用等于
		for (int i = 0; i < mainShardingConfig.getShardingFields().length; i++) {
			this.fts[i] = FilterType.eq;
		}

		this.route = configuration.getRoute();
	}

	/**
	 * 批量插入数据
	 *
	 * @param writerBuffer
	 */
	@Override
	public void doBatchInsert(List<RowRecord> writerBuffer) throws SQLException {
		Object fromPK = writerBuffer.get(0).getPk();
		Object toPk = writerBuffer.get(writerBuffer.size() - 1).getPk();
		int bufferSize = writerBuffer.size();
		progress.setProgressDesc_1(BosRes.get("bos-xdb-manager", "AnalysisWriter_0",
				"Header shard analysis: remark={0}, fromPK={1}, toPK={2}, pks={3}", new Object[]{splitTaskEntity.getRemark(), fromPK, toPk, bufferSize}));
		// A TreeMap keeps shard indexes in ascending order, so the last setMovingShardingIndex
		// call in a batch holds the batch's highest index.
		Map<Long, List<Object[]>> shardingIndexMap = new TreeMap<>();
		for (RowRecord rowRecord : writerBuffer) {
			shardingIndexMap(rowRecord, shardingIndexMap);
		}

		shardingIndexMapInsert(shardingIndexMap);

		// 重做删除只在前几个批次执行
		if (progress.isNeedDel()) {
			loop += 1;
			// The counter only grows while needDel is true, and it is checked after the insert.
			// Batches 1 to 4 therefore run with deletion, and the fourth batch then clears the
			// flag.
			if (loop > 3) {
				progress.setNeedDel(false);
			}
		}

		// The next batch no longer filters out lower shard indexes, and the stored moving index
		// becomes -1 once the whole batch is written.
		lastIndex = -1L;
		progress.setMovingShardingIndex(lastIndex);
		// 完整批次，才继续移动下去
		progress.setToPk(toPk);
		progress.setExecSql(null);

		progress.store(false);
	}


	/**
	 * 映射主分片序号与pk的关系
	 * @param rowRecord
	 * @param shardingIndexMap
	 */
	private void shardingIndexMap(RowRecord rowRecord, Map<Long, List<Object[]>> shardingIndexMap) {
		// The strategy returns an array of indexes, and only the first is used as this row's main
		// shard.
		long index = mainShardingStrategy.shardingIndex(fts, rowRecord.getColumns())[0];
		if (index > lastIndex) {
			List<Object[]> list = shardingIndexMap.computeIfAbsent(index,
					k -> new ArrayList<>());
			list.add(new Object[]{rowRecord.getPk()});
		}
	}

	/**
	 * 数据写入
	 *
	 * @param shardingIndexMap
	 */
	public void shardingIndexMapInsert(Map<Long, List<Object[]>> shardingIndexMap) throws SQLException {
		Iterator<Map.Entry<Long, List<Object[]>>> iterator = shardingIndexMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Long, List<Object[]>> entry = iterator.next();
			long shardingIndex = entry.getKey();
			List<Object[]> pks = entry.getValue();
			// 指定片的 记录当前页数据pk开头和结尾
			Object fromPK = pks.get(0)[0];
			Object toPk = pks.get(pks.size() - 1)[0];
			//转存和镜像表创建
			insertProgressTbAndPks(shardingIndex, pks);
			//主表最新index
			progress.setMovingShardingIndex(shardingIndex);
			progress.setProgressDesc_2(BosRes.get("bos-xdb-manager", "AnalysisWriter_1",
					"Intermediate table data generation: index={0}, fromPK={1}, toPK={2}, pks={3}", new Object[]{shardingIndex, fromPK, toPk, pks.size()}));

			// 记录 totalSize
			ProgressUtil.incrToTalRecord(splitTaskEntity,entry.getKey(),entry.getValue().size(), progress);
		}
	}

	/**
	 * 创建转存表（镜像表），进度表，并写入pk
	 * @param shardingIndex
	 * @param pks
	 */
	public void insertProgressTbAndPks(long shardingIndex, List<Object[]> pks) throws SQLException {

		if (pks.isEmpty()) {
			return;
		}

		TableName mainTN = TableName.of(mainShardingConfig.getTable());
		String mainMvShardingTable = mainTN.getMovingTable(shardingIndex);
		String mainShardingTable = mainTN.getShardingTable(shardingIndex);

		// The progress entry is created only together with a new moving table, so an existing
		// table keeps its progress row and gets only new keys.
		if (!tm.existTable(mainMvShardingTable)) {
			// 创建mv转存表
			tm.createMovingTable(mainMvShardingTable, shardingIndex, ActionUtil.getPkTypeEnum(splitTaskEntity.getEntitynumber()));
			//  创建进度表
			ProgressUtil.insertProgressTable(splitTaskEntity, mainShardingTable, shardingIndex, 0L);
		}

		insertPKs(mainMvShardingTable, pks);
	}

	/*
	 * 分页插入pk数据
	 */
	private void insertPKs(String mainMvShardingTable, List<Object[]> pks) {

		// 重做时，先删除数据
		if (DBType.mysql != dbType && progress.isNeedDel()) {
			// On a redo, keys already in the moving table are deleted by fid first, so the plain
			// insert below does not duplicate them. MySQL skips this step because it uses replace.
			deleteDuplicate(route, mainMvShardingTable, "fid", pks.stream().map(iter -> {
				return (iter[0]);
			}).collect(Collectors.toList()));
		}

		StringBuilder sql = new StringBuilder();
		// On MySQL, replace overwrites rows with the same key, which makes re-inserting keys
		// harmless there.
		sql.append(DBType.mysql == dbType ? "replace " : "insert ");
		sql.append(" into ");
		sql.append(mainMvShardingTable);
		sql.append("(fid) values(?)");

		// Each page goes out as one batch statement, which limits the number of parameters per
		// call.
		List<List> splitList = splitArrayList(pks);
		for (List range : splitList) {
			//批量插入数据
			DB.executeBatch(route,
					ActionUtil.wrapSQL(sql.toString(), true, true), range);
		}
	}

	/*
	 * 拆分区间: 对大数组进行拆分, 超过DATA_INSERT_PAGE_SIZE分组
	 */
	private List<List> splitArrayList(List<Object[]> pks) {
		List<List> ranges = new ArrayList<>(10);
		int pageSize = XDBManagerConstant.DATA_INSERT_PAGE_SIZE;
		if (pks.size() <= pageSize) {
			// 记录当前页的起始和结束
			ranges.add(pks);
		} else {
			int total = pks.size();
			int i = 0;
			int fromIndex, toIndex;
			// With a page size of 1000 and 2500 keys, the pages cover keys 0–999, 1000–1999 and
			// 2000–2499. The loop stops when toIndex reaches total-1. The pages are subList views
			// over pks.
			do {
				fromIndex = i;
				i += pageSize;
				toIndex = Math.min(i, total) - 1;
				List<Object[]> range = pks.subList(fromIndex, toIndex + 1);
				// 记录当前页的起始和结束
				ranges.add(range);
			} while (toIndex != total - 1);
		}
		return ranges;
	}
}
