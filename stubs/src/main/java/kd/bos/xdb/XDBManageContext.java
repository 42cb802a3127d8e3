// Stand-in for the XDB engine's management context: one connection on the ExtContext route for its statements.
package kd.bos.xdb;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.ExtContext;

public final class XDBManageContext implements AutoCloseable {

	private static final ThreadLocal<XDBManageContext> current = new ThreadLocal<>();

	private final XDBManageContext previous;
	private Connection connection;

	XDBManageContext() {
		previous = current.get();
		current.set(this);
	}

	static XDBManageContext get() {
		return current.get();
	}

	Connection getConnection() throws SQLException {
		if (connection == null) {
			connection = DB.getConnection(ExtContext.currentRoute());
		}
		return connection;
	}

	@Override
	public void close() {
		if (current.get() == this) {
			if (previous == null) {
				current.remove();
			} else {
				current.set(previous);
			}
		}
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				throw ExceptionUtil.wrap(e);
			} finally {
				connection = null;
			}
		}
	}
}
