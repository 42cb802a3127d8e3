/*
 * Warning state of a task: NORMAL under key "0" and TIMEOUT under "1", each with a localized
 * label.
 */
package kd.bos.xdb.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

public enum ShardTaskWarningStatusEnum {
	
	NORMAL("0",new MultiLangEnumBridge("Normal","ShardTaskWarningStatusEnum_0","bos-xdb-manager")),//正常；
	TIMEOUT("1",new MultiLangEnumBridge("Time Out","ShardTaskWarningStatusEnum_1","bos-xdb-manager")),//超时；
	;
    private String key;
    private MultiLangEnumBridge multiLangBridge;
    
    private ShardTaskWarningStatusEnum(String key, MultiLangEnumBridge multiLangBridge){
        this.key = key;
        this.multiLangBridge = multiLangBridge;
    }
    
    /**
     * Returns the constant with an equal key; from("1") gives TIMEOUT, and anything else, null
     * included, gives null.
     */
    public static ShardTaskWarningStatusEnum from(String key) {
    	for (ShardTaskWarningStatusEnum type : ShardTaskWarningStatusEnum.values()) {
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
     * The label is fetched through the bridge on each call.
     */
    public String getValue() {
        return this.multiLangBridge.loadKDString();
    }
}
