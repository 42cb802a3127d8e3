/*
 * Base writer that drains a receiver into batches and passes each batch to a subclass insert. It
 * also provides helpers for a primary-key existence check and chunked deletes. startWrite loops
 * until the receiver returns null or the sharding runtime reports the main table's task as
 * interrupted. Pause markers are skipped but remembered. Every full batch and the final partial
 * batch are inserted inside a DtsExcludeSyncContext. The returned flag tells the caller whether
 * any pause marker was seen.
 */
package kd.bos.xdb.taskgroup;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.sharding.ShardTaskRuntime;
import kd.bos.orm.datasync.DtsExcludeSyncContext;
import kd.bos.xdb.XDBManagerConstant;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.IChildProgress;
import kd.bos.xdb.transport.exchanger.RecordReceiver;
import kd.bos.xdb.transport.record.PausedRecord;
import kd.bos.xdb.transport.record.Record;
import kd.bos.xdb.transport.record.RowRecord;

public abstract class WriterAbst implements Writer {

	protected Configuration configuration;

	protected IChildProgress progress;

	protected int bufferSize;

	protected DBType dbType;

	public WriterAbst(Configuration configuration, IChildProgress progress) {
		this.configuration = configuration;
		this.progress = progress;
		// This is the default batch size. setBufferSize replaces it, and the new value is read on
		// each loop iteration.
		this.bufferSize = XDBManagerConstant.INSERT_PAGE_SIZE;
		this.dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
	}

	@Override
	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	@Override
	public boolean startWrite(RecordReceiver recordReceiver) throws Exception {
		boolean isPaused = false;
		List<RowRecord> writerBuffer = new ArrayList<>(this.bufferSize);
		Record record;
		// getFromReader runs before the interrupt check. A record taken just as the task is
		// interrupted is therefore dropped without being inserted.
		while ((record = recordReceiver.getFromReader()) != null
				&& !ShardTaskRuntime.get().isTaskInterrupted(configuration.getMainTable())) {
			// A pause marker is not written. The loop keeps draining until the receiver returns
			// null.
			if (record instanceof PausedRecord) {
				isPaused = true;
				continue;
			}

			writerBuffer.add((RowRecord) record);
			// With a bufferSize of zero or less, this test is true after every add, so each record
			// is inserted alone.
			if (writerBuffer.size() >= this.bufferSize) {
				try (DtsExcludeSyncContext context = DtsExcludeSyncContext.create()) {
					doBatchInsert(writerBuffer);
				}
				// If doBatchInsert throws, the exception leaves startWrite and the buffered rows
				// are not retried.
				writerBuffer.clear();
			}
		}
		// This flushes the tail. For example, 2500 records with a size of 1000 give two batches in
		// the loop and 500 rows here.
		if (!writerBuffer.isEmpty()) {
			try (DtsExcludeSyncContext context = DtsExcludeSyncContext.create()) {
				doBatchInsert(writerBuffer);
			}
			writerBuffer.clear();
		}

		return isPaused;
	}

	protected abstract void doBatchInsert(List<RowRecord> writerBuffer) throws Exception;

	/**
	 * Only the key value is bound as a parameter; the table and column names are concatenated into
	 * the SQL. The result is true when the query returns at least one row.
	 */
	protected boolean existsPK(DBRoute route, String targetTableName, String primaryKeyColumnName, Object pkValue) {
		String sql = "select 1 from " + targetTableName + " where " + primaryKeyColumnName + "=?";
		sql = ActionUtil.wrapSQL(sql, true, true);
		return DB.query(route, sql, new Object[] { pkValue }, rs -> {
			return rs.next();
		});
	}

	protected void deleteDuplicate(DBRoute route, String targetTableName, String primaryKeyColumnName,
			List<Object> pks) {
		// Each chunk becomes a separate delete statement. An empty pks list yields one empty
		// chunk.
		List<List> pksList = splitList(pks);
		for (List pkValueList : pksList) {
			SqlBuilder delSqlBuilder = new SqlBuilder();
			delSqlBuilder.append("/*dialect*/");
			delSqlBuilder.append("/*XDB:NO_SHARDING*/");
			delSqlBuilder.append("delete from ");
			delSqlBuilder.append(targetTableName);
			delSqlBuilder.append(" where ");
			delSqlBuilder.appendIn(primaryKeyColumnName, pkValueList);

			ActionUtil.wrapSqlBuilderExecute(route, delSqlBuilder);
		}
	}

	/**
	 * With a page size of 500, 1200 ids become the slices 0–499, 500–999 and 1000–1199. These
	 * slices are subList views backed by src, so src must not be structurally changed while they
	 * are in use.
	 */
	protected List<List> splitList(List<Object> src) {
		List<List> out = new ArrayList<>(10);
		int deletePageSize = XDBManagerConstant.DELETE_PAGE_SIZE;
		if (src.size() <= deletePageSize) {
			out.add(src);
		} else {
			int totalNum = src.size();
			int nextStartIndex = 0;
			int startIndex;
			int endIndex;
			do {
				startIndex = nextStartIndex;
				nextStartIndex = startIndex + deletePageSize;
				endIndex = Math.min(nextStartIndex, totalNum) - 1;

				List subList = src.subList(startIndex, endIndex + 1);
				out.add(subList);
			} while (endIndex != totalNum - 1);
		}

		return out;
	}
}
