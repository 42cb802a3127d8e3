/*
 * Read side of a record exchange: it pulls batches from a channel and returns them one record at a
 * time.
 */
package kd.bos.xdb.transport.exchanger;

import kd.bos.xdb.transport.record.Record;

/**
 * 从 Channel 中获取记录
 */
public interface RecordReceiver {

	public Record getFromReader();

	public void shutDown();

	public void receive();

}
