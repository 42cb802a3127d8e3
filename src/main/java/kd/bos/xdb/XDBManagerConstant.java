/*
 * Centralizes the storage-migration tuning values and the system-property keys that control them.
 * Each numeric size is read from a JVM system property, with a built-in default, when the
 * interface is first initialized. Because interface constants are fixed once initialized, changing
 * a property afterwards does not alter these values. A property holding non-numeric text makes
 * Integer.parseInt throw during initialization, so no constant here becomes usable.
 */
package kd.bos.xdb;

/**
 * Holds only constants, so classes can implement it to use the names unqualified.
 */
public interface XDBManagerConstant {

	/**
	 * 存储迁移扩展查询数据pageSize
	 */
	int PAGE_SIZE = Integer.parseInt(System.getProperty("xdbmanager.query.pagesize", "50000"));
	/**
	 * 存储迁移扩展插入定义表pageSize
	 */
	int INSERT_PAGE_SIZE = Integer.parseInt(System.getProperty("xdbmanager.insert.pagesize", "10000"));
	/**
	 * 存储迁移扩展插入数据pageSize
	 */
	int DATA_INSERT_PAGE_SIZE = Integer.parseInt(System.getProperty("xdbmanager.data.insert.pagesize", "3000"));
	/**
	 * 存储迁移扩展删除数据pageSize
	 */
	int DELETE_PAGE_SIZE = Integer.parseInt(System.getProperty("xdbmanager.delete.pagesize", "500"));

	/**
	 * 存储迁移扩展批量大小,插入数据前,根据此限制拆分数据
	 */
	int BUFFER_SIZE = Integer.parseInt(System.getProperty("xdbmanager.transport.buffer.size", "1000"));

	/**
	 * 存储迁移扩展通道容量,限制写入缓存的数据记录数
	 */
	int CHANNEL_CAPACITY = Integer.parseInt(System.getProperty("xdbmanager.transport.channel.capacity", "50000"));

	/**
	 * 存储迁移合并查询数据pageSize
	 */
	int CROSS_PAGE_SIZE = Integer.parseInt(System.getProperty("xdbmanager.cross.query.pagesize", "20000"));

	/**
	 * 存储迁移合并插入数据pageSize
	 */
	int CROSS_INSERT_PAGE_SIZE = Integer.parseInt(System.getProperty("xdbmanager.cross.insert.pagesize", "1000"));

	/**
	 * 存储迁移合并批量大小,插入数据前,根据此限制拆分数据
	 */
	int CROSS_BUFFER_SIZE = Integer.parseInt(System.getProperty("xdbmanager.cross.buffer.size", "500"));

	/**
	 * 存储迁移合并通道容量,限制写入缓存的数据记录数
	 */
	int CROSS_CHANNEL_CAPACITY = Integer.parseInt(System.getProperty("xdbmanager.cross.channel.capacity", "2000"));

	/**
	 * 主键id段默认大小
	 */
	int ID_SEG_SIZE = Integer.parseInt(System.getProperty("xdbmanager.id.seg.size", "1000000"));
	/**
	 * These keys repeat the literals passed to System.getProperty above, so a key renamed here
	 * must also be changed in its parse call, or the two will diverge.
	 */
	String XDBMANAGER_QUERY_PAGESIZE = "xdbmanager.query.pagesize";
	String XDBMANAGER_INSERT_PAGESIZE = "xdbmanager.insert.pagesize";
	String XDBMANAGER_DATA_INSERT_PAGESIZE = "xdbmanager.data.insert.pagesize";
	String XDBMANAGER_DELETE_PAGESIZE = "xdbmanager.delete.pagesize";
	String XDBMANAGER_TRANSPORT_BUFFER_SIZE = "xdbmanager.transport.buffer.size";
	String XDBMANAGER_TRANSPORT_CHANNEL_CAPACITY = "xdbmanager.transport.channel.capacity";
	String XDBMANAGER_CROSS_QUERY_PAGESIZE = "xdbmanager.cross.query.pagesize";
	String XDBMANAGER_CROSS_INSERT_PAGESIZE = "xdbmanager.cross.insert.pagesize";
	String XDBMANAGER_CROSS_BUFFER_SIZE = "xdbmanager.cross.buffer.size";
	String XDBMANAGER_CROSS_CHANNEL_CAPACITY = "xdbmanager.cross.channel.capacity";
	String XDBMANAGER_ID_SEG_SIZE = "xdbmanager.id.seg.size";
	/**
	 * From here on, the keys have no parsed default in this interface, so whatever code reads them
	 * decides their type and fallback.
	 */
	String XDBMANAGER_STORE_INTX_ENABLE = "xdbmanager.store.intx.enable";
	String XDBMANAGER_TASK_ABORT_RETRY_ENBALE = "xdbmanager.task.abort.retry.enable";
	String XDBMANAGER_TASK_RUNNING_TIME_OUT = "xdbmanager.task.running.time.out";
	String XDBMANAGER_METALOAD_ERROR_IGNORE = "xdbmanager.metaload.error.ignore";
	String XDBMANAGER_CONFIGLOAD_ERROR_IGNORE = "xdbmanager.configload.error.ignore";
	String XDBMANAGER_CONFIGINIT_FROMDETAIL_ENABLE = "xdbmanager.configinit.fromdetail.enable";
	String XDBMANAGER_TASK_EMPTY_LOOP_TIMES = "xdbmanager.task.empty.loop.times";
	/**
	 * This key uses the "xdb.manager." prefix rather than "xdbmanager.", so lookups must use it
	 * exactly as written.
	 */
	String XDB_MANAGER_SHARDDISABLE_OLD_METHOD = "xdb.manager.shardDisable.oldmethod";
}
