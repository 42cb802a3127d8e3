/*
 * Mutable bean for one archive configuration row of an entity. configId ties it to the entity's
 * shard configuration, and version picks the matching archive route rows, the value that
 * ShardArchiRouteRepository.loadShardArchiRouteListByVersion takes together with the entity.
 * shardArchiStatus is the value that ShardArchiRepository checks before it changes the status or
 * writes rwMark.
 */
package kd.bos.xdb.entity;

import kd.bos.xdb.enums.ShardArchiStatusEnum;

/**
 * 分片归档配置(t_cbs_shard_archi)
 */
public class ShardArchiEntity {
	private long id;
	private String entityNumber;
	// 分片配置(t_cbs_shard_config)id
	private long configId;
	private ShardArchiStatusEnum shardArchiStatus;
	private String archivefield;
	private String operationLog;
	// 归档版本，对应t_cbs_shard_archi_route.fversion
	private long version;
	private String rwMark;

	public ShardArchiEntity() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public long getConfigId() {
		return configId;
	}

	public void setConfigId(long configId) {
		this.configId = configId;
	}

	public void setShardArchiStatus(ShardArchiStatusEnum shardArchiStatus) {
		this.shardArchiStatus = shardArchiStatus;
	}

	public void setArchivefield(String archivefield) {
		this.archivefield = archivefield;
	}

	public void setOperationLog(String operationLog) {
		this.operationLog = operationLog;
	}

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}

	public void setRwMark(String rwMark) {
		this.rwMark = rwMark;
	}
}
