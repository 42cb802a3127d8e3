/*
 * Serializable, comparable record of one table in a runtime sharding layout. It holds level, type,
 * existence and enabled flags, shard fields, and the join and parent links for child tables.
 * Natural ordering sorts by level, then type, then table name.
 */
package kd.bos.xdb.entity;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.jetbrains.annotations.NotNull;

public class ShardRuntimeConfigEntity implements Serializable, Comparable<ShardRuntimeConfigEntity> {

    private String table;
    private int level;
    private String type;
    /**
     * Plain flags set by callers; this class never derives exists or enabled from other fields.
     */
    private boolean exists;

    //主表字段
    private String shardFields;
    private String joinField; //子表关联主表信息
    private String parentField;
    private boolean enabled;

    private String parentTable;

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isExists() {
        return exists;
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }

    public String getShardFields() {
        return shardFields;
    }

    public void setShardFields(String shardFields) {
        this.shardFields = shardFields;
    }

    public String getJoinField() {
        return joinField;
    }

    public void setJoinField(String joinField) {
        this.joinField = joinField;
    }

    public String getParentField() {
        return parentField;
    }

    public void setParentField(String parentField) {
        this.parentField = parentField;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getParentTable() {
        return parentTable;
    }

    public void setParentTable(String parentTable) {
        this.parentTable = parentTable;
    }

    @Override
    public String toString() {
        // Uses reflection to print every field, so new fields show up in the output without
        // changes here.
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int compareTo(@NotNull ShardRuntimeConfigEntity o) {
        int result = this.level - o.level;
        if(result == 0) {
            result = this.type.compareTo(o.type);
        }
        if(result == 0) {
            result = this.table.compareTo(o.table);
        }
        return result;
    }
}
