// Stand-in for the platform's "sharding config changed" broadcast: the engine's config provider reloads the entity.
package kd.bos.db.sharding.configchanged;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.XDBConfig;

public final class DBShardingConfigNotifier {

	private static final Log log = LogFactory.getLog(DBShardingConfigNotifier.class);

	/** Reloads the entity's configs in this process; a failure is logged, not thrown to the sender. */
	public static void fireReloadShardingConfig(String entityNumber) {
		try {
			XDBConfig.getShardingConfigProvider().reload(entityNumber);
		} catch (Throwable t) {
			log.error("reload sharding config of " + entityNumber + " failed: " + t.getMessage(), t);
		}
	}
}
