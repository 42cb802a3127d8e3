/*
 * Gathers everything a shard task needs about one entity when the task is built: its sharding
 * configs grouped into a multimap, the first config as the main one, the main table, the ORM
 * entity type and its DB route. The constructor also replaces the configs that the global sharding
 * config provider holds for the main table. Two task types load extra state: MOVEINDEX turns the
 * comma-separated fast index into index definitions, and SHARDARCHIVE loads the archive entity and
 * its route list. Fields that belong to other task types stay null or false.
 */
package kd.bos.xdb.task.config;

import com.google.common.collect.Multimap;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.entity.ShardArchiEntity;
import kd.bos.xdb.entity.ShardArchiRouteEntity;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.entity.ShardFastIndexConfigEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskTypeEnum;
import kd.bos.xdb.repository.ShardArchiRepository;
import kd.bos.xdb.repository.ShardArchiRouteRepository;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.repository.ShardFastIndexConfigRepository;
import kd.bos.xdb.sharding.config.FieldType;
import kd.bos.xdb.sharding.config.IndexDefine;
import kd.bos.xdb.sharding.config.ShardingConfig;

/**
 * 定义过程中的配置
 */
public class Configuration {

    private ShardTaskEntity taskEntity;
    private String entitynumber;
    private ShardConfigEntity configEntity;
    private List<ShardingConfig> shardingConfigs;
    private Multimap<ShardingConfig, ShardingConfig> multimap;
    private ShardingConfig mainShardingConfig;
    private String mainTable;
    private IDataEntityType rootDT;
    private DBRoute route;
    /** 是否迁移快速索引 */
    private boolean isMovingFastIndex;
    private String fastIndex;
    private String lastFastIndex;
    private ShardArchiEntity archiEntity;
    private List<ShardArchiRouteEntity> shardArchiRouteEntities;

    /**
     * Order matters here: entitynumber and taskEntity must be set first, because getConfigEntity
     * reads entitynumber and getArchiEntity reads taskEntity.
     */
    public Configuration(ShardTaskEntity taskEntity) {
        this.entitynumber = taskEntity.getEntitynumber();
        this.taskEntity = taskEntity;
        this.configEntity = getConfigEntity();
        this.shardingConfigs = configEntity.toShardingConfigs();
        // The groups come from XDBManagerUtil.getGroupConfigs over the full config list, and
        // getMultimap returns them unchanged.
        multimap = XDBManagerUtil.getGroupConfigs(shardingConfigs);
        // The first config in the list is taken as the main one, and its table name becomes the
        // key for the provider update below.
        mainShardingConfig = shardingConfigs.get(0);
        this.mainTable = mainShardingConfig.getTable();
        this.rootDT = ORMConfiguration.innerGetDataEntityType(entitynumber, null);
        // The route is taken from the root data entity type's route key, not from the sharding
        // configs.
        this.route = DBRoute.of(rootDT.getDBRouteKey());

        // 方便 切库用
        Set<ShardingConfig> configs = new HashSet<>();
        if (shardingConfigs != null) {
            // Copying into a HashSet drops duplicate configs before they are handed to the
            // provider as an array.
            configs.addAll(shardingConfigs);
            XDBConfig.getShardingConfigProvider().replaceConfigs(mainTable,
                configs.toArray(new ShardingConfig[configs.size()]));
        }
        // 判断是否迁移快速索引
        if (ShardTaskTypeEnum.MOVEINDEX == taskEntity.getTasktype()) {
            isMovingFastIndex = true;
            fastIndex = taskEntity.getFastIndex();
            lastFastIndex = taskEntity.getLastFastIndex();
            // For example, a fast index of "billno,org" is split into the two property names
            // "billno" and "org", and each is resolved against rootDT.
            fastIndexDefineSet = createIndexDefine(fastIndex.split(","));

        }
        // 分库存档任务，取出所有对应存档策略版本中的分库的配置
        if (ShardTaskTypeEnum.SHARDARCHIVE == taskEntity.getTasktype()) {
           this.archiEntity = getArchiEntity();
           // Routes are loaded for this entity and for the archive entity's version, so
           // getArchiEntity must return a non-null entity for this task's config id.
           shardArchiRouteEntities = ShardArchiRouteRepository.get().loadShardArchiRouteListByVersion(entitynumber, archiEntity.getVersion());
           // 排序从左往右的分库顺序
           Collections.sort(shardArchiRouteEntities);
        }

    }

