// Stand-in for the platform's ORM: entity metadata lookup and a select on an entity's table (or its shard tables) through kd.bos.db.DB.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.context.XDBContext;
import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.config.ShardingIndexRoute;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;
import kd.bos.xdb.tablemanager.TableName;

public class ORM {

	private ORM() {
	}

	public static ORM create() {
		return new ORM();
	}

	public static void clearEntityTypeCache() {
		ORMConfiguration.clearCache();
	}

	/** The entity, or an entry of it by path "number.entry" (config names); throws when unknown. */
	public IDataEntityType getDataEntityType(String entityName) {
		return ORMConfiguration.innerGetDataEntityType(entityName, null);
	}

	/** Selects the given comma-separated properties from the entity's table, where every filter holds. */
	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
		IDataEntityType dt = getDataEntityType(entityName);
		StringBuilder sql = new StringBuilder("select ");
		String[] fields = selectFields.split(",");
		for (int i = 0; i < fields.length; i++) {
			sql.append(i == 0 ? "" : ",").append(column(dt, fields[i].trim()));
		}
		StringBuilder where = new StringBuilder();
		List<Object> params = new ArrayList<>();
		String sep = " where ";
		if (filters != null) {
			for (QFilter filter : filters) {
				if (filter != null) {
					where.append(sep).append(filter.toSql(column(dt, filter.getProperty()), params));
					sep = " and ";
				}
			}
		}
		String table = dt.getAlias();
		DBRoute route = DBRoute.of(dt.getDBRouteKey());
		ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(table);
		if (config == null || !DB.isXDBEnable()) {
			return DB.queryDataSet(algoKey, route, sql + " from " + table + where, params.toArray());
		}
		// sharded: one SQL per shard table the sharding-field filters reach, told to the XDBContext listeners, rows unioned
		List<String> shards = shardTables(config, dt, filters, route);
		SQLInfo[] sis = new SQLInfo[shards.size()];
		for (int i = 0; i < sis.length; i++) {
			sis[i] = new SQLInfo(sql + " from " + shards.get(i) + where);
		}
		XDBContext.fire(new ShardingResult[] {
				new ShardingResult(new StatementInfo(Collections.singletonList(new TableInfo(table))), sis) });
		ShardingIndexRoute ir = config.getOptions().getIndexRoute();
		final List<Row> rows = new ArrayList<>();
		for (int i = 0; i < sis.length; i++) {
			String r = ir == null ? null : ir.getRoute(shards.get(i));
			DBRoute shardRoute = r == null ? route : DBRoute.of(r);
			if (DB.exitsTable(shardRoute, shards.get(i))) {
				try (DataSet ds = DB.queryDataSet(algoKey, shardRoute, sis[i].getSql(), params.toArray())) {
					for (Row row : ds) {
						rows.add(row);
					}
				}
			}
		}
		return new DataSet() {
			@Override
			public Iterator<Row> iterator() {
				return rows.iterator();
			}

			@Override
			public void close() {
			}
		};
	}

	/** The shard tables, by index, of the strategy's indexes of the = / in values on every sharding field; else all existing ones. */
	private static List<String> shardTables(ShardingConfig config, IDataEntityType dt, QFilter[] filters, DBRoute route) {
		String[] fields = config.getShardingFields();
		List<List<Object>> candidates = new ArrayList<>();
		for (String f : fields) {
			List<Object> vs = null;
			for (int i = 0; filters != null && i < filters.length; i++) {
				if (vs == null && filters[i] != null && column(dt, filters[i].getProperty()).equalsIgnoreCase(f)) {
					vs = filters[i].eqValues();
				}
			}
			candidates.add(vs);
		}
		TreeSet<Long> indexes = new TreeSet<>();
		if (!candidates.contains(null) && indexes(config.getShardingStrategy(), candidates, new Object[fields.length], 0, indexes)) {
			List<String> ret = new ArrayList<>();
			for (long index : indexes) {
				ret.add(TableName.of(config.getTable()).getShardingTable(index));
			}
			return ret;
		}
		try {
			return Arrays.asList(DB.__setupExtContextForUsingXdbTableManager(route, true,
					() -> XDBConfig.getTableManager().getShardingTable(config.getTable())));
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	/** Adds the index of every combination of the candidate values; false when one of them reaches every shard. */
	private static boolean indexes(ShardingStrategy s, List<List<Object>> candidates, Object[] values, int i, Set<Long> out) {
		if (i == values.length) {
			FilterType[] eq = new FilterType[values.length];
			Arrays.fill(eq, FilterType.eq);
			long[] r = s.shardingIndex(eq, values.clone());
			for (long index : r) {
				out.add(index);
			}
			return r.length > 0;
		}
		for (Object v : candidates.get(i)) {
			values[i] = v;
			if (!indexes(s, candidates, values, i + 1, out)) {
				return false;
			}
		}
		return true;
	}

	private static String column(IDataEntityType dt, String property) {
		IDataEntityProperty p = dt.getProperties().get(property);
		if (p == null || ORMUtil.isDbIgnore(p)) {
			throw new IllegalArgumentException("entity " + dt.getName() + " has no column property " + property);
		}
		return p.getAlias();
	}
}
