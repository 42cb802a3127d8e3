// Stand-in for the platform's DB facade: JDBC on H2, one database per route key.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.id.ID;
import kd.bos.ksql.shell.KDResultSetUnwrapper;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.ext.ExtContext;

public class DB {

	/** Gets the open ResultSet of DB.query and makes the query's result. */
	@FunctionalInterface
	public interface ResultSetHandler<T> {
		T handle(ResultSet rs) throws SQLException;
	}

	private static final String DEFAULT_URL = "jdbc:h2:mem:{route};MODE=MySQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1";
	private static final String DIALECT = "/*dialect*/";
	private static final Pattern TOP = Pattern.compile(
			"^((?:\\s|/\\*.*?\\*/)*)select\\s+top\\s+(\\d+)(?:\\s*,\\s*(\\d+))?\\s", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Set<String> initialized = ConcurrentHashMap.newKeySet();

	/** A new auto-commit connection to the H2 database of the route; the schema is run the first time. */
	public static Connection getConnection(String routeKey) {
		String key = routeKey == null ? "" : routeKey.trim().toLowerCase();
		if (key.isEmpty()) {
			throw new IllegalArgumentException("empty db route key");
		}
		if ("basedata".equals(key)) {
			key = "base";
		}
		String url = System.getProperty("xdb.db.url", DEFAULT_URL).replace("{route}", key);
		try {
			Connection con = DriverManager.getConnection(url);
			if (!initialized.contains(url)) {
				try {
					synchronized (DB.class) {
						if (!initialized.contains(url)) {
							runSchema(con);
							initialized.add(url);
						}
					}
				} catch (SQLException | RuntimeException e) {
					con.close();
					throw e;
				}
			}
			return con;
		} catch (SQLException e) {
			throw new RuntimeException("cannot open database " + url + ": " + e.getMessage(), e);
		}
	}

	private static void runSchema(Connection con) throws SQLException {
		String text;
		try (InputStream in = DB.class.getResourceAsStream("/xdbmanager-schema.sql")) {
			if (in == null) {
				return;
			}
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			text = new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		try (Statement st = con.createStatement()) {
			for (String s : text.split(";")) {
				if (!s.trim().isEmpty()) {
					st.execute(s);
				}
			}
		}
	}

	/** Portable SQL: select top n ... -> ... limit n, select top n,m ... -> ... limit n offset m. */
	static String translate(String sql) {
		if (sql.trim().startsWith(DIALECT)) {
			return sql;
		}
		Matcher m = TOP.matcher(sql);
		if (!m.find()) {
			return sql;
		}
		String rest = sql.substring(m.end()).trim();
		if (rest.endsWith(";")) {
			rest = rest.substring(0, rest.length() - 1);
		}
		String limit = " limit " + m.group(2) + (m.group(3) == null ? "" : " offset " + m.group(3));
		return m.group(1) + "select " + rest + limit;
	}

	private static PreparedStatement prepare(Connection con, String sql, Object[] params) throws SQLException {
		PreparedStatement ps = con.prepareStatement(translate(sql));
		bind(ps, params);
		return ps;
	}

	private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
		}
	}

	private static RuntimeException error(SQLException e, String sql) {
		return new RuntimeException(e.getMessage() + " [SQL: " + sql + "]", e);
	}

