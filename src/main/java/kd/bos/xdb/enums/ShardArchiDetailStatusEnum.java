/*
 * Archive detail status with string keys "0", "1" and "2" for DISABLE, ENABLING and ENABLE, each
 * paired with a localized label.
 */
package kd.bos.xdb.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

public enum ShardArchiDetailStatusEnum {
	
	DISABLE("0",new MultiLangEnumBridge("Not enabled","ShardArchiDetailStatusEnum_0","bos-xdb-manager")),
	ENABLING("1",new MultiLangEnumBridge("Enabling","ShardArchiDetailStatusEnum_1","bos-xdb-manager")),
	ENABLE("2",new MultiLangEnumBridge("Enabled","ShardArchiDetailStatusEnum_2","bos-xdb-manager")),
	;
    private String key;
    private MultiLangEnumBridge multiLangBridge;
    
    private ShardArchiDetailStatusEnum(String key, MultiLangEnumBridge multiLangBridge){
        this.key = key;
        this.multiLangBridge = multiLangBridge;
    }
    
    /**
     * Scans the constants in order and returns the one whose key equals the argument; from("2")
     * gives ENABLE, while null or "3" gives null.
     */
    public static ShardArchiDetailStatusEnum from(String key) {
    	for (ShardArchiDetailStatusEnum type : ShardArchiDetailStatusEnum.values()) {
			if (type.key.equals(key)) {
				return type;
			}
    	}
    	return null;
    }
    
    public String getKey() {
        return key;
    }
    
    public String getValue() {
        return this.multiLangBridge.loadKDString();
    }

}
