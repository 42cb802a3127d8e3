/*
 * Copies buffered rows of one shard table into the table of the same name on the target route and,
 * for the main table, also fills the target's fast index table. The constructor builds both insert
 * statements once, as replace into on MySQL and insert into otherwise. For each batch,
 * doBatchInsert first deletes the batch's key range on a non-MySQL target when the progress asks
 * for retry cleanup. It then inserts the rows and the index rows, and saves the last key and the
 * moved count to the progress.
 */
package kd.bos.xdb.task.service.archivemove.writer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.IChildProgress;
import kd.bos.xdb.task.progress.ProgressUtil;
import kd.bos.xdb.task.service.archivemove.work.ArchiveSqlInfo;
import kd.bos.xdb.taskgroup.WriterAbst;
import kd.bos.xdb.transport.record.RowRecord;

/**
 * 分片归档迁移写入：将源路由分表的数据写入目标路由的同名分表，主表同时写入目标路由的快速索引表
 */
public class ArchiveMoveWriter extends WriterAbst {
	private final ShardProgressEntity progressEntity;
	private final DBRoute targetRoute;
	/**
	 * True only for MySQL, where replace into overwrites rows left by an earlier attempt; for that
	 * reason doBatchInsert skips the pre-delete in this case.
	 */
	private final boolean isReplace;
	private final String pkField;
	private final String shardTable;
	private final long shardingIndex;
	// 分表字段数，读取的记录中前columnCount个值为分表字段
	private final int columnCount;
	private final String insertSql;
	// 快速索引表，非主表或不使用索引表时为null
	private final String pkTable;
	// 快速索引表的索引字段及其在记录中的位置
	private final List<String> indexFields = new ArrayList<>();
	private final List<Integer> indexPositions = new ArrayList<>();
	private final String pkInsertSql;
	// 循环计数器，补偿删除执行数次后不再检查
	private int loop = 0;

	public ArchiveMoveWriter(ShardProgressEntity progressEntity, Configuration configuration, String pkField,
			ArchiveSqlInfo archiveSqlInfo, IChildProgress progress) {
		super(configuration, progress);
		this.progressEntity = progressEntity;
		this.targetRoute = DBRoute.of(progressEntity.getTargetRoute());
		this.isReplace = DBType.mysql == dbType;
		this.pkField = pkField;
		this.shardTable = progressEntity.getShardTable();
		this.shardingIndex = progressEntity.getShardIndex();
		String columns = archiveSqlInfo.getColumns();
		this.columnCount = columns.split(",").length;
		this.insertSql = ActionUtil.wrapSQL(getInsertSql(shardTable, columns, columnCount), true, true);

		Map<String, Integer> indexMap = archiveSqlInfo.getIndexMap();
		// Without an index map, or with the pk index off, pkTable and pkInsertSql stay null, which
		// turns off both the index insert and the index cleanup.
		if (indexMap != null && configuration.getMainShardingConfig().isIndexPK()) {
			this.pkTable = TableName.of(configuration.getMainTable()).getPKTable();
			StringBuilder pkColumns = new StringBuilder("fpk,findex");
			for (Map.Entry<String, Integer> entry : indexMap.entrySet()) {
				// Entries with a null position are dropped from both lists and from the column
				// list; {fbillno=3, fdate=null} yields "fpk,findex,fbillno" and positions [3].
				if (entry.getValue() != null) {
					indexFields.add(entry.getKey());
					indexPositions.add(entry.getValue());
					pkColumns.append(',').append(entry.getKey());
				}
			}
			this.pkInsertSql = ActionUtil.wrapSQL(getInsertSql(pkTable, pkColumns.toString(), indexFields.size() + 2),
					true, true);
		} else {
			this.pkTable = null;
			this.pkInsertSql = null;
		}
	}

