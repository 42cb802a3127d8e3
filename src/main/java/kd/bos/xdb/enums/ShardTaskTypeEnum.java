/*
 * Types of sharding task, keyed by lowercase words: enabling sharding, restoring it, index
 * migration and archive migration, each with a localized label.
 */
package kd.bos.xdb.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

/**
 * 分库分表任务类型
 *
 *
 */
public enum ShardTaskTypeEnum {

	SHARDENABLE("shardenable", new MultiLangEnumBridge("Sharding Enabled", "ShardTaskTypeEnum_0", "bos-xdb-manager")),// 分库分表启用；
	SHARDDISABLE("sharddisable", new MultiLangEnumBridge("Sharding Restore", "ShardTaskTypeEnum_1", "bos-xdb-manager")),// 分库分表还原；
	MOVEINDEX("moveindex", new MultiLangEnumBridge("Index Migration", "ShardTaskTypeEnum_2", "bos-xdb-manager")),// 索引迁移；
	SHARDARCHIVE("shardarchive", new MultiLangEnumBridge("Archive Migration", "ShardTaskTypeEnum_3", "bos-xdb-manager")),// 归档迁移；
	;
	private String key;
	private MultiLangEnumBridge multiLangBridge;

	private ShardTaskTypeEnum(String key, MultiLangEnumBridge multiLangBridge) {
		this.key = key;
		this.multiLangBridge = multiLangBridge;
	}

	/**
	 * Only exact matches count; from("moveindex") gives MOVEINDEX, while the digit key "4" used by
	 * ShardConfigStatusEnum's MOVEINDEX gives null here.
	 */
	public static ShardTaskTypeEnum from(String key) {
		for (ShardTaskTypeEnum type : ShardTaskTypeEnum.values()) {
			if (type.key.equals(key)) {
				return type;
			}
		}
		return null;
	}

	/**
	 * Returns the word key, not the label.
	 */
	public String getKey() {
		return key;
	}

	public String getValue() {
		return this.multiLangBridge.loadKDString();
	}
}
