/*
 * Mutable bean for one archive dashboard row, linking an entity to its shard configuration and,
 * through archiConfig, to its archive configuration row; the repository clears and adds route
 * details by this row's id.
 */
package kd.bos.xdb.entity;

/**
 * 分片归档看板(t_cbs_shard_archikanban)
 */
public class ShardArchiKanbanEntity {
	private long id;
	// 分片配置(t_cbs_shard_config)id
	private long configId;
	private String entitynumber;
	// 归档配置(t_cbs_shard_archi)id
	private long archiConfig;

	public ShardArchiKanbanEntity() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setConfigId(long configId) {
		this.configId = configId;
	}

	public void setEntitynumber(String entitynumber) {
		this.entitynumber = entitynumber;
	}

	public void setArchiConfig(long archiConfig) {
		this.archiConfig = archiConfig;
	}
}
