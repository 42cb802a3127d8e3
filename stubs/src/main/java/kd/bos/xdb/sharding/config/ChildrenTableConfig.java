// Stand-in for the XDB engine's config of a child table (entry, sub-entry, lang, group, link, tracker, write-back, privacy).
package kd.bos.xdb.sharding.config;

import kd.bos.xdb.sharding.strategy.ShardingStrategy;

public class ChildrenTableConfig extends ShardingConfig {

	private final ShardingConfig parent;
	private final String joinField;
	private final String parentField;
	private volatile AttributeEnum kind;

	ChildrenTableConfig(String name, String table, String joinField, String parentField, ShardingConfig parent, ShardingStrategy strategy,
			ShardingOptions options, boolean mock) {
		super(name, table, strategy, options, mock);
		this.parent = parent;
		this.joinField = joinField;
		this.parentField = parentField;
	}

	public ShardingConfig getParent() {
		return parent;
	}

	public String getJoinField() {
		return joinField;
	}

	public String getParentField() {
		return parentField;
	}

	public void setLangTableConfig() {
		kind = AttributeEnum.is_lang_table;
	}

	public boolean isLangTableConfig() {
		return kind == AttributeEnum.is_lang_table;
	}

	public void setGroupTableConfig() {
		kind = AttributeEnum.is_group_table;
	}

	public boolean isGroupTableConfig() {
		return kind == AttributeEnum.is_group_table;
	}

	public void setLkTableConfig() {
		kind = AttributeEnum.is_lk_table;
	}

	public boolean isLkTableConfig() {
		return kind == AttributeEnum.is_lk_table;
	}

	public void setTcTableConfig() {
		kind = AttributeEnum.is_tc_table;
	}

	public boolean isTcTableConfig() {
		return kind == AttributeEnum.is_tc_table;
	}

	public void setWbTableConfig() {
		kind = AttributeEnum.is_wb_table;
	}

	public boolean isWbTableConfig() {
		return kind == AttributeEnum.is_wb_table;
	}

	public void setPrivacyTableConfig() {
		kind = AttributeEnum.is_privacy_table;
	}

	public boolean isPrivacyTableConfig() {
		return kind == AttributeEnum.is_privacy_table;
	}

	/** An ordinary (sub-)entry table: none of the kinds above. */
	public boolean isEntryTableConfig() {
		return kind == null;
	}

	@Override
	public int getLevel() {
		return parent.getLevel() + 1;
	}

	@Override
	public String getEntitynumber() {
		return parent.getEntitynumber();
	}

	/** The column that references the parent row, lower-case. */
	@Override
	public String[] getShardingFields() {
		return new String[] { joinField.toLowerCase() };
	}

	@Override
	public boolean isIndexPK() {
		return parent.isIndexPK();
	}

	@Override
	public MainTableConfig getRoot() {
		return parent.getRoot();
	}
}
