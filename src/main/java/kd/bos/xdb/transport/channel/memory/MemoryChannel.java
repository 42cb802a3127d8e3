/*
 * In-memory channel between a reader and a writer, backed by an ArrayBlockingQueue sized from the
 * base class capacity. Pushes block while the queue is full and pulls block while it is empty,
 * which gives back-pressure. An interrupt during either restores the thread's interrupt flag and
 * fails with RuntimeException.
 */
package kd.bos.xdb.transport.channel.memory;

import java.util.Collection;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import kd.bos.xdb.XDBManagerConstant;
import kd.bos.xdb.transport.channel.Channel;
import kd.bos.xdb.transport.record.Record;

/**
 * 内存通道：有界阻塞队列，通道满时写入等待，通道空时读取等待
 */
public class MemoryChannel extends Channel {

	private final BlockingQueue<Record> queue;

	/**
	 * @param isCross 是否跨库，跨库时使用较小的通道容量
	 */
	public MemoryChannel(boolean isCross) {
		super(isCross ? XDBManagerConstant.CROSS_CHANNEL_CAPACITY : XDBManagerConstant.CHANNEL_CAPACITY);
		this.queue = new ArrayBlockingQueue<>(this.capacity);
	}

	@Override
	protected void doPush(Record r) {
		try {
			queue.put(r);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException("MemoryChannel push interrupted", e);
		}
	}

	@Override
	protected void doPushALL(Collection<Record> rs) {
		for (Record r : rs) {
			// Records are put one at a time, so a full queue can block part-way through, and an
			// interrupt leaves the earlier records already pushed.
			doPush(r);
		}
	}

	@Override
	protected Record doPull() {
		try {
			return queue.take();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException("MemoryChannel pull interrupted", e);
		}
	}

	/**
	 * 清空rs后等待至少一条记录，再取走通道中已有的全部记录
	 */
	@Override
	protected void doPullAll(Collection<Record> rs) {
		rs.clear();
		rs.add(doPull());
		// drainTo takes only what is queued at this moment, without waiting; with 4 more records
		// queued after the first, rs ends up with 5.
		queue.drainTo(rs);
	}

	@Override
	public void clear() {
		queue.clear();
	}
}
