/*
 * Holds one entity's sharding settings (entity number, sharding property names, strategy name and
 * parameters, status) and turns them into a list of ShardingConfig objects, built once per
 * instance and then cached. toShardingConfigs rebuilds the table tree from stored detail rows when
 * they still match the current properties and indices; otherwise it walks the entity metadata.
 * That walk adds the root table, tracker and snapshot tables, entry, language and group tables,
 * runtime group tables and privacy tables, each child pointing to its parent config. Classes from
 * other modules are reached through reflective handles resolved once in the static block, and a
 * metadata-built list is saved back as detail rows when the detail store is upgraded and the call
 * is not a mock.
 */
package kd.bos.xdb.entity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IEntryType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.privacy.IPrivacyDataQueryService;
import kd.bos.db.sharding.DBShardingRuntime;
import kd.bos.db.sharding.tablerw.DBAnyRWContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.util.StringUtils;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.enums.ShardConfigStatusEnum;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.mservice.SyncEntityTableContext;
import kd.bos.xdb.repository.ShardDetailRepository;
import kd.bos.xdb.service.ShardTaskConfig;
import kd.bos.xdb.sharding.config.AttributeEnum;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.DataRowsRange;
import kd.bos.xdb.sharding.config.FieldDefine;
import kd.bos.xdb.sharding.config.FieldType;
import kd.bos.xdb.sharding.config.IndexDefine;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.config.ShardingIndexRoute;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;
import kd.bos.xdb.sharding.strategy.hash.HashModStrategy;
import kd.bos.xdb.sharding.strategy.map.MapStrategy;
import kd.bos.xdb.sharding.strategy.map.mapper.ValueMapper;
import kd.bos.xdb.tablemanager.TableName;

public class ShardConfigEntity {

	private static final Log log = LogFactory.getLog(ShardConfigEntity.class);
	/**
	 * Reflective handles, shared by all instances and set once in the static block; static methods
	 * are invoked with a null target, the LinkSetElement getters with the link set object.
	 */
	private static Class<?> linkEntryType;
	private static Method getLinkSet;
	private static Method getTrackerTable;
	private static Method getWbSnapTable;
	private static Method getItems;
	private static Method getGroupTableConfigs;
	/**
	 * Created by reflection from a class name, so the privacy module is needed only at run time.
	 */
	private static IPrivacyDataQueryService privacyQueryService;

