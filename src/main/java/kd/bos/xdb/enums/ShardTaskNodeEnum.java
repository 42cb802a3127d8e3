/*
 * Execution nodes of a sharding task, from cluster lock and unlock through shard analysis to data,
 * index and archive migration; each constant has a lowercase word as its key and a localized
 * label.
 */
package kd.bos.xdb.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

/**
 * 分库分表任务执行节点
 *
 *
 */
public enum ShardTaskNodeEnum {
	
	CLUSTERTBLOCK("clustertblock",new MultiLangEnumBridge("Cluster Lock Table","ShardTaskNodeEnum_0","bos-xdb-manager")),//引擎锁表；
	CLUSTERTBUNLOCK("clustertbunlock",new MultiLangEnumBridge("Cluster Unlock","ShardTaskNodeEnum_1","bos-xdb-manager")),//引擎解锁；
	SLICEANALYSIS("sliceanalysis",new MultiLangEnumBridge("Shard Analysis","ShardTaskNodeEnum_2","bos-xdb-manager")),//分表分析；
	DATAMOVE("datamove",new MultiLangEnumBridge("Data Migration","ShardTaskNodeEnum_3","bos-xdb-manager")),//数据迁移；
	INDEXMOVE("indexmove",new MultiLangEnumBridge("Index Migration","ShardTaskNodeEnum_4","bos-xdb-manager")),//索引迁移；
    ARCHIVEMOVE("archivemove",new MultiLangEnumBridge("Archive Migration","ShardTaskNodeEnum_5","bos-xdb-manager")),//归档迁移；
	;
    private String key;
    private MultiLangEnumBridge multiLangBridge;
    
    private ShardTaskNodeEnum(String key, MultiLangEnumBridge multiLangBridge){
        this.key = key;
        this.multiLangBridge = multiLangBridge;
    }
    
    /**
     * Matching uses equals, so case counts: from("datamove") gives DATAMOVE, but from("DataMove")
     * or null gives null.
     */
    public static ShardTaskNodeEnum from(String key) {
    	for (ShardTaskNodeEnum type : ShardTaskNodeEnum.values()) {
			if (type.key.equals(key)) {
				return type;
			}
    	}
		return null;
    }
    
    /**
     * These keys are words, not the digit codes used by the status enums.
     */
    public String getKey() {
        return key;
    }
    
    public String getValue() {
        return this.multiLangBridge.loadKDString();
    }
}
