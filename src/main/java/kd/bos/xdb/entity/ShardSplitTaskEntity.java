/*
 * Mutable bean for one batch of a split task. It bounds the batch by head and tail primary keys
 * held as strings, and records its row count, a remark, and the status and timing fields shared
 * through ITaskEntity.
 */
package kd.bos.xdb.entity;

import java.util.Date;

import kd.bos.xdb.enums.ShardTaskStatusEnum;

public class ShardSplitTaskEntity implements ITaskEntity {

    private long id;
    private long taskid; //任务id
    private String entitynumber; //实体名称
    /**
     * Batch number; together with taskid it identifies the batch within a task.
     */
    private int num; //批次
    /**
     * Both bounds are Strings, so any ordering between them is string order unless the caller
     * converts them.
     */
    private String headpk; //头部主键
    private String tailpk;
    /**
     * Row count of this batch only, as a long; it is set by callers and not derived from the key
     * bounds here.
     */
    private long totalcount; //总条数
    private String remark; //标注
    private ShardTaskStatusEnum taskstatus;

    private Date starttime;
    private Date endtime;
    private String progresssign; //任务统计信息
    private Date createtime;
    private Date modifytime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * These two getters satisfy ITaskEntity, so shared task code can treat split batches and
     * progress records the same way.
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

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public long getTotalcount() {
        return totalcount;
    }

    public void setTotalcount(long totalcount) {
        this.totalcount = totalcount;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getHeadpk() {
        return headpk;
    }

    public void setHeadpk(String headpk) {
        this.headpk = headpk;
    }

    public String getTailpk() {
        return tailpk;
    }

    public void setTailpk(String tailpk) {
        this.tailpk = tailpk;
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
}
