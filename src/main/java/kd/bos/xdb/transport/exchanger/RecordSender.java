/*
 * Write side of a record exchange: records are sent and flushed, then ended with terminate or
 * pause.
 */
package kd.bos.xdb.transport.exchanger;

import kd.bos.xdb.transport.record.Record;

/**
 * 向 Channel 中写入记录
 */
public interface RecordSender {

	public void sendToWriter(Record r);

	public void terminate();

	public void pause();

	public void flush();

	public void shutDown();
}
