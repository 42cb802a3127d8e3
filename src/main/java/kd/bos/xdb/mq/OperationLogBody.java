/*
 * Message payload for one sharding task operation log entry, built from plain values on the
 * sending side and carried as JSON. The no-argument constructor and setters let the consumer
 * rebuild it before ShardLogRepository.insertOperationLog(OperationLogBody) stores it.
 */
package kd.bos.xdb.mq;

import java.util.Date;

/**
 * 分表迁移操作日志的消息体，以JSON格式经MQ(kd.bos.xdb.mq.XdbTaskMovingLog)传递
 */
public class OperationLogBody {
	private long id;
	private long taskId;
	private String entityName;
	private String log;
	private String progresstype;
	private Date date;

	/**
	 * 反序列化使用
	 */
	public OperationLogBody() {
	}

	/**
	 * Every value is fixed here; the date is taken from the caller rather than the clock, so it is
	 * the time the caller chose when it built the entry.
	 */
	public OperationLogBody(long id, long taskId, String entityName, String log, String progresstype, Date date) {
		this.id = id;
		this.taskId = taskId;
		this.entityName = entityName;
		this.log = log;
		this.progresstype = progresstype;
		this.date = date;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getTaskId() {
		return taskId;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getLog() {
		return log;
	}

	public void setLog(String log) {
		this.log = log;
	}

	public String getProgresstype() {
		return progresstype;
	}

	public void setProgresstype(String progresstype) {
		this.progresstype = progresstype;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
}
