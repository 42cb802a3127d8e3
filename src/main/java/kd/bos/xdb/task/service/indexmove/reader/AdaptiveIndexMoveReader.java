/*
 * Reads the primary keys of one shard table page by page, or the keys together with index field
 * values, and passes each as a RowRecord to a RecordSender. The constructor picks between two
 * modes. The same-route mode selects only the key column. The cross-route mode selects the key
 * plus every configured fast-index field, joining other tables' sharded copies where a field lives
 * elsewhere. startRead keeps the last key read in fromPK and asks for the next page strictly after
 * it. It stops when a page comes back short or when the task is interrupted or paused.
 */
package kd.bos.xdb.task.service.indexmove.reader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.sharding.ShardTaskRuntime;
import kd.bos.orm.ORM;
import kd.bos.util.StringUtils;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManagerConstant;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.sharding.config.IndexDefine;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.taskgroup.Reader;
import kd.bos.xdb.transport.exchanger.RecordSender;
import kd.bos.xdb.transport.record.RowRecord;

/**
 * 自适应模式读取器
 */
public class AdaptiveIndexMoveReader implements Reader {
    private Configuration configuration;

    private ShardProgressEntity progressEntity;

    /**
     * Key to resume after; null means reading starts from the first row of the shard table.
     */
    private Object lastPk;

    /**
     * Route on which every page is queried, fixed once in the constructor.
     */
    private DBRoute shardDBRoute;

    /**
     * True when there is no target route or it equals the original route ignoring case; it selects
     * the key-only query and the key-only record layout.
     */
    private boolean isSameRouteMove;

    public AdaptiveIndexMoveReader(ShardProgressEntity progressEntity,Configuration configuration, Object lastPk) {
        this.progressEntity = progressEntity;
        this.configuration = configuration;
        this.lastPk = lastPk;
        // With no target route the configured route is used; otherwise the route comes from
        // getRouteOfTable for this shard table.
        this.shardDBRoute = StringUtils.isEmpty(progressEntity.getTargetRoute()) ? 
                configuration.getRoute() : DBRoute.of(getRouteOfTable(progressEntity.getShardTable()));
        this.isSameRouteMove = StringUtils.isEmpty(progressEntity.getTargetRoute()) || progressEntity.getTargetRoute().equalsIgnoreCase(progressEntity.getOriginalRoute());
    }

