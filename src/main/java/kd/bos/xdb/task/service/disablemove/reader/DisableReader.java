/*
 * Walks a sharding table on the configured route in ascending key order, one page of PAGE_SIZE
 * keys at a time, and sends each key to the writer as a RowRecord that carries only the key.
 * Reading starts after lastPk, and interrupt and pause checks run before each page.
 */
package kd.bos.xdb.task.service.disablemove.reader;

import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.sharding.ShardTaskRuntime;
import kd.bos.xdb.XDBManagerConstant;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.taskgroup.Reader;
import kd.bos.xdb.transport.exchanger.RecordSender;
import kd.bos.xdb.transport.record.RowRecord;

public class DisableReader implements Reader {

	private Configuration configuration;

	private String shardingTable;

	private String pkField;

	private Object lastPk;

	public DisableReader(Configuration configuration, String shardingTable, String pkField, Object lastPk) {
		this.configuration = configuration;
		this.shardingTable = shardingTable;
		this.pkField = pkField;
		this.lastPk = lastPk;
	}

	@Override
	public boolean startRead(RecordSender recordSender) {
		DBRoute route = this.configuration.getRoute();

		Object fromPK = this.lastPk;

		do {
			if (ShardTaskRuntime.get().isTaskInterrupted(this.configuration.getMainTable())) {
				return false;
			}
			if (ShardTaskRuntime.get().isTaskPaused(this.configuration.getMainTable())) {
				return true;
			}

			StringBuilder sql = new StringBuilder(128);
			sql.append("select top ").append(XDBManagerConstant.PAGE_SIZE).append(" ").append(this.pkField);
			sql.append(" from ").append(this.shardingTable);
			Object[] params = null;
			// A null lastPk starts from the smallest key; later pages use the last key sent, and
			// the strict > keeps it from repeating.
			if (fromPK != null) {
				params = new Object[1];
				params[0] = fromPK;
				sql.append(" where ").append(this.pkField).append(" > ?");
			}
			sql.append(" order by ").append(this.pkField).append(" asc ");

			String wrappedSql = ActionUtil.wrapSQL(sql.toString(), false,true);
			int finalSize;
			final AtomicInteger readCount = new AtomicInteger();
			try(DataSet dataSet = DB.queryDataSet("DisableReader", route, wrappedSql, params);){
				for (Row row : dataSet) {
					RowRecord rowRecord = new RowRecord(1);
					fromPK = row.get(0);
					rowRecord.setPk(fromPK);
					recordSender.sendToWriter(rowRecord);
					readCount.getAndIncrement();
				}
			}
			finalSize=readCount.get();

			// A short page ends the loop, e.g. 37 keys under a limit of 100 means the table is
			// done, while a full page queries again from the last key.
			if (finalSize < XDBManagerConstant.PAGE_SIZE) {
				break;
			}
		} while (true);

		return false;
	}
}
