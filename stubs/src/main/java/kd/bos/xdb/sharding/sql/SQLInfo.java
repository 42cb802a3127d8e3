// Stand-in for the XDB engine's one rewritten physical SQL.
package kd.bos.xdb.sharding.sql;

public class SQLInfo {

	private final String sql;

	public SQLInfo(String sql) {
		this.sql = sql;
	}

	public String getSql() {
		return sql;
	}
}
