/*
 * Abstract pipe that carries records from a reader to a writer. The public push and pull methods
 * only forward to the protected doPush, doPushALL, doPull and doPullAll hooks, so each subclass
 * decides how records are stored and handed out. Paused and terminate markers go through the same
 * doPush path as ordinary records, so a consumer gets them from the same pull calls as data.
 */
package kd.bos.xdb.transport.channel;

import java.util.Collection;

import kd.bos.xdb.transport.record.PausedRecord;
import kd.bos.xdb.transport.record.Record;
import kd.bos.xdb.transport.record.TerminateRecord;

/**
 * 通道，连接reader和writer
 */
public abstract class Channel {
    /** 通道容量 */
    protected int capacity;

    /**
     * 构造通道
     * 
     * @param capacity
     */
    public Channel(int capacity) {
        this.capacity = capacity;
    }

    /**
     * 获取通道容量
     * 
     * @return capacity
     */
    public int getCapacity() {
        return capacity;
    }

    /**
     * 推送一条记录
     * 
     * @param r
     */
    public void push(Record r) {
        this.doPush(r);
    }

    /**
     * 推送暂停记录
     * 
     * @param r
     */
    public void pushPaused(PausedRecord r) {
        this.doPush(r);
    }

    /**
     * 推送终止通知
     * 
     * @param r
     */
    public void pushTerminate(TerminateRecord r) {
        this.doPush(r);
    }

    /**
     * 推送多条记录
     * 
     * @param rs
     */
    public void pushAll(Collection<Record> rs) {
        this.doPushALL(rs);
    }

    /**
     * 消费一条记录
     * 
     * @return 记录
     */
    public Record pull() {
        return doPull();
    }

    /**
     * 消费多条记录
     * 
     * @param rs
     */
    public void pullAll(Collection<Record> rs) {
        // The caller passes in the collection to be filled instead of receiving a new one.
        this.doPullAll(rs);
    }

    protected abstract void doPush(Record r);

    protected abstract void doPushALL(Collection<Record> rs);

    protected abstract Record doPull();

    protected abstract void doPullAll(Collection<Record> rs);

    public abstract void clear();
}