	/** The driver's ResultSet, answering unwrap(KDResultSetUnwrapper.class). */
	private static ResultSet wrap(final ResultSet rs) {
		return (ResultSet) Proxy.newProxyInstance(DB.class.getClassLoader(), new Class<?>[] { ResultSet.class },
				(proxy, method, args) -> {
					if (args != null && args.length == 1 && args[0] == KDResultSetUnwrapper.class) {
						if ("unwrap".equals(method.getName())) {
							return new KDResultSetUnwrapper(rs);
						}
						if ("isWrapperFor".equals(method.getName())) {
							return true;
						}
					}
					try {
						return method.invoke(rs, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}

	public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
		return query(route, sql, null, handler);
	}

	public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
		try (Connection con = getConnection(route.getRouteKey());
				PreparedStatement ps = prepare(con, sql, params);
				ResultSet rs = ps.executeQuery()) {
			return handler.handle(wrap(rs));
		} catch (SQLException e) {
			throw error(e, sql);
		}
	}

	/** Streams the rows of the query; close() releases the cursor and the connection. */
	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
		Connection con = getConnection(route.getRouteKey());
		try {
			PreparedStatement ps = prepare(con, sql, params);
			return new ResultSetDataSet(con, ps.executeQuery());
		} catch (SQLException e) {
			try {
				con.close();
			} catch (SQLException ignored) {
				// the query error is the one to report
			}
			throw error(e, sql);
		}
	}

	public static boolean execute(DBRoute route, String sql) {
		return execute(route, sql, null);
	}

	public static boolean execute(DBRoute route, SqlBuilder sql) {
		return execute(route, sql.getSql(), sql.getParams());
	}

	/** Runs the statement; true once it has run. */
	public static boolean execute(DBRoute route, String sql, Object[] params) {
		try (Connection con = getConnection(route.getRouteKey()); PreparedStatement ps = prepare(con, sql, params)) {
			ps.execute();
			return true;
		} catch (SQLException e) {
			throw error(e, sql);
		}
	}

	public static int update(DBRoute route, String sql, Object[] params) {
		try (Connection con = getConnection(route.getRouteKey()); PreparedStatement ps = prepare(con, sql, params)) {
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw error(e, sql);
		}
	}

	public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
		try (Connection con = getConnection(route.getRouteKey());
				PreparedStatement ps = con.prepareStatement(translate(sql))) {
			if (paramsList == null || paramsList.isEmpty()) {
				return new int[0];
			}
			for (Object[] params : paramsList) {
				bind(ps, params);
				ps.addBatch();
			}
			return ps.executeBatch();
		} catch (SQLException e) {
			throw error(e, sql);
		}
	}

	public static boolean exitsTable(DBRoute route, String table) {
		return exitsTableForManager(route, table);
	}

	/** Whether the physical table exists on the route (case-insensitive, from JDBC metadata). */
	public static boolean exitsTableForManager(DBRoute route, String table) {
		try (Connection con = getConnection(route.getRouteKey());
				ResultSet rs = con.getMetaData().getTables(null, con.getSchema(), null, null)) {
			while (rs.next()) {
				if (rs.getString("TABLE_NAME").equalsIgnoreCase(table)) {
					return true;
				}
			}
			return false;
		} catch (SQLException e) {
			throw error(e, "exitsTable " + table);
		}
	}

	public static DBType getDBType(DBRoute route) {
		// Always MySQL in this stub, whatever the route, whereas the platform's DB reports the
		// database type of the route's data source.
		return DBType.MySQL;
	}

	public static long genGlobalLongId() {
		return ID.genLongId();
	}

	public static boolean isEnableSharding() {
		return Boolean.parseBoolean(System.getProperty("xdb.enable", "true"));
	}

	public static boolean isXDBEnable() {
		return Boolean.parseBoolean(System.getProperty("xdb.enable", "true"));
	}

	public static boolean isSharded(String table) {
		return XDBConfig.getShardingConfigProvider().getConfig(table) != null;
	}

	/** Runs body with the xdb ExtContext of the route installed on this thread. */
	public static <T> T __setupExtContextForUsingXdbTableManager(DBRoute route, boolean readOnly, Callable<T> body)
			throws Exception {
		ExtContext previous = ExtContext.get();
		ExtContext.set(new ExtContext(route.getRouteKey()));
		try {
			return body.call();
		} finally {
			ExtContext.set(previous);
		}
	}

	public static <T> T __call(boolean flag, Callable<T> body) throws Exception {
		return body.call();
	}

	private static final class ResultSetDataSet implements DataSet {

		private final Connection con;
		private final ResultSet rs;

		ResultSetDataSet(Connection con, ResultSet rs) {
			this.con = con;
			this.rs = rs;
		}

		@Override
		public Iterator<Row> iterator() {
			return new Iterator<Row>() {
				private Boolean ahead;

				@Override
				public boolean hasNext() {
					if (ahead == null) {
						try {
							ahead = rs.next();
						} catch (SQLException e) {
							throw error(e, "next");
						}
					}
					return ahead;
				}

				@Override
				public Row next() {
					if (!hasNext()) {
						throw new NoSuchElementException();
					}
					ahead = null;
					try {
						final Object[] values = new Object[rs.getMetaData().getColumnCount()];
						for (int i = 0; i < values.length; i++) {
							values[i] = rs.getObject(i + 1);
						}
						return index -> values[index];
					} catch (SQLException e) {
						throw error(e, "row");
					}
				}
			};
		}

		@Override
		public void close() {
			try {
				con.close();
			} catch (SQLException e) {
				throw error(e, "close");
			}
		}
	}
}