	static {
		// Any lookup or instantiation failure is wrapped and rethrown as an unchecked exception,
		// so class initialization fails and the class cannot be used afterwards.
		try {
			linkEntryType = Class.forName("kd.bos.entity.LinkEntryType");
			Class<?> entityMetadataCache = Class.forName("kd.bos.entity.EntityMetadataCache");
			getLinkSet = entityMetadataCache.getMethod("getLinkSet", String.class);
			Class<?> linkSetElementCls = Class.forName("kd.bos.entity.LinkSetElement");
			getTrackerTable = linkSetElementCls.getMethod("getTrackerTable");
			getWbSnapTable = linkSetElementCls.getMethod("getWbSnapTable");
			getItems = linkSetElementCls.getMethod("getItems");
			getTrackerTable.setAccessible(true);
			getWbSnapTable.setAccessible(true);
			getItems.setAccessible(true);
			// Signature (entity number, configs built so far, mock flag) must match the call in
			// collectRuntimeShardingConfig.
			getGroupTableConfigs = Class.forName("kd.bos.metadata.dao.ShardingUtil").getMethod(
					"getGroupTableShardingConfigsInEntityByNumber", String.class, List.class, boolean.class);
			privacyQueryService = (IPrivacyDataQueryService) Class.forName("kd.bos.privacy.service.PrivacyDataQueryService").newInstance();
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	private long id;

	private String entitynumber;// 实体的编码

	private String shardingfields;// 分表字段 字符串

	/**
	 * Cleaned property names; toShardingConfigs reads this array's length, so it has to be set
	 * before that call.
	 */
	private String[] shardingProperties;// 分表字段

	private String strategy;// 策略名称

	private String strategyparams;// 策略参数

	/**
	 * Only ENABLE marks the built configs as enabled; any other value, including null, leaves them
	 * disabled.
	 */
	private ShardConfigStatusEnum configstatus;

	private long version;

	private String rwmark;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getEntitynumber() {
		return entitynumber;
	}

	public void setEntitynumber(String entitynumber) {
		this.entitynumber = entitynumber;
	}

	public String getShardingfields() {
		return shardingfields;
	}

	public void setShardingfields(String shardingfields) {
		this.shardingfields = shardingfields;
	}

	public String[] getShardingProperties() {
		return shardingProperties;
	}

	/**
	 * Trims each name and drops null or blank entries, e.g. {" fid ", null, ""} becomes {"fid"}; a
	 * null argument is stored as null.
	 */
	public void setShardingProperties(String[] shardingProperties) {
		if (shardingProperties != null) {
			List<String> _fs = new ArrayList<String>(shardingProperties.length);
			for (String f : shardingProperties) {
				if (f == null) {
					continue;
				}
				f = f.trim();
				if (f.length() == 0) {
					continue;
				}
				_fs.add(f);
			}
			shardingProperties = _fs.toArray(new String[_fs.size()]);
		}
		this.shardingProperties = shardingProperties;
	}

	public String getStrategy() {
		return strategy;
	}

	public void setStrategy(String strategy) {
		this.strategy = strategy;
	}

	public String getStrategyparams() {
		return strategyparams;
	}

	public void setStrategyparams(String strategyparams) {
		this.strategyparams = strategyparams;
	}

	public ShardConfigStatusEnum getConfigstatus() {
		return configstatus;
	}

	public void setConfigstatus(ShardConfigStatusEnum configstatus) {
		this.configstatus = configstatus;
	}

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}

	public String getRwmark() {
		return rwmark;
	}

	public void setRwmark(String rwmark) {
		this.rwmark = rwmark;
	}

	@Override
	public String toString() {
		// Space-separated entity number, sharding property list and strategy name.
		return entitynumber + ' ' + Arrays.asList(this.shardingProperties) + ' ' + this.strategy;
	}

	/**
	 * Cache for toShardingConfigs; volatile so the double-checked read outside the lock sees a
	 * fully built list. No code here resets it, so later setter calls do not change an already
	 * built result.
	 */
	private volatile List<ShardingConfig> shardingConfigs = null;

	/**
	 * Non-mock build; mock builds skip reading and saving detail rows.
	 */
	public List<ShardingConfig> toShardingConfigs() {
		return toShardingConfigs(false);
	}

	/**
	 * Double-checked locking builds the list at most once per instance; the first caller's isMock
	 * value decides what is cached for every later call.
	 */
	public List<ShardingConfig> toShardingConfigs(boolean isMock) {
		if (this.shardingConfigs == null) {
			synchronized (this) {
				if (this.shardingConfigs == null) {
					List<ShardingConfig> ret = new ArrayList<>();
					// Adds index_pk=true unless the params already contain index_pk=false: empty
					// params become "index_pk=true", "mod=4" becomes "mod=4\nindex_pk=true", and
					// "mod=4\nindex_pk=false" is kept as is.
					ShardingStrategy ss = ShardConfigStrategyFactory.create(this.strategy, StringUtils.isEmpty(strategyparams) ? "index_pk=true"
							: strategyparams.indexOf("index_pk=false") != -1 ? strategyparams : strategyparams + "\n" + "index_pk=true");
					// Parsed from the raw params, so the index_pk line added above is not part of
					// these properties.
					Properties paramsProperties = XDBManagerUtil.getStrategyParamsProperties(this.strategyparams);
					// Defaults to less10; a value that is not a DataRowsRange name makes valueOf
					// throw.
					String range = paramsProperties.getProperty("range", DataRowsRange.less10.name());
					DataRowsRange dataRowsRange = DataRowsRange.valueOf(range);
					//获取配置详单
					boolean isDetailInited = ShardTaskConfig.isConfigInitFromDetailEnable() && !isMock && ShardDetailUpgradUtil.isUpgraded()
							&& ShardDetailRepository.get().countDetail(this.entitynumber) > 0;
					boolean isDeatilToConfig = false;
					// While a SyncEntityTableContext is set on the thread, the detail rows are
					// ignored and the list is rebuilt from metadata.
					if (isDetailInited && SyncEntityTableContext.get() == null) {
						List<ShardDetailEntity> detailEntityList = ShardDetailRepository.get().loadDetailList(this.entitynumber);
						// The level 1 row describes the main table; get(0) throws if there is
						// none.
						ShardDetailEntity mainEntity = detailEntityList.stream().filter(item -> item.getLevel() == 1).collect(Collectors.toList()).get(0);
						//判断配置和详单配置是否一致
						if (isConfigDetailSame(mainEntity)) {
							// Column names are taken in the order stored in the detail's
							// shardfield, which uses the same table#field#TYPE form that
							// buildIndexDefines parses.
							String[] fields = new String[this.shardingProperties.length];
							String shardfield = mainEntity.getShardfield();
							IndexDefine[] defines = buildIndexDefines(shardfield);
							int i = 0;
							for (FieldDefine fieldDefine : defines) {
								fields[i] = fieldDefine.getField();
								i++;
							}
							String dbRouteKey = mainEntity.getDbRouteKey();
							String indexfield = mainEntity.getIndexfield();
							IndexDefine[] indexDefines = buildIndexDefines(indexfield);
							ShardingConfig rootConfig = ShardingConfig.table(this.entitynumber, mainEntity.getName().toLowerCase(),
									mainEntity.getTablename(), defines, ss, dataRowsRange, indexDefines, false);
							// Loads the index-to-route map from the main table's RT table before
							// any child config is built.
							rootConfig.getOptions().setIndexRoute(handleShardingIndexRoute(dbRouteKey, rootConfig.getTable()));
							((MainTableConfig) rootConfig).setPKField(mainEntity.getParentfield());
							// The strategy also learns the PK column only when it is bound to a
							// main table config and index_pk is on, which the parameter handling
							// above turns on by default.
							if (ss.getConfig() instanceof MainTableConfig && ((AbstractShardingStrategy) ss).isIndexPK()) {
								((AbstractShardingStrategy) ss).setPKField(mainEntity.getParentfield());
							}
							if (ss instanceof MapStrategy) {
								this.setRetainIndexFields((MapStrategy) ss, defines, fields);
							}
							rootConfig.setEnabled(ShardConfigStatusEnum.ENABLE == this.configstatus);
							ret.add(rootConfig);
							// Keyed by table name so each child row can find its parent config; a
							// row's parent table must already be in the map when that row is
							// processed, so detail rows have to list parents before their
							// children.
							Map<String, ShardingConfig> shardingConfigMap = new HashMap<>(8);
							shardingConfigMap.put(rootConfig.getTable(), rootConfig);
							List<ShardDetailEntity> childEntityList = detailEntityList.stream().filter(item -> item.getLevel() > 1)
									.collect(Collectors.toList());
							for (ShardDetailEntity detailEntity : childEntityList) {
								ShardingConfig childrenConfig = ShardingConfig.childrenTable(detailEntity.getName().toLowerCase(),
										detailEntity.getTablename(), detailEntity.getJoinfield(), detailEntity.getParentfield(),
										shardingConfigMap.get(detailEntity.getParenttable()), false);
								// The attribute must be an AttributeEnum name or valueOf throws;
								// rows without an attribute stay plain child configs.
								if (StringUtils.isNotEmpty(detailEntity.getAtrribute())) {
									AttributeEnum attributeEnum = AttributeEnum.valueOf(detailEntity.getAtrribute());
									if (attributeEnum == AttributeEnum.is_lang_table) {
										((ChildrenTableConfig) childrenConfig).setLangTableConfig();
									} else if (attributeEnum == AttributeEnum.is_group_table) {
										((ChildrenTableConfig) childrenConfig).setGroupTableConfig();
									} else if (attributeEnum == AttributeEnum.is_lk_table) {
										((ChildrenTableConfig) childrenConfig).setLkTableConfig();
									} else if (attributeEnum == AttributeEnum.is_tc_table) {
										((ChildrenTableConfig) childrenConfig).setTcTableConfig();
									} else if (attributeEnum == AttributeEnum.is_wb_table) {
										((ChildrenTableConfig) childrenConfig).setWbTableConfig();
									} else if (attributeEnum == AttributeEnum.is_privacy_table) {
										((ChildrenTableConfig) childrenConfig).setPrivacyTableConfig();
									}
								}
								ret.add(childrenConfig);
								shardingConfigMap.put(childrenConfig.getTable(), childrenConfig);
							}
							// The route key from the detail row is copied to every config in the
							// list.
							ret.forEach(sc -> sc.getOptions().setDbRouteKey(dbRouteKey));
							isDeatilToConfig = true;
						} else {
							// Stale details are deleted and the flag stays false, so the metadata
							// path below rebuilds the list and, when upgraded, saves fresh
							// details.
							ShardDetailRepository.get().deleteDetail(this.entitynumber);
						}
					}
					if (!isDeatilToConfig) {
						IDataEntityType dt = null;
						try {
							dt = ORM.create().getDataEntityType(this.entitynumber);
						} catch (Exception e) {
							// With the ignore flag, the error is logged and an empty list is
							// returned without caching it, so the next call tries again.
							if (ShardTaskConfig.isMetaloadErrorIgnore()) {
								XDBManagerUtil.logError(
										String.format("ShardConfigEntity toShardingConfigs error, entityNumber:%s", this.entitynumber), e);
								return ret;
							}
							throw ExceptionUtil.wrap(e);
						}
						String dbRouteKey = dt.getDBRouteKey();
						// fields holds column aliases for MapStrategy; fieldsDefine adds each
						// property's table and type for the root config.
						String[] fields = new String[this.shardingProperties.length];
						FieldDefine[] fieldsDefine = new FieldDefine[this.shardingProperties.length];
						int i = 0;
						for (String p : this.shardingProperties) {
							fields[i] = dt.getProperties().get(p).getAlias();
							fieldsDefine[i] = createIndexDefile(p, dt);
							i++;
						}
						// The indices parameter lists property names separated by commas; names
						// not found on the entity are dropped.
						IndexDefine[] indexDefines = buildIndexDefines(dt, paramsProperties.getProperty("indices"));
						ShardingConfig rootConfig = ShardingConfig.table(this.entitynumber, dt.getName().toLowerCase(), dt.getAlias(), fieldsDefine, ss,
								dataRowsRange, indexDefines, isMock);
						rootConfig.getOptions().setIndexRoute(handleShardingIndexRoute(dbRouteKey, rootConfig.getTable()));
						((MainTableConfig) rootConfig).setPKField(dt.getPrimaryKey().getAlias());
						if (ss.getConfig() instanceof MainTableConfig && ((AbstractShardingStrategy) ss).isIndexPK()) {
							((AbstractShardingStrategy) ss).setPKField(dt.getPrimaryKey().getAlias());
						}
						if (ss instanceof MapStrategy) {
							this.setRetainIndexFields((MapStrategy) ss, fieldsDefine, fields);
						}
						rootConfig.setEnabled(ShardConfigStatusEnum.ENABLE == this.configstatus);
						ret.add(rootConfig);
						// Order matters: tracker tables hang off rootConfig, entry and group
						// tables come next, the runtime step removes tables already present, and
						// the privacy step runs last because it scans every main, entry and group
						// config collected so far.
						this.collectBOTPShardingConfig(ret, dt, rootConfig, isMock);
						this.collectShardingConfig(dt, true, rootConfig, ret, isMock);
						this.collectRuntimeShardingConfig(ret, isMock);
						this.collectPrivacyShardingConfig(ret, isMock);
						// Set after every collector has run, so configs added by reflection get
						// the entity's route key too.
						ret.forEach(sc -> sc.getOptions().setDbRouteKey(dbRouteKey));
						// 保存配置详单
						if (ShardDetailUpgradUtil.isUpgraded() && !isMock) {
							// Saves the metadata-built tree as detail rows so later builds can
							// take the detail path.
							ShardDetailUpgradUtil.initShardingDeatil(this, ret);
						}
					}
					// Published only after the list is complete, so readers outside the lock never
					// see a partial list.
					this.shardingConfigs = ret;
				}
			}
		}
		return this.shardingConfigs;
	}

	/**
	 * Sharding properties and indices are compared as unordered lists, e.g. detail "fdate,forg"
	 * matches properties {"forg","fdate"}; text is compared exactly, so "a, b" does not match
	 * "a,b".
	 */
	private boolean isConfigDetailSame(ShardDetailEntity mainEntity) {
		// 详单缺少主键字段时视为不一致
		if (StringUtils.isEmpty(mainEntity.getParentfield())) {
			return false;
		}

		String shardProperties = mainEntity.getShardproperties();
		String[] detailShardArray = StringUtils.isNotEmpty(shardProperties) ? shardProperties.split(",") : new String[0];
		Properties paramsProperties = XDBManagerUtil.getStrategyParamsProperties(this.strategyparams);
		String indices = paramsProperties.getProperty("indices");
		String indexProperties = mainEntity.getIndexproperties();
		String[] detailIndexArray = StringUtils.isNotEmpty(indexProperties) ? indexProperties.split(",") : new String[0];
		String[] configIndexArray = StringUtils.isNotEmpty(indices) ? indices.split(",") : new String[0];
		String[] tempShardingProperties = new String[this.shardingProperties.length];
		// A copy is compared because isArraySame sorts its arguments in place, and the field's
		// order decides the order of sharding columns.
		System.arraycopy(this.shardingProperties, 0, tempShardingProperties, 0, this.shardingProperties.length);
		return isArraySame(detailShardArray, tempShardingProperties) && isArraySame(detailIndexArray, configIndexArray);
	}

	/**
	 * Sorts both arrays in place, then compares element by element, so duplicate entries count.
	 */
	private boolean isArraySame(String[] str1, String[] str2) {
		Arrays.sort(str1);
		Arrays.sort(str2);
		return Arrays.equals(str1, str2);
	}

	/**
	 * Parses "table#field#TYPE" entries separated by commas, e.g. "tbl#fcol#DATE" becomes one
	 * define of type DATE; TYPE must be a FieldType name. Returns null for empty input.
	 */
	private IndexDefine[] buildIndexDefines(String indices) {
		if (StringUtils.isNotEmpty(indices)) {
			String[] indexArray = indices.split(",");
			List<IndexDefine> ret = new ArrayList<IndexDefine>(indexArray.length);
			for (String property : indexArray) {
				String[] split = property.split("#");
				IndexDefine def = new IndexDefine(split[0], split[1], FieldType.valueOf(split[2]));
				ret.add(def);
			}
			return ret.toArray(new IndexDefine[ret.size()]);
		}
		return null;
	}

	/**
	 * Returns null for empty input and an empty array when no listed property exists on the
	 * entity.
	 */
	private IndexDefine[] buildIndexDefines(IDataEntityType dt, String indices) {
		if (StringUtils.isNotEmpty(indices)) {
			String[] indexArray = indices.split(",");
			List<IndexDefine> ret = new ArrayList<IndexDefine>(indexArray.length);
			for (String property : indexArray) {
				IndexDefine def = createIndexDefile(property, dt);
				if (def != null) {
					ret.add(def);
				}
			}
			return ret.toArray(new IndexDefine[ret.size()]);
		}
		return null;
	}

	/**
	 * A reference property takes the type of the referenced entity's primary key. The table is the
	 * entity alias plus "_" and the property's table group, e.g. alias t_x with group a gives
	 * t_x_a. Returns null for an unknown property.
	 */
	private IndexDefine createIndexDefile(String property, IDataEntityType dt) {
		IDataEntityProperty dp = dt.getProperties().get(property);
		if (dp == null) {
			return null;
		}
		Class<?> propertyType = null;
		if (dp instanceof IComplexProperty) {
			propertyType = ((IComplexProperty) dp).getComplexType().getPrimaryKey().getPropertyType();
		} else {
			propertyType = dp.getPropertyType();
		}
		FieldType fieldType = findFieldType(propertyType);
		String table = dt.getAlias();
		String group = dp.getTableGroup();
		if (group != null && group.length() > 0) {
			table += '_' + group;
		}
		return new IndexDefine(table, dp.getAlias(), fieldType);
	}

	/**
	 * Matches by exact class; every other type, such as Long or BigDecimal, maps to LONG.
	 */
	private FieldType findFieldType(Class<?> propertyType) {
		if (propertyType == Integer.class) {
			return FieldType.INTEGER;
		}
		if (propertyType == String.class) {
			return FieldType.STRING;
		}
		if (propertyType == Date.class) {
			return FieldType.DATE;
		}
		return FieldType.LONG;
	}

	/**
	 * Adds configs only when the entity's link set has items and a non-blank tracker table: that
	 * table joins FTBillId to the root's primary key, and a non-blank snapshot table then joins
	 * FID to FID under the tracker config. Names are the lower-cased entity name plus ".track" or
	 * ".wb". Reflection errors are wrapped and rethrown.
	 */
	private void collectBOTPShardingConfig(List<ShardingConfig> ret, IDataEntityType dt, ShardingConfig rootConfig, boolean isMock) {
		try {
			Object linkSet = getLinkSet.invoke(null, this.entitynumber);
			if (linkSet != null) {
				ArrayList linkItems = (ArrayList) getItems.invoke(linkSet);
				if (linkItems != null && !linkItems.isEmpty()) {
					String tc = (String) getTrackerTable.invoke(linkSet);
					if (tc != null && tc.trim().length() > 0) {
						tc = tc.trim().toLowerCase();
						ShardingConfig tcConfig = ShardingConfig.childrenTable(dt.getName().toLowerCase() + ".track", tc, "FTBillId",
								dt.getPrimaryKey().getAlias(), rootConfig, isMock);
						((ChildrenTableConfig) tcConfig).setTcTableConfig();
						String wb = (String) getWbSnapTable.invoke(linkSet);
						ret.add(tcConfig);
						if (wb != null && wb.trim().length() > 0) {
							wb = wb.trim().toLowerCase();
							ShardingConfig wbConfig = ShardingConfig.childrenTable(dt.getName().toLowerCase() + ".wb", wb, "FID", "FID", tcConfig, isMock);
							((ChildrenTableConfig) wbConfig).setWbTableConfig();
							ret.add(wbConfig);
						}
					}
				}
			}
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	private void collectPrivacyShardingConfig(List<ShardingConfig> ret, boolean isMock) {
		// Candidates are copied first because the second loop adds to ret, and adding to the list
		// being iterated by forEach would fail.
		List<ShardingConfig> trunkConfig = new ArrayList<>(3);
		ret.forEach(sc -> {
			// Any config that is not a MainTableConfig is cast to ChildrenTableConfig, so ret must
			// hold only these two kinds.
			if (sc instanceof MainTableConfig || ((ChildrenTableConfig) sc).isEntryTableConfig() || ((ChildrenTableConfig) sc).isGroupTableConfig()) {
				trunkConfig.add(sc);
			}
		});
		trunkConfig.forEach(sc -> {
			try {
				boolean isPrivacy = privacyQueryService.isTableHaveEncryptField(sc.getTable());
				if (isPrivacy) {
					String privacyTableName = privacyQueryService.getEncryptTableName(sc.getTable());
					ShardingConfig parent = sc;
					String parentField;
					// The privacy table's parent column is fid for the main table, fentryid for a
					// child of the main table and fdetailid deeper down; its own join column is
					// FbizId.
					if (sc instanceof MainTableConfig) {
						parentField = "fid";
					} else {
						ShardingConfig parentConfig = ((ChildrenTableConfig) sc).getParent();
						if (parentConfig instanceof MainTableConfig) {
							parentField = "fentryid";
						} else {
							parentField = "fdetailid";
						}
						// A group table's privacy config hangs off the group table's parent
						// instead of the group table itself.
						if (((ChildrenTableConfig) sc).isGroupTableConfig()) {
							parent = parentConfig;
						}
					}
					ShardingConfig privacyConfig = ShardingConfig.childrenTable(sc.getName() + ".privacy", privacyTableName, "FbizId", parentField,
							parent, isMock);
					((ChildrenTableConfig) privacyConfig).setPrivacyTableConfig();
					ret.add(privacyConfig);
				}
			} catch (Exception e) {
				throw ExceptionUtil.wrap(e);
			}
		});
	}

	/**
	 * For an entry type, first adds its own config, named parent.name plus "." plus the entry name
	 * and joined on the parent's primary key alias on both sides. It then scans properties, adding
	 * this level's language and group tables before the nested entry configs gathered in
	 * childList, so each parent precedes its children in the list.
	 */
	private void collectShardingConfig(IDataEntityType dt, boolean rootDT, ShardingConfig parent, List<ShardingConfig> list, boolean isMock) {
		ShardingConfig currentLevelShardingConfig = parent;
		if (!rootDT) {
			String pkField = dt.getParent().getPrimaryKey().getAlias();
			ShardingConfig children = ShardingConfig.childrenTable(parent.getName() + '.' + dt.getName().toLowerCase(), dt.getAlias(), pkField, pkField,
					parent, isMock);
			list.add(children);
			currentLevelShardingConfig = children;
		}
		List<ShardingConfig> childList = new ArrayList<ShardingConfig>();
		Set<String> tableGroupSet = new HashSet<String>();
		DataEntityPropertyCollection dps = dt.getProperties();
		int n = dps.size();
		for (int i = 0; i < n; i++) {
			IDataEntityProperty dp = dps.get(i);
			this.collectShardingConfig(dp, tableGroupSet, currentLevelShardingConfig, childList, isMock);
		}
		String pkField = dt.getPrimaryKey().getAlias();
		// Language and group tables reuse the name of the level they belong to.
		String name = rootDT ? dt.getName().toLowerCase() : (parent.getName() + '.' + dt.getName().toLowerCase());
		// Groups come from a HashSet, so their order in the list is not fixed. For example, alias
		// t_bill with a locale property and group "A" gives t_bill_l and t_bill_a.
		for (String ext : tableGroupSet) {
			// 以 _l 结尾的设为语言表，其余设为分组表
			ShardingConfig extConfig = ShardingConfig.childrenTable(name, dt.getAlias() + '_' + ext.toLowerCase(), pkField, pkField,
					currentLevelShardingConfig, isMock);
			ShardConfigEntity.setAttr(extConfig);
			list.add(extConfig);
		}
		if (!childList.isEmpty()) {
			list.addAll(childList);
		}
	}

	/**
	 * A locale collection adds group "L". An entry collection with a blank alias or marked
	 * db-ignored is skipped; a link entry becomes a child config marked as link table, and any
	 * other entry recurses. Reference properties, db-ignored base-data references and non-entry
	 * collections add nothing. Other properties add their table group, upper-cased so groups
	 * differing only in case merge.
	 */
	private void collectShardingConfig(IDataEntityProperty dp, Set<String> tableGroupSet, ShardingConfig currentLevelShardingConfig,
			List<ShardingConfig> childList,
			boolean isMock) {
		if (dp instanceof ICollectionProperty) {
			if (dp instanceof DynamicLocaleProperty) {
				tableGroupSet.add("L");
			} else {
				IDataEntityType itemDT = ((ICollectionProperty) dp).getItemType();
				if (IEntryType.class.isAssignableFrom(itemDT.getClass())) {
					if (itemDT.getAlias() == null || itemDT.getAlias().trim().length() == 0) {
						return;
					}
					if (itemDT.isDbIgnore()) {
						return;
					}
					Class<?> cls = itemDT.getClass();
					if (linkEntryType.isAssignableFrom(cls)) {
						// Both join columns use the owning type's primary key alias.
						String pkField = itemDT.getParent().getPrimaryKey().getAlias();
						ShardingConfig children = ShardingConfig.childrenTable(currentLevelShardingConfig.getName() + '.' + itemDT.getName().toLowerCase(),
								itemDT.getAlias(), pkField, pkField, currentLevelShardingConfig, isMock);
						((ChildrenTableConfig) children).setLkTableConfig();
						childList.add(children);
					} else {
						this.collectShardingConfig(itemDT, false, currentLevelShardingConfig, childList, isMock);
					}
				}
			}
		} else if (dp instanceof IComplexProperty) {
		} else if (ORMUtil.isDbIgnoreRefBaseData(dp)) {
		} else {
			if (ORMUtil.isDbIgnore(dp)) {
			}
			String tableGroup = dp.getTableGroup();
			if (tableGroup != null && tableGroup.length() > 0) {
				tableGroupSet.add(tableGroup.toUpperCase());
			}
		}
	}

	/**
	 * Hands the configs built so far to the reflective group-table helper. Returned configs whose
	 * table is already in ret are removed from the returned list itself, and the rest are
	 * appended; a null or empty result adds nothing.
	 */
	private void collectRuntimeShardingConfig(List<ShardingConfig> ret, boolean isMock) {
		try {
			Object invoke = getGroupTableConfigs.invoke(null, this.entitynumber, ret, isMock);
			if (invoke != null) {
				List<ShardingConfig> groupTableConfigs = (List<ShardingConfig>) invoke;
				if (!groupTableConfigs.isEmpty()) {
					groupTableConfigs.removeIf(sc -> {
						for (ShardingConfig shardingConfig : ret) {
							if (shardingConfig.getTable().equals(sc.getTable())) {
								return true;
							}
						}
						return false;
					});
					if (!groupTableConfigs.isEmpty()) {
						ret.addAll(groupTableConfigs);
					}
				}
			}
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	/**
	 * Collects date sharding fields when pattern is yyyy or yyyy-mm, ignoring case, plus the field
	 * at each position j where the value mapper is non-null. Mappers are matched to sharding
	 * fields by position, e.g. fields {fdate, forg}, pattern yyyy and mappers {null, m} give
	 * {fdate, forg}.
	 */
	private void setRetainIndexFields(MapStrategy ss, FieldDefine[] fieldsDefine, String[] fields) {
		Set<String> retainIndexFieldsSet = new HashSet<>();
		Properties paramsProperties = XDBManagerUtil.getStrategyParamsProperties(this.strategyparams);
		String pattern = paramsProperties.getProperty("pattern");
		for (FieldDefine fieldDefine : fieldsDefine) {
			if (fieldDefine.getType() == FieldType.DATE) {
				if ("yyyy".equalsIgnoreCase(pattern) || "yyyy-mm".equalsIgnoreCase(pattern)) {
					retainIndexFieldsSet.add(fieldDefine.getField());
				}
			}
		}
		ValueMapper[] valueMappers = ss.getValueMappers();
		if (null != valueMappers) {
			for (int j = 0; j < valueMappers.length; j++) {
				if (valueMappers[j] != null) {
					retainIndexFieldsSet.add(fields[j]);
				}
			}
		}
		String[] retainIndexFields = retainIndexFieldsSet.toArray(new String[0]);
		ss.setRetainIndexFields(retainIndexFields);
	}

	/**
	 * Each of these predicates returns false for a main table config and true only for a children
	 * config carrying that mark.
	 */
	public static boolean isLangOrGroupTableShardingDBConfig(ShardingConfig sc) {
		return isLangTableShardingDBConfig(sc) || isGroupTableShardingDBConfig(sc);
	}

	public static boolean isLangTableShardingDBConfig(ShardingConfig sc) {
		return sc instanceof ChildrenTableConfig && ((ChildrenTableConfig) sc).isLangTableConfig();
	}

	public static boolean isGroupTableShardingDBConfig(ShardingConfig sc) {
		return sc instanceof ChildrenTableConfig && ((ChildrenTableConfig) sc).isGroupTableConfig();
	}

	public static boolean isTcTableShardingDBConfig(ShardingConfig sc) {
		return sc instanceof ChildrenTableConfig && ((ChildrenTableConfig) sc).isTcTableConfig();
	}

	public static boolean isWbTableShardingDBConfig(ShardingConfig sc) {
		return sc instanceof ChildrenTableConfig && ((ChildrenTableConfig) sc).isWbTableConfig();
	}

	public static boolean isLkTableShardingDBConfig(ShardingConfig sc) {
		return sc instanceof ChildrenTableConfig && ((ChildrenTableConfig) sc).isLkTableConfig();
	}

	public static boolean isPrivacyTableShardingDBConfig(ShardingConfig sc) {
		return sc instanceof ChildrenTableConfig && ((ChildrenTableConfig) sc).isPrivacyTableConfig();
	}

	/**
	 * The suffix test is case-sensitive; collectShardingConfig lower-cases the group, so group "L"
	 * yields a table ending in "_l".
	 */
	private static void setAttr(ShardingConfig sc) {
		if (sc.getTable().endsWith("_l")) {
			((ChildrenTableConfig) sc).setLangTableConfig();
		} else {
			((ChildrenTableConfig) sc).setGroupTableConfig();
		}
	}

	/**
	 * Builds a disabled two-way hash-mod config sharded on the entity's primary key property name.
	 */
	public static ShardConfigEntity mockShardConfigEntity(String entityName) {
		IDataEntityType dt = ORM.create().getDataEntityType(entityName);
		ShardConfigEntity config = new ShardConfigEntity();
		config.setEntitynumber(entityName);
		config.setStrategy(HashModStrategy.class.getSimpleName());
		config.setStrategyparams("mod=2");
		config.setShardingProperties(new String[] { dt.getPrimaryKey().getName() });
		config.setConfigstatus(ShardConfigStatusEnum.DISABLE);
		return config;
	}

	/**
	 * Reads findex and froute pairs from the main table's RT table on the main route into the map,
	 * a later row overwriting an earlier one with the same index. If that table does not exist the
	 * map stays empty; either way the route also keeps the main route key.
	 */
	private ShardingIndexRoute handleShardingIndexRoute(String mainDbRoute, String mainTable) {
		TableName tn = TableName.of(mainTable);
		String rtTable = tn.getRTTable();
		Map<Long, String> ret = new ConcurrentHashMap<>(256);
		if (DB.exitsTable(DBRoute.of(mainDbRoute), rtTable)) {
			String sql = String.format("/*dialect*/select findex,froute from %s", rtTable);
			// The thread-level DBAnyRWContext is set up just for this query and closed by
			// try-with-resources.
			try (DBAnyRWContext ctx = DBShardingRuntime.get().setupThreadDBAnyRWContext()) {
				DB.query(DBRoute.of(mainDbRoute), sql, rs -> {
					while (rs.next()) {
						long shardingIndex = rs.getLong(1);
						String curRoute = rs.getString(2);
						ret.put(shardingIndex, curRoute);
					}
					return ret;
				});
			}
		}
		ShardingIndexRoute shardingIndexRoute = new ShardingIndexRoute(ret);
		shardingIndexRoute.setMainRouteKey(mainDbRoute);
		return shardingIndexRoute;
	}

}
