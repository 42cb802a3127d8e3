/*
 * Static helpers for XDB sharding work: logging that can be forced on, running SQL with the MySQL
 * primary-key temp-table hint skipped, finding an entity's primary-key kind, and checking that a
 * main table's prototype and shard tables carry the same column names as its original snapshot
 * table. It also groups child-table sharding configs under their parent, compares comma-separated
 * fast-index lists, and parses strategy parameters into Properties. The column check depends on
 * the private name comparison, and the methods share no state apart from the log used for output.
 */
package kd.bos.xdb;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.io.StringReader;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.ORM;
import kd.bos.util.StringUtils;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.service.ShardTaskConfig;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.PkTypeEnum;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.tablemanager.meta.Column;
import kd.bos.xdb.tablemanager.meta.MetaFactory;
import kd.bos.xdb.temptable.pk.PKTempTableHint;

public final class XDBManagerUtil implements XDBLogable {

	/**
	 * 输出信息日志
	 */
	public static void logInfo(String info) {
		// Either condition is enough to call log.info, so switching on moving logs in
		// ShardTaskConfig requests the message even when isInfoEnabled is false.
		if (log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()) {
			log.info(info);
		}
	}

	/**
	 * 输出错误日志
	 */
	public static void logError(String error, Throwable e) {
		log.error(error, e);
	}

	/**
	 * MySQL下在PKTempTableHint.skip()范围内执行sql，其他数据库直接执行
	 * 
	 * @param dbRoute
	 * @param sqlBuilder
	 */
	public static void wrapSqlBuilderExecute(DBRoute dbRoute, SqlBuilder sqlBuilder) {
		DBType dbType = DB.getDBType(dbRoute);
		if (dbType == DBType.MySQL) {
			// The try-with-resources block closes the hint right after this one execute, even if
			// execute throws, so the skip covers only this statement.
			try (PKTempTableHint hint = PKTempTableHint.skip()) {
				DB.execute(dbRoute, sqlBuilder);
			}
		} else {
			DB.execute(dbRoute, sqlBuilder);
		}
	}

	/**
	 * 获取主键类型
	 *
	 * @param entitynumber
	 * @return
	 */
	public static PkTypeEnum getPkTypeEnum(String entitynumber) {
		// Only an exact String property type gives pk_string; any other type, such as Long or
		// Integer, falls through to pk_long.
		ISimpleProperty property = ORM.create().getDataEntityType(entitynumber).getPrimaryKey();
		PkTypeEnum type = null;
		if (property.getPropertyType() == String.class) {
			type = PkTypeEnum.pk_string;
		} else {
			type = PkTypeEnum.pk_long;
		}
		return type;
	}

	/**
	 * 将主表所有分表的列与原表列进行对比,如果列不匹配则抛出异常
	 *
	 * @param tableName
	 * @param entityNumber
	 * @throws SQLException
	 */
	public static void checkAllShardTableColumn(String tableName, String entityNumber) throws SQLException {
		TableManager tm = XDBConfig.getTableManager();
		List<String> shardingTables = Arrays.asList(tm.getShardingTable(tableName));
		// Shards are ordered by shard index so checking, and the first error reported, goes from
		// the lowest index upward; the cast of the difference to int is correct only while indexes
		// differ by less than the int range.
		shardingTables.sort((key1, key2) -> {
			long index1 = TableName.of(key1).getShardingIndex();
			long index2 = TableName.of(key2).getShardingIndex();
			return (int) (index1 - index2);
		});

		String originalTable = TableName.of(tableName).getOriginalsnapTable();
		List<Column> originalColumnList = MetaFactory.getMeta().queryColumns(originalTable);
		// With no shard tables the method returns without comparing anything, although the
		// original columns have already been queried.
		if (shardingTables.size() > 0) {
			String prototypeTable = TableName.of(tableName).getPrototypeTable();
			List<Column> prototypeColumnList = MetaFactory.getMeta().queryColumns(prototypeTable);
			// The prototype table is checked before any shard, so a prototype mismatch is reported
			// first.
			if (!isColumnMatch(originalColumnList, prototypeColumnList)) {
				String error = MessageFormat.format(
						"ShardTaskMovingHandler ShardingDataMoveService error, entitynumber:{0}, originalTable:{1}, shardingTable:{2}, column do not match.",
						entityNumber, originalTable, prototypeTable);
				throw ExceptionUtil.wrap(error);
			}
			for (String shardingTable : shardingTables) {
				MainTableConfig mainConfig = XDBConfig.getShardingConfigProvider()
						.getMainConfig(TableName.of(shardingTable).getOriginalName());
				// A shard's own index route wins; an empty route falls back to the main config's
				// dbRouteKey, and the shard's columns are read on that route, not the default one.
				String curRoute = mainConfig.getOptions().getIndexRoute().getRoute(shardingTable);
				DBRoute dbRoute = DBRoute.of(StringUtils.isEmpty(curRoute) ? mainConfig.getOptions().getDbRouteKey() : curRoute);
				List<Column> shardingColumnList = MetaFactory.getMeta().queryColumns(dbRoute.getRouteKey(), shardingTable);
				if (!isColumnMatch(originalColumnList, shardingColumnList)) {
					String error = MessageFormat.format(
							"ShardTaskMovingHandler ShardingDataMoveService error, entitynumber:{0}, originalTable:{1}, shardingTable:{2}, column do not match.",
							entityNumber, originalTable, shardingTable);
					throw ExceptionUtil.wrap(error);
				}
			}
		}
	}

