/*
 * Runs one writer task on its own thread. It passes the RecordReceiver to Writer.startWrite inside
 * the route's DB context, then marks the AbstractRunner outcome as paused, succeeded or failed.
 * setRecordReceiver must be called before run, and shutDown stops that same receiver.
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
import kd.bos.xdb.taskgroup.Writer;
import kd.bos.xdb.transport.exchanger.RecordReceiver;

public class WriterRunner extends AbstractRunner implements Runnable  {
    /** 写端路由信息 */
    private DBRoute route;
    
    /** 写端对应的任务信息 */
    private Writer taskWriter;

    /** 读端通道 */
    private RecordReceiver recordReceiver;

    public WriterRunner(Writer writer, DBRoute route) {
        this.taskWriter = writer;
        this.route = route;
    }

    public void setRecordReceiver(RecordReceiver recordReceiver) {
        this.recordReceiver = recordReceiver;
    }

    @Override
    public void run() {
        // These four per-thread contexts close in reverse order when the write ends, whether it
        // returns or throws.
        try (XDBExternal xdbe = XDBExternal.notSupportedAlways("xdb.ReaderRunner");
             Cache cache = CacheContext.get().createExecutorCache();
             DBAnyRWContext rwContext = DBShardingRuntime.get().setupThreadDBAnyRWContext();
             ShardingContext ctx = ShardingContext.create();) {
            // Statements issued in this sharding context are treated as inserts.
            ctx.setStatementType(StatementType.insert);
            // A true result from startWrite means the writer stopped at a pause marker rather than
            // at the end of the data.
            boolean isPaused = DB.__call(true, () -> {
                return DB.__setupExtContextForUsingXdbTableManager(route, false, () -> {
                    return taskWriter.startWrite(recordReceiver);
                });
            });
            if (isPaused) {
                super.markPaused();
            } else {
                super.markSuccsess();
            }
        } catch (Throwable e) {
            // Any Throwable, including one thrown while opening the contexts, is recorded as a
            // failure and does not escape the thread.
            super.markFailed(e);
        }
    }

    @Override
    protected void shutDown() {
        this.recordReceiver.shutDown();
    }
}
