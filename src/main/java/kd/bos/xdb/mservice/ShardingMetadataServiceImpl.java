/*
 * Answers sharding questions about entities and tables by reading the XDB sharding config
 * provider, and registers configs for entities and privacy tables. Resolving physical table names
 * works by running a query inside an XDB context whose sharding listener captures the generated
 * SQL, then pulling the table names out of that SQL. Resolving buckets hashes each value with the
 * modulus of the field's hash-mod mapper. The privacy sync picks a parent config and join field
 * from where the table sits in the main/entry/subentry chain. Several entry points return empty
 * results when XDB is disabled or no config exists.
 */
package kd.bos.xdb.mservice;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.context.XDBContext;
import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.entity.ShardDetailUpgradUtil;
import kd.bos.xdb.entity.ShardRuntimeConfigEntity;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;
import kd.bos.xdb.sharding.strategy.map.MapStrategy;
import kd.bos.xdb.sharding.strategy.map.ShardingIndexMap;
import kd.bos.xdb.sharding.strategy.map.mapper.HashModMapper;
import kd.bos.xdb.sharding.strategy.map.mapper.ValueMapper;
import kd.bos.xdb.util.HashCodeUtil;

public class ShardingMetadataServiceImpl implements ShardingMetadataService {

    /**
     * Shared instance, returned by the interface's getInstance.
     */
    public final static ShardingMetadataServiceImpl INSTANCE = new ShardingMetadataServiceImpl();
    private static final Log logger = LogFactory.getLog(ShardingMetadataServiceImpl.class);

