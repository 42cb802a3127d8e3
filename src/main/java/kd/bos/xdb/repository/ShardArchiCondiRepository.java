package kd.bos.xdb.repository;

/**
 * 分片归档条件(t_cbs_shard_archi_condi)仓储
 */
public interface ShardArchiCondiRepository {
}
