/*
 * Copies one batch of shard-table rows into the main table's primary-key temp table during an
 * index move, tagging each row with the shard index. Writing happens only when the sharding config
 * uses index primary keys. On a compensation run for a database other than MySQL, the batch's key
 * range is deleted first. When the move stays within one route, an insert-select reads the shard
 * table and any joined shard tables; otherwise the buffered column values are batch-inserted into
 * the target route. Every batch then records its last key and adds its size to the shared
 * progress.
 */
package kd.bos.xdb.task.service.indexmove.writer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.StringUtils;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.sharding.config.IndexDefine;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.IChildProgress;
import kd.bos.xdb.task.progress.ProgressUtil;
import kd.bos.xdb.taskgroup.WriterAbst;
import kd.bos.xdb.transport.record.RowRecord;

public class AdaptiveIndexMoveWriter extends WriterAbst {

	private ShardProgressEntity progressEntity;
	private ShardingConfig mainShardingConfig;/* 分表配置信息 */
	private DBRoute route;/* 分表主表所在数据路由 */
	private boolean useIndexPK;/* 是否使用索引表主键 */
	private TableName mainTN;/* 主表名信息 */
	private long shardingIndex;/* 分表索引 */
	private String shardTable;/* 分表名 */
	// 迁移区间，用于区分数据迁移的范围
	private Object fromPK;
	/**
	 * Set from the first and last buffered record; the range delete and the same-route
	 * insert-select use them as inclusive key bounds.
	 */
	private Object toPK;
	// 本批记录的数量
	private int bufferSize;
	// 循环计数器，补偿删除执行数次后不再重置
	private int loop = 0;

	private final DBRoute shardTableRoute;
	private boolean isSameRouteMove;

	public AdaptiveIndexMoveWriter(ShardProgressEntity progressEntity, Configuration configuration,
								   IChildProgress progress) {
		super(configuration, progress);
		this.progressEntity = progressEntity;
		mainShardingConfig = configuration.getMainShardingConfig();
		useIndexPK = mainShardingConfig.isIndexPK();
		mainTN = TableName.of(configuration.getMainTable());
		route = configuration.getRoute();
		shardTable = progressEntity.getShardTable();
		shardingIndex = progressEntity.getShardIndex();
		// 目标路由为空时使用配置的路由，否则取分表所在的路由
		shardTableRoute = StringUtils.isEmpty(progressEntity.getTargetRoute()) ? configuration.getRoute() : DBRoute
			.of(getRouteOfTable(progressEntity.getShardTable()));
		// 目标路由为空或与源路由相同则在同一路由内迁移，不相同则跨路由写入
		isSameRouteMove = StringUtils.isEmpty(progressEntity.getTargetRoute()) || progressEntity.getTargetRoute().equalsIgnoreCase(progressEntity.getOriginalRoute());
	}

