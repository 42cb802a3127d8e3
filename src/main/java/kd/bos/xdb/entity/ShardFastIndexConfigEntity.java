/*
 * Mutable bean for one fast index config record of an entity. It holds the current and previous
 * fast index strings, a status enum, and a free-text operation log. It has no logic beyond getters
 * and setters.
 */
package kd.bos.xdb.entity;

import java.util.Date;

import kd.bos.xdb.enums.ShardFastIndexStatusEnum;

public class ShardFastIndexConfigEntity {
    private long id;
    private long configId;
    private String entityNumber;
    private String fastIndex;
    private String lastFastIndex;
    private ShardFastIndexStatusEnum shardFastIndexStatus;
    private Date createTime;
    private String operationLog;
    /**
     * Unlike createTime, which is a Date, the modify time is held as a String, so callers must
     * produce and parse its format themselves.
     */
    private String modifyTime;

    private String rwMark;

    public String getRwMark() {
        return rwMark;
    }

    public void setRwMark(String rwMark) {
        this.rwMark = rwMark;
    }

    /**
     * No-argument constructor; all fields start at their Java defaults (0, null) until setters
     * fill them.
     */
    public ShardFastIndexConfigEntity() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getConfigId() {
        return configId;
    }

    public void setConfigId(long configId) {
        this.configId = configId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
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

    public void setLastFastIndex(String lastFastIndex) {
        this.lastFastIndex = lastFastIndex;
    }

    public ShardFastIndexStatusEnum getShardFastIndexStatus() {
        return shardFastIndexStatus;
    }

    public void setShardFastIndexStatus(ShardFastIndexStatusEnum shardFastIndexStatus) {
        this.shardFastIndexStatus = shardFastIndexStatus;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getOperationLog() {
        return operationLog;
    }

    public void setOperationLog(String operationLog) {
        this.operationLog = operationLog;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }
}
