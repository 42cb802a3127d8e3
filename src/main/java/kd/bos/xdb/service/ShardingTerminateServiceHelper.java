/*
 * Removes the database tables that sharding, index-move and archive-move tasks leave behind when
 * such a task is terminated. Each public entry point finds the entity's DB route and builds a
 * MainProgress for the task. It runs its drop steps inside
 * DB.__setupExtContextForUsingXdbTableManager and stores a progress description after each stage.
 * The static tm field is set at the start of each callback and read later by
 * deleteWithSetProgress. On any exception, each entry point calls setNextTaskstatus with
 * TERMINATED and SUSPENDED, publishes a "ShardingTerminal Failed" log and rethrows the error
 * wrapped in a KDException.
 */
package kd.bos.xdb.service;

import com.google.common.collect.Multimap;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.sharding.DBShardingRuntime;
import kd.bos.db.sharding.tablerw.DBAnyRWContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.mq.ShardLogPublish;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.repository.ShardProgressRepository;
import kd.bos.xdb.repository.ShardTaskRepository;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.task.progress.MainProgress;

public class ShardingTerminateServiceHelper {
	/**
	 * Holds the table manager fetched by the most recent entry-point callback;
	 * deleteWithSetProgress reads it instead of taking it as a parameter.
	 */
	static TableManager tm;
	/**
	 * 删除分片中间表
	 */
	public static void dropShardingProcessTable(ShardTaskEntity taskEntity){
		String entityNumber = taskEntity.getEntitynumber();
		// The entity's shard config is turned into ShardingConfigs; the code below treats the
		// first one as the main table.
		ShardConfigEntity configEntity = ShardConfigRepository.get().loadConfig(entityNumber);
    	List<ShardingConfig> shardingConfigs = configEntity.toShardingConfigs();
		IDataEntityType rootDT = ORMConfiguration.innerGetDataEntityType(entityNumber,null);
		// Every drop in this method uses the route key of the entity's root data type.
		DBRoute route = DBRoute.of(rootDT.getDBRouteKey());

		// Progress is keyed by task id, entity number and the task's progress sign, so stored
		// descriptions attach to this task.
		MainProgress sp = MainProgress.of(taskEntity.getId(), entityNumber, taskEntity.getProgresssign());
		try {
			// All drops run inside the table-manager context; the lambda returns null because only
			// its side effects matter.
			DB.__setupExtContextForUsingXdbTableManager(route, false, () -> {
				tm = XDBConfig.getTableManager();
				sp.setProgressType("ShardingTerminal");
				// An empty config list throws here, and the catch below turns that into the
				// failed-termination path.
				ShardingConfig mainShardingConfig = shardingConfigs.get(0);
				String mainTable = mainShardingConfig.getTable();
				// The main table's moving tables are copied into a list before the per-config
				// drops, which clear the table manager cache for each config table.
				String[] movingTables = tm.getMovingTable(mainTable);
				List<String> movingTabList = new ArrayList<>(Arrays.asList(movingTables));
				//删除各个分片配置的原型表+快照表+pk表+mapping表+分片表
				for (ShardingConfig sc : shardingConfigs) { //遍历几个分片规则
					dropShardingTables(route,sc,tm,sp);
				}
				sp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingTerminateServiceHelper_0", "Delete Intermediate Table"));
				sp.store(true);
				//删除每个历史中间表
				for(String movingTable:movingTabList){
					ActionUtil.dropTable(route,movingTable);
					// Each dropped moving table is also removed from the table manager cache.
					tm.removeCahce(movingTable);
					sp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingTerminateServiceHelper_1", "Delete Intermediate Table: {0}", movingTable));
					sp.store(true);
				}

                sp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardActionEnableDataMove_8", "Delete Sub-table Intermediate Table"));
                sp.store(true);
                //删除分表的中间表
                Multimap<ShardingConfig, ShardingConfig> multimap = XDBManagerUtil.getGroupConfigs(shardingConfigs);
                Map<ShardingConfig, Collection<ShardingConfig>> asMap = multimap.asMap();
                for (Map.Entry<ShardingConfig, Collection<ShardingConfig>> entry : asMap.entrySet()) {
                    ShardingConfig key = entry.getKey();
                    // 只处理分表
                    if (key instanceof MainTableConfig) {
                        continue;
                    }
                    for (String movingTable : movingTabList) {
                        TableName entryTN = TableName.of(movingTable);
                        // The sub-table's moving table takes its index from the main moving table:
                        // a main moving table with moving index n maps to the sub-table's moving
                        // table n.
                        String subMovingTable = TableName.of(key.getTable()).getMovingTable(entryTN.getMovingIndex());
                        ActionUtil.dropTable(route, subMovingTable);
                        tm.removeCahce(subMovingTable);
                    }
                }
				//将分片配置设置为停用
                for (ShardingConfig shardingConfig : shardingConfigs) {
                    // Each config is marked disabled only after all its tables have been dropped.
                    shardingConfig.setEnabled(Boolean.FALSE);
                }
				sp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingTerminateServiceHelper_2", "Migration is complete"));
				sp.store(true);
				return null;
			});
		}catch (Exception e){
			// Reached on any failure inside the callback, including a SQLException from a drop.
			ShardTaskRepository.get().setNextTaskstatus(
					taskEntity.getId(), ShardTaskStatusEnum.TERMINATED, ShardTaskStatusEnum.SUSPENDED);
			ShardLogPublish.get().publishOperationLog(taskEntity.getId(),taskEntity.getEntitynumber(),"ShardingTerminal Failed",sp.getProgressType());
			throw new KDException(BosErrorCode.bOS, e);
		}
	}

