// Stand-in for the XDB engine's database product enum.
package kd.bos.xdb.datasource;

public enum DBType {
	mysql, postgresql, oracle, sqlserver, dm, yasdb, oceanbase_oracle, hana, gs, gs100, gaussdb, gauss200, gbase, kingbase, vastbase
}
