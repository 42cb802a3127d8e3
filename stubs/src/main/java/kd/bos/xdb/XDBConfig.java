// Stand-in for the XDB engine's global configuration.
package kd.bos.xdb;

import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;
import kd.bos.xdb.tablemanager.TableManager;

public final class XDBConfig {

	private static final XDBConfig instance = new XDBConfig();

	private static final ShardingConfigProvider shardingConfigProvider = new ShardingConfigProvider();

	private volatile int queryTimeoutSeconds = Integer.getInteger("xdb.queryTimeoutSeconds", 60);

	public static XDBConfig get() {
		return instance;
	}

	public int getQueryTimeoutSeconds() {
		return queryTimeoutSeconds;
	}

	public void setQueryTimeoutSeconds(int queryTimeoutSeconds) {
		this.queryTimeoutSeconds = queryTimeoutSeconds;
	}

	/** A table manager on the route of the current thread's ExtContext. */
	public static TableManager getTableManager() {
		return new TableManager(ExtContext.currentRoute());
	}

	public static ShardingConfigProvider getShardingConfigProvider() {
		return shardingConfigProvider;
	}
}
