// Stand-in for the XDB engine's sharding config of one table of an entity (main table or child table).
package kd.bos.xdb.sharding.config;

import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.FollowParentStrategy;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;

public abstract class ShardingConfig {

	private final String name;
	private final String table;
	private final ShardingStrategy strategy;
	private final ShardingOptions options;
	private final boolean mock;
	private volatile Boolean enabled;

	ShardingConfig(String name, String table, ShardingStrategy strategy, ShardingOptions options, boolean mock) {
		this.name = name;
		this.table = table;
		this.strategy = strategy;
		this.options = options;
		this.mock = mock;
		if (strategy instanceof AbstractShardingStrategy) {
			((AbstractShardingStrategy) strategy).bind(this);
		}
	}

	/** The level-1 config of an entity; binds the strategy to it. */
	public static ShardingConfig table(String entityNumber, String name, String table, FieldDefine[] shardFields, ShardingStrategy strategy,
			DataRowsRange range, IndexDefine[] indexDefines, boolean isMock) {
		return new MainTableConfig(entityNumber, name, table, strategy, new ShardingOptions(shardFields, range, indexDefines), isMock);
	}

	/** A child table whose column joinField references parent's column parentField; its rows follow their parent's shard. */
	public static ShardingConfig childrenTable(String name, String table, String joinField, String parentField, ShardingConfig parent,
			boolean isMock) {
		return new ChildrenTableConfig(name, table, joinField, parentField, parent, new FollowParentStrategy(),
				new ShardingOptions(new FieldDefine[0], parent.getOptions().getDataRowsRange(), null), isMock);
	}

	public String getName() {
		return name;
	}

	public String getTable() {
		return table;
	}

	public ShardingStrategy getShardingStrategy() {
		return strategy;
	}

	public ShardingOptions getOptions() {
		return options;
	}

	/** A throw-away config built for metadata only: its strategy creates no tables. */
	public boolean isMock() {
		return mock;
	}

	public boolean isEnabled() {
		Boolean e = enabled;
		if (e == null) {
			return this instanceof ChildrenTableConfig && ((ChildrenTableConfig) this).getParent().isEnabled();
		}
		return e;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public abstract int getLevel();

	public abstract String getEntitynumber();

	/** The sharding columns, lower-case, in the order the strategy takes their values. */
	public abstract String[] getShardingFields();

	/** Whether the PK (fast-index) table is maintained: the index_pk parameter of the entity's strategy. */
	public abstract boolean isIndexPK();

	/** The main-table config of this config's entity. */
	public abstract MainTableConfig getRoot();

	@Override
	public String toString() {
		return name + '(' + table + ')';
	}
}
