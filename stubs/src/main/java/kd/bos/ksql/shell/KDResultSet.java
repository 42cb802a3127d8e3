// Stand-in for the platform's KSQL result set wrapper: holds the driver's own ResultSet.
package kd.bos.ksql.shell;

import java.sql.ResultSet;

public class KDResultSet {

	private final ResultSet internal;

	public KDResultSet(ResultSet internal) {
		this.internal = internal;
	}

	public ResultSet getInternalResultSet() {
		return internal;
	}
}
