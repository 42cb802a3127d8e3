// Stand-in for the XDB engine's child-table kind, as persisted in t_cbs_shard_detail.fatrribute.
package kd.bos.xdb.sharding.config;

public enum AttributeEnum {
	is_lang_table, is_group_table, is_lk_table, is_tc_table, is_wb_table, is_privacy_table
}
