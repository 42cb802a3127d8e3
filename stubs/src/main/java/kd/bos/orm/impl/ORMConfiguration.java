// Stand-in for the platform's ORM metadata store: entity types declared in the file named by -Dxdb.entities,
// their properties read from the columns of their tables through JDBC metadata.
package kd.bos.orm.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicEntryType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.xdb.tablemanager.TableName;

/**
 * The entities file (a path, else a classpath resource) has one line per entity; blank lines and lines starting
 * with '#' are skipped:
 * <pre>
 * number=maintable;route=routekey;entries=entry:entrytable,entry.subentry:subentrytable
 * </pre>
 * route defaults to basedata; entries is optional; "a.b" declares entry b of entry a (declare a first).
 */
public class ORMConfiguration {

	public static final String ENTITIES_PROPERTY = "xdb.entities";

	private static final Map<String, IDataEntityType> cache = new ConcurrentHashMap<>();

	/** The entity "number", or one of its entries by path "number.entry[.subentry]" (case-insensitive). */
	public static IDataEntityType innerGetDataEntityType(String name, Object option) {
		String[] path = name.trim().toLowerCase().split("\\.");
		IDataEntityType dt = cache.computeIfAbsent(path[0], ORMConfiguration::load);
		for (int i = 1; i < path.length; i++) {
			dt = entryType(dt, path[i], name);
		}
		return dt;
	}

	public static void clearCache() {
		cache.clear();
	}

	private static IDataEntityType entryType(IDataEntityType dt, String entryName, String name) {
		for (IDataEntityProperty p : dt.getProperties()) {
			if (p instanceof ICollectionProperty && !(p instanceof DynamicLocaleProperty) && p.getName().equalsIgnoreCase(entryName)) {
				return ((ICollectionProperty) p).getItemType();
			}
		}
		throw new IllegalArgumentException("unknown entity: " + name);
	}

	private static IDataEntityType load(String number) {
		String[] parts = declaration(number).split(";");
		int eq = parts[0].indexOf('=');
		String route = "basedata";
		String entries = "";
		for (int i = 1; i < parts.length; i++) {
			String[] kv = parts[i].split("=", 2);
			String key = kv[0].trim();
			if (kv.length == 2 && "route".equals(key)) {
				route = kv[1].trim();
			} else if (kv.length == 2 && "entries".equals(key)) {
				entries = kv[1].trim();
			} else if (!key.isEmpty()) {
				throw new IllegalArgumentException("bad item '" + parts[i] + "' in the declaration of entity " + number);
			}
		}
		try (Connection con = DB.getConnection(route)) {
			DynamicObjectType root = new DynamicObjectType(parts[0].substring(0, eq).trim(), parts[0].substring(eq + 1).trim().toLowerCase(), route,
					null);
			fill(con, root, "fid");
			Map<String, DynamicObjectType> levels = new HashMap<>();
			for (String entry : entries.split(",")) {
				if (entry.trim().isEmpty()) {
					continue;
				}
				String[] nt = entry.split(":");
				String path = nt[0].trim().toLowerCase();
				int dot = path.lastIndexOf('.');
				DynamicObjectType parent = dot < 0 ? root : levels.get(path.substring(0, dot));
				if (nt.length != 2 || parent == null) {
					throw new IllegalArgumentException("bad entry '" + entry + "' in the declaration of entity " + number);
				}
				DynamicEntryType et = new DynamicEntryType(path.substring(dot + 1), nt[1].trim().toLowerCase(), route, parent);
				fill(con, et, dot < 0 ? "fentryid" : "fdetailid");
				parent.getProperties().add(new DynamicCollectionProperty(et.getName(), et));
				levels.put(path, et);
			}
			return root;
		} catch (SQLException e) {
			throw new IllegalStateException("cannot read the tables of entity " + number + " on route " + route, e);
		}
	}

	/** Adds the columns of the level's table, its primary key and, when a <table>_l table exists, its locale property. */
	private static void fill(Connection con, DynamicObjectType level, String defaultPK) throws SQLException {
		if (!readColumns(con, level, defaultPK)) {
			throw new IllegalStateException("table " + level.getAlias() + " of " + level.getName() + " not found on route " + level.getDBRouteKey());
		}
		DynamicObjectType lt = new DynamicObjectType(level.getAlias() + "_l", level.getAlias() + "_l", level.getDBRouteKey(), level);
		if (readColumns(con, lt, "fpkid")) {
			level.getProperties().add(new DynamicLocaleProperty("multilanguagetext", lt));
		}
	}

