/*
 * Mutable record for one sharding task. It carries what the task works on (entity number and
 * config id), its type, current node, status and warning state, and its start, end, create and
 * modify times. It also holds the hosts and instance involved, progress text, record counts, a
 * version and two fast-index markers. It implements ITaskEntity by exposing its single id field as
 * the task id. The enum-typed fields hold constants of the kd.bos.xdb.enums types, whose from(key)
 * returns null for an unknown key. Nothing is validated or defaulted: numbers start at zero and
 * references at null.
 */
package kd.bos.xdb.entity;

import java.util.Date;

import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.enums.ShardTaskTypeEnum;
import kd.bos.xdb.enums.ShardTaskWarningStatusEnum;

public class ShardTaskEntity implements ITaskEntity{
	
	/**
	 * Sole identifier; getId and getTaskid both read it, so setId is the only way to change the
	 * task id.
	 */
	private long id;
	private String entitynumber;
	private ShardTaskTypeEnum tasktype;
	private ShardTaskNodeEnum tasknode;
	private ShardTaskStatusEnum taskstatus;
	private ShardTaskWarningStatusEnum warningstatus;
	private Date starttime;
	private Date endtime;
	private int count;
	private String runnode;
	private String host;
    private String runHost;
    private String runInstance;
	private String progress;
	private String progressdesc;
	private String progresssign;
	private Date createtime;
	private Date modifytime;
    /**
     * Record counts are long, so totals above Integer.MAX_VALUE (2147483647) still fit.
     */
    private long totalRecord;
    private long movingRecord;
    private long configid;
	private int version;
	private String fastIndex;
	private String lastFastIndex;
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	/**
	 * The ITaskEntity task id is not a separate field; it always equals getId().
	 */
	@Override
	public long getTaskid() {
		return id;
	}
	@Override
	public String getEntitynumber() {
		return entitynumber;
	}
	public void setEntitynumber(String entitynumber) {
		this.entitynumber = entitynumber;
	}
	public ShardTaskTypeEnum getTasktype() {
		return tasktype;
	}
	public void setTasktype(ShardTaskTypeEnum tasktype) {
		this.tasktype = tasktype;
	}
	public ShardTaskNodeEnum getTasknode() {
		return tasknode;
	}
	public void setTasknode(ShardTaskNodeEnum tasknode) {
		this.tasknode = tasknode;
	}
	public ShardTaskStatusEnum getTaskstatus() {
		return taskstatus;
	}
	public void setTaskstatus(ShardTaskStatusEnum taskstatus) {
		this.taskstatus = taskstatus;
	}
	public ShardTaskWarningStatusEnum getWarningstatus() {
		return warningstatus;
	}
	public void setWarningstatus(ShardTaskWarningStatusEnum warningstatus) {
		this.warningstatus = warningstatus;
	}
	public Date getStarttime() {
		return starttime;
	}
	/**
	 * Keeps the caller's Date reference without copying it, so changing that Date afterwards also
	 * changes this entity's start time; the same holds for the other Date setters.
	 */
	public void setStarttime(Date starttime) {
		this.starttime = starttime;
	}
	public Date getEndtime() {
		return endtime;
	}
	public void setEndtime(Date endtime) {
		this.endtime = endtime;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public String getRunnode() {
		return runnode;
	}
	public void setRunnode(String runnode) {
		this.runnode = runnode;
	}
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
    
    public String getRunHost() {
        return runHost;
    }
    public void setRunHost(String runHost) {
        this.runHost = runHost;
    }
    public String getRunInstance() {
        return runInstance;
    }
    public void setRunInstance(String runInstance) {
        this.runInstance = runInstance;
    }
	public String getProgress() {
		return progress;
	}
	public void setProgress(String progress) {
		this.progress = progress;
	}
	public String getProgressdesc() {
		return progressdesc;
	}
	public void setProgressdesc(String progressdesc) {
		this.progressdesc = progressdesc;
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
    public long getTotalRecord() {
        return totalRecord;
    }
    public void setTotalRecord(long totalRecord) {
        this.totalRecord = totalRecord;
    }
    public long getMovingRecord() {
        return movingRecord;
    }
    public void setMovingRecord(long movingRecord) {
        this.movingRecord = movingRecord;
    }
    
    public long getConfigid() {
        return configid;
    }
    public void setConfigid(long configid) {
        this.configid = configid;
    }
	public int getVersion() {
		return version;
	}
	/**
	 * Stored as given; this class neither increments nor checks it.
	 */
	public void setVersion(int version) {
		this.version = version;
	}
    public String getFastIndex() {
        return fastIndex;
    }
    public void setFastIndex(String fastIndex) {
        this.fastIndex = fastIndex;
    }
	public String getLastFastIndex() {
		return lastFastIndex;
	}
	/**
	 * Set independently of fastIndex; nothing here copies one into the other.
	 */
	public void setLastFastIndex(String lastFastIndex) {
		this.lastFastIndex = lastFastIndex;
	}
}
