/*
 * Runs an IWork on a renamed thread inside nested scopes: an XDB external context, an executor
 * cache, a thread read-write context and a ShardingContext set to insert statements. It then calls
 * doWork through DB.__call inside the table-manager context for the route. The work's boolean is
 * returned, and checked exceptions are rethrown unchecked.
 */
package kd.bos.xdb.task.service.disablemove.work;

import java.util.concurrent.Callable;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.sharding.DBShardingRuntime;
import kd.bos.db.sharding.tablerw.DBAnyRWContext;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.cache.Cache;
import kd.bos.xdb.cache.CacheContext;
import kd.bos.xdb.engine.ShardingContext;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.sql.StatementType;
import kd.bos.xdb.task.service.IWork;

/**
 * 禁用迁移执行器
 */
public class DisableMoveWorkRunner implements Callable {

    private IWork work;

    private DBRoute route;

    private ShardProgressEntity shardProgressEntity;

    public DisableMoveWorkRunner(IWork work, DBRoute route, ShardProgressEntity shardProgressEntity) {
        this.work = work;
        this.route = route;
        this.shardProgressEntity = shardProgressEntity;
    }

    @Override
    public Object call() throws Exception {
        // The thread keeps this name after call returns, because it is never restored.
        Thread.currentThread().setName("XDB-DisableMoveWorkRunner-" + shardProgressEntity.getEntitynumber() + "-" + shardProgressEntity.getShardTable());

        try (XDBExternal xdbe = XDBExternal.notSupportedAlways("xdb.DisableMoveWorkRunner")) {
            try (Cache executorCache = CacheContext.get().createExecutorCache()) {
                try (DBAnyRWContext dbAnyRWContext = DBShardingRuntime.get().setupThreadDBAnyRWContext()) {
                    try (ShardingContext ctx = ShardingContext.create()) {
                        ctx.setStatementType(StatementType.insert);
                        return DB.__call(true, () -> DB.__setupExtContextForUsingXdbTableManager(route, false, ()-> work.doWork()));
                    }
                }
            }
        } catch (Exception e) {
            // Wraps anything raised by the scopes or the work as an unchecked exception.
            throw ExceptionUtil.asRuntimeException(e);
        }
    }
}
