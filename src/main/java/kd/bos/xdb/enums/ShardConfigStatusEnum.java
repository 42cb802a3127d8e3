/*
 * Sharding configuration status with six constants keyed "0" to "5", covering not enabled,
 * enabling, enabled, restoring, and index or archive migration, each with a localized label.
 */
package kd.bos.xdb.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

/**
 * 分库分表配置状态
 *
 *
 */
public enum ShardConfigStatusEnum {
    
	DISABLE("0",new MultiLangEnumBridge("Not Enabled","ShardConfigStatusEnum_0","bos-xdb-manager")),//未启用；
	ENABLING("1",new MultiLangEnumBridge("Enabling","ShardConfigStatusEnum_1","bos-xdb-manager")),//启用中；
	ENABLE("2",new MultiLangEnumBridge("Enabled","ShardConfigStatusEnum_2","bos-xdb-manager")),//已启用；
	DISANLING("3",new MultiLangEnumBridge("Restoring","ShardConfigStatusEnum_3","bos-xdb-manager")),//还原中；
	MOVEINDEX("4",new MultiLangEnumBridge("Migrating Index","ShardConfigStatusEnum_4","bos-xdb-manager")),//索引迁移中；
	ARCHIVEMOVE("5",new MultiLangEnumBridge("Migrating Archive","ShardConfigStatusEnum_5","bos-xdb-manager")),//归档迁移中；
	;
    private String key;
    private MultiLangEnumBridge multiLangBridge;
    
    private ShardConfigStatusEnum(String key, MultiLangEnumBridge multiLangBridge){
        this.key = key;
        this.multiLangBridge = multiLangBridge;
    }
    
    /**
     * Returns the first constant whose key equals the argument; keys are unique, so from("4")
     * gives MOVEINDEX, and from("6") or null gives null.
     */
    public static ShardConfigStatusEnum from(String key) {
    	for (ShardConfigStatusEnum type : ShardConfigStatusEnum.values()) {
			if (type.key.equals(key)) {
				return type;
			}
    	}
		return null;
    }
    
    public String getKey() {
        return key;
    }
    
    /**
     * Resolves the label through the constant's bridge rather than storing the text, so it is
     * computed on every call.
     */
    public String getValue() {
        return this.multiLangBridge.loadKDString();
    }
}
