// Stand-in for the XDB engine's no-sharding hint: the statement runs on the named physical table as is.
package kd.bos.xdb.hint;

public final class NoShardingHint {

	public static final String HINT = "/*XDB:NO_SHARDING*/";

	public static String genNoShardingSQL(String sql) {
		return HINT + sql;
	}
}
