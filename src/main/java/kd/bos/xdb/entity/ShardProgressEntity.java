/*
 * Mutable bean for the progress of moving one shard table of a task. It holds total and moved
 * record counts, a shard index, and the source and target routes. It also carries the status,
 * start and end times and statistics text shared with other task entities through ITaskEntity.
 */
package kd.bos.xdb.entity;

import java.util.Date;

import kd.bos.xdb.enums.ShardTaskStatusEnum;

public class ShardProgressEntity implements ITaskEntity {

    //原始参数
    private long id;
    private long taskid; //任务id
    private String entitynumber; //实体名称
    private String shardTable;
    /**
     * Together with shardMovingRecord this gives the moved share; for example, 250 moved of 1000
     * total is a quarter.
     */
    private long shardTotalRecord; //主数据总条数
    private long shardMovingRecord; //主数据迁移成功条数
    /**
     * A long, held separately from the table name; nothing in this class ties it to shardTable.
     */
    private long shardIndex;
    /**
     * The source and target routes are plain strings; this class does not check that they differ
     * or are set.
     */
    private String originalRoute;
    private String targetRoute;
    private Date createtime;
    private Date modifytime;

    //公共参数
    private ShardTaskStatusEnum taskstatus;
    private Date starttime;
    private Date endtime;
    private String progresssign; //任务统计信息

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Task id and entity number are the ITaskEntity accessors, so code working on the interface
     * can read them from this type and from the split task entity alike.
     */
    @Override
    public long getTaskid() {
        return taskid;
    }

    public void setTaskid(long taskid) {
        this.taskid = taskid;
    }

    @Override
    public String getEntitynumber() {
        return entitynumber;
    }

    public void setEntitynumber(String entitynumber) {
        this.entitynumber = entitynumber;
    }

    public String getShardTable() {
        return shardTable;
    }

    public void setShardTable(String shardTable) {
        this.shardTable = shardTable;
    }

    public long getShardTotalRecord() {
        return shardTotalRecord;
    }

    public void setShardTotalRecord(long shardTotalRecord) {
        this.shardTotalRecord = shardTotalRecord;
    }

    public long getShardMovingRecord() {
        return shardMovingRecord;
    }

    public void setShardMovingRecord(long shardMovingRecord) {
        this.shardMovingRecord = shardMovingRecord;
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

    public long getShardIndex() {
        return shardIndex;
    }

    public void setShardIndex(long shardIndex) {
        this.shardIndex = shardIndex;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public Date getModifytime() {
        return modifytime;
    }

    public void setModifytime(Date modifytime) {
        this.modifytime = modifytime;
    }

    public ShardTaskStatusEnum getTaskstatus() {
        return taskstatus;
    }

    public void setTaskstatus(ShardTaskStatusEnum taskstatus) {
        this.taskstatus = taskstatus;
    }

    public Date getStarttime() {
        return starttime;
    }

    public void setStarttime(Date starttime) {
        this.starttime = starttime;
    }

    public Date getEndtime() {
        return endtime;
    }

    public void setEndtime(Date endtime) {
        this.endtime = endtime;
    }

    public String getProgresssign() {
        return progresssign;
    }

    public void setProgresssign(String progresssign) {
        this.progresssign = progresssign;
    }
}