	/**
	 * Drops the prototype and original snapshot tables for every config, the map and PK tables
	 * only for a MainTableConfig, then every shard table the table manager lists for the config's
	 * table.
	 */
	public static void dropShardingTables(DBRoute route, ShardingConfig shardingConfig, TableManager tm, MainProgress sp) throws SQLException {
		String tableName = shardingConfig.getTable();
		TableName tn = TableName.of(tableName);
		ActionUtil.dropTable(route, tn.getPrototypeTable());
		ActionUtil.dropTable(route, tn.getOriginalsnapTable());
		sp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ActionUtil_0", "Delete Prototype Table: {0}", tn.getPrototypeTable()));
		sp.store(true);
		if(shardingConfig instanceof MainTableConfig) {
			ActionUtil.dropTable(route, tn.getMapTable());
			sp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ActionUtil_1", "Delete Map Table: {0}", tn.getMapTable()));
			sp.store(true);
			ActionUtil.dropTable(route, tn.getPKTable());
			sp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ActionUtil_2", "Delete Pk Table: {0}", tn.getPKTable()));
			sp.store(true);
		}
		// The cache for this table is cleared before its shard table list is read.
		tm.clearCahce(tableName);
		List<String> shardingTables = Arrays.asList(tm.getShardingTable(tableName));
		for (String sharingTable : shardingTables) {
			ActionUtil.dropTable(route, sharingTable);
			sp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ActionUtil_3", "Delete Shard Table: {0}", sharingTable));
			sp.store(true);
		}
	}

	/**
	 * 删除索引迁移的中间表，以及各归档路由和主路由上的pk临时表
	 */
	public static void dropMoveIndexProcessTable(ShardTaskEntity taskEntity){
		String entityNumber = taskEntity.getEntitynumber();
		ShardConfigEntity configEntity = ShardConfigRepository.get().loadConfig(entityNumber);
		List<ShardingConfig> shardingConfigs = configEntity.toShardingConfigs();
		IDataEntityType rootDT = ORMConfiguration.innerGetDataEntityType(entityNumber,null);
		DBRoute route = DBRoute.of(rootDT.getDBRouteKey());

		MainProgress sp = MainProgress.of(taskEntity.getId(), entityNumber, taskEntity.getProgresssign());
		try {
			DB.__setupExtContextForUsingXdbTableManager(route, false, () -> {
				tm = XDBConfig.getTableManager();
				sp.setProgressType("MoveIndexTerminal");
				//删除索引和索引中间表
				ShardingConfig mainShardingConfig = shardingConfigs.get(0);
				String mainTable = mainShardingConfig.getTable();
				TableName tn = TableName.of(mainTable);
				String[] movingTables = tm.getMovingTable(mainTable);
				List<String> movingTabList = new ArrayList<>(Arrays.asList(movingTables));
				sp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingTerminateServiceHelper_0", "Delete Intermediate Table"));
				sp.store(true);
				// When the table manager lists no moving tables, the name from getMovingTable(-1)
				// is still dropped, so one drop is always attempted.
				if (movingTabList.isEmpty()) {
					String movingTable = tn.getMovingTable(-1);
					deleteWithSetProgress(sp, route, movingTable);
				} else {
					for(String movingTable:movingTabList){
						deleteWithSetProgress(sp, route, movingTable);
					}
				}
				// The index route's archive routes come from the main table config held by the
				// sharding config provider.
				MainTableConfig mainConfig = XDBConfig.getShardingConfigProvider()
						.getConfigByEntity(taskEntity.getEntitynumber());
				Set<String> allShardRoutes = mainConfig.getOptions().getIndexRoute().getAllArchiveRoutes();
				// 主路由上的pk临时表也一并删除
				allShardRoutes.add(route.getRouteKey());
				for (String routeStr: allShardRoutes) {
					ActionUtil.dropTable(DBRoute.of(routeStr), tn.getPKTempTable());
				}
				// One progress entry covers the PK temp drops on all routes.
				sp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ActionUtil_4", "Delete Pktp Table: {0}", tn.getPKTempTable()));
				sp.store(true);

				sp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingTerminateServiceHelper_2", "Migration is complete"));
				sp.store(true);
				return null;
			});
		}catch (Exception e){
			ShardTaskRepository.get().setNextTaskstatus(
					taskEntity.getId(), ShardTaskStatusEnum.TERMINATED, ShardTaskStatusEnum.SUSPENDED);
			ShardLogPublish.get().publishOperationLog(taskEntity.getId(),taskEntity.getEntitynumber(),"ShardingTerminal Failed",sp.getProgressType());
			throw new KDException(BosErrorCode.bOS, e);
		}
	}

