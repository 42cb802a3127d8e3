// Stand-in for the platform's SPI through which the XDB engine loads sharding configs (implemented by the project).
package kd.bos.db.sharding;

import java.util.Set;

import kd.bos.xdb.sharding.config.ShardingConfig;

public interface ShardConfigLoader {

	Set<ShardingConfig> loadAll();

	Set<ShardingConfig> load(String entityName);
}