	/** False when neither the table nor its prototype (the table may have been moved into shards) exists. */
	private static boolean readColumns(Connection con, DynamicObjectType level, String defaultPK) throws SQLException {
		String table = addColumns(con, level, level.getAlias());
		if (table == null) {
			table = addColumns(con, level, TableName.of(level.getAlias()).getPrototypeTable());
		}
		if (table == null) {
			return false;
		}
		List<String> pk = new ArrayList<>();
		try (ResultSet rs = con.getMetaData().getPrimaryKeys(null, null, table)) {
			while (rs.next()) {
				pk.add(rs.getString("COLUMN_NAME").toLowerCase());
			}
		}
		ISimpleProperty key = pk.size() == 1 ? (ISimpleProperty) level.getProperties().get(pk.get(0)) : null;
		if (key == null) {
			key = (ISimpleProperty) level.getProperties().get(defaultPK);
		}
		if (key == null) {
			key = (ISimpleProperty) level.getProperties().get("fid");
		}
		level.setPrimaryKey(key != null ? key : (ISimpleProperty) level.getProperties().get(0));
		return true;
	}

	/** Reads the columns of that table into the level; returns the table's stored name, or null when it is absent. */
	private static String addColumns(Connection con, DynamicObjectType level, String table) throws SQLException {
		DatabaseMetaData md = con.getMetaData();
		for (String name : new String[] { table.toLowerCase(), table.toUpperCase() }) {
			String stored = null;
			String pattern = name.replace("_", md.getSearchStringEscape() + "_").replace("%", md.getSearchStringEscape() + "%");
			try (ResultSet rs = md.getColumns(null, null, pattern, null)) {
				while (rs.next()) {
					if (!rs.getString("TABLE_NAME").equals(name) || "information_schema".equalsIgnoreCase(rs.getString("TABLE_SCHEM"))) {
						continue;
					}
					stored = name;
					String column = rs.getString("COLUMN_NAME").toLowerCase();
					level.getProperties().add(new DynamicSimpleProperty(column, column, javaType(rs.getInt("DATA_TYPE"))));
				}
			}
			if (stored != null) {
				return stored;
			}
		}
		return null;
	}

	private static Class<?> javaType(int sqlType) {
		switch (sqlType) {
			case Types.BIGINT:
				return Long.class;
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.TINYINT:
				return Integer.class;
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.LONGNVARCHAR:
			case Types.CLOB:
			case Types.NCLOB:
				return String.class;
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
			case Types.TIME_WITH_TIMEZONE:
			case Types.TIMESTAMP_WITH_TIMEZONE:
				return Date.class;
			case Types.DECIMAL:
			case Types.NUMERIC:
				return BigDecimal.class;
			case Types.REAL:
			case Types.FLOAT:
			case Types.DOUBLE:
				return Double.class;
			case Types.BOOLEAN:
			case Types.BIT:
				return Boolean.class;
			default:
				return Object.class;
		}
	}

	/** The declaration line of the entity in the entities file. */
	private static String declaration(String number) {
		String location = System.getProperty(ENTITIES_PROPERTY);
		if (location == null || location.trim().isEmpty()) {
			throw new IllegalStateException("no entities file: set the system property " + ENTITIES_PROPERTY);
		}
		try (BufferedReader r = open(location.trim())) {
			String line;
			while ((line = r.readLine()) != null) {
				line = line.trim();
				int eq = line.indexOf('=');
				if (!line.startsWith("#") && eq > 0 && line.substring(0, eq).trim().equalsIgnoreCase(number)) {
					return line;
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot read the entities file " + location, e);
		}
		throw new IllegalArgumentException("unknown entity: " + number + " (not declared in " + location + ")");
	}

	private static BufferedReader open(String location) throws IOException {
		File file = new File(location);
		InputStream in = file.isFile() ? new FileInputStream(file)
				: ORMConfiguration.class.getResourceAsStream(location.startsWith("/") ? location : "/" + location);
		if (in == null) {
			throw new FileNotFoundException(location);
		}
		return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
	}
}
