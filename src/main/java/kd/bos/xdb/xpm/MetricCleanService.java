/*
 * Runs a daemon loop that sleeps for the configured number of minutes. When metric cleaning is
 * enabled, it then submits one clean job per stored request context to a shared static pool. Each
 * job runs CleanExecutor.clean under that context and then releases thread locals. stop shuts the
 * pool down; after that, submission is rejected, and the rejection ends the loop through its
 * catch.
 */
package kd.bos.xdb.xpm;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ThreadLocals;
import kd.bos.xdb.XDBLogable;
import kd.bos.xdb.xpm.clean.CleanExecutor;
import kd.bos.xdb.xpm.config.XpmConfig;

public final class MetricCleanService implements Runnable, XDBLogable {

    private List<RequestContext> requestContextList;

    private static ExecutorService es = ThreadPools.newCachedExecutorService("XDB-XPM-MetricClean-ES", 4, 4);

    public MetricCleanService(List<RequestContext> rcList) {
        // The list is copied so later changes to the caller's list do not change which contexts
        // are cleaned.
        this.requestContextList = new ArrayList<>(rcList);
    }

    public static void start(List<RequestContext> rcList) {
        Thread thread = new Thread(new MetricCleanService(rcList), "XDB-XPM-MetricCleanService");
        thread.setDaemon(true);
        thread.start();
    }

    public static void stop() {
        if (es != null) {
            es.shutdown();
        }
    }

    @Override
    public void run() {
        while (!Thread.interrupted()) {
            try {
                minutesSleep(XpmConfig.getCleanInterval());
                if (XpmConfig.isEnableMetricClean()) {
                    for (RequestContext requestContext : requestContextList) {
                        RequestContext.copyAndSet(requestContext);
                        es.submit(ThreadLifeCycleManager.wrapRunnable(() -> {
                            Thread.currentThread().setName("XDB-XPM-MetricClean-" + requestContext.getAccountId());
                            CleanExecutor.clean();
                            // Thread-local state is cleared before the pooled thread takes another
                            // job.
                            ThreadLocals.release();
                        }));
                    }
                }
            } catch (Exception e) {
                // Any exception in a round, such as a rejected submission after stop, ends the
                // loop for good.
                log.error("MetricClean thread clean error" + e.getMessage(), e);
                break;
            }
        }
    }

    private void minutesSleep(int cleanInterval) {
        try {
            TimeUnit.MINUTES.sleep(cleanInterval);
        } catch (InterruptedException e) {
            log.error("MetricClean thread sleep interval error" + e.getMessage(), e);
        }
    }
}
