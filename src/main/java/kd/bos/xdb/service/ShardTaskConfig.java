/*
 * Holds process-wide settings for shard data-moving tasks in static fields that callers read
 * through static getters. The static initializer reads some values once from JVM system
 * properties. It registers ConfigurationUtil observers for the rest, so those fields change
 * whenever their keys change. A shared AtomicBoolean gates moving: waitForShardingMovingEnable
 * blocks on its monitor until the enable observer sets it true and calls notifyAll. The
 * moving-items string is parsed into a map from names to entity-name sets, which
 * canMovingAccountId and canMovingEntityName use as a whitelist.
 */
package kd.bos.xdb.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.util.ConfigurationUtil;

public final class ShardTaskConfig {
    private static int shardingMovingThreads = 4;
    
    private static boolean enableMovingParallel = true;
    
    private static boolean enableMovingBackup = true;
    
    private static boolean enableStoreInTx = true;
    
    /**
     * The default is four times the available processors, so 8 processors give 32, unless the
     * system property read in the static block overrides it.
     */
    private static int movingParallelThreads = Runtime.getRuntime().availableProcessors() * 4;
    
    /**
     * An AtomicBoolean rather than a plain boolean because the same object also serves as the
     * monitor for wait and notifyAll.
     */
    private static AtomicBoolean shardingMovingEnable = new AtomicBoolean(true);
    
    private static long interval = 5000L;
    
    /**
     * The observer replaces this map wholesale instead of mutating it, so readers see either the
     * old map or the new one. An empty map means no restriction.
     */
    private static Map<String, Set<String>> movingItems = new HashMap<String, Set<String>>();
    
    private static boolean enableCheckDuplicate = true;
    
    private static boolean shardingMovingDisableQuick = false;
    
    private static boolean enableMovingLog = false;
    
    private static boolean taskAbortRetryEnable = true;
    
    private static int taskRunningTimeOut = 10;
    
    private static int fastIndexCount = 6;
    
    private static boolean metaloadErrorIgnore = false;
    
    private static boolean configloadErrorIgnore = false;
    
    private static boolean configInitFromDetailEnable = true;
    
    private static boolean shardDisableOldMethodForce = false;

    private static long taskEmptyLoopTimes = 20L;

    static {
        // These system properties are read only once, at class load. A non-numeric thread value
        // makes Integer.parseInt throw NumberFormatException during class initialization.
        shardingMovingThreads = Integer.parseInt(System.getProperty("xdb.shardingmoving.threads", String.valueOf(shardingMovingThreads)));
        enableMovingParallel = Boolean.parseBoolean(System.getProperty("xdb.shardingmoving.parallel.enable", "true"));
        enableMovingBackup = Boolean.parseBoolean(System.getProperty("xdb.shardingmoving.backup.enable", "true"));
        ConfigurationUtil.observeBoolean("xdbmanager.store.intx.enable", true, v -> enableStoreInTx = v);
        shardingMovingDisableQuick = Boolean.parseBoolean(System.getProperty("xdb.shardingmoving.disable.quick", "false"));
        movingParallelThreads = Integer
            .parseInt(System.getProperty("xdb.shardingmoving.parallel.threads", String.valueOf(movingParallelThreads)));
        // The flag is set before notifyAll under the monitor, so every woken waiter re-checks and
        // sees the new value.
        ConfigurationUtil.observeBoolean("xdb.shardingmoving.enable", shardingMovingEnable.get(), v -> {
            shardingMovingEnable.set(v);
            synchronized (shardingMovingEnable) {
                shardingMovingEnable.notifyAll();
            }
        });
        ConfigurationUtil.observeLong("xdb.shardingmoving.interval", interval, v -> interval = v);
        // Entries are separated by ';'. For example, "db1=a,B;db2=" yields {db1:{a,b}, db2:{}}. A
        // null or empty value yields an empty map, which lifts all restrictions.
        ConfigurationUtil.observeString("xdb.shardingmoving.items", "", v -> {
            Map<String, Set<String>> map = new HashMap<String, Set<String>>();
            if (v != null && v.length() > 0) {
                String[] ss = v.split(";");
                for (String s : ss) {
                    splitEntityName(s, map);
                }
            }
            movingItems = map;
        });
        ConfigurationUtil.observeBoolean("xdb.manager.check.duplicate", true, v -> enableCheckDuplicate = v);
        ConfigurationUtil.observeBoolean("xdb.manager.moving.log", false, v -> enableMovingLog = v);
        ConfigurationUtil.observeBoolean("xdbmanager.task.abort.retry.enable", true, v -> taskAbortRetryEnable = v);
        ConfigurationUtil.observeInteger("xdbmanager.task.running.time.out", 10, v -> taskRunningTimeOut = v);
        ConfigurationUtil.observeInteger("xdb.moving.fastIndex.count", fastIndexCount, v -> fastIndexCount = v);
        ConfigurationUtil.observeBoolean("xdbmanager.metaload.error.ignore", false, v -> metaloadErrorIgnore = v);

        ConfigurationUtil.observeBoolean("xdbmanager.configload.error.ignore", false, v -> configloadErrorIgnore = v);

        ConfigurationUtil.observeBoolean("xdbmanager.configinit.fromdetail.enable", true,
            v -> configInitFromDetailEnable = v);

        ConfigurationUtil.observeLong("xdbmanager.task.empty.loop.times", 20L, v -> taskEmptyLoopTimes = v);

        ConfigurationUtil.observeBoolean("xdb.manager.shardDisable.oldmethod", false,
            v -> shardDisableOldMethodForce = v);
    }

