/*
 * Streams the primary keys of one shard's moving table to a writer, one page at a time. startRead
 * queries up to PAGE_SIZE fid values above the last key seen, in ascending order. It sends each
 * key through the RecordSender as a one-column RowRecord, and the last key sent becomes the lower
 * bound for the next page. The shard task runtime is checked before each page, so an interrupted
 * or paused task stops between pages, never partway through one.
 */
package kd.bos.xdb.task.service.enablemove.reader;

import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.sharding.ShardTaskRuntime;
import kd.bos.orm.ORM;
import kd.bos.xdb.XDBManagerConstant;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.taskgroup.Reader;
import kd.bos.xdb.transport.exchanger.RecordSender;
import kd.bos.xdb.transport.record.RowRecord;

public class DataMoveReader implements Reader {
	private Configuration configuration;
	private ShardProgressEntity progressEntity;
	/**
	 * Key to continue after; null starts from the first row. startRead advances only a local copy,
	 * so this field keeps its constructor value and a second call would restart from the same key.
	 */
	private Object lastPk;
	
	public DataMoveReader(ShardProgressEntity progressEntity,
		Configuration configuration, Object lastPk) {
		this.progressEntity = progressEntity;
		this.configuration = configuration;
		this.lastPk = lastPk;
	}
	
	@Override
	public boolean startRead(RecordSender recordSender) {
		String mainTable = configuration.getMainTable();
		TableName mainTN = TableName.of(mainTable);
		DBRoute route = configuration.getRoute();
		Object lastPk = this.lastPk;
		
		ORM.create().getDataEntityType(configuration.getMainShardingConfig().getName());
		
		String pkField = "fid";
		long shardingIndex = progressEntity.getShardIndex();
		final String movingTable = mainTN.getMovingTable(shardingIndex);
		
		do {
			if (ShardTaskRuntime.get().isTaskInterrupted(configuration.getMainTable())) {
				return false;
			}
			if (ShardTaskRuntime.get().isTaskPaused(configuration.getMainTable())) {
				// Pause returns true, while interruption and normal completion return false, so a
				// paused read can be told apart by its result.
				return true;
			}
			StringBuilder sql = new StringBuilder(128);
			sql.append("select top ").append(XDBManagerConstant.PAGE_SIZE).append(" ")
				.append(pkField);
			sql.append(" from ").append(movingTable);
			Object[] params = null;
			// Without a starting key the query has no where clause and reads from the smallest
			// fid.
			if (lastPk != null) {
				params = new Object[] { lastPk };
				sql.append(" where ").append(pkField).append(" > ?");
			}
			sql.append(" order by ").append(pkField).append(" asc ");
			String sqlText = ActionUtil.wrapSQL(sql.toString(), false, true);
			final AtomicInteger finalSize = new AtomicInteger();
			try (DataSet dataSet = DB.queryDataSet("DataMoveReader", route, sqlText, params)) {
				for (Row row : dataSet) {
					RowRecord rowRecord = new RowRecord(1);
					rowRecord.setPk(lastPk = row.get(0));
					recordSender.sendToWriter(rowRecord);
					finalSize.getAndIncrement();
				}
			}
			// A short page means the table is exhausted. With PAGE_SIZE 1000 and 2500 rows, the
			// pages hold 1000, 1000 and 500 rows, and the third ends the loop. With exactly 2000
			// rows, a third query returns 0 rows and ends it.
			if (finalSize.get() < XDBManagerConstant.PAGE_SIZE) {
				break;
			}
		} while (true);
		
		return false;
	}
}
