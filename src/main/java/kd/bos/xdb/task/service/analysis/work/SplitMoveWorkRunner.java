/*
 * A Callable that runs one IWork on a pool thread inside the database contexts the work relies on,
 * and names the thread after the entity number and split remark. It layers an always-not-supported
 * XDBExternal, an executor cache, a thread any-RW context and a sharding context typed as insert.
 * It then calls the work through DB.__call with the external context set up for the route. Checked
 * exceptions are rethrown as runtime exceptions.
 */
package kd.bos.xdb.task.service.analysis.work;

import java.util.concurrent.Callable;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.sharding.DBShardingRuntime;
import kd.bos.db.sharding.tablerw.DBAnyRWContext;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.cache.Cache;
import kd.bos.xdb.cache.CacheContext;
import kd.bos.xdb.engine.ShardingContext;
import kd.bos.xdb.entity.ShardSplitTaskEntity;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.sql.StatementType;
import kd.bos.xdb.task.service.IWork;

public class SplitMoveWorkRunner  implements Callable {

    private IWork work;
    private DBRoute route;
    private ShardSplitTaskEntity splitTaskEntity;

    public SplitMoveWorkRunner( IWork work, DBRoute route, ShardSplitTaskEntity splitTaskEntity) {
        this.work = work;
        this.route = route;
        this.splitTaskEntity = splitTaskEntity;
    }

    @Override
    public Object call() throws Exception {
        // The name stays on the thread after the call ends, since it is never reset.
        Thread.currentThread().setName("XDB-SplitMoveWorkRunner-"+splitTaskEntity.getEntitynumber()+"-"+splitTaskEntity.getRemark());
        try (XDBExternal xdbe = XDBExternal.notSupportedAlways("xdb.SplitMoveWorkRunner");
             Cache cache = CacheContext.get().createExecutorCache()) {
            try (DBAnyRWContext ignored = DBShardingRuntime.get().setupThreadDBAnyRWContext();
                 ShardingContext ctx = ShardingContext.create()) {
                // Marks statements in this sharding context as inserts for the whole work run.
                ctx.setStatementType(StatementType.insert);
                return DB.__call(true, () -> DB.__setupExtContextForUsingXdbTableManager(route, false,
                        ()->work.doWork()));
            }
        }catch (Exception ex) {
            // Callers receive only unchecked exceptions from this callable.
            throw ExceptionUtil.asRuntimeException(ex);
        }
    }
}
