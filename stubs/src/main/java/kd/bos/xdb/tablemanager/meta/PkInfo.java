// Stand-in for the XDB engine's primary-key metadata of a table.
package kd.bos.xdb.tablemanager.meta;

public class PkInfo {

	private final String indexName;

	PkInfo(String indexName) {
		this.indexName = indexName;
	}

	public String getIndexName() {
		return indexName;
	}
}
