// Stand-in for the XDB engine's sharding config registry: the configs served by the loader, by table and by entity.
package kd.bos.xdb.sharding.config;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.db.sharding.ShardConfigLoader;

public class ShardingConfigProvider {

	private volatile ShardConfigLoader loader;
	/** lower-case table -> config. Guarded by this. */
	private final Map<String, ShardingConfig> byTable = new HashMap<>();

	/** Keeps the loader and replaces all configs with loader.loadAll(). */
	public void setLoader(ShardConfigLoader loader) {
		this.loader = loader;
		Set<ShardingConfig> all = loader.loadAll();
		synchronized (this) {
			byTable.clear();
			put(all);
		}
	}

	/** Replaces the configs of that entity with loader.load(entityNumber); no-op without a loader. */
	public void reload(String entityNumber) {
		ShardConfigLoader l = loader;
		if (l == null) {
			return;
		}
		Set<ShardingConfig> configs = l.load(entityNumber);
		synchronized (this) {
			Iterator<ShardingConfig> it = byTable.values().iterator();
			while (it.hasNext()) {
				if (entityNumber.equalsIgnoreCase(it.next().getEntitynumber())) {
					it.remove();
				}
			}
			if (configs != null) {
				put(configs);
			}
		}
	}

	/** The config of the table at any level, or null. */
	public synchronized ShardingConfig getConfig(String table) {
		return table == null ? null : byTable.get(table.toLowerCase());
	}

	/** The main config of the entity the table (main or child) belongs to, or null. */
	public MainTableConfig getMainConfig(String table) {
		ShardingConfig c = getConfig(table);
		return c == null ? null : c.getRoot();
	}

	public synchronized MainTableConfig getConfigByEntity(String entityNumber) {
		for (ShardingConfig c : byTable.values()) {
			if (c instanceof MainTableConfig && c.getEntitynumber().equalsIgnoreCase(entityNumber)) {
				return (MainTableConfig) c;
			}
		}
		return null;
	}

	public synchronized void addConfig(ShardingConfig c) {
		byTable.put(c.getTable().toLowerCase(), c);
	}

	/** Replaces the whole group (entity) of mainTable with configs. */
	public synchronized void replaceConfigs(String mainTable, ShardingConfig[] configs) {
		MainTableConfig old = getMainConfig(mainTable);
		if (old != null) {
			String entity = old.getEntitynumber();
			byTable.values().removeIf(c -> entity.equalsIgnoreCase(c.getEntitynumber()));
		}
		for (ShardingConfig c : configs) {
			addConfig(c);
		}
	}

	private void put(Collection<ShardingConfig> configs) {
		for (ShardingConfig c : configs) {
			addConfig(c);
		}
	}
}
