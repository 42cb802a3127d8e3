/*
 * Contract for a sink that drains a receiver in batches of settable size.
 */
package kd.bos.xdb.taskgroup;

import kd.bos.xdb.transport.exchanger.RecordReceiver;

public interface Writer {
	boolean startWrite(RecordReceiver recordReceiver) throws Exception;

	void setBufferSize(int bufferSize);
}
