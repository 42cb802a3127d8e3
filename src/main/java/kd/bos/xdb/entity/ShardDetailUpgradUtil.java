/*
 * Makes sure the repository holds one shard detail row per sharded table of an entity, and caches
 * per account whether the detail table exists at all. When a SyncEntityTableContext is set,
 * initShardingDeatil compares the stored table names with the runtime configs. If they differ, it
 * deletes and rewrites the rows under a blocking distributed lock. Otherwise it inserts rows only
 * when the entity has none, re-checking under a non-blocking lock. initPrivacyShardingDeatil does
 * the same per table for a single config. inertShardingDeatil turns each ShardingConfig into a
 * ShardDetailEntity and inserts the list in one call; the lock key is shared, so the paths exclude
 * each other per account and entity.
 */
package kd.bos.xdb.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.sharding.ShardingManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.dlock.DLock;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.mservice.SyncEntityTableContext;
import kd.bos.xdb.repository.ShardDetailRepository;
import kd.bos.xdb.service.ShardTaskConfig;
import kd.bos.xdb.sharding.config.AttributeEnum;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.FieldDefine;
import kd.bos.xdb.sharding.config.IndexDefine;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;

public class ShardDetailUpgradUtil {

    private static final Log log = LogFactory.getLog(ShardDetailUpgradUtil.class);

    /**
     * Keyed by the account id of the current request, so each account gets its own UpgradedCache,
     * created on the first isUpgraded call for that account.
     */
    private static final Map<String, UpgradedCache> upgradMap = new ConcurrentHashMap<>();

    /**
     * Holds the result of the t_cbs_shard_detail existence lookup so the database is queried only
     * on the first isUpgraded call of a cache instance.
     */
    static class UpgradedCache {

        /**
         * Set once the lookup has run; a false result is kept as well, so later calls on the same
         * instance return it without asking the database again.
         */
        private boolean exitsTableLoad = false;

        private boolean upgraded = false;

        public boolean isUpgraded() {
            if (!exitsTableLoad) {
                upgraded = DB.exitsTableForManager(DBRoute.base, "t_cbs_shard_detail");
                exitsTableLoad = true;
            }
            return upgraded;
        }
    }

    /**
     * The account id comes from the thread's RequestContextInfo, so the answer is per account
     * rather than global.
     */
    public static boolean isUpgraded() {
        RequestContextInfo rci = RequestContextInfo.get();
        String accountId = rci.getAccountId();
        return upgradMap.computeIfAbsent(accountId, key -> new UpgradedCache()).isUpgraded();
    }

    /**
     * Entry point that keeps the stored detail rows in line with shardingConfigs; the branch taken
     * depends only on whether a SyncEntityTableContext is present.
     */
    public static void initShardingDeatil(final ShardConfigEntity configEntity, final List<ShardingConfig> shardingConfigs) {
        final String entityNumber = configEntity.getEntitynumber();

        if(SyncEntityTableContext.get() != null) {
            //切分运行时动态创建分表信息。
            if (isRuntimeChange(entityNumber, shardingConfigs)) {
                // Lock key is built from account and entity, so only one holder per account and
                // entity can delete and rewrite the detail rows.
                RequestContextInfo rc = RequestContextInfo.get();
                String lockKey = getInitShardDetailLockKey(rc.getAccountId(), entityNumber);
                try {
                    //加锁, 如果加锁时间过长, 可能被其他线程又重新加载了
                    DLock.lock(lockKey, () -> {
                        // Re-checked inside the lock because another holder may already have
                        // rewritten the rows while this thread waited; without it the rows would
                        // be deleted and inserted a second time.
                        if (isRuntimeChange(entityNumber, shardingConfigs)) {
                            // 删除旧的
                            ShardDetailRepository.get().deleteDetail(entityNumber);
                            //重新初始化
                            inertShardingDeatil(configEntity, shardingConfigs);

                            //是否需要外部通知
                            if(ShardTaskConfig.isConfigInitFromDetailEnable()) {
                                ShardingManager.get().notifyReloadShardingConfig(entityNumber);
                            }
                        }
                        // The lock callback must return a value; nothing is needed here, so null
                        // is returned.
                        return null;
                    });
                } catch (Exception e) {
                    XDBManagerUtil.logError(String.format("ShardDetailUpgradUtil runtimeChange inertShardingDeatil error, entityNumber:%s", entityNumber), e);
                    // Any failure, including one from the lock itself, is logged with the entity
                    // number and rethrown wrapped, so the caller sees the error.
                    throw ExceptionUtil.wrap(e);
                }
            }
        } else {
            //先判断明细是否存在, 再进行加锁处理, 正常流程不用加锁了
            long cnt = ShardDetailRepository.get().countDetail(entityNumber);
            if(cnt > 0) {
                return;
            }

            RequestContextInfo rc = RequestContextInfo.get();
            String lockKey = getInitShardDetailLockKey(rc.getAccountId(), entityNumber);
            kd.bos.dlock.DLock lock = kd.bos.dlock.DLock.create(lockKey);
            // tryLock does not wait: if another holder has the lock, the method returns at once
            // without inserting anything.
            if(lock.tryLock()) {
                try {
                    // Second count under the lock, so a row inserted between the first count and
                    // the lock is not inserted twice.
                    cnt = ShardDetailRepository.get().countDetail(entityNumber);
                    if(cnt > 0) {
                        return; //退出
                    }

                    //初始化
                    inertShardingDeatil(configEntity, shardingConfigs);
                } catch (Exception e) {
                    XDBManagerUtil.logError(String.format("ShardDetailUpgradUtil inertShardingDeatil error, entityNumber:%s", entityNumber), e);
                    throw ExceptionUtil.wrap(e);
                } finally {
                    // Runs on every exit once the lock is held, including the early return when
                    // rows already exist.
                    lock.unlock();
                }
            }
        }
    }

