/*
 * Buffers records between a sender and a receiver that share one Channel. The sending side
 * collects records in a list and pushes the whole list to the channel when it is full. The
 * receiving side pulls a batch into the same list and walks it with an index. bufferIndex counts
 * records added when sending and records consumed when receiving. A TerminateRecord marks the end
 * of the stream, and getFromReader returns it as null.
 */
package kd.bos.xdb.transport.exchanger;

import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.XDBManagerConstant;
import kd.bos.xdb.transport.channel.Channel;
import kd.bos.xdb.transport.record.PausedRecord;
import kd.bos.xdb.transport.record.Record;
import kd.bos.xdb.transport.record.TerminateRecord;

public class BufferdRecordExchanger implements RecordSender, RecordReceiver {

    /** 缓冲区大小 */
    private int bufferSize;

    /** 缓冲区索引 */
    private int bufferIndex = 0;

    /** 缓冲区 */
    private final List<Record> buffer;

    /** 真实的通道 */
    private final Channel channel;

    private volatile boolean shutDown = false;

    public BufferdRecordExchanger(final Channel channel, boolean isCross) {
        this.channel = channel;
        // The starting capacity depends on isCross; receive later resets it to the size of each
        // pulled batch.
        this.bufferSize = isCross ? XDBManagerConstant.CROSS_BUFFER_SIZE : XDBManagerConstant.BUFFER_SIZE;
        this.buffer = new ArrayList<>(this.bufferSize);
    }

    @Override
    public Record getFromReader() {
        if (shutDown) {
        }
        boolean isEmpty = (bufferIndex >= this.buffer.size());
        // For example, after a batch of 3 is read, bufferIndex is 3 and size is 3, so the next
        // batch is pulled and the index restarts at 0.
        if (isEmpty) {
            receive();
        }

        Record r = this.buffer.get(bufferIndex);

        bufferIndex++;

        // The terminator's slot has already been consumed, so each later call moves past it;
        // callers read until they get null.
        if (r instanceof TerminateRecord) {
            return null;
        }

        return r;
    }

    @Override
    public void sendToWriter(Record r) {
        if (shutDown) {
        }

        // The pending batch is pushed before the new record is added, so a batch never holds more
        // than bufferSize records.
        boolean isFull = (bufferIndex >= this.bufferSize);
        if (isFull) {
            flush();
        }

        this.buffer.add(r);
        bufferIndex++;
    }

    @Override
    public void terminate() {
        if (shutDown) {
        }
        // Pending records are flushed first so the terminator follows all of the data in the
        // channel.
        flush();
        this.channel.pushTerminate(TerminateRecord.get());
    }

    @Override
    public void pause() {
        if (shutDown) {
        }
        flush();
        // A PausedRecord is not a TerminateRecord, so the reader gets it back as an ordinary
        // record and then gets null.
        this.channel.pushPaused(PausedRecord.get());
        this.channel.pushTerminate(TerminateRecord.get());
    }

    @Override
    public void flush() {
        this.channel.pushAll(this.buffer);
        // The index and the list are reset together so the next sendToWriter starts a fresh batch.
        this.bufferIndex = 0;
        this.buffer.clear();

    }

    @Override
    public void receive() {
        this.channel.pullAll(this.buffer);
        this.bufferIndex = 0;
        // This limits reading to the batch that was just pulled.
        this.bufferSize = this.buffer.size();
    }

    @Override
    public void shutDown() {
        // The volatile flag is set first, then buffered and queued records are dropped.
        this.shutDown = true;
        this.buffer.clear();
        this.channel.clear();
    }
}
