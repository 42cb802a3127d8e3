/*
 * Plain holder for one shard table's row count together with the shard table name and its original
 * table name; count stays 0 until it is set.
 */
package kd.bos.xdb.service.calc;

public class CountTableCall {

    private String originalName;

    private String shardTable;

    private long count;

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public String getShardTable() {
        return shardTable;
    }

    public void setShardTable(String shardTable) {
        this.shardTable = shardTable;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }
}
