// Stand-in for the XDB engine's table of a parsed statement (the logical name as written).
package kd.bos.xdb.sharding.sql.parser;

public class TableInfo {

	private final String name;

	public TableInfo(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