    /**
     * Counts by table name rather than by entity, so a privacy table is added even when other
     * detail rows for the entity already exist; this path uses the blocking lock, not tryLock.
     */
    public static void initPrivacyShardingDeatil(final ShardConfigEntity configEntity, final ShardingConfig shardingConfig) {
        final String entityNumber = configEntity.getEntitynumber();

        RequestContextInfo rc = RequestContextInfo.get();
        // Held in an AtomicLong so the lock callback can update the count, because a lambda may
        // only capture effectively final locals.
        AtomicLong cnt = new AtomicLong(ShardDetailRepository.get().countDetailByTable(shardingConfig.getTable()));
        if(cnt.get() > 0) {
            return;
        }
        try {
            String lockKey = getInitShardDetailLockKey(rc.getAccountId(), entityNumber);
            DLock.lock(lockKey, () -> {
                cnt.set(ShardDetailRepository.get().countDetailByTable(shardingConfig.getTable()));
                if(cnt.get() > 0) {
                    return null;
                }

                // Wraps the single config in a one-element list so the shared insert routine can
                // be reused.
                inertShardingDeatil(configEntity, new ArrayList<ShardingConfig>(){
                    {
                        add(shardingConfig);
                    }
                });

                //是否需要外部通知
                if(ShardTaskConfig.isConfigInitFromDetailEnable()) {
                    ShardingManager.get().notifyReloadShardingConfig(entityNumber);
                }
                return null;
            });
        } catch (Exception e) {
            XDBManagerUtil.logError(String.format("ShardDetailUpgradUtil initPrivacyShardingDeatil error, entityNumber:%s", entityNumber), e);
            throw ExceptionUtil.wrap(e);
        }
    }

