// Stand-in for the XDB engine's per-config option bag (route, shard index routes, shard and index fields).
package kd.bos.xdb.sharding.config;

public class ShardingOptions {

	private volatile String dbRouteKey;
	private volatile ShardingIndexRoute indexRoute;
	private final DataRowsRange dataRowsRange;
	private final FieldDefine[] shardDefines;
	private final IndexDefine[] indexDefines;

	ShardingOptions(FieldDefine[] shardDefines, DataRowsRange dataRowsRange, IndexDefine[] indexDefines) {
		this.shardDefines = shardDefines;
		this.dataRowsRange = dataRowsRange == null ? DataRowsRange.less10 : dataRowsRange;
		this.indexDefines = indexDefines;
	}

	public String getDbRouteKey() {
		return dbRouteKey;
	}

	public void setDbRouteKey(String dbRouteKey) {
		this.dbRouteKey = dbRouteKey;
	}

	public ShardingIndexRoute getIndexRoute() {
		return indexRoute;
	}

	public void setIndexRoute(ShardingIndexRoute indexRoute) {
		this.indexRoute = indexRoute;
	}

	public DataRowsRange getDataRowsRange() {
		return dataRowsRange;
	}

	/** The sharding fields (empty for child tables, which follow their parent). */
	public FieldDefine[] getShardDefines() {
		return shardDefines;
	}

	/** The fast-index fields copied into the PK table; may be null. */
	public IndexDefine[] getIndexDefines() {
		return indexDefines;
	}
}
