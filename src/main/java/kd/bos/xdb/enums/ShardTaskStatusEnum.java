/*
 * Task execution status with seven constants keyed "0" to "6": to be executed, executing, success,
 * failed, terminated and two paused states.
 */
package kd.bos.xdb.enums;

import kd.bos.bundle.util.MultiLangEnumBridge;

public enum ShardTaskStatusEnum {

	UNEXECUTED("0", new MultiLangEnumBridge("To Be Executed", "ShardTaskStatusEnum_0", "bos-xdb-manager")),// 待执行；
	EXECUTING("1", new MultiLangEnumBridge("Executing", "ShardTaskStatusEnum_1", "bos-xdb-manager")),// 执行中；
	SUCCESS("2", new MultiLangEnumBridge("Success", "ShardTaskStatusEnum_2", "bos-xdb-manager")),// 执行成功；
	FAILED("3", new MultiLangEnumBridge("Failed", "ShardTaskStatusEnum_3", "bos-xdb-manager")),// 执行失败；
	TERMINATED("4", new MultiLangEnumBridge("Terminated", "ShardTaskStatusEnum_4", "bos-xdb-manager")),// 中止；
	/**
	 * PAUSE and SUSPENDED share the default text "Paused" but have distinct keys and resource ids,
	 * so from tells them apart even when getValue shows the same label.
	 */
	PAUSE("5", new MultiLangEnumBridge("Paused", "ShardTaskStatusEnum_5", "bos-xdb-manager")),// 暂停；
	SUSPENDED("6", new MultiLangEnumBridge("Paused", "ShardTaskStatusEnum_6", "bos-xdb-manager")),// 暂停；

	;
	private String key;
	private MultiLangEnumBridge multiLangBridge;

	private ShardTaskStatusEnum(String key, MultiLangEnumBridge multiLangBridge) {
		this.key = key;
		this.multiLangBridge = multiLangBridge;
	}

	/**
	 * Linear scan over values(); from("6") gives SUSPENDED, and an unknown key or null gives null.
	 */
	public static ShardTaskStatusEnum from(String key) {
		for (ShardTaskStatusEnum type : ShardTaskStatusEnum.values()) {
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
