// Stand-in for the XDB engine's parsed statement: its tables, the main table first.
package kd.bos.xdb.sharding.sql.parser;

import java.util.List;

public class StatementInfo {

	private final List<TableInfo> tableInfos;

	public StatementInfo(List<TableInfo> tableInfos) {
		this.tableInfos = tableInfos;
	}

	public List<TableInfo> getTableInfos() {
		return tableInfos;
	}
}
