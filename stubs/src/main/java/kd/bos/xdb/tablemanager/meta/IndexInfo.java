// Stand-in for the XDB engine's index metadata of a table.
package kd.bos.xdb.tablemanager.meta;

public class IndexInfo {

	private final String indexName;

	IndexInfo(String indexName) {
		this.indexName = indexName;
	}

	public String getIndexName() {
		return indexName;
	}
}