	@Override
	protected void doBatchInsert(List<RowRecord> writerBuffer) throws Exception {
		// The first and last keys form the inclusive range used for cleanup and for the saved
		// toPk, which covers the batch only if the buffer is in key order; an empty buffer throws
		// here.
		Object fromPK = writerBuffer.get(0).getPk();
		Object toPK = writerBuffer.get(writerBuffer.size() - 1).getPk();
		int bufferSize = writerBuffer.size();
		StringBuilder sql = new StringBuilder();

		// 1、非replace写入时，重试前先清理目标库中已写入的数据
		if (!isReplace && progress.isNeedDel()) {
			// After a retry the target may already hold part of this range, and a plain insert
			// would then fail on duplicate keys, so the range is removed first.
			sql.append("delete from ").append(shardTable).append(" where ").append(pkField).append(" >= ? and ")
					.append(pkField).append(" <= ?");
			DB.execute(targetRoute, ActionUtil.wrapSQL(sql.toString(), true, true), new Object[] { fromPK, toPK });
			if (pkTable != null) {
				sql.setLength(0);
				sql.append("delete from ").append(pkTable).append(" where findex=? and fpk>=? and fpk<=?");
				// Caps how many writers delete from the index table at once; finally releases it
				// even if the delete throws.
				Semaphore sp = progress.getParentSp().getDeletePKSemaphore();
				sp.acquire();
				try {
					DB.execute(targetRoute, ActionUtil.wrapSQL(sql.toString(), true, true),
							new Object[] { shardingIndex, fromPK, toPK });
				} finally {
					sp.release();
				}
			}
			progress.setProgressDesc_2(BosRes.get("bos-xdb-manager", "ArchiveMoveWriter_0",
					"Sharding archive migration exception recovery and clearing of exception data, targetRoute: {0}, shardingTable: {1}, fromPK={2}, toPK={3}, size={4}",
					progressEntity.getTargetRoute(), shardTable, fromPK, toPK, bufferSize));
			progress.setExecSql(sql.toString());
			progress.store();
		}

		// 2、分表数据写入目标库
		progress.setProgressDesc_2(BosRes.get("bos-xdb-manager", "ArchiveMoveWriter_1",
				"Sharding archive migration, targetRoute: {0}, shardingTable: {1}, fromPK={2}, toPK={3}, size={4}",
				progressEntity.getTargetRoute(), shardTable, fromPK, toPK, bufferSize));
		progress.setExecSql(insertSql);
		progress.store();// 写入前先保存当前范围
		List<Object[]> rowValuesList = new ArrayList<>(bufferSize);
		for (RowRecord record : writerBuffer) {
			Object[] row = record.getColumns();
			Object[] values = new Object[columnCount];
			// Only the first columnCount values belong to the shard table; any later values are
			// extra index columns read for the index rows.
			System.arraycopy(row, 0, values, 0, columnCount);
			rowValuesList.add(values);
		}
		DB.executeBatch(targetRoute, insertSql, rowValuesList);

		// 3、主表写入目标库的快速索引表
		if (pkTable != null) {
			List<Object[]> pkValuesList = new ArrayList<>(bufferSize);
			for (RowRecord record : writerBuffer) {
				Object[] row = record.getColumns();
				Object[] values = new Object[indexPositions.size() + 2];
				values[0] = record.getPk();
				values[1] = shardingIndex;
				for (int i = 0; i < indexPositions.size(); i++) {
					values[i + 2] = row[indexPositions.get(i)];
				}
				pkValuesList.add(values);
			}
			progress.setExecSql(pkInsertSql);
			DB.executeBatch(targetRoute, pkInsertSql, pkValuesList);
		}

		// 4、重试清理超过3批后不再检查重复数据
		if (progress.isNeedDel()) {
			// Counts every batch written while needDel is set: batches 1 to 3 keep it, the 4th
			// makes loop 4 > 3 and clears it, so later batches skip cleanup.
			loop++;
			if (loop > 3) {
				progress.setNeedDel(false);
			}
		}

		// Reached only after every insert has succeeded, so a failed batch leaves the saved toPk
		// where it was.
		progress.setToPk(toPK);
		progress.setExecSql(null);
		ProgressUtil.incrMoveRecordAndStore(progressEntity, shardTable, bufferSize, progress);// 移动进度记录
	}

	/**
	 * Example: table t, columns "a,b" and n 2 give "insert into t (a,b) values (?,?)"; n must
	 * equal the number of columns.
	 */
	private String getInsertSql(String table, String columns, int n) {
		StringBuilder sql = new StringBuilder();
		sql.append(isReplace ? "replace into " : "insert into ").append(table);
		sql.append(" (").append(columns).append(") values (");
		for (int i = 0; i < n; i++) {
			sql.append('?');
			if (i != n - 1) {
				sql.append(',');
			}
		}
		sql.append(')');
		return sql.toString();
	}
}
