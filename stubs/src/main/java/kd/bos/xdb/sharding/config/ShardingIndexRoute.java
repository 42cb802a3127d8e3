// Stand-in for the XDB engine's shard-index -> DB route map (the RT table of archived shards).
package kd.bos.xdb.sharding.config;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.xdb.tablemanager.TableName;

public class ShardingIndexRoute {

	private final Map<Long, String> indexToRoute;
	private volatile String mainRouteKey;

	public ShardingIndexRoute(Map<Long, String> indexToRoute) {
		this.indexToRoute = indexToRoute;
	}

	public void setMainRouteKey(String mainRouteKey) {
		this.mainRouteKey = mainRouteKey;
	}

	/** The route holding the shard table <t>$<n>, or null when it was not moved to an archive route. */
	public String getRoute(String shardTableName) {
		return indexToRoute.get(TableName.of(shardTableName).getShardingIndex());
	}

	/** A new set of the routes, other than the main route, that hold archived shards. */
	public Set<String> getAllArchiveRoutes() {
		Set<String> ret = new HashSet<>();
		for (String route : indexToRoute.values()) {
			if (route != null && route.length() > 0 && !route.equalsIgnoreCase(mainRouteKey)) {
				ret.add(route);
			}
		}
		return ret;
	}
}
