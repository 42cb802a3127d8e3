/*
 * Loads sharding configuration records from the repository and turns them into ShardingConfig sets
 * for the sharding runtime, while writing each record's read/write mark to a distributed cache.
 * loadAll and load both run inside a SkipLoadShardingConfigContext and pass their records through
 * toShardingConfig. That method filters the records, caches each mark and, on nodes that are not
 * standalone web nodes, sets table read/write flags on the current node. One static cache is
 * shared by every instance of the class. runWithDBAccessible submits a runnable to a thread pool
 * under a given request context.
 */
package kd.bos.xdb.repository.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.sharding.DBShardingRuntime;
import kd.bos.db.sharding.ShardConfigLoader;
import kd.bos.db.sharding.SkipLoadShardingConfigContext;
import kd.bos.db.sharding.tablerw.DBTableRWNotifier;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPools;
import kd.bos.threads.impl.RequestContextRunnable;
import kd.bos.util.StringUtils;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.enums.ShardConfigStatusEnum;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.service.ShardTaskConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;

public class ShardConfigLoaderImpl implements ShardConfigLoader {
	private static final Log log = LogFactory.getLog(ShardConfigLoaderImpl.class);
	private static DistributeSessionlessCache cache;

	static {
		// The cache is not tenant-scoped and has database backup, so the keys carry tenant and
		// account ids themselves.
		DistributeCacheHAPolicy distributeCacheHAPolicy = new DistributeCacheHAPolicy();
		distributeCacheHAPolicy.setTenantable(false);
		distributeCacheHAPolicy.setDbBackup(true);
		cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("",
				distributeCacheHAPolicy);
	}

	public Set<ShardingConfig> loadAll() {
		try (SkipLoadShardingConfigContext skipCtx = SkipLoadShardingConfigContext.create()) {
			List<ShardConfigEntity> configEntityList = ShardConfigRepository.get().loadConfigList();
			return toShardingConfig(configEntityList);
		} catch (Exception e) {
			String msg = "ShardConfigLoaderImpl Load all sharding config failed: " + e.getMessage();
			XDBManagerUtil.logError(msg, e);
			// When the ignore switch is on, a failed full load yields an empty set instead of an
			// exception.
			if (ShardTaskConfig.isConfigloadErrorIgnore()) {
				return new HashSet<>();
			}
			throw ExceptionUtil.wrap(e);
		}
	}

	public Set<ShardingConfig> load(String entityName) {
		try (SkipLoadShardingConfigContext skipCtx = SkipLoadShardingConfigContext.create()) {
			ShardConfigEntity configEntity = ShardConfigRepository.get().loadConfig(entityName);
			List<ShardConfigEntity> configEntityList = new ArrayList<>();
			// With no stored record, a mock entity still goes through toShardingConfig so its
			// cache mark and node flags get written, but the caller always receives an empty set.
			if (configEntity == null) {
				ShardConfigEntity mockShardConfig = ShardConfigEntity.mockShardConfigEntity(entityName);
				configEntityList.add(mockShardConfig);
				toShardingConfig(configEntityList);
				return new HashSet<>();
			}
			configEntityList.add(configEntity);
			return toShardingConfig(configEntityList);
		} catch (Exception e) {
			String msg = "Load " + entityName + " sharding config failed: " + e.getMessage();
			XDBManagerUtil.logError(msg, e);
			throw ExceptionUtil.wrap(e);
		}
	}

	private Set<ShardingConfig> toShardingConfig(List<ShardConfigEntity> configEntityList) {
		Set<ShardingConfig> set = new HashSet<>();
		DBShardingRuntime dbRuntime = DBShardingRuntime.get();
		RequestContextInfo rc = RequestContextInfo.get();
		for (ShardConfigEntity config : configEntityList) {
			if (StringUtils.isEmpty(config.getStrategy()) || StringUtils.isEmpty(config.getShardingfields())) {
				// filter dirty data.
				continue;
			}
			if (!(config.getConfigstatus() == ShardConfigStatusEnum.DISABLE ? DBShardingRuntime.get().getConfigLoaded().get() : true)) {
				// a DISABLE config is skipped until the sharding config has been loaded once.
				continue;
			}
			// Standalone web nodes only publish the mark, keyed by entity number, and contribute
			// nothing to the returned set or node flags.
			if (Instance.isStandaloneWebNode()){
				String cacheKey = DBTableRWNotifier.getObserveCachkey(rc.getTenantId(), rc.getAccountId(), Instance.getInstanceId(), config.getEntitynumber());
				// A blank mark is stored as "1"; entries live two days, which is 172800 seconds.
				cache.put(cacheKey,StringUtils.isBlank(config.getRwmark())? "1": config.getRwmark(), (int)TimeUnit.DAYS.toSeconds(2));
				XDBManagerUtil.logInfo("toShardingConfig,cacheKey: " + cacheKey + ", cacheValue: " + config.getRwmark());
				continue;
			}
			List<ShardingConfig> list = config.toShardingConfigs();
			if (!list.isEmpty()) {
				set.addAll(list);
				// Only ENABLE and DISABLE statuses give true; any other status marks the tables
				// not readable and not writable.
				boolean rw = (config.getConfigstatus() == ShardConfigStatusEnum.ENABLE) || (config.getConfigstatus() == ShardConfigStatusEnum.DISABLE);
				// Unlike the standalone branch, this key uses the table of the first derived
				// config rather than the entity number.
				String cacheKey = DBTableRWNotifier.getObserveCachkey(rc.getTenantId(), rc.getAccountId(), Instance.getInstanceId(), list.get(0).getTable());
				cache.put(cacheKey,StringUtils.isBlank(config.getRwmark())? "1": config.getRwmark(), (int)TimeUnit.DAYS.toSeconds(2));
				XDBManagerUtil.logInfo("toShardingConfig,cacheKey: " + cacheKey + ", cacheValue: " + config.getRwmark());
				// Every derived table gets the same read and write flag.
				for (ShardingConfig sc : list) {
					dbRuntime.setTableRWAtCurrentNode(rw, rw, sc.getTable());
				}
			}
		}
		return set;
	}

	public String getEntityMainTable(String entityName) {
		// The main table is the alias of the ORM data entity type for the name.
		return ORM.create().getDataEntityType(entityName).getAlias();
	}

	public void runWithDBAccessible(Runnable r, RequestContextInfo rci) {
		// The request context is active only in this try block, so it must be captured into rc
		// here for the pooled thread to use.
		try (AutoCloseable ac = rci.setupThreadRequestContext();) {
			RequestContext rc = (RequestContext) RequestContextInfo.getRequestContext();
			OperationContext oc = new OperationContext();
			oc.setAppId("xdb");
			// The work runs asynchronously, so exceptions thrown by r do not reach this catch
			// block.
			Runnable wrapRunnable = ThreadLifeCycleManager.wrapRunnable(new RequestContextRunnable(r, rc, oc));
			ThreadPools.executeOnce("runWithDBAccessible", wrapRunnable);
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}
}
