/*
 * Fast-index status with CONFIGURABLE under key "0" and ENABLING under "1", each paired with a
 * localized label.
 */
package kd.bos.xdb.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

public enum ShardFastIndexStatusEnum {
	
	CONFIGURABLE("0",new MultiLangEnumBridge("Configurable","ShardFastIndexStatusEnum_0","bos-xdb-manager")),//未快照；
	ENABLING("1",new MultiLangEnumBridge("Enabled","ShardFastIndexStatusEnum_1","bos-xdb-manager")),//快照中；
	;
    private String key;
    private MultiLangEnumBridge multiLangBridge;
    
    private ShardFastIndexStatusEnum(String key, MultiLangEnumBridge multiLangBridge){
        this.key = key;
        this.multiLangBridge = multiLangBridge;
    }
    
    /**
     * Case-sensitive key lookup; from("1") gives ENABLING, and any other string or null gives
     * null.
     */
    public static ShardFastIndexStatusEnum from(String key) {
    	for (ShardFastIndexStatusEnum type : ShardFastIndexStatusEnum.values()) {
			if (type.key.equals(key)) {
				return type;
			}
    	}
		return null;
    }
    
    /**
     * Returns the stored key, the string that from maps back to this constant.
     */
    public String getKey() {
        return key;
    }
    
    public String getValue() {
        return this.multiLangBridge.loadKDString();
    }
}
