/*
 * Marks the current thread as syncing entity table configuration; contexts nest per thread and
 * each close restores the enclosing one.
 */
package kd.bos.xdb.mservice;

import kd.bos.util.ThreadLocals;

/**
 * 标记当前线程正在同步实体分表配置，关闭时恢复外层上下文
 */
public final class SyncEntityTableContext implements AutoCloseable{

    private static final ThreadLocal<SyncEntityTableContext> current = ThreadLocals.create();

    private SyncEntityTableContext parent;

    private SyncEntityTableContext() {
        parent = current.get();
        current.set(this);
    }

    public static SyncEntityTableContext create(){
        return new SyncEntityTableContext();
    }

    public static SyncEntityTableContext get(){
        return current.get();
    }


    @Override
    public void close() {
        // Restores the outer context, or null when outermost, so contexts must close in reverse
        // creation order.
        current.set(parent);
    }
}
