// Stand-in for the XDB engine facade.
package kd.bos.xdb;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.db.DB;
import kd.bos.xdb.context.XDBContext;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.ExtContext;

public final class XDB {

	private static final XDB instance = new XDB();

	public static XDB get() {
		return instance;
	}

	public static XDBContext createContext() {
		return new XDBContext();
	}

	public XDBManageContext withManageContext() {
		return new XDBManageContext();
	}

	/** Runs the SQL on the open management context's connection, or on a new one of the ExtContext route. */
	public int execute(String sql) {
		XDBManageContext mc = XDBManageContext.get();
		try {
			if (mc != null) {
				try (Statement st = mc.getConnection().createStatement()) {
					st.execute(sql);
					return st.getUpdateCount();
				}
			}
			try (Connection c = DB.getConnection(ExtContext.currentRoute()); Statement st = c.createStatement()) {
				st.execute(sql);
				return st.getUpdateCount();
			}
		} catch (SQLException e) {
			throw ExceptionUtil.wrap(e);
		}
	}
}
