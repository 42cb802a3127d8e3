/*
 * Copies one batch of rows from a sharding table into the table named by the progress entity,
 * within a single route, then records the batch in the move progress. The batch is the key range
 * between the first and last buffered records, moved with one insert-select, or replace-select on
 * MySQL, so the buffer supplies only the bounds and the count. On other databases, while a retry
 * is flagged, checkDuplicate first deletes target rows whose keys also appear in that source
 * range.
 */
package kd.bos.xdb.task.service.disablemove.writer;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.tablemanager.meta.Column;
import kd.bos.xdb.tablemanager.meta.MetaFactory;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.IChildProgress;
import kd.bos.xdb.task.progress.ProgressUtil;
import kd.bos.xdb.taskgroup.WriterAbst;
import kd.bos.xdb.transport.record.RowRecord;

public class DisableWriter extends WriterAbst {

    private ShardProgressEntity progressEntity;
    private DBRoute route;
    private String shardingTable;
    private String pkField;
    /**
     * Comma-joined column names used for both the insert list and the select list, so source and
     * target must share these columns.
     */
    private String columnFields;

    /**
     * Held as fields so checkDuplicate, which takes no arguments, can read the current batch;
     * doBatchInsert sets them before calling it.
     */
    private Object fromPK;
    private Object toPK;
    private int bufferSize;
    private int loop = 0;

    public DisableWriter(ShardProgressEntity progressEntity, Configuration configuration, String shardingTable, String pkField, IChildProgress progress) {
        super(configuration, progress);
        this.progressEntity = progressEntity;
        this.route = configuration.getRoute();
        this.shardingTable = shardingTable;
        this.pkField = pkField;
        // Column names come from the snapshot table derived from the entity's shard table name.
        this.columnFields = getColumns(TableName.of(progressEntity.getShardTable()).getOriginalsnapTable());//列取自原始表快照表
    }


    @Override
    public void doBatchInsert(List<RowRecord> writerBuffer) throws Exception {
        // The first and last keys bound the batch, so the buffer must be non-empty and in
        // ascending key order.
        fromPK = writerBuffer.get(0).getPk();
        toPK = writerBuffer.get(writerBuffer.size() - 1).getPk();
        bufferSize = writerBuffer.size();

        String tableName = progressEntity.getShardTable();
        StringBuilder sql;

        // Only non-MySQL targets need the check, because MySQL writes with replace and overwrites
        // rows that already have the key.
        if (DBType.mysql != this.dbType) {//mysql使用replace写入，不用检查是否已经存在
            if(progress.isNeedDel()) {//异常尝试中才需要checkDuplicate
                checkDuplicate();//避免分表目标表(原表)重复的数据
            }
        }
        sql = new StringBuilder();
        sql.setLength(0);
        if (DBType.mysql == this.dbType) {
            sql.append("replace ");
        } else {
            sql.append("insert ");
        }
        sql.append(" into ").append(tableName);
        sql.append(" (").append(columnFields).append(") ");
        sql.append(" select ").append(columnFields).append(" from ").append(shardingTable).append(" where ").append(pkField).append(">=? and ").append(pkField).append("<=?");
        DB.execute(route, ActionUtil.wrapSQL(sql.toString(), true, true), new Object[]{fromPK, toPK});
        progress.setProgressDesc_2(BosRes.get("bos-xdb-manager", "DisableDataMoveCallable_7", "Data migration,tableName:{0},shardingTable:{1},fromPK={2},toPK={3},size={4}", tableName, shardingTable, fromPK, toPK, bufferSize));
        progress.setToPk(toPK);
        progress.setExecSql(sql.toString());

        // The flag is cleared on the fourth flagged batch, when loop goes from 3 to 4.
        if (progress.isNeedDel()) {
            loop++;//记录尝试次数
            if (loop > 3) {
                progress.setNeedDel(false);
            }

        }

        ProgressUtil.incrMoveRecordAndStore(progressEntity, progressEntity.getShardTable(), bufferSize, progress);//移动进度记录
    }

    private String getColumns(String table) {
        // Names are joined in the order the metadata returns them, e.g. fid and fname give
        // "fid,fname"; an empty list gives an empty string.
        List<Column> columnList = MetaFactory.getMeta().queryColumns(table);
        StringBuilder columnStr = new StringBuilder();
        int n = columnList.size();
        for (int i = 0; i < n; i++) {
            columnStr.append(columnList.get(i).getColumnName());
            if (i != n - 1) {
                columnStr.append(',');
            }
        }
        return columnStr.toString();
    }

    private void checkDuplicate() {
        StringBuilder sql;
        sql = new StringBuilder(128);
        sql.setLength(0);
        // The subquery limits the check to keys the source actually holds within the bounds, not
        // every value between them.
        sql.append("select ").append(pkField).append(" from ").append(progressEntity.getShardTable()).append(" where ").append(pkField).append(" in (");
        sql.append("select ").append(pkField).append(" from ").append(shardingTable).append(" where ").append(pkField).append(" >= ? and ").append(pkField).append(" <= ?");
        sql.append(")");

        List<Object> existsList = DB.query(route, ActionUtil.wrapSQL(sql.toString(), true, true), new Object[]{fromPK, toPK}, rs -> {
            List<Object> dataList = new ArrayList<>(10);
            while (rs.next()) {
                dataList.add(rs.getObject(1));
            }
            return dataList;
        });

        // The delete reuses the same subquery, removing the keys just found so the following
        // insert of this range does not duplicate them.
        if (existsList.size() > 0) {
            sql.setLength(0);
            sql.append("delete from ").append(progressEntity.getShardTable()).append(" where ").append(pkField).append(" in (");
            sql.append("select ").append(pkField).append(" from ").append(shardingTable).append(" where ").append(pkField).append(" >= ? and ").append(pkField).append(" <= ?");
            sql.append(")");
            DB.execute(route, ActionUtil.wrapSQL(sql.toString(), true, true), new Object[]{fromPK, toPK});
            progress.setProgressDesc_2(BosRes.get("bos-xdb-manager", "DisableDataMoveCallable_6", "Abnormal data migration recovery Clear abnormal data, tableName:{0},shardingTable:{1},fromPK={2},toPK={3},size={4}", progressEntity.getShardTable(), shardingTable, fromPK, toPK, bufferSize));
            progress.setExecSql(sql.toString());
            progress.store();
        }
    }



}