    @Override
    public boolean startRead(RecordSender recordSender) {
            IDataEntityType mainDT = ORM.create().getDataEntityType(configuration.getMainShardingConfig().getName());
            // The lower-cased primary key alias of the main entity names the key column in every
            // select, where and order by.
            String pkField = mainDT.getPrimaryKey().getAlias().toLowerCase();
            String shardTable = progressEntity.getShardTable();
            Object fromPK = lastPk;
            AtomicInteger finalSize = null;
            do {
                    // Interruption returns false and pause returns true, the only true result;
                    // both checks run before each page is queried.
                    if (ShardTaskRuntime.get().isTaskInterrupted(configuration.getMainTable())) {
                            return false;
                    }
                    // 暂停任务
                    if (ShardTaskRuntime.get().isTaskPaused(configuration.getMainTable())) {
                            return true;
                    }
                    StringBuilder sql = new StringBuilder(128);
                    Object[] params = null;
                    List<String> indexColumns = new ArrayList<>();
                    if (isSameRouteMove) {
                            sql.append("select top ").append(XDBManagerConstant.PAGE_SIZE).append(" ").append(pkField);
                            sql.append(" from ").append(shardTable);
                            // Example: on the first page fromPK is null, so there is no where
                            // clause; if that page ended at key 500, the next reads up to
                            // PAGE_SIZE keys greater than 500.
                            if (fromPK != null) {
                                    params = new Object[] {fromPK};
                                    sql.append(" where ").append(pkField).append(" > ?");
                            }
                            sql.append(" order by ").append(pkField).append(" asc ");
                    } else {
                        Set<IndexDefine> fastIndexDefineSet = configuration.getFastIndexDefineSet();
                        IndexDefine[] defs = fastIndexDefineSet.toArray(new IndexDefine[fastIndexDefineSet.size()]);
                        long shardingIndex = progressEntity.getShardIndex();
                        // 获取连接表别名，同一连接表别名相同
                        Map<String, Character> joinTableAliasMap = new HashMap<>();
                        // Each distinct table among the index definitions gets one alias, starting
                        // at B. For definitions on main, T2, T2 and T3, the aliases are main B, T2
                        // C and T3 D.
                        for (IndexDefine def : defs) {
                                Character alias = joinTableAliasMap.get(def.getTable());
                                if (alias == null) {
                                        // 别名从B开始分配
                                        alias = (char) ('B' + joinTableAliasMap.size());
                                        joinTableAliasMap.put(def.getTable(), alias);
                                }
                        }
                        // 移除主表
                        joinTableAliasMap.remove(configuration.getMainShardingConfig().getTable());
                        sql.append("select top ").append(XDBManagerConstant.CROSS_PAGE_SIZE)
                                            .append(" A.").append(pkField);
                        // Select order is key, then the fields in definition order; indexColumns
                        // keeps the same order so row positions 1..n match it.
                        for (IndexDefine def : defs) {
                                Character alias = joinTableAliasMap.get(def.getTable());
                                sql.append(',').append(alias != null ? alias : 'A')
                                    .append('.').append(def.getField());
                            // 根据索引定义，记录源表索引列名，用于写入时组织列值
                            indexColumns.add(def.getField());
                        }
                            sql.append(" from ").append(shardTable).append(" A");
                            // Each remaining table is joined through its sharded name for this
                            // shard index, matching A.FID to that table's key column.
                            for (Map.Entry<String, Character> join : joinTableAliasMap.entrySet()) {
                                sql.append(" inner join ").append(TableName.of(join.getKey()).getShardingTable(shardingIndex)).append(' ')
                                .append(join.getValue()).append(" on A.FID=").append(join.getValue()).append('.').append(pkField);
                        }
                            if (fromPK != null) {
                                params = new Object[] {fromPK};
                                sql.append(" where A.").append(pkField).append(" > ?");
                        }
                        sql.append(" order by A."+ pkField +" asc ");
                };

                    String wrappedSql = ActionUtil.wrapSQL(sql.toString(), false, true);
                    finalSize = new AtomicInteger();
                    // finalSize counts the rows of this page only and is reset for every query.
                    try (DataSet dataSet = DB.queryDataSet("IndexMoveReader", shardDBRoute, wrappedSql, params);) {
                            for (Row row : dataSet) {
                                    if (isSameRouteMove) {
                                            // 相同路由数据库所需pk
                                            RowRecord rowRecord = new RowRecord(1);
                                            Object pkValue = row.get(0);
                                            // Rows arrive in ascending key order, so the last key
                                            // seen becomes the lower bound of the next page.
                                            fromPK = pkValue;
                                            rowRecord.setPk(pkValue);
                                            recordSender.sendToWriter(rowRecord);
                                      } else {
                                            // 不同路由，跨表查询返回，需要整行索引
                                            RowRecord rowRecord = new RowRecord(indexColumns.size() + 1);
                                            Object pkValue = row.get(0);
                                            fromPK = pkValue;
                                            rowRecord.setPk(pkValue);
                                            // Record column 0 repeats the key, and columns 1..n
                                            // hold the index values in indexColumns order, so the
                                            // record has one more column than there are index
                                            // fields.
                                            rowRecord.setColumn(0, pkValue);
                                            for (int i = 1; i <= indexColumns.size(); i++) {
                                                    rowRecord.setColumn(i, row.get(i));
                                              } 
                                            recordSender.sendToWriter(rowRecord);
                                      }
                                    finalSize.getAndIncrement();
                              } 
                      } 
            } while (finalSize.get() >= (isSameRouteMove ? XDBManagerConstant.PAGE_SIZE : XDBManagerConstant.CROSS_PAGE_SIZE));
            return false;
    }

    /**
     * Looks up the main config by the table's original name and asks its index route for this
     * table's route. An empty result falls back to the config's db route key.
     */
    private String getRouteOfTable(String tableName) {
            String originalName = TableName.of(tableName).getOriginalName();
            MainTableConfig mainConfig = XDBConfig.getShardingConfigProvider().getMainConfig(originalName);
            String curRoute = mainConfig.getOptions().getIndexRoute().getRoute(tableName);
            return com.alibaba.druid.util.StringUtils.isEmpty(curRoute) ? mainConfig.getOptions().getDbRouteKey() : curRoute;
      }
}
