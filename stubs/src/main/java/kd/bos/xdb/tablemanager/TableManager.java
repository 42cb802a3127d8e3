// Stand-in for the XDB engine's table manager: physical DDL and table lists through JDBC on one route's database.
package kd.bos.xdb.tablemanager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.config.DataRowsRange;
import kd.bos.xdb.sharding.config.IndexDefine;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.tablemanager.meta.MetaFactory;
import kd.bos.xdb.tablemanager.meta.TableMeta;
import kd.bos.xdb.tablemanager.tableversion.TableVersionUpdator;

/** Metadata is read live on every call, so the cache methods have nothing to drop. */
public class TableManager {

	private final String routeKey;
	private final TableMeta meta = MetaFactory.getMeta();

	public TableManager(String routeKey) {
		this.routeKey = routeKey;
	}

	public boolean existTable(String table) {
		return meta.existTable(routeKey, table);
	}

	/** The shard tables {@code <t>$<i>} of the logical table, here and on the archive routes (its route table, its config), by index. */
	public String[] getShardingTable(String table) {
		String original = TableName.of(table).getOriginalName();
		TreeMap<Long, String> shards = new TreeMap<>();
		Set<String> archiveRoutes = new LinkedHashSet<>();
		for (TableName tn : tables(routeKey)) {
			if (tn.getKind() == TableName.Kind.SHARD && tn.getOriginalName().equalsIgnoreCase(original)) {
				shards.put(tn.getShardingIndex(), tn.toString());
			} else if (tn.getKind() == TableName.Kind.RT) {
				archiveRoutes.addAll(meta.queryStrings(routeKey, "select distinct froute from " + tn));
			}
		}
		// and the archive routes of the loaded config (its RT table may already be dropped)
		MainTableConfig mc = XDBConfig.getShardingConfigProvider().getMainConfig(original);
		if (mc != null && mc.getOptions().getIndexRoute() != null) {
			archiveRoutes.addAll(mc.getOptions().getIndexRoute().getAllArchiveRoutes());
		}
		for (String route : archiveRoutes) {
			if (!route.equalsIgnoreCase(routeKey)) {
				for (TableName tn : tables(route)) {
					if (tn.getKind() == TableName.Kind.SHARD && tn.getOriginalName().equalsIgnoreCase(original)) {
						shards.putIfAbsent(tn.getShardingIndex(), tn.toString());
					}
				}
			}
		}
		return shards.values().toArray(new String[0]);
	}

	/** The moving tables {@code <t>$m<i>} (index 0 and up, not the whole-table one) of the main table, by index. */
	public String[] getMovingTable(String mainTable) {
		String original = TableName.of(mainTable).getOriginalName();
		TreeMap<Long, String> moving = new TreeMap<>();
		for (TableName tn : tables(routeKey)) {
			if (tn.getKind() == TableName.Kind.MOVING && tn.getMovingIndex() >= 0
					&& tn.getOriginalName().equalsIgnoreCase(original)) {
				moving.put(tn.getMovingIndex(), tn.toString());
			}
		}
		return moving.values().toArray(new String[0]);
	}

	private List<TableName> tables(String route) {
		List<TableName> list = new ArrayList<>();
		for (String t : meta.queryTables(route)) {
			list.add(TableName.of(t));
		}
		return list;
	}

	private void create(String route, String table, String sql) {
		if (!meta.existTable(route, table)) {
			meta.execute(route, sql);
		}
	}

	/** Creates {@code target} on the target route with the structure of {@code source} on the source route. */
	private void copy(String sourceRoute, String source, String targetRoute, String target) {
		if (meta.existTable(targetRoute, target)) {
			return;
		}
		String sql = meta.createTableSql(sourceRoute, source, target);
		if (sql == null) {
			throw ExceptionUtil.wrap("Table " + source + " does not exist on route " + sourceRoute + ", cannot create " + target);
		}
		meta.execute(targetRoute, sql);
	}

	/** The first of the tables that exists on the route, or null. */
	private String firstExisting(String route, String... tables) {
		for (String t : tables) {
			if (meta.existTable(route, t)) {
				return t;
			}
		}
		return null;
	}

	/** The logical table, or once it is gone a table with its structure; fails when there is none. */
	private String structureSource(TableName tn, String... fallbacks) {
		String original = tn.getOriginalName();
		if (meta.existTable(routeKey, original)) {
			return original;
		}
		String source = firstExisting(routeKey, fallbacks);
		if (source == null) {
			throw ExceptionUtil.wrap("Table " + original + " does not exist on route " + routeKey);
		}
		return source;
	}

	/** The prototype {@code <t>$proto}: the structure shard tables are created from. */
	public void createPrototypeTable(String table) {
		TableName tn = TableName.of(table);
		if (meta.existTable(routeKey, tn.getPrototypeTable())) {
			return;
		}
		copy(routeKey, structureSource(tn, tn.getOriginalsnapTable(), tn.getOriginalName() + "$bak"), routeKey,
				tn.getPrototypeTable());
	}

