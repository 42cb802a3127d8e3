/*
 * Runs a Reader inside XDB, cache, read/write and sharding contexts. When reading returns, it
 * pauses or terminates the sender according to the reader's result. Any throwable, including one
 * raised while opening a context, is recorded as a failure on the shared Communication instead of
 * escaping the thread.
 */
package kd.bos.xdb.taskgroup.runner;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.sharding.DBShardingRuntime;
import kd.bos.db.sharding.tablerw.DBAnyRWContext;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.cache.Cache;
import kd.bos.xdb.cache.CacheContext;
import kd.bos.xdb.engine.ShardingContext;
import kd.bos.xdb.sharding.sql.StatementType;
import kd.bos.xdb.taskgroup.Reader;
import kd.bos.xdb.transport.exchanger.RecordSender;

public class ReaderRunner extends AbstractRunner implements Runnable {

	private DBRoute route;
	private Reader taskReader;
	private RecordSender recordSender;

	public ReaderRunner(Reader reader, DBRoute route) {
		this.taskReader = reader;
		this.route = route;
	}

	public void setRecordSender(RecordSender recordSender) {
		this.recordSender = recordSender;
	}

	@Override
	public void run() {
		// The try-with-resources closes these four contexts in reverse order when run ends,
		// whether it succeeds or fails.
		try (XDBExternal xdbe = XDBExternal.notSupportedAlways("xdb.ReaderRunner");
				Cache cc = CacheContext.get().createExecutorCache();
				DBAnyRWContext dbAnyRWContext = DBShardingRuntime.get().setupThreadDBAnyRWContext();
				ShardingContext ctx = ShardingContext.create()) {

			ctx.setStatementType(StatementType.insert);

			boolean isPaused = DB.__call(true, () -> {
				return DB.__setupExtContextForUsingXdbTableManager(this.route, false, () -> {
					return taskReader.startRead(recordSender);
				});
			});

			// The sender is closed in one of two ways, matching the flag that startRead returned.
			if (isPaused) {
				this.recordSender.pause();
			} else {
				this.recordSender.terminate();
			}
		} catch (Throwable e) {
			super.markFailed(e);
		}
	}

	@Override
	protected void shutDown() {
		recordSender.shutDown();
	}
}
