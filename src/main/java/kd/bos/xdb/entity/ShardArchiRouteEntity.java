/*
 * Mutable record of one shard archive route: the archive config and version it belongs to, entity
 * and archive field, original and shard table, original and target route, a detail status and two
 * timestamps. It is Comparable on index alone. Sorted collections therefore order routes by index
 * and ignore every other field.
 */
package kd.bos.xdb.entity;

import java.util.Date;

import kd.bos.xdb.enums.ShardArchiDetailStatusEnum;

public class ShardArchiRouteEntity implements Comparable<ShardArchiRouteEntity>{

    private long id;
    /**
     * Id of the archive config this route belongs to; no setter checks it.
     */
    private long archiConfigId;
    private long versioin;
    private String archivefield;
    private String entityNumber;
    /**
     * Sole sort key for compareTo; two routes with the same index compare as 0, so a sorted set
     * keeps only one of them.
     */
    private long index;
    private String originalTable;
    private String shardTable;
    private String originalRoute;
    private String targetRoute;
    /**
     * Object fields such as this status and the dates stay null until a setter is called.
     */
    private ShardArchiDetailStatusEnum detailStatusEnum;
    private Date createTime;
    private Date modifyTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getArchiConfigId() {
        return archiConfigId;
    }

    public void setArchiConfigId(long archiConfigId) {
        this.archiConfigId = archiConfigId;
    }

    public long getVersioin() {
        return versioin;
    }

    public void setVersioin(long versioin) {
        this.versioin = versioin;
    }

    public String getArchivefield() {
        return archivefield;
    }

    public void setArchivefield(String archivefield) {
        this.archivefield = archivefield;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public long getIndex() {
        return index;
    }

    public void setIndex(long index) {
        this.index = index;
    }

    public String getOriginalTable() {
        return originalTable;
    }

    public void setOriginalTable(String originalTable) {
        this.originalTable = originalTable;
    }

    public String getShardTable() {
        return shardTable;
    }

    public void setShardTable(String shardTable) {
        this.shardTable = shardTable;
    }

    public String getOriginalRoute() {
        return originalRoute;
    }

    public void setOriginalRoute(String originalRoute) {
        this.originalRoute = originalRoute;
    }

    public String getTargetRoute() {
        return targetRoute;
    }

    public void setTargetRoute(String targetRoute) {
        this.targetRoute = targetRoute;
    }

    public ShardArchiDetailStatusEnum getDetailStatusEnum() {
        return detailStatusEnum;
    }

    public void setDetailStatusEnum(ShardArchiDetailStatusEnum detailStatusEnum) {
        this.detailStatusEnum = detailStatusEnum;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    @Override
    public int compareTo(ShardArchiRouteEntity o) {
        // Ascending by index: index 3 against 5 gives -2, so 3 sorts first. The long difference is
        // cast to int, so this order holds only while indexes differ by less than the int range.
        return (int)(this.index - o.getIndex());
    }
}
