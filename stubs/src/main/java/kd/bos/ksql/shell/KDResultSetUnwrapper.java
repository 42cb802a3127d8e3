// Stand-in for the platform's KSQL result set unwrapper: ResultSet.unwrap target leading to the driver's ResultSet.
package kd.bos.ksql.shell;

import java.sql.ResultSet;

public class KDResultSetUnwrapper {

	private final KDResultSet resultSet;

	public KDResultSetUnwrapper(ResultSet internal) {
		this.resultSet = new KDResultSet(internal);
	}

	public KDResultSet get() {
		return resultSet;
	}
}