	/** The original snapshot {@code <t>$orisnap}: the structure of the table when it was split. */
	public void createOriginalsnapTable(String table) {
		TableName tn = TableName.of(table);
		if (meta.existTable(routeKey, tn.getOriginalsnapTable())) {
			return;
		}
		copy(routeKey, structureSource(tn, tn.getPrototypeTable(), tn.getOriginalName() + "$bak"), routeKey,
				tn.getOriginalsnapTable());
	}

	/** The ID map table {@code <t>$idmap} of a main table: id to shard index. */
	public void createMapTable(String table) {
		String map = TableName.of(table).getMapTable();
		create(routeKey, map, "create table if not exists " + map + " (fid bigint not null, findex bigint not null, primary key (fid))");
	}

	public void createShardingTable(String shardingTable, long shardingIndex) {
		TableName tn = TableName.of(shardingTable);
		createPrototypeTable(shardingTable);
		createOriginalsnapTable(shardingTable);
		copy(routeKey, tn.getPrototypeTable(), routeKey, tn.getShardingTable(shardingIndex));
	}

	/** Creates {@code <t>$<i>} on another route from the prototype there (or, when missing, the one here). */
	public void createShardingTable(String targetRoute, String originalName, long shardingIndex) {
		TableName tn = TableName.of(originalName);
		String prototype = tn.getPrototypeTable();
		String sourceRoute = meta.existTable(targetRoute, prototype) ? targetRoute : routeKey;
		copy(sourceRoute, prototype, targetRoute, tn.getShardingTable(shardingIndex));
	}

	/** Re-creates the logical table from its original snapshot (or prototype, or backup). */
	public void createOriginalTable(String table, boolean fromOriginalSnapshot) {
		TableName tn = TableName.of(table);
		String source = fromOriginalSnapshot
				? firstExisting(routeKey, tn.getOriginalsnapTable(), tn.getPrototypeTable(), tn.getOriginalName() + "$bak")
				: firstExisting(routeKey, tn.getPrototypeTable(), tn.getOriginalsnapTable(), tn.getOriginalName() + "$bak");
		if (source == null) {
			throw ExceptionUtil.wrap("No prototype or snapshot of " + table + " on route " + routeKey);
		}
		copy(routeKey, source, routeKey, tn.getOriginalName());
	}

	public void createCrossTable(String sourceRoute, String sourceTable, String targetRoute, String targetTable) {
		copy(sourceRoute, sourceTable, targetRoute, targetTable);
	}

	private static String pkType(PkTypeEnum pkType) {
		return pkType == PkTypeEnum.pk_string ? "varchar(255)" : "bigint";
	}

	/** A one-column table of the PKs to move: {@code fid} (bigint or varchar by the PK type), primary key. */
	public void createMovingTable(String movingTable, long shardingIndex, PkTypeEnum pkType) {
		create(routeKey, movingTable, "create table if not exists " + movingTable + " (fid " + pkType(pkType) + " not null, primary key (fid))");
	}

	public void createPKTable(String route, String pkTable, PkTypeEnum pkType, DataRowsRange range, IndexDefine[] indexDefines) {
		create(route, pkTable, pkTableSql(pkTable, pkType, indexDefines));
	}

	public void createPKTempTable(String route, String pkTempTable, PkTypeEnum pkType, DataRowsRange range, IndexDefine[] indexDefines) {
		create(route, pkTempTable, pkTableSql(pkTempTable, pkType, indexDefines));
	}

	/** {@code fpk, findex} and one column per distinct index field, typed by its field type. */
	private static String pkTableSql(String table, PkTypeEnum pkType, IndexDefine[] indexDefines) {
		StringBuilder sb = new StringBuilder("create table if not exists ").append(table).append(" (fpk ").append(pkType(pkType))
				.append(" not null, findex bigint not null");
		List<String> fields = new ArrayList<>();
		if (indexDefines != null) {
			for (IndexDefine def : indexDefines) {
				String field = def.getField().toLowerCase();
				if (fields.contains(field) || "fpk".equals(field) || "findex".equals(field)) {
					continue;
				}
				fields.add(field);
				sb.append(", ").append(field).append(' ').append(fieldType(def.getType() == null ? "" : def.getType().name()));
			}
		}
		return sb.append(", primary key (fpk))").toString();
	}

	private static String fieldType(String fieldType) {
		switch (fieldType) {
		case "INTEGER":
			return "int";
		case "STRING":
			return "varchar(255)";
		case "DATE":
			return "datetime";
		default:
			return "bigint";
		}
	}

	/** The route table: shard index to the route key holding that shard. */
	public void createRTTable(String rtTable) {
		create(routeKey, rtTable, "create table if not exists " + rtTable + " (findex bigint not null, froute varchar(64) not null, primary key (findex))");
	}

	public void clearCahce(String table) {
		// nothing cached: every call reads the database
	}

	public void removeCahce(String table) {
		// nothing cached: every call reads the database
	}

	public TableVersionUpdator getTableVersionUpdator() {
		return new TableVersionUpdator(routeKey);
	}
}
