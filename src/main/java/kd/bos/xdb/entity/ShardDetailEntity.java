/*
 * Mutable bean describing one sharded table: the entity it serves, a db route key and table name,
 * shard and index settings each held as a properties string and a field string, an optional parent
 * table with join and parent fields, a level and timestamps. Every value is a plain field with a
 * getter and setter and no validation, so callers may set and read them in any order.
 */
package kd.bos.xdb.entity;

import java.util.Date;

/**
 * 分表的实体
 * 
 */
public class ShardDetailEntity {
    /**
     * Primitive long, so an id that was never set reads as 0 rather than null.
     */
    private long id;
    private String name;
    private String entitynumber;
    private String dbRouteKey;
    private String tablename;
    /**
     * Shard properties and shard field are stored independently; no setter keeps the two
     * consistent.
     */
    private String shardproperties;
    private String shardfield;
    /**
     * Index properties and index field likewise are separate strings with no link enforced here.
     */
    private String indexproperties;
    private String indexfield;
    /**
     * Parent table, join field and parent field are separate strings; this class does not require
     * them to be set together.
     */
    private String parenttable;
    private String joinfield;
    private String parentfield;
    private String atrribute;
    /**
     * Primitive int, so an unset level reads as 0.
     */
    private int level;
    /**
     * Timestamps are only stored; nothing in this class fills or updates them.
     */
    private Date createtime;
    private Date updatetime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEntitynumber() {
        return entitynumber;
    }

    public void setEntitynumber(String entitynumber) {
        this.entitynumber = entitynumber;
    }

    public String getDbRouteKey() {
        return dbRouteKey;
    }

    public void setDbRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    public String getTablename() {
        return tablename;
    }

    public void setTablename(String tablename) {
        this.tablename = tablename;
    }

    public String getShardproperties() {
        return shardproperties;
    }

    public void setShardproperties(String shardproperties) {
        this.shardproperties = shardproperties;
    }

    public String getShardfield() {
        return shardfield;
    }

    public void setShardfield(String shardfield) {
        this.shardfield = shardfield;
    }

    public String getIndexproperties() {
        return indexproperties;
    }

    public void setIndexproperties(String indexproperties) {
        this.indexproperties = indexproperties;
    }

    public String getIndexfield() {
        return indexfield;
    }

    public void setIndexfield(String indexfield) {
        this.indexfield = indexfield;
    }

    public String getParenttable() {
        return parenttable;
    }

    public void setParenttable(String parenttable) {
        this.parenttable = parenttable;
    }

    public String getJoinfield() {
        return joinfield;
    }

    public void setJoinfield(String joinfield) {
        this.joinfield = joinfield;
    }

    public String getParentfield() {
        return parentfield;
    }

    public void setParentfield(String parentfield) {
        this.parentfield = parentfield;
    }

    public String getAtrribute() {
        return atrribute;
    }

    public void setAtrribute(String atrribute) {
        this.atrribute = atrribute;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public Date getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(Date updatetime) {
        this.updatetime = updatetime;
    }

}