    @Override
    public List<String> getShardingTableName(String entityNumber, Map<String, Object> params) {
        // Stays empty when XDB is off, the entity's table has no sharding config, or no parameter
        // names a sharding field.
        List<String> tables = new ArrayList<>(3);
        if (!DB.isXDBEnable()) {
            return tables;
        }
        ORM orm = ORM.create();
        IDataEntityType dt = orm.getDataEntityType(entityNumber);
        // The primary key is only the selected column of the probe query below; its rows are never
        // used.
        String pk = dt.getPrimaryKey().getName();
        String table = dt.getAlias();
        //获取分库表配置信息
        ShardingConfig shardConfig = XDBConfig.getShardingConfigProvider().getConfig(table);
        if(shardConfig==null){
            return tables;
        }
        //获取开发设置包含的分库字段条件
        List<Condition> conditions = Condition.form(params);
        //过滤出分库实体需要的分库字段
        Map<String, List<Condition>> cmap = filterValidFields(shardConfig, dt, conditions);
        if(cmap.isEmpty()){
            return tables;
        }
        List<QFilter> qFilterList = new ArrayList<>(16);
        Iterator<Map.Entry<String, List<Condition>>> it = cmap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, List<Condition>> entry = it.next();
            //获取同一分库字段值
            List<Condition> valueList = entry.getValue();
            //封装分库字段过滤器
            for (Condition condition : valueList) {
                // Every condition on a sharding field becomes its own filter, so two conditions on
                // the same field both reach the query.
                QFilter qFilter = new QFilter(condition.property, condition.cp, condition.value);
                qFilterList.add(qFilter);
            }
        }
        try (XDBContext ctx = XDB.createContext()){
            //往listener添加 用于实时计算分表名
            ctx.addShardingListener( srs -> {
                ShardingResult sr = srs[0];
                StatementInfo statementInfo = sr.getStatementInfo();
                if (statementInfo != null) {
                    List<TableInfo> tableInfoList = statementInfo.getTableInfos();
                    if(!tableInfoList.isEmpty()){
                        TableInfo tableInfo = tableInfoList.get(0);
                        //主表表名
                        String name = tableInfo.getName();
                        //获取到所有生成sql
                        SQLInfo[] sis = sr.getSQLInfos();
                        for (SQLInfo si : sis) {
                            String sql = si.getSql();
                            int indexTable = sql.indexOf(name);
                            sql = sql.substring(indexTable);
                            int indexOf = sql.indexOf(' ');
                            sql = sql.substring(0, indexOf);
                            //去掉mysql转义
                            sql = sql.replaceAll("`", "");
                            tables.add(sql);
                        }

                    }
                }
            });
            //仅计算分表名
            try(DataSet dataSet = ORM.create().queryDataSet("ShardingCalcIndexFormPlugin", entityNumber, pk,
                    qFilterList.toArray(new QFilter[0]))){

            }

        }
        // Order by the number after the dollar sign, so "t$2" comes before "t$12"; a "_" suffix
        // counts as 0 and sorts first.
        Collections.sort(tables, Comparator.comparing(s ->{
            //取表名中 $ 之后的下标，为 _ 时返回0，否则返回该下标
            String index = s.substring(s.indexOf("$") + 1);
            if(index.equals("_")){
                return 0l;
            }else{
                return Long.parseLong(index);
            }
        }));
        return tables;
    }

    @Override
    public Map<Integer, List<Object>> getModValuesByModField(String entityNumber, String shardingFieldName, List<Object> modFieldValues) {
        // Key is the bucket number, value the input values that fall into it.
        Map<Integer, List<Object>> ret = new HashMap<>( 4);
        if (!DB.isXDBEnable()) {
            return ret;
        }
        ORM orm = ORM.create();
        IDataEntityType dt = orm.getDataEntityType(entityNumber);
        String table = dt.getAlias();

        // If the name is an entity property, its alias (the stored column) replaces it so it can
        // match the configured sharding fields; otherwise the name is used as given.
        IDataEntityProperty property = dt.getProperties().get(shardingFieldName);
        if(property != null){
            shardingFieldName = property.getAlias();   //基础资料的实际分库字段是data字段，一般为id字段
        }

        //获取分库表配置信息
        ShardingConfig shardConfig = XDBConfig.getShardingConfigProvider().getConfig(table);
        if (shardConfig == null) {
            return ret;
        }

        if (shardConfig instanceof MainTableConfig) {
            ShardingStrategy shardingStrategy = shardConfig.getShardingStrategy();
            String[] shardingFields = shardConfig.getShardingFields();
            // Position of the field among the sharding fields, matched case-insensitively; with no
            // match it ends at shardingFields.length, and the bounds check below decides whether a
            // mapper is used.
            int pos = 0;
            for (String shardingField : shardingFields) {
                if (shardingFieldName.equalsIgnoreCase(shardingField)) {
                    break;
                }
                pos++;
            }

            // Buckets come only from a MapStrategy whose mapper at that position is a
            // HashModMapper; any other strategy, mapper or child-table config returns an empty
            // map.
            if (shardingStrategy instanceof MapStrategy) {
                ValueMapper[] valueMappers = ((MapStrategy) shardingStrategy).getValueMappers();
                if (pos < valueMappers.length) {
                    ValueMapper valueMapper = valueMappers[pos];
                    if (valueMapper instanceof HashModMapper) {
                        boolean hasExtra = ((HashModMapper) valueMapper).hasExtra();
                        int mod = ((HashModMapper) valueMapper).getMod();
                        Map<String, Integer> extraMap = ((HashModMapper) valueMapper).getExtraMap();
                        for (Object modFieldValue : modFieldValues) {
                            if (hasExtra) {
                                // A value whose string form is in the extra map goes to that
                                // mapped bucket and skips hashing.
                                Integer i = extraMap.get(String.valueOf(modFieldValue));
                                if (i != null) {
                                    List<Object> list = ret.computeIfAbsent(i, k -> new ArrayList<>());
                                    list.add(modFieldValue);
                                    continue;
                                }
                            }
                            // Bucket is the value's hash code modulo the mapper's mod, e.g. hash
                            // 23 with mod 8 lands in bucket 7.
                            List<Object> list = ret.computeIfAbsent(HashCodeUtil.getHashCodeSingle(modFieldValue) % mod, k->new ArrayList<>());
                            list.add(modFieldValue);
                        }
                    }
                    return ret;
                }
            }
            return ret;
        }
        return ret;
    }

    @Override
    public String[] getExistShardingTables(String dbRouteKey, String tableName) throws SQLException {
        String[] shardingTables;
        // A table that is not sharded returns an empty array without looking anything up.
        if (DB.isSharded(tableName)) {
            try {
                // The table manager lookup runs with the context bound to the given route; any
                // exception comes back as a runtime exception.
                shardingTables = DB.__setupExtContextForUsingXdbTableManager(DBRoute.of(dbRouteKey),true, () -> XDBConfig.getTableManager().getShardingTable(tableName));
            } catch (Exception e) {
                throw ExceptionUtil.asRuntimeException(e);
            }
        } else {
            shardingTables = new String[0];
        }
        return shardingTables;
    }

    /**
     * 过滤出所有分库字段
     *
     * @param config
     * @param dt
     * @param conditions
     * @return
     */
    private Map<String, List<Condition>> filterValidFields(ShardingConfig config, IDataEntityType dt, List<Condition> conditions) {
        // Key is the property alias as stored; conditions on names that are not entity properties
        // are dropped.
        Map<String, List<Condition>> cmap = new HashMap<>();
        String[] shardingFields = config.getShardingFields();
        List shardingFieldList = Arrays.asList(shardingFields);
        if (conditions != null) {
            for (Condition c : conditions) {
                IMetadata meta = dt.getProperties().get(c.property);
                if (meta == null) {
                    continue;
                }
                String field = meta.getAlias();

                // The alias is lowercased before the lookup, so it matches only sharding fields
                // listed in lowercase.
                if (shardingFieldList.contains(field.toLowerCase())) {
                    List<Condition> list = cmap.get(field);
                    if (list == null) {
                        list = new ArrayList<>();
                        cmap.put(field, list);
                    }
                    list.add(c);
                }
            }
        }
        return cmap;
    }

    public static List<ShardRuntimeConfigEntity> getRuntimeConfigEntities(List<String> tableList){
        // Tables with no sharding config are skipped; the rest keep their input order.
        return tableList.stream().map(table -> XDBConfig.getShardingConfigProvider().getConfig(table))
                .filter(Objects::nonNull)
                .map(ShardingMetadataServiceImpl::convert2RuntimeConfig).collect(Collectors.toList());
    }

    private static ShardRuntimeConfigEntity convert2RuntimeConfig(ShardingConfig config) {
        ShardRuntimeConfigEntity entity = new ShardRuntimeConfigEntity();
        entity.setTable(config.getTable());
        entity.setLevel(config.getLevel());
        // Every converted entity is marked existing, since it comes from a loaded config.
        entity.setExists(true);
        // Fields joined with commas, e.g. {"fid","forgid"} becomes "fid,forgid".
        entity.setShardFields(String.join(",", config.getShardingFields()));
        entity.setEnabled(config.isEnabled());
        // Join field, parent field and parent table are filled only for child-table configs.
        if (config instanceof ChildrenTableConfig){
            ChildrenTableConfig childrenTableConfig = (ChildrenTableConfig)config;
            entity.setJoinField(childrenTableConfig.getJoinField());
            entity.setParentField(childrenTableConfig.getParentField());
            entity.setParentTable(childrenTableConfig.getParent().getTable());
        }
        return entity;
    }

    public static Map<String, Long> getShardingMapTables(String table){
        ShardingIndexMap shardingIndexMap = ShardingIndexMap.get(table);
        if (Objects.isNull(shardingIndexMap)){
            XDBManagerUtil.logInfo(ResManager.loadKDString("%s 对应的 shardingIndexMap 是 null","bos-xdb-manager", table));
            // A table with no index map is logged and gets an empty map instead of null.
            return new ConcurrentHashMap<>(0);
        }
        return shardingIndexMap.getGlobalIndexMap();
    }

    @Override
    public boolean isXDBEnableByEntity(String entityNumber) {
        if (!DB.isXDBEnable()) {
            return false;
        }
        MainTableConfig mainTableConfig = XDBConfig.getShardingConfigProvider().getConfigByEntity(entityNumber);
        // True only when XDB is on globally and the entity has an enabled main-table config.
        return mainTableConfig != null && mainTableConfig.isEnabled();
    }

    @Override
    public void syncEntityXDBConfig(String entityNumber) {
        SyncEntityTableContext current = SyncEntityTableContext.get();
        // Does nothing while a SyncEntityTableContext is already current, so a sync triggered
        // during a sync starts no second one.
        if (current == null)
        {
            // The work goes to ThreadPools under the key "syncEntityXDBConfig" together with the
            // request context, not on the calling thread.
            ThreadPools.executeOnceIncludeRequestContext("syncEntityXDBConfig", () -> {
                if (this.isXDBEnableByEntity(entityNumber))
                {
                    // The context stays open for the whole load, which is what the current-context
                    // check above sees.
                    try (SyncEntityTableContext syncEntityTableContext = SyncEntityTableContext.create())
                    {
                        // 同步实体分表内容到DB
                        if (ShardDetailUpgradUtil.isUpgraded())
                        {
                            // The stored config is loaded and turned into sharding configs only
                            // after the detail upgrade is done.
                            ShardConfigEntity configEntity = ShardConfigRepository.get().loadConfig(entityNumber);
                            configEntity.toShardingConfigs();
                        }
                    }catch (Exception e){
                        // Failures are logged with the message only and never reach the caller.
                        logger.error(String.format("ShardingMetadataService " +
                                "syncEntityXDBConfig error, entityNumber:%s", entityNumber),e.getMessage());
                    }
                }
            });
        }
    }

    @Override
    public void syncPrivacyXDBConfig(String tableName, String privacyTableName){
        // Acts only when the owning table is sharded and the privacy table is not yet sharded.
        if (DB.isSharded(tableName) && !DB.isSharded(privacyTableName)){
            ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(tableName);
            ShardingConfig parent = config;
            String parentField;
            ShardingConfig root;
            // 按配置所在层级及是否分组，确定隐私表的父配置、关联字段和根主表配置
            if (config instanceof MainTableConfig){
                // A main table: the privacy table hangs off it by "fid" and it is its own root.
                parentField = "fid";
                root = config;
            } else {
                // An entry table under the main table: a group entry links to the main table by
                // "fid", an ordinary entry links to itself by "fentryid".
                ShardingConfig parentConfig = ((ChildrenTableConfig)config).getParent();
                if (parentConfig instanceof MainTableConfig){
                    root = parentConfig;
                    if(((ChildrenTableConfig)config).isGroupTableConfig()){
                        parentField = "fid";
                        parent = parentConfig;
                    } else {
                        parentField = "fentryid";
                    }
                } else {
                    // A subentry: when the grandparent is the main table, a group subentry links
                    // to its entry by "fentryid" and an ordinary one to itself by "fdetailid".
                    ShardingConfig grandParentConfig = ((ChildrenTableConfig)parentConfig).getParent();
                    if (grandParentConfig instanceof MainTableConfig){
                        root = grandParentConfig;
                        if (((ChildrenTableConfig)config).isGroupTableConfig()){
                            parentField = "fentryid";
                            parent = parentConfig;
                        } else {
                            parentField = "fdetailid";
                        }
                    } else {
                        // One level deeper: link to the parent by "fdetailid", with the root two
                        // levels above that parent.
                        parentField = "fdetailid";
                        parent = parentConfig;
                        root = ((ChildrenTableConfig)grandParentConfig).getParent();
                    }
                }
            }
            // The privacy config is named "<config name>.privacy" and joins its FbizId column to
            // the chosen parent field of the chosen parent.
            ShardingConfig privacyConfig = ShardingConfig
                    .childrenTable(
                            config.getName() + ".privacy", privacyTableName,
                            "FbizId", parentField,
                            parent,false);
            // The DB route key is copied from the root main table so privacy rows go to the same
            // database as their owner.
            privacyConfig.getOptions().setDbRouteKey(root.getOptions().getDbRouteKey());
            ((ChildrenTableConfig) privacyConfig).setPrivacyTableConfig();
            // Registered in the provider first; the detail record is written only when the detail
            // upgrade is done.
            XDBConfig.getShardingConfigProvider().addConfig(privacyConfig);
            if (ShardDetailUpgradUtil.isUpgraded()){
                ShardConfigEntity configEntity = ShardConfigRepository.get().loadConfig(config.getEntitynumber());
                ShardDetailUpgradUtil.initPrivacyShardingDeatil(configEntity, privacyConfig);
            }
        }
    }


}
