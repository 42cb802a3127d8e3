/*
 * Counts the rows of one shard table on a given route and returns that count labelled with the
 * shard table and its original table name. It is a Callable, so it can run on a thread pool.
 */
package kd.bos.xdb.service.calc;

import java.util.concurrent.Callable;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.sharding.DBShardingRuntime;
import kd.bos.db.sharding.tablerw.DBAnyRWContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public class CountShardingTableCall implements Callable<CountTableCall> {

    private static final String SELECT_COUNT_PREFIX = "select count(*) from ";

    private DBRoute route;

    private String originalName;

    private String shardTable;

    public CountShardingTableCall(DBRoute route, String table, String originalName) {
        this.route = route;
        this.shardTable = table;
        this.originalName = originalName;
    }

    @Override
    public CountTableCall call() throws Exception {
        // The worker thread keeps this name after the call returns.
        Thread.currentThread().setName("XDB-CountTable-" + shardTable);

        long count = 0;
        // The count runs in its own new transaction and any-read/write context, and both are
        // closed before the result object is built.
        try (TXHandle txHandle = TX.requiresNew();
                DBAnyRWContext rwCtx = DBShardingRuntime.get().setupThreadDBAnyRWContext()) {
            count = DB.query(route, SELECT_COUNT_PREFIX + shardTable, rs -> {
                rs.next();
                return rs.getLong(1);
            });
        }

        CountTableCall ct = new CountTableCall();
        ct.setCount(count);
        ct.setShardTable(shardTable);
        ct.setOriginalName(originalName);
        return ct;
    }
}
