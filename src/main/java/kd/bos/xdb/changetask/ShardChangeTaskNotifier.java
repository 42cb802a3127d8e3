/*
 * Spreads shard change tasks through a watched configuration value. fireChangeTask writes a fresh
 * key for the current context under the watcher key. Each registered listener receives the new
 * value, parsed back into a ShardChangeTaskInfo.
 */
package kd.bos.xdb.changetask;

import kd.bos.db.sharding.ZKWatchValueNotifier;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.xdb.exception.ExceptionUtil;

public class ShardChangeTaskNotifier extends ZKWatchValueNotifier {

    /**
     * 分表分库任务变更通知监听的key
     */
    private static final String SHARD_TASK_CHANGE_WATCHER = "shard.task.change.watcher";
    /**
     * Lock path passed to fireLimit together with the watcher key and value.
     */
    private static final String FIRE_SHARD_TASK_CHANGE_LOCK_KEY = "/shard/fire_change_task";

    public static void registerChangeTaskListener(ShardChangeTaskListener taskListener) {
        ConfigurationChangeListener listener = new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                try {
                    // The changed value must be a key built by currentKey; a non-String value
                    // fails this cast and is wrapped below.
                    ShardChangeTaskInfo info = ShardChangeTaskListener.fromKey((String) newValue);
                    taskListener.onReceiveChangeTask(info);
                } catch (Throwable e) {
                    // onChange cannot declare Throwable, so listener failures are rethrown through
                    // ExceptionUtil.wrap.
                    throw ExceptionUtil.wrap(e);
                }
            }
        };
        observeChange(SHARD_TASK_CHANGE_WATCHER, listener);
    }

    /**
     * 触发分表分库变更任务
     */
    public static void fireChangeTask(String recordName) {
        // The trailing global id makes repeated fires for the same record write different values.
        String value = ShardChangeTaskListener.currentKey(recordName);
        log.info("ShardChangeTaskNotifier fireChangeTask " + recordName + " " + value);
        fireLimit(FIRE_SHARD_TASK_CHANGE_LOCK_KEY, SHARD_TASK_CHANGE_WATCHER, value);
    }
}
