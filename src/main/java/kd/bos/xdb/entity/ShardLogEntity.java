/*
 * Plain bean for one log line of a shard task, tying a task id and entity number to log text, a
 * progress type string and a creation time.
 */
package kd.bos.xdb.entity;

import java.util.Date;

public class ShardLogEntity {

    private long id;
    /**
     * Links the log line to its task; it defaults to 0 until set.
     */
    private long taskid;
    private String entitynumber;
    private String operationlog;
    private String progresstype;

    private Date createtime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTaskid() {
        return taskid;
    }

    public void setTaskid(long taskid) {
        this.taskid = taskid;
    }

    public String getEntitynumber() {
        return entitynumber;
    }

    public void setEntitynumber(String entitynumber) {
        this.entitynumber = entitynumber;
    }

    public String getOperationlog() {
        return operationlog;
    }

    public void setOperationlog(String operationlog) {
        this.operationlog = operationlog;
    }

    public String getProgresstype() {
        return progresstype;
    }

    public void setProgresstype(String progresstype) {
        this.progresstype = progresstype;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }
}