    /**
     * Builds one ShardDetailEntity per config, in list order, and inserts them all at once; an
     * empty list leads to an insert call with an empty list.
     */
    private static void inertShardingDeatil(ShardConfigEntity configEntity, List<ShardingConfig> runtimeShardingConfigs) {
        List<ShardDetailEntity> detailEntityList = new ArrayList<>(runtimeShardingConfigs.size());

        for (ShardingConfig config : runtimeShardingConfigs) {
            ShardDetailEntity detailEntity = new ShardDetailEntity();
            detailEntityList.add(detailEntity);
            detailEntity.setEntitynumber(configEntity.getEntitynumber());
            detailEntity.setName(config.getName());
            detailEntity.setTablename(config.getTable());
            detailEntity.setLevel(config.getLevel());
            detailEntity.setDbRouteKey(config.getOptions().getDbRouteKey());

            // Child tables store their link to the parent table; other configs are cast to
            // MainTableConfig and store shard and index definitions.
            if(config instanceof ChildrenTableConfig) {
                ChildrenTableConfig childrenTableConfig = (ChildrenTableConfig) config;
                //子表
                detailEntity.setParenttable(childrenTableConfig.getParent().getTable());
                detailEntity.setParentfield(childrenTableConfig.getParentField());
                detailEntity.setJoinfield(childrenTableConfig.getJoinField());
                // The first matching flag wins, in the order lang, group, lk, tc, wb, privacy. For
                // example, a table that is both a lang and a privacy table gets is_lang_table, and
                // a table with no flag gets an empty string.
                String attribute = childrenTableConfig.isLangTableConfig()? AttributeEnum.is_lang_table.name() :
                        childrenTableConfig.isGroupTableConfig()? AttributeEnum.is_group_table.name() :
                        childrenTableConfig.isLkTableConfig()? AttributeEnum.is_lk_table.name() :
                        childrenTableConfig.isTcTableConfig()? AttributeEnum.is_tc_table.name() :
                        childrenTableConfig.isWbTableConfig()? AttributeEnum.is_wb_table.name() :
                        childrenTableConfig.isPrivacyTableConfig()? AttributeEnum.is_privacy_table.name() : "";
                detailEntity.setAtrribute(attribute);
            } else {
                // Shard properties come from the entity's own config, and index properties come
                // from the "indices" key of its strategy params.
                detailEntity.setShardproperties(configEntity.getShardingfields());
                detailEntity.setIndexproperties(XDBManagerUtil.getStrategyParamsProperties(configEntity.getStrategyparams()).getProperty("indices"));

                FieldDefine[] shardDefines = config.getOptions().getShardDefines();
                StringBuilder shardStr = new StringBuilder();
                for (FieldDefine shardDefine : shardDefines) {
                    shardStr.append(shardDefine.toString()).append(',');
                }
                // Drops the trailing comma, so defines a and b become "a,b". With an empty
                // shardDefines array, the length is 0 and substring(0, -1) throws
                // StringIndexOutOfBoundsException.
                detailEntity.setShardfield(shardStr.substring(0, shardStr.length() - 1)); //去掉逗号

                IndexDefine[] indexDefines = config.getOptions().getIndexDefines();
                // Index field is left unset when there are no index defines, which also avoids the
                // trailing-comma cut on an empty builder.
                if (indexDefines != null && indexDefines.length > 0) {
                    StringBuilder indexStr = new StringBuilder();
                    for (IndexDefine indexDefine : indexDefines) {
                        indexStr.append(indexDefine.toString()).append(',');
                    }
                    detailEntity.setIndexfield(indexStr.substring(0, indexStr.length() - 1)); //去掉逗号
                }
                // For a main table, parentfield holds the table's primary key field rather than a
                // parent link.
                detailEntity.setParentfield(((MainTableConfig) config).getPKField());
            }

        }
        // The insert runs inside its own XDBExternal scope opened with requiresNew and closed when
        // the try block ends.
        try (XDBExternal tx = XDBExternal.requiresNew("insertDetail")) {
            ShardDetailRepository.get().insertDetail(detailEntityList);
        }
    }

    /**
     * 如果修改过程中出现变更, 进行重新加载
     */
    private static boolean isRuntimeChange(String entityNumber, List<ShardingConfig> runtimeShardingConfigs) {
        // Order does not matter, because both name arrays are sorted before comparing. For
        // example, stored [b, a] and runtime [a, b] match, so the result is false. A duplicate
        // name on one side makes the counts differ, so the result is true.
        List<ShardDetailEntity> detailEntityList = ShardDetailRepository.get().loadDetailList(entityNumber);
        String[] curTableArray = detailEntityList.stream().map(item -> item.getTablename()).toArray(String[]::new);
        String[] runtimeTableArray = runtimeShardingConfigs.stream().map(item -> item.getTable()).toArray(String[]::new);
        Arrays.sort(curTableArray);
        Arrays.sort(runtimeTableArray);
        return !Arrays.equals(curTableArray, runtimeTableArray);
    }

    /**
     * Example: account "100" and entity "bd_x" give "/xdbsharding/init_shard/100/bd_x". Every lock
     * in this class uses this key, so all init paths for the same entity exclude each other.
     */
    public static String getInitShardDetailLockKey(String accountId, String entityName) {
        return "/xdbsharding/init_shard/" + accountId + "/" + entityName;
    }
}
