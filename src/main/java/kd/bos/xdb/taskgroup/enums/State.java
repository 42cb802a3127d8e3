/*
 * Run states of a read/write task group with their stored int values; every state except RUNNING
 * counts as finished, PAUSED included.
 */
package kd.bos.xdb.taskgroup.enums;

/**
 * 读写任务组的运行状态
 */
public enum State implements EnumVal {
	RUNNING(1), // 运行中
	SUCCEEDED(2), // 成功
	FAILED(3), // 失败
	PAUSED(4); // 暂停

	private final int value;

	State(int value) {
		this.value = value;
	}

	@Override
	public int value() {
		return value;
	}

	/**
	 * 是否为结束状态(成功、失败或暂停)
	 */
	public boolean isFinished() {
		return this == SUCCEEDED || this == FAILED || this == PAUSED;
	}
}
