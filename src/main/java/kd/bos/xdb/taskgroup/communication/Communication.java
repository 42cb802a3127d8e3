/*
 * Lets the reading and writing threads report a task group's state, failure cause and change time
 * to the thread waiting on them. Each field is volatile, so a write by one thread is seen by the
 * others without locking. It starts RUNNING, stamped at creation, and setState leaves the
 * timestamp as it is.
 */
package kd.bos.xdb.taskgroup.communication;

import kd.bos.xdb.taskgroup.enums.State;

/**
 * 读写线程与等待线程间的通信：运行状态、失败原因、状态变更时间
 */
public class Communication {

	private volatile State state;

	private volatile Throwable throwable;

	private volatile long timestamp;

	public Communication() {
		this.state = State.RUNNING;
		this.timestamp = System.currentTimeMillis();
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public Throwable getThrowable() {
		return throwable;
	}

	public void setThrowable(Throwable throwable) {
		this.throwable = throwable;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * 成功、失败或暂停即结束
	 */
	public boolean isFinished() {
		return state.isFinished();
	}

	public boolean isFailed() {
		return state == State.FAILED;
	}
}