	/**
	 * Drops one moving table, removes it from the cache and records progress; it relies on tm
	 * having been set by the calling callback.
	 */
	private static void deleteWithSetProgress(MainProgress sp, DBRoute route, String movingTable){
		ActionUtil.dropTable(route, movingTable);
		tm.removeCahce(movingTable);
		sp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingTerminateServiceHelper_1", "Delete Intermediate Table: {0}", movingTable));
		sp.store(true);
	}

	/**
	 * 删除归档库的原型表、索引记录和归档分表
	 */
	public static void dropArchiveMoveProcessTable(ShardTaskEntity taskEntity){
		String entityNumber = taskEntity.getEntitynumber();
		IDataEntityType rootDT = ORMConfiguration.innerGetDataEntityType(entityNumber,null);
		DBRoute route = DBRoute.of(rootDT.getDBRouteKey());

		MainProgress sp = MainProgress.of(taskEntity.getId(), entityNumber, taskEntity.getProgresssign());
		try {
			DB.__setupExtContextForUsingXdbTableManager(route, false, () -> {
				tm = XDBConfig.getTableManager();
				sp.setProgressType("ArchiveMoveTerminal");

				// Progress entries are walked twice: first to drop prototype tables and index
				// rows, then to drop the archive shard tables themselves.
				List<ShardProgressEntity> shardProgressEntities = ShardProgressRepository.get().loadProgressList(taskEntity.getId());
				// 删除原型表
				sp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingTerminateServiceHelper_3", "Deete archive DB route prototype table"));
				sp.store(true);
				for (ShardProgressEntity shardProgressEntity: shardProgressEntities) {
					DBRoute targetRoute = DBRoute.of(shardProgressEntity.getTargetRoute());
					String shardTable = shardProgressEntity.getShardTable();
					TableName shardTN = TableName.of(shardTable);
					String prototypeTable = shardTN.getPrototypeTable();
					// Existence checks let a repeated termination skip tables that are already
					// gone.
					if (DB.exitsTable(targetRoute, prototypeTable)) {
						ActionUtil.dropTable(targetRoute, prototypeTable);
					}
					long shardIndex = shardProgressEntity.getShardIndex();
					// 删除索引表中该分片的记录，索引表为空时删除索引表
					if (DB.exitsTable(targetRoute, shardTN.getPKTable())) {
						// The delete is wrapped by NoShardingHint and passed through KSQL.dialect,
						// and removes only this shard's rows, matched on findex.
						String deleteShardingIndexRouteSQL = KSQL.dialect(
								NoShardingHint.genNoShardingSQL("delete from " + shardTN.getPKTable() + " where findex = ? "));
						// The any-RW context is closed by try-with-resources after both the delete
						// and the count.
						try (DBAnyRWContext ctx = DBShardingRuntime.get().setupThreadDBAnyRWContext()) {
							DB.execute(targetRoute,deleteShardingIndexRouteSQL,new Object[] { shardIndex} );
							String countSql = "select count(*) from " + shardTN.getPKTable();
							// A result with no row counts as zero.
							long count =  DB.query(targetRoute, countSql, null, rs -> {
								if (rs.next()) {
									return rs.getLong(1);
								}
								return 0L;
							});
							// The PK table is dropped only once it is empty. For example, two
							// entries on one route with shard indexes 1 and 2: the first pass
							// deletes index 1 rows, the count stays above zero and the table is
							// kept; the second deletes index 2, the count is 0 and the table is
							// dropped.
							if (count == 0) {
								ActionUtil.dropTable(targetRoute, shardTN.getPKTable());
							}
						}
					}
				}

				// 删除归档分表
				sp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingTerminateServiceHelper_4", "Delete archive DB Shard Table"));
				sp.store(true);
				// Shard tables are dropped only after every entry's prototype table and index rows
				// have been handled.
				for (ShardProgressEntity shardProgressEntity: shardProgressEntities) {
					DBRoute targetRoute = DBRoute.of(shardProgressEntity.getTargetRoute());
					String shardTable = shardProgressEntity.getShardTable();
					if (DB.exitsTable(targetRoute, shardTable)) {
						ActionUtil.dropTable(targetRoute, shardTable);
					}
				}
				sp.setProgressDesc_1(BosRes.get("bos-xdb-manager", "ShardingTerminateServiceHelper_2", "Migration is complete"));
				sp.store(true);
				return null;
			});
		}catch (Exception e){
			ShardTaskRepository.get().setNextTaskstatus(
					taskEntity.getId(), ShardTaskStatusEnum.TERMINATED, ShardTaskStatusEnum.SUSPENDED);
			ShardLogPublish.get().publishOperationLog(taskEntity.getId(),taskEntity.getEntitynumber(),"ShardingTerminal Failed",sp.getProgressType());
			throw new KDException(BosErrorCode.bOS, e);
		}
	}
}
