/*
 * Wraps a fixed-size ThreadPoolExecutor whose threads are daemon threads in one thread group, each
 * named from a name, a table and a sequence number. Call setName and setTable before start() or
 * the first submit, because names are built as threads are created. After shutdown, stop or close,
 * start() refuses to run.
 */
package kd.bos.xdb.service.action.parallel;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.xdb.service.ShardTaskConfig;

public class ShardThreadPool implements AutoCloseable {

    private final ThreadPoolExecutor _executor;

    private final ThreadGroup _group = new ThreadGroup("XDB-ParallelThread");

    private int _minThreads;

    private String _name;

    private String _table;

    private AtomicInteger seq = new AtomicInteger();

    public ShardThreadPool() {
        // With 4 configured threads this gives a pool of 16 with 4 prestarted, and with 32 it
        // gives 32 and 8. So the pool has at least 16 threads and prestarts at most 8.
        this(Math.max(16, ShardTaskConfig.getMovingParallelThreads()), Math.min(8, ShardTaskConfig.getMovingParallelThreads()));
    }

    public ShardThreadPool(int maxThreads, int minThreads) {
        this(maxThreads, minThreads, new LinkedBlockingQueue<>());
    }

    public ShardThreadPool(int maxThreads, int minThreads, BlockingQueue<Runnable> queue) {
        // Core and maximum sizes are both maxThreads, so the pool grows to maxThreads threads
        // before further tasks wait in the queue.
        this(new ThreadPoolExecutor(maxThreads, maxThreads, 60, TimeUnit.SECONDS, queue), minThreads);
    }

    private final Thread newThread(Runnable job) {
        Thread t = new Thread(_group, job);
        t.setDaemon(true);
        t.setName(_name + "-" + _table + "-" + seq.incrementAndGet());
        return t;
    }

    private ShardThreadPool(ThreadPoolExecutor e, int minThreads) {
        int max = e.getMaximumPoolSize();
        if (max < minThreads) {
            // The executor is shut down before throwing because no caller keeps a reference to it.
            e.shutdownNow();
            throw new IllegalArgumentException("max threads (" + max + ") cannot be less than min threads (" + minThreads + ")");
        }

        this._executor = e;
        _executor.setThreadFactory(this::newThread);
        this._minThreads = minThreads;
    }

    public <T> Future<T> submit(Callable<T> t) {
        return _executor.submit(t);
    }

    public Future<?> submit(Runnable r) {
        return _executor.submit(r);
    }

    public void shutdown() {
        _executor.shutdown();
    }

    public boolean isTerminated() {
        return _executor.isTerminated();
    }

    public int getMaximumPoolSize() {
        return _executor.getMaximumPoolSize();
    }

    public void start() {
        if (_executor.isShutdown()) {
            throw new IllegalStateException("This thread pool is not restartable");
        }

        for (int index = 0; index < _minThreads; index++) {
            // Each call starts at most one idle core thread, so this loop prestarts up to
            // minThreads threads.
            _executor.prestartCoreThread();
        }
    }

    public void stop() {
        _executor.shutdownNow();
    }

    public void setTable(String table) {
        this._table = table;
    }

    public void setName(String name) {
        this._name = name;
    }

    @Override
    public void close() {
        stop();
    }
}
