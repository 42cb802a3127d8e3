// Stand-in for the XDB engine's sharding listener: told the routing results of each statement.
package kd.bos.xdb.context;

import kd.bos.xdb.engine.ShardingResult;

@FunctionalInterface
public interface ShardingListener {

	void onSharding(ShardingResult[] results);
}
