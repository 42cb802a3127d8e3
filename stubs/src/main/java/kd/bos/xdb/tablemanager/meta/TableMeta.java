// Stand-in for the XDB engine's database metadata: JDBC (H2 information_schema) on a route's database.
package kd.bos.xdb.tablemanager.meta;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.ExtContext;

public class TableMeta {

	TableMeta() {
	}

	private interface JdbcWork<T> {
		T run(Connection c) throws SQLException;
	}

	private static <T> T with(String routeKey, JdbcWork<T> work) {
		try (Connection c = DB.getConnection(routeKey)) {
			return work.run(c);
		} catch (SQLException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	private static List<String> strings(Connection c, String sql, String... params) throws SQLException {
		List<String> list = new ArrayList<>();
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setString(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					list.add(rs.getString(1));
				}
			}
		}
		return list;
	}

	private static void execute(Connection c, String sql) throws SQLException {
		try (Statement st = c.createStatement()) {
			st.execute(sql);
		}
	}

	public List<Column> queryColumns(String table) {
		return queryColumns(ExtContext.currentRoute(), table);
	}

	public List<Column> queryColumns(String routeKey, String table) {
		return with(routeKey, c -> columns(c, table));
	}

	private static List<Column> columns(Connection c, String table) throws SQLException {
		List<Column> list = new ArrayList<>();
		String sql = "select column_name, data_type, character_maximum_length, numeric_precision, numeric_scale,"
				+ " is_nullable, column_default from information_schema.columns"
				+ " where table_schema = ? and lower(table_name) = ? order by ordinal_position";
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			ps.setString(1, c.getSchema());
			ps.setString(2, table.toLowerCase());
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					String type = rs.getString(2).toLowerCase();
					long len = rs.getLong(3);
					if (len > 0 && (type.endsWith("character") || type.endsWith("varying") || type.equals("binary"))) {
						type += "(" + len + ")";
					} else if (type.equals("numeric") || type.equals("decimal")) {
						type += "(" + rs.getInt(4) + "," + rs.getInt(5) + ")";
					}
					list.add(new Column(rs.getString(1).toLowerCase(), type, "YES".equalsIgnoreCase(rs.getString(6)),
							rs.getString(7)));
				}
			}
		}
		return list;
	}

	private static List<String> pkColumns(Connection c, String table) throws SQLException {
		List<String> list = new ArrayList<>();
		try (ResultSet rs = c.getMetaData().getPrimaryKeys(null, c.getSchema(), table.toLowerCase())) {
			while (rs.next()) {
				int seq = rs.getInt("KEY_SEQ");
				while (list.size() < seq) {
					list.add(null);
				}
				list.set(seq - 1, rs.getString("COLUMN_NAME").toLowerCase());
			}
		}
		return list;
	}

	/** CREATE TABLE for {@code target} with the columns and primary key of {@code source}; null when it is missing. */
	public String createTableSql(String routeKey, String source, String target) {
		return with(routeKey, c -> {
			List<Column> columns = columns(c, source);
			if (columns.isEmpty()) {
				return null;
			}
			StringBuilder sb = new StringBuilder("create table if not exists ").append(target).append(" (");
			for (int i = 0; i < columns.size(); i++) {
				sb.append(i > 0 ? ", " : "").append(columns.get(i).definition());
			}
			List<String> pk = pkColumns(c, source);
			if (!pk.isEmpty()) {
				sb.append(", primary key (").append(String.join(", ", pk)).append(')');
			}
			return sb.append(')').toString();
		});
	}

	public boolean existTable(String routeKey, String table) {
		return DB.exitsTableForManager(DBRoute.of(routeKey), table);
	}

	/** All table names (lower-case) of the route's schema. */
	public List<String> queryTables(String routeKey) {
		return with(routeKey, c -> {
			List<String> list = new ArrayList<>();
			for (String t : strings(c, "select table_name from information_schema.tables where table_schema = ?"
					+ " order by table_name", c.getSchema())) {
				list.add(t.toLowerCase());
			}
			return list;
		});
	}

	/** The first column of every row of the query. */
	public List<String> queryStrings(String routeKey, String sql) {
		return with(routeKey, c -> strings(c, sql));
	}

	public void execute(String routeKey, String sql) {
		with(routeKey, c -> {
			execute(c, sql);
			return null;
		});
	}

	public void renameTable(String from, String to) {
		renameTable(ExtContext.currentRoute(), from, to);
	}

	public void renameTable(String routeKey, String from, String to) {
		execute(routeKey, "alter table " + from + " rename to " + to);
	}

	public PkInfo queryPkInfo(String table) {
		return with(ExtContext.currentRoute(), c -> {
			List<String> names = strings(c, "select constraint_name from information_schema.table_constraints"
					+ " where table_schema = ? and lower(table_name) = ? and constraint_type = 'PRIMARY KEY'",
					c.getSchema(), table.toLowerCase());
			return names.isEmpty() ? null : new PkInfo(names.get(0));
		});
	}

	public void dropPkIndex(String table, String indexName) {
		execute(ExtContext.currentRoute(), "alter table " + table + " drop constraint \"" + indexName + "\"");
	}

	public List<IndexInfo> queryIndexInfos(String table) {
		return with(ExtContext.currentRoute(), c -> {
			List<IndexInfo> list = new ArrayList<>();
			for (String n : strings(c, "select index_name from information_schema.indexes where table_schema = ?"
					+ " and lower(table_name) = ? and index_type_name <> 'PRIMARY KEY'", c.getSchema(),
					table.toLowerCase())) {
				list.add(new IndexInfo(n));
			}
			return list;
		});
	}

	public void dropIndex(String table, String indexName) {
		execute(ExtContext.currentRoute(), "drop index \"" + indexName + "\"");
	}
}
