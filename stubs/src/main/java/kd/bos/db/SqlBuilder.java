// Stand-in for the platform's SQL builder: SQL text plus its positional parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SqlBuilder {

	private final StringBuilder sql = new StringBuilder();
	private final List<Object> params = new ArrayList<>();

	public SqlBuilder append(String text, Object... values) {
		sql.append(text);
		if (values != null) {
			for (Object v : values) {
				params.add(v);
			}
		}
		return this;
	}

	public SqlBuilder appendIn(String column, Collection<?> values) {
		if (values == null || values.isEmpty()) {
			sql.append(" 1 = 0 ");
			return this;
		}
		sql.append(column).append(" in (");
		int i = 0;
		for (Object v : values) {
			sql.append(i++ == 0 ? "?" : ",?");
			params.add(v);
		}
		sql.append(")");
		return this;
	}

	public String getSql() {
		return sql.toString();
	}

	public Object[] getParams() {
		return params.toArray();
	}

	@Override
	public String toString() {
		return getSql();
	}
}
