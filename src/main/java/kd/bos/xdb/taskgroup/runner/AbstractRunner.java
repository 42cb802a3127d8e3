/*
 * Base for runners that share a task id and a Communication and record their state on it.
 * markFailed keeps only the first failure. Once FAILED is set, later throwables and timestamps are
 * ignored.
 */
package kd.bos.xdb.taskgroup.runner;

import kd.bos.xdb.taskgroup.communication.Communication;
import kd.bos.xdb.taskgroup.enums.State;

public abstract class AbstractRunner {

	private long taskId;
	// 运行器间通信类
	private Communication runnerCommunication;

	public long getTaskId() {
		return taskId;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	public Communication getRunnerCommunication() {
		return runnerCommunication;
	}

	public void setRunnerCommunication(Communication runnerCommunication) {
		this.runnerCommunication = runnerCommunication;
	}

	/**
	 * setRunnerCommunication must be called first, otherwise this throws NullPointerException.
	 */
	public void mark(State state) {
		runnerCommunication.setState(state);
	}

	public void markSuccsess() {
		mark(State.SUCCEEDED);
	}

	public void markPaused() {
		mark(State.PAUSED);
	}

	public void markFailed(final Throwable t) {
		if(State.FAILED != runnerCommunication.getState()) {
			mark(State.FAILED);
			runnerCommunication.setThrowable(t);
			runnerCommunication.setTimestamp(System.currentTimeMillis());
		}
	}

	protected abstract void shutDown();
}
