/*
 * Runs one IWork as a Callable on a worker thread, first naming the thread after the entity and
 * shard table. It opens the XDB, executor cache, read/write and sharding contexts around the work,
 * and closes them in reverse order afterwards. The work runs inside DB.__call within an ext
 * context set up for the given route. Its boolean result is returned, and any exception is
 * rethrown as a runtime exception.
 */
package kd.bos.xdb.task.service.indexmove.work;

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

public class IndexMoveWorkRunner implements Callable {

    private IWork work;
    private DBRoute route;
    private ShardProgressEntity shardProgressEntity;

    public IndexMoveWorkRunner(IWork work, DBRoute route, ShardProgressEntity shardProgressEntity) {
        this.work = work;
        this.route = route;
        this.shardProgressEntity = shardProgressEntity;
    }

    @Override
    public Object call() throws Exception {

        Thread.currentThread().setName("XDB-IndexMoveWorkRunner-" + shardProgressEntity.getEntitynumber() + "-" + shardProgressEntity.getShardTable());

        try (XDBExternal __oper = XDBExternal.notSupportedAlways("xdb.DisableMoveWorkRunner");
                Cache cache = CacheContext.get().createExecutorCache();
                DBAnyRWContext dbAnyRWContext = DBShardingRuntime.get().setupThreadDBAnyRWContext();
                ShardingContext shardingContext = ShardingContext.create();) {
            // The insert statement type stays set on the sharding context for the whole run of the
            // work.
            shardingContext.setStatementType(StatementType.insert);
            return DB.__call(true, () -> {
                return DB.__setupExtContextForUsingXdbTableManager(route, false, () -> {
                    return work.doWork();
                });
            });
        } catch (Exception e) {
            throw ExceptionUtil.asRuntimeException(e);
        }

    }
}