    /**
     * Trims the entry and splits it at the first '='. For example, " db1 = Foo, * " puts "db1" to
     * {"foo","*"}. Entries without '=' or with a blank name are ignored, and a repeated name
     * overwrites the earlier set in the map.
     */
    public static void splitEntityName(String s, Map<String, Set<String>> map) {
        s = s.trim();
        int i = s.indexOf('=');
        if (i != -1) {
            String dbname = s.substring(0, i).trim();
            if (dbname.length() > 0) {
                // Since s is already trimmed, "db1= " also counts as ending with '='. It maps the
                // name to an empty set, which canMovingEntityName treats as matching no entity.
                if (s.endsWith("=")) {
                    map.put(dbname, new HashSet<String>());
                }
                else {
                    // entity_name1,entity_name2,*
                    String[] entityNames = s.substring(i + 1).split(",");
                    Set<String> set = new HashSet<String>(entityNames.length);
                    for (String name : entityNames) {
                        // Names are stored lower-cased, but canMovingEntityName does not
                        // lower-case its argument, so only lower-case entity names can match.
                        set.add(name.trim().toLowerCase());
                    }
                    map.put(dbname, set);
                }
            }
        }
    }

    /**
     * Returns at once when moving is enabled. Otherwise it blocks until the observer turns the
     * flag on. Interrupts are caught and do not end the wait.
     */
    public static void waitForShardingMovingEnable() {
        if (!shardingMovingEnable.get()) {
            synchronized (shardingMovingEnable) {
                // The loop re-checks after each wake-up, which covers spurious wake-ups and a flag
                // switched back off before this thread runs.
                while (!shardingMovingEnable.get()) {
                    try {
                        shardingMovingEnable.wait();
                    }
                    catch (InterruptedException e) {
                        // do nothing
                    }
                }
            }
        }
    }

    static int getShardingMovingThreads() {
        return shardingMovingThreads;
    }

    public static boolean isEnableMovingParallel() {
        return enableMovingParallel;
    }

    public static void setEnableMovingParallel(boolean enableMovingParallel) {
        ShardTaskConfig.enableMovingParallel = enableMovingParallel;
    }

    public static boolean isEnableMovingBackup() {
        return enableMovingBackup;
    }

    public static void setEnableMovingBackup(boolean enableMovingBackup) {
        ShardTaskConfig.enableMovingBackup = enableMovingBackup;
    }

    public static boolean isEnableStoreInTx() {
        return enableStoreInTx;
    }

    /**
     * For keys that have an observer, such as this one, the next configuration callback overwrites
     * whatever a setter stored.
     */
    public static void setEnableStoreInTx(boolean enableStoreInTx) {
        ShardTaskConfig.enableStoreInTx = enableStoreInTx;
    }

    public static int getMovingParallelThreads() {
        return movingParallelThreads;
    }

    public static void setMovingParallelThreads(int movingParallelThreads) {
        ShardTaskConfig.movingParallelThreads = movingParallelThreads;
    }

    public static long getInterval() {
        return interval;
    }

    /**
     * True when no restriction is configured, or when the account has an entry, even an empty one.
     */
    public static boolean canMovingAccountId(String accountId) {
        return movingItems.isEmpty() || movingItems.containsKey(accountId);
    }

    /**
     * With {db1:{a}}: (db1,"a") gives true, (db1,"b") gives false and (db2,"a") gives false. A "*"
     * in the account's set matches any entity, and an empty map allows everything.
     */
    public static boolean canMovingEntityName(String accountId, String entityName) {
        if (movingItems.isEmpty()) {
            return true;
        }
        else {
            Set<String> set = movingItems.get(accountId);
            if (set != null) {
                return set.contains("*") || set.contains(entityName);
            }
        }
        return false;
    }

    public static boolean isEnableCheckDuplicate() {
        return enableCheckDuplicate;
    }

    public static void setEnableCheckDuplicate(boolean enableCheckDuplicate) {
        ShardTaskConfig.enableCheckDuplicate = enableCheckDuplicate;
    }

    public static boolean isEnableMovingLog() {
        return enableMovingLog;
    }

    public static void setEnableMovingLog(boolean enableMovingLog) {
        ShardTaskConfig.enableMovingLog = enableMovingLog;
    }

    public static boolean isShardingMovingDisableQuick() {
        return shardingMovingDisableQuick;
    }

    public static void setShardingMovingDisableQuick(boolean shardingMovingDisableQuick) {
        ShardTaskConfig.shardingMovingDisableQuick = shardingMovingDisableQuick;
    }

    public static boolean isTaskAbortRetryEnable() {
        return taskAbortRetryEnable;
    }

    public static int getTaskRunningTimeOut() {
        return taskRunningTimeOut;
    }

    public static int getFastIndexCount() {
        return fastIndexCount;
    }

    public static boolean isMetaloadErrorIgnore() {
        return metaloadErrorIgnore;
    }

    public static boolean isConfigloadErrorIgnore() {
        return configloadErrorIgnore;
    }

    public static boolean isConfigInitFromDetailEnable() {
        return configInitFromDetailEnable;
    }

    public static long getTaskEmptyLoopTimes() {
        return taskEmptyLoopTimes;
    }
    
    /**
    * 是否强制用旧的推送路由计算方式
    */
    public static boolean isShardDisableOldMethodForce() {
        return shardDisableOldMethodForce;
    }
}