	@Override
	protected void doBatchInsert(List<RowRecord> writerBuffer) throws Exception {

		// Lowercased alias of the root entity's primary key, used as the join column on the other
		// shard tables.
		String pkField = configuration.getRootDT().getPrimaryKey().getAlias().toLowerCase();

		// The buffer must be non-empty, or get(0) throws IndexOutOfBoundsException.
		fromPK = writerBuffer.get(0).getPk();
		toPK = writerBuffer.get(writerBuffer.size() - 1).getPk();
		bufferSize = writerBuffer.size();

		StringBuilder sql = new StringBuilder();

		if (useIndexPK) {
			String pkTempTable = mainTN.getPKTempTable();
			/* 为避免重复计算，如果是正常插入操作，那么认为是不存在数据的，可以写入数据 */
			/* 只是在执行补偿的时候，需要进行重置处理 , MySQL 会采用replace语法处理, 这里就不需要处理 */
			if (DBType.mysql != this.dbType && progress.isNeedDel()) {
				// 先删除索引数据
				sql.setLength(0);
				sql.append("delete from ").append(pkTempTable).append(" where findex=? and fpk>=? and fpk<=?");
				// The permit comes from the parent progress, so writers sharing that parent take
				// turns on these deletes; finally returns it even when the delete fails.
				Semaphore sp = progress.getParentSp().getDeletePKSemaphore();
				sp.acquire();
				try {
					// The delete runs on the route the rows are written to: the source route in a
					// same-route move, otherwise the target route.
					DB.execute(isSameRouteMove ? route : DBRoute.of(progressEntity.getTargetRoute()), ActionUtil.wrapSQL(sql.toString(), true, true),
							new Object[] { shardingIndex, fromPK, toPK });
				} finally {
					sp.release();
				}

				progress.setProgressDesc_2(
						BosRes.get("bos-xdb-manager", "IndexMoveWriter_0",
								"subtable index data migration is abnormally restored and the abnormal data is cleared, shardTable:{0},fromPK={1},toPK={2},size={3}", progressEntity.getShardTable(), fromPK, toPK, bufferSize));
				progress.setExecSql(sql.toString());
				progress.store();
			}

			/* 重新写入数据 */
			sql.setLength(0);

			Set<IndexDefine> fastIndexDefineSet = configuration.getFastIndexDefineSet();
			IndexDefine[] defs = fastIndexDefineSet.toArray(new IndexDefine[fastIndexDefineSet.size()]);
			if (isSameRouteMove){
				if (null != defs && 0 != defs.length) {

					Map<String, Character> joinTableAliasMap = new HashMap<>();
					for (IndexDefine def : defs) {
						Character alias = joinTableAliasMap.get(def.getTable());
						if (null == alias) {
							// Each distinct table gets the next letter after 'B': the first table
							// gets 'B' and the second 'C'. The main table is removed afterwards,
							// so its fields read from the shard table 'A'.
							alias = (char) ('B' + joinTableAliasMap.size());
							joinTableAliasMap.put(def.getTable(), alias);
						}
					}
					joinTableAliasMap.remove(mainShardingConfig.getTable());// 主表信息不用join

					// MySQL's replace overwrites rows that already exist, which is why the
					// compensation delete above skips MySQL.
					sql.append(DBType.mysql == dbType ? "replace " : "insert ");
					sql.append(" into ").append(pkTempTable).append("(fpk,findex");
					for (IndexDefine def : defs) {
						sql.append(',').append(def.getField());
					}
					// Select columns follow the insert list: A.FID maps to fpk, the shard index is
					// inlined as a literal for findex, and then each index field in defs order.
					sql.append(") select A.FID,").append(shardingIndex);
					for (IndexDefine def : defs) {
						Character alias = joinTableAliasMap.get(def.getTable());
						sql.append(',').append(alias != null ? alias : 'A').append('.').append(def.getField());
					}
					sql.append(" from ").append(shardTable).append(" A");
					for (Map.Entry<String, Character> join : joinTableAliasMap.entrySet()) {
						// Each joined table is the same shard index of that table, matched on the
						// root primary key.
						sql.append(" inner join ")
								.append(TableName.of(join.getKey()).getShardingTable(shardingIndex)).append(' ')
								.append(join.getValue()).append(" on A.FID=").append(join.getValue()).append('.').append(pkField);
					}
					sql.append(" where A.FID >=? and A.FID<=? ");
				} else {
					sql.append(DBType.mysql == dbType ? "replace " : "insert ");
					sql.append(" into ").append(pkTempTable).append("(fpk,findex) select FID,").append(shardingIndex)
							.append(" from ").append(shardTable).append(" where FID >=? and FID<=? ");
				}
				progress.setProgressDesc_2(
						BosRes.get("bos-xdb-manager", "IndexMoveWriter_1",
								"Sharded subtable index data migration, shardTable:{0},fromPK={1},toPK={2},size={3}", progressEntity.getShardTable(), fromPK, toPK, bufferSize));
				progress.setExecSql(sql.toString());
				DB.execute(
						route,
						ActionUtil.wrapSQL(sql.toString(), true, true),
						new Object[] { fromPK, toPK });
			} else {
				// Without SQL access to the source rows from the target route, the values come
				// from the buffer. Each record's columns must be the key followed by the index
				// fields in defs order, matching the 1 + defs.length placeholders.
				String crossInsertSql = getCrossInsertSql(pkTempTable, defs);
				List<Object[]> fieldValuesList = writerBuffer.stream().map(RowRecord::getColumns).collect(Collectors.toList());
				progress.setProgressDesc_2(
						BosRes.get("bos-xdb-manager", "IndexMoveWriter_1",
								"Sharded subtable index data migration, shardTable:{0},fromPK={1},toPK={2},size={3}", progressEntity.getShardTable(), fromPK, toPK, bufferSize, shardTableRoute.getRouteKey()));
				progress.setExecSql(crossInsertSql);
				DB.executeBatch(
						// 写入目标路由
						DBRoute.of(progressEntity.getTargetRoute()),
						ActionUtil.wrapSQL(crossInsertSql, true, true),
						fieldValuesList);
			}
			progress.store();
		}
		// loop only advances on batches with needDel set, and the flag is cleared on the fourth.
		// That fourth batch has already run its delete, so at most four batches run the
		// compensation delete.
		if (progress.isNeedDel()) {
			loop++;
			if (loop > 3) {
				progress.setNeedDel(false);
			}
		}
		// Progress advances even when useIndexPK is false and nothing was written.
		progress.setToPk(toPK);
		progress.setExecSql(null);
		// 累加迁移记录数,并持久化进度
		ProgressUtil.incrMoveRecordAndStore(progressEntity, shardingIndex, bufferSize, progress);
	}

	/** 根据表名获取路由 */
	private String getRouteOfTable(String tableName) {
		TableName tn = TableName.of(tableName);
		String originalName = tn.getOriginalName();
		// Finds the config by the table's original name, then asks its index route for this table,
		// falling back to the config's route key when empty.
		MainTableConfig mainConfig = XDBConfig.getShardingConfigProvider().getMainConfig(originalName);
		String curRoute = mainConfig.getOptions().getIndexRoute().getRoute(tableName);
		return StringUtils.isEmpty(curRoute) ? mainConfig.getOptions().getDbRouteKey() : curRoute;
	}

	private String getCrossInsertSql(String pkTempTable, IndexDefine[] defs) {
		StringBuilder sql = new StringBuilder();
		sql.append(DBType.mysql == dbType ? "replace " : "insert ");
		sql.append(" into ").append(pkTempTable).append(" (fpk");
		for (IndexDefine def : defs) {
			String field = def.getField();
			sql.append(", " + field);
		}
		// With one index field fnumber and shard index 5, this gives "insert  into T (fpk,
		// fnumber,findex) values(?, ?, 5)".
		sql.append(",findex)").append(" values(?");
		for (int i = 0; i < defs.length; i++) {
			sql.append(", ?");
		}
		sql.append(", ").append(shardingIndex).append(")");
		return sql.toString();
	}

}
