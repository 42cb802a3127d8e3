/*
 * Mutable bean for one shard archive detail row: shard table, route and table type as plain
 * strings, with no checks in the setters.
 */
package kd.bos.xdb.entity;

public class ShardArchiKanbanDetailEntity {

    private String shardtable;
    private String route;
    private String tabletype;

    public String getShardtable() {
        return shardtable;
    }

    public void setShardtable(String shardtable) {
        this.shardtable = shardtable;
    }

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public String getTabletype() {
        return tabletype;
    }

    public void setTabletype(String tabletype) {
        this.tabletype = tabletype;
    }
}
