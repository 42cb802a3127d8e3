// Stand-in for the XDB engine's config of an entity's main table (level 1).
package kd.bos.xdb.sharding.config;

import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;

public class MainTableConfig extends ShardingConfig {

	private final String entityNumber;
	private volatile String pkField;

	MainTableConfig(String entityNumber, String name, String table, ShardingStrategy strategy, ShardingOptions options, boolean mock) {
		super(name, table, strategy, options, mock);
		this.entityNumber = entityNumber;
	}

	public String getPKField() {
		return pkField;
	}

	public void setPKField(String pkField) {
		this.pkField = pkField;
	}

	@Override
	public int getLevel() {
		return 1;
	}

	@Override
	public String getEntitynumber() {
		return entityNumber;
	}

	@Override
	public String[] getShardingFields() {
		FieldDefine[] defines = getOptions().getShardDefines();
		String[] ret = new String[defines.length];
		for (int i = 0; i < defines.length; i++) {
			ret[i] = defines[i].getField().toLowerCase();
		}
		return ret;
	}

	@Override
	public boolean isIndexPK() {
		ShardingStrategy ss = getShardingStrategy();
		return ss instanceof AbstractShardingStrategy && ((AbstractShardingStrategy) ss).isIndexPK();
	}

	@Override
	public MainTableConfig getRoot() {
		return this;
	}
}