	/**
	 * 比较两个列集合的列名是否完全一致（忽略大小写）
	 *
	 * @param columnList:
	 * @param toCompareColumnList:
	 * @return boolean
	 **/
	private static boolean isColumnMatch(List<Column> columnList, List<Column> toCompareColumnList) {
		// Correct to ignore case
		Set<String> fromColumnNames = columnList.stream().map(Column::getColumnName).map(String::toLowerCase)
				.collect(Collectors.toSet());
		Set<String> toColumnNames = toCompareColumnList.stream().map(Column::getColumnName).map(String::toLowerCase)
				.collect(Collectors.toSet());
		// Two-way set difference on lower-cased names: for example {id, name} against {ID, NAME,
		// age} passes this first direction but fails the reverse one. Only names are compared, not
		// types or order, and repeated names collapse.
		fromColumnNames.removeAll(toColumnNames);
		if (!fromColumnNames.isEmpty()) {
			return false;
		}
		// The sets are rebuilt because removeAll above has already changed fromColumnNames.
		Set<String> fromColumnNames2 = columnList.stream().map(Column::getColumnName).map(String::toLowerCase)
				.collect(Collectors.toSet());
		Set<String> toColumnNames2 = toCompareColumnList.stream().map(Column::getColumnName).map(String::toLowerCase)
				.collect(Collectors.toSet());
		toColumnNames2.removeAll(fromColumnNames2);
		if (!toColumnNames2.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * 主表和子表归为一组处理
	 *
	 * @param shardingConfigs
	 * @return 以主表配置为键、组内配置为值的Multimap
	 */
	public static Multimap<ShardingConfig, ShardingConfig> getGroupConfigs(List<ShardingConfig> shardingConfigs) {
		// Lang/group, lk and privacy child configs are keyed by their parent, and other configs by
		// themselves, so a main config and its children share one key in list order. The cast
		// assumes those three checks match only ChildrenTableConfig.
		ArrayListMultimap multimap = ArrayListMultimap.create();
		for (ShardingConfig sc : shardingConfigs) {
			if (ShardConfigEntity.isLangOrGroupTableShardingDBConfig(sc) || ShardConfigEntity.isLkTableShardingDBConfig(sc)
					|| ShardConfigEntity.isPrivacyTableShardingDBConfig(sc)) {
				multimap.put(((ChildrenTableConfig) sc).getParent(), sc);
			} else {
				multimap.put(sc, sc);
			}
		}
		return multimap;
	}

	public static boolean validateFastIndexConfigurable(String fastIndex, String lastFastIndex) {
		// Returns true when the lists differ as sets, ignoring order and duplicates: "a,b" against
		// "b,a" gives false, and "a,b" against "a" gives true. Entries are not trimmed, so "a, b"
		// differs from "a,b".
		Set<String> fastIndexSet = new HashSet<>(Arrays.asList(fastIndex.split(",")));
		Set<String> lastFastIndexSet = new HashSet<>(Arrays.asList(lastFastIndex.split(",")));
		Set<String> fastIndexTmp = new HashSet<>(fastIndexSet);
		Set<String> lastFastIndexTmp = new HashSet<>(lastFastIndexSet);
		fastIndexTmp.removeAll(lastFastIndexSet);
		lastFastIndexTmp.removeAll(fastIndexSet);
		return !fastIndexTmp.isEmpty() || !lastFastIndexTmp.isEmpty();
	}


	public static Properties getStrategyParamsProperties(String strategyParams) {
		Properties ps = new Properties();
		try {
			ps.load(new StringReader(strategyParams));
		} catch (IOException e) {
			// IOException is declared by Properties.load, so it is rethrown unchecked through
			// ExceptionUtil.wrap.
			throw ExceptionUtil.wrap(e);
		}
		return ps;
	}
}
