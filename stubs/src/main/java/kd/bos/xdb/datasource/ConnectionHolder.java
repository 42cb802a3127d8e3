// Stand-in for the XDB engine's connection holder: the stand-in database is H2 in MySQL mode.
package kd.bos.xdb.datasource;

public class ConnectionHolder {

	public DBType getDBType() {
		return DBType.mysql;
	}
}
