/*
 * Adapts the sharding task service to the framework lifecycle Service. compareAndSet on started
 * turns repeated start or stop calls into no-ops, so ShardTaskService start and stop each run once
 * per state change.
 */
package kd.bos.xdb.service;

import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.framework.lifecycle.Service;

public class ShardingServiceStarter implements Service {

    private final static String SIMPLE_NAME = ShardingServiceStarter.class.getSimpleName();

    private AtomicBoolean started = new AtomicBoolean();

    @Override
    public String getName()
    {
        return SIMPLE_NAME;
    }

    @Override
    public boolean isStarted()
    {
        return started.get();
    }

    @Override
    public void start()
    {
        if (started.compareAndSet(false, true)) {
            ShardTaskService.get().start();
        }
    }

    @Override
    public void stop()
    {
        if (started.compareAndSet(true, false)) {
            ShardTaskService.get().stop();
        }
    }
}