    public boolean isMovingFastIndex(){
        return this.isMovingFastIndex;
    }

    public String getFastIndex(){
        return this.fastIndex;
    }

    public String getLastFastIndex() {
        return lastFastIndex;
    }

    /**
     * Goes to the repository again on every call, with no caching.
     */
    public ShardFastIndexConfigEntity getShardFastIndexConfigEntity(){
        return ShardFastIndexConfigRepository.get().loadFastIndexConfig(entitynumber);
    }

    /**
     * Builds one IndexDefine per property name, made of table, column alias and field type; the
     * result is a HashSet, so equal definitions collapse into one.
     */
    private Set<IndexDefine> createIndexDefine(String[] indexAttributes) {
        Set<IndexDefine> ret = new HashSet<>(indexAttributes.length);
        for (String indexAttribute : indexAttributes) {
            IDataEntityProperty dp =
                    rootDT.getProperties().get(indexAttribute);
            if (dp == null) {
                // One unknown property name throws away the whole result, so the caller gets null
                // rather than a partial set.
                return null;
            } else {

                Class<?> propertyType=null;
                // A complex (reference) property is indexed by the type of its referenced entity's
                // primary key, not by the type of the property itself.
                if (dp instanceof IComplexProperty){
                    propertyType=((IComplexProperty) dp).getComplexType().getPrimaryKey().getPropertyType();
                }else{
                    propertyType=dp.getPropertyType();
                }

                FieldType fieldType = findFieldType(propertyType);
                String table = rootDT.getAlias();
                String group = dp.getTableGroup();
                if (group != null && group.length() > 0) {
                    // For example, entity alias "t_bill" with table group "a" gives the table
                    // "t_bill_a"; an empty or null group keeps "t_bill".
                    table += ('_' + group);
                }
                IndexDefine define = new IndexDefine(table, dp.getAlias(), fieldType);
                ret.add(define);
            }
        }
        return ret;
    }

    /**
     * Compares classes by identity: Integer, String and Date each map to their own type, and any
     * other class, Long included, falls back to LONG.
     */
    private FieldType findFieldType(Class<?> propertyType) {
        if (propertyType == Integer.class) {
            return FieldType.INTEGER;
        } else if (propertyType == String.class) {
            return FieldType.STRING;
        } else if (propertyType == Date.class) {
            return FieldType.DATE;
        }
        return FieldType.LONG;
    }

    /**
     * 获取单据的分库配置
     */
    public ShardConfigEntity getConfigEntity() {
        return ShardConfigRepository.get().loadConfig(this.entitynumber);
    }

    public ShardArchiEntity getArchiEntity() {
        // The archive entity is looked up by the task's config id, not by the entity number.
        return ShardArchiRepository.get().loadShardArchi(taskEntity.getConfigid());
    }

    public ShardTaskEntity getTaskEntity() {
        return taskEntity;
    }

    public String getEntitynumber() {
        return entitynumber;
    }

    public List<ShardingConfig> getShardingConfigs() {
        return shardingConfigs;
    }

    public ShardingConfig getMainShardingConfig() {
        return mainShardingConfig;
    }

    public String getMainTable() {
        return mainTable;
    }

    public IDataEntityType getRootDT() {
        return rootDT;
    }

    public DBRoute getRoute() {
        return route;
    }

    public Multimap<ShardingConfig, ShardingConfig> getMultimap() {
        return multimap;
    }

    public Set<IndexDefine> getFastIndexDefineSet() {
        return fastIndexDefineSet;
    }

    /**
     * Set only for MOVEINDEX tasks, and may be null there if a property name was not found; it
     * stays null for every other task type.
     */
    private Set<IndexDefine> fastIndexDefineSet;

    /**
     * Non-null only for SHARDARCHIVE tasks, and sorted by the route entities' natural order.
     */
    public List<ShardArchiRouteEntity> getShardArchiRouteEntities() {
        return shardArchiRouteEntities;
    }
}
