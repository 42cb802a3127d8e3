/*
 * String constants naming the sharding forms, kept in one interface so every caller refers to the
 * same identifiers.
 */
package kd.bos.xdb.constant;

public interface ShardingFormConst {

    String SHARD_CONFIG_FORM = "bos_cbs_shard_config";

    String SHARD_ADD_CONFIG_FORM = "bos_cbs_add_config";

    String SHARD_TASK_FORM = "bos_cbs_shard_task";

    String SHARD_FIELDS_FORM = "bos_cbs_shard_fields";

    String SHARD_STRATEGY_FORM = "bos_cbs_shard_strategy";

    String SHARD_PARAMS_FORM = "bos_cbs_shard_params";

    String SHARD_LOG_FORM = "bos_cbs_shard_log";

    String SHARD_NAME_MAP_FORM = "bos_cbs_shard_name_map";

    String SHARD_CLUSTER_FORM = "bos_cbs_shard_cluster";

}
