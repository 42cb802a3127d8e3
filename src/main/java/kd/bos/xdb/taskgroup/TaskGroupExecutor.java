/*
 * Connects one reader and one writer through a single in-memory channel, each running on its own
 * named thread, and blocks the caller until a shared Communication reports the task finished. The
 * constructor builds both runners. It gives the reader a sender and the writer a receiver over
 * that channel, tags both with the task id and creates the threads without starting them. doStart
 * starts the writer, then the reader, then polls the Communication every two seconds. If the task
 * failed, it interrupts whichever thread is still alive.
 */
package kd.bos.xdb.taskgroup;

import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.taskgroup.communication.Communication;
import kd.bos.xdb.taskgroup.enums.State;
import kd.bos.xdb.taskgroup.runner.ReaderRunner;
import kd.bos.xdb.taskgroup.runner.WriterRunner;
import kd.bos.xdb.transport.channel.Channel;
import kd.bos.xdb.transport.channel.memory.MemoryChannel;
import kd.bos.xdb.transport.exchanger.BufferdRecordExchanger;
import kd.bos.xdb.transport.exchanger.RecordReceiver;
import kd.bos.xdb.transport.exchanger.RecordSender;
import kd.bos.xdb.util.Threads;

public class TaskGroupExecutor {

	private Configuration taskConfig;
	private String taskGroupMark;
	private Channel channel;

	private Thread threadWriter;
	private Thread threadReader;

	private WriterRunner writerRunner;
	private ReaderRunner readerRunner;

	private Communication taskCommunication;

	public static TaskGroupExecutor taskGroup(Writer writer, Reader reader, Configuration configuration,
			Communication communication, String taskGroupMark) {
		return new TaskGroupExecutor(writer, reader, configuration, communication, taskGroupMark, false);
	}

	public static TaskGroupExecutor taskGroup(Writer writer, Reader reader, Configuration configuration,
			Communication communication, String taskGroupMark, boolean isCross) {
		return new TaskGroupExecutor(writer, reader, configuration, communication, taskGroupMark, isCross);
	}

	public TaskGroupExecutor(Writer writer, Reader reader, Configuration configuration, Communication communication,
			String taskGroupMark, boolean isCross) {
		// 初始化writerRunner和readerRunner
		this.writerRunner = new WriterRunner(writer, configuration.getRoute());
		this.readerRunner = new ReaderRunner(reader, configuration.getRoute());

		this.taskConfig = configuration;
		this.taskCommunication = communication;

		this.taskGroupMark = taskGroupMark;

		// 初始化channel
		channel = new MemoryChannel(isCross);

		// 设置reader运行移动表读取器，输出设置sender
		RecordSender recordSender = new BufferdRecordExchanger(this.channel, isCross);
		readerRunner.setRecordSender(recordSender);
		readerRunner.setRunnerCommunication(this.taskCommunication);
		readerRunner.setTaskId(this.taskConfig.getTaskEntity().getId());

		// 设置writer运行读取器及输入设置receiver
		RecordReceiver recordReceiver = new BufferdRecordExchanger(this.channel, isCross);
		writerRunner.setRecordReceiver(recordReceiver);
		writerRunner.setRunnerCommunication(this.taskCommunication);
		writerRunner.setTaskId(this.taskConfig.getTaskEntity().getId());

		// setTaskId must run before this point because the thread names read the id back. For
		// example, mark "g1" and task 42 give "xdb-writer-g1-42".
		this.threadWriter = new Thread(Threads.wrapRunnable(this.writerRunner),
				String.format("xdb-writer-%s-%d", this.taskGroupMark, this.writerRunner.getTaskId()));
		this.threadReader = new Thread(Threads.wrapRunnable(this.readerRunner),
				String.format("xdb-reader-%s-%d", this.taskGroupMark, this.readerRunner.getTaskId()));

	}

	/**
	 * Blocks the caller until the task finishes. It may run only once per instance, because
	 * Thread.start on an already started thread throws IllegalThreadStateException.
	 */
	public void doStart() throws InterruptedException {
		// 先启动writer
		this.threadWriter.start();
		// 判断writer是否启动正常
		if (!threadWriter.isAlive() || this.taskCommunication.getState() == State.FAILED) {
			throw new RuntimeException(this.taskCommunication.getThrowable());
		}
		this.threadReader.start();
		// 判断reader是否启动正常
		if (this.taskCommunication.getState() == State.FAILED) {
			throw new RuntimeException(this.taskCommunication.getThrowable());
		}
		// 轮询：如果任务没有完成，等待
		while (!this.taskCommunication.isFinished()) {
			Thread.sleep(2000);// 休眠2s
		}
		// After a failure one side can still be running, for example the writer waiting for
		// records that will never arrive, so each live thread is interrupted.
		if (this.taskCommunication.isFailed()) {
			// 如果失败，则中断两个线程
			if (threadReader.isAlive()) {
				threadReader.interrupt();
			}
			if (threadWriter.isAlive()) {
				threadWriter.interrupt();
			}
		}
	}

}
