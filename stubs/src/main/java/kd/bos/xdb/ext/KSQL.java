// Stand-in for the XDB engine's KSQL helper: marks SQL as native dialect SQL.
package kd.bos.xdb.ext;

public final class KSQL {

	public static String dialect(String sql) {
		return "/*dialect*/" + sql;
	}
}
