/*
 * Copies one buffered batch of sharded rows back into the original table on the target route, then
 * advances the move progress. Each batch is bounded by the primary keys of its first and last
 * records. On databases other than MySQL, while a retry is flagged, rows already in that key range
 * of the original table are deleted first so the copy does not duplicate them. When source and
 * target routes match, the copy is one insert-select inside the database; otherwise it is a
 * batched parameterized insert of the buffered column values.
 */
package kd.bos.xdb.task.service.disablemove.writer;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.IChildProgress;
import kd.bos.xdb.task.progress.ProgressUtil;
import kd.bos.xdb.taskgroup.WriterAbst;
import kd.bos.xdb.transport.record.RowRecord;

public class AdaptiveDisableWriter extends WriterAbst {
    private final ShardProgressEntity progressEntity;
    private final DBRoute targetRoute;
    /**
     * True only for MySQL, where replace overwrites rows that already have the key, so the
     * pre-insert cleanup can be skipped.
     */
    private final boolean isReplace;
    private final String pkField;
    private final String columnFields;
    private final String crossInsertSql;//跨库写入原始表的SQL
    private final String originalTableName;
    /**
     * Routes are compared ignoring case; equal routes let the database copy rows straight from the
     * shard table.
     */
    private final boolean isSameRouteMove;
    /**
     * Counts batches written while cleanup is flagged; it is never reset, so it spans the writer's
     * lifetime.
     */
    private int loop = 0;


    public AdaptiveDisableWriter(ShardProgressEntity progressEntity, Configuration configuration, String pkField, String columnFields, IChildProgress progress) {
        super(configuration, progress);
        this.progressEntity = progressEntity;
        this.targetRoute = DBRoute.of(progressEntity.getTargetRoute());
        this.isReplace = DBType.mysql == dbType;
        this.pkField = pkField;
        this.originalTableName = TableName.of(progressEntity.getShardTable()).getOriginalName();
        this.columnFields = columnFields;
        this.isSameRouteMove = progressEntity.getTargetRoute().equalsIgnoreCase(progressEntity.getOriginalRoute());
        // Assigned last because getCrossInsertSql reads isReplace and originalTableName, which
        // must already be set.
        this.crossInsertSql = ActionUtil.wrapSQL(getCrossInsertSql(columnFields), true, true);
    }

    @Override
    public void doBatchInsert(List<RowRecord> writerBuffer) {
        // The range comes from the first and last records, so the buffer must be non-empty and in
        // ascending key order to cover exactly this batch.
        Object fromPK = writerBuffer.get(0).getPk();
        Object toPK = writerBuffer.get(writerBuffer.size() - 1).getPk();
        int bufferSize = writerBuffer.size();
        StringBuilder sql = new StringBuilder();
        sql.setLength(0);

        if (!isReplace && progress.isNeedDel()) {//非replace写入时，重试前需先清理原始表中已写入的重复数据
            //1、删除原始表中存在的分表数据
            sql.setLength(0);
            sql.append("select ").append(pkField).append(" from ").append(originalTableName).append(" where ").append(pkField).append(" >=? and ").append(pkField).append(" <=?");

            List<Object> existsList = DB.query(targetRoute, ActionUtil.wrapSQL(sql.toString(), true, true), new Object[]{fromPK, toPK}, rs -> {
                List<Object> dataList = new ArrayList<>(10);
                while (rs.next()) {
                    dataList.add(rs.getObject(1));
                }
                return dataList;
            });

            // Only the size of the result matters here; the delete runs only when at least one key
            // in the range already exists.
            if (existsList.size() > 0) {
                sql.setLength(0);
                sql.append("delete from ").append(originalTableName).append(" where ").append(pkField).append(" >= ? and ").append(pkField).append("<=?");
                DB.execute(targetRoute, ActionUtil.wrapSQL(sql.toString(), true, true), new Object[]{fromPK, toPK});
                progress.setProgressDesc_2(BosRes.get("bos-xdb-manager", "ArchiveMoveWriter_3", "Sharding unenable(archive migration) exception recovery and clearing of exception data, targetRoute: {0}, shardingTable: {1}, fromPK={2}, toPK={3}, size={4}", progressEntity.getTargetRoute(), progressEntity.getShardTable(), fromPK, toPK, bufferSize));
                progress.setExecSql(sql.toString());
                progress.store();
            }

        }

        //2、将分表数据copy到原始表
        progress.setProgressDesc_2(BosRes.get("bos-xdb-manager", "ArchiveMoveWriter_4", "Sharding unenable(archive migration),targetRoute:{0},shardingTable:{1},fromPK={2},toPK={3},size={4}", progressEntity.getTargetRoute(), progressEntity.getShardTable(), fromPK, toPK, bufferSize));
        // Persisting the range before the write leaves the attempted bounds on record if the write
        // fails.
        progress.store();//写入前先保存当前范围
        if (isSameRouteMove) {//原路移动 从分表到原始表
            sql.setLength(0);
            if (DBType.mysql == dbType) {
                sql.append("replace ");
            } else {
                sql.append("insert ");
            }
            sql.append(" into ").append(originalTableName);
            sql.append(" (").append(columnFields).append(") ");
            sql.append(" select ").append(columnFields).append(" from ").append(progressEntity.getShardTable()).append(" where ").append(pkField).append(">=? and ").append(pkField).append("<=?");
            // On this path the buffered records supply only the key bounds and the count; row data
            // is read from the shard table.
            DB.execute(targetRoute, ActionUtil.wrapSQL(sql.toString(), true, true), new Object[]{fromPK, toPK});
        } else {//跨库移动 从分表到其他库的原始表
            // Each record's values must follow the order of columnFields, since they bind
            // positionally to crossInsertSql's placeholders.
            List<Object[]> fieldValuesList = writerBuffer.stream().map(RowRecord::getColumns).collect(Collectors.toList());
            DB.executeBatch(targetRoute, crossInsertSql, fieldValuesList);
        }

        //3、重试清理超过3批后不再检查重复数据
        if (progress.isNeedDel()) {
            loop++;//记录尝试次数
            // Cleanup stays on for four flagged batches: loop reaches 1, 2 and 3 unchanged, and
            // the fourth makes it 4, clearing the flag.
            if (loop > 3) {
                progress.setNeedDel(false);
            }
        }

        progress.setToPk(toPK);
        ProgressUtil.incrMoveRecordAndStore(progressEntity, progressEntity.getShardTable(), bufferSize, progress);//移动进度记录

    }

    private String getCrossInsertSql(String fieldsString) {
        StringBuilder sql = new StringBuilder();
        sql.setLength(0);
        if (this.isReplace) {
            sql.append("replace into ").append(originalTableName);
        } else {
            sql.append("insert into ").append(originalTableName);
        }
        sql.append(" (").append(fieldsString).append(") values (");
        // One placeholder per comma-separated column, e.g. "fid,fname,fdate" splits into 3 and
        // yields "values (?,?,?)".
        int n = fieldsString.split(",").length;
        for (int i = 0; i < n; i++) {
            sql.append("?");
            if (i != n - 1) {
                sql.append(",");
            }
        }
        sql.append(")");
        return sql.toString();
    }


}
