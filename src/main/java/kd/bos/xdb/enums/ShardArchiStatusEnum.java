/*
 * Two-state archive status: CONFIGURABLE under key "0" and ENABLING under "1", each with a
 * localized label.
 */
package kd.bos.xdb.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

public enum ShardArchiStatusEnum {
	
	CONFIGURABLE("0",new MultiLangEnumBridge("Configurable","ShardArchiStatusEnum_0","bos-xdb-manager")),//未归档；
	ENABLING("1",new MultiLangEnumBridge("Enabling","ShardArchiStatusEnum_1","bos-xdb-manager")),//归档中；
	;
    private String key;
    private MultiLangEnumBridge multiLangBridge;
    
    private ShardArchiStatusEnum(String key, MultiLangEnumBridge multiLangBridge){
        this.key = key;
        this.multiLangBridge = multiLangBridge;
    }
    
    /**
     * Keys are matched case-sensitively with equals; any key other than "0" or "1", including
     * null, yields null, so the result has to be null-checked.
     */
    public static ShardArchiStatusEnum from(String key) {
    	for (ShardArchiStatusEnum type : ShardArchiStatusEnum.values()) {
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
     * The label text comes from the bridge on each call.
     */
    public String getValue() {
        return this.multiLangBridge.loadKDString();
    }
}
