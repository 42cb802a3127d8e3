/*
 * Reads one split range of the main table in ascending primary-key order and sends each row to a
 * RecordSender as a RowRecord carrying its pk and sharding-field values. The range comes from the
 * split task's head and tail pk, and a non-null starting pk resumes just after an earlier
 * position. Each page is a "top PAGE_SIZE" query that starts after the last pk sent. Reading stops
 * when a page comes back short. The runtime's interrupt and pause flags for the main table are
 * checked before every page.
 */
package kd.bos.xdb.task.service.analysis.reader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.sharding.ShardTaskRuntime;
import kd.bos.xdb.XDBManagerConstant;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.entity.ShardSplitTaskEntity;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.tablemanager.PkTypeEnum;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.taskgroup.Reader;
import kd.bos.xdb.transport.exchanger.RecordSender;
import kd.bos.xdb.transport.record.RowRecord;

public class AnalysisReader implements Reader {

    private Configuration configuration;
    private ShardSplitTaskEntity splitTaskEntity;
    /**
     * Resume point. When it is non-null, the first page starts strictly after it and the head pk
     * is not used.
     */
    private Object lastPk;
    private PkTypeEnum pkTypeEnum;

    public AnalysisReader(ShardSplitTaskEntity splitTaskEntity, Configuration configuration, Object lastPk) {
        this.splitTaskEntity = splitTaskEntity;
        this.configuration = configuration;
        this.lastPk = lastPk;
        // The pk type decides whether the head and tail pk strings are parsed to long before they
        // are bound as parameters.
        this.pkTypeEnum = XDBManagerUtil.getPkTypeEnum(configuration.getEntitynumber());
    }

    @Override
    public boolean startRead(RecordSender recordSender) {
        String pkField = configuration.getRootDT().getPrimaryKey().getAlias();
        String[] fields = configuration.getMainShardingConfig().getShardingFields();
        String mainTable = configuration.getMainTable();
        DBRoute route = configuration.getRoute();
        // Advanced to the pk of every row sent, so each new page starts after the last row of the
        // previous one.
        Object fromPK = lastPk;
        AtomicInteger finalSize;
        do {
            if (ShardTaskRuntime.get().isTaskInterrupted(configuration.getMainTable())) {
                return false;
            }
            if (ShardTaskRuntime.get().isTaskPaused(configuration.getMainTable())) {
                return true;
            }

            List<Object> paramList = new ArrayList<>(2);
            StringBuilder sql = new StringBuilder(128);
            sql.append("select top ").append(XDBManagerConstant.PAGE_SIZE);
            // If the pk is not one of the sharding fields, it is selected first as an extra column
            // and the fields shift by one. Example: fields {a,b} with pk id gives "id, a, b", so
            // the pk is column 0 and field i is column i+1. Otherwise the pk is read at its own
            // index among the fields.
            int shardfields_pkIndex = ActionUtil.findPkindexInShardfields(fields, pkField);
            if (shardfields_pkIndex == -1) {
                sql.append(" ").append(pkField).append(",");
            }
            sql.append(" ").append(ActionUtil.joinArray(fields, ","));
            sql.append(" from ").append(mainTable);
            StringBuilder condition = new StringBuilder(128);
            // After the first row, the strict ">" keeps the row already sent from being read
            // again. The inclusive head bound applies only while no row has been sent on a fresh
            // start.
            if (fromPK != null) {
                condition.append(" ").append(pkField).append(" > ? ");
                paramList.add(fromPK);
            } else if (splitTaskEntity.getHeadpk() != null && !splitTaskEntity.getHeadpk().isEmpty()) {
                condition.append(" ").append(pkField).append(" >= ? ");
                // For long pks a non-numeric head string makes Long.parseLong throw.
                paramList.add(pkTypeEnum == PkTypeEnum.pk_long?Long.parseLong(splitTaskEntity.getHeadpk()):splitTaskEntity.getHeadpk());
            }
            if (splitTaskEntity.getTailpk() != null && !splitTaskEntity.getTailpk().trim().isEmpty()) {
                // The tail is an exclusive upper bound and is added on every page, joined with
                // "and" when a lower bound exists.
                condition.append(condition.length() > 0 ? " and " : " ").append(pkField).append(" < ? ");
                paramList.add(pkTypeEnum == PkTypeEnum.pk_long?Long.parseLong(splitTaskEntity.getTailpk()):splitTaskEntity.getTailpk());
            }
            if (condition.length() > 0){
                sql.append(" where ").append(condition);
            }
            sql.append(" order by ").append(pkField).append(" asc");
            String lmtSql = ActionUtil.wrapSQL(sql.toString(),false,true);

            // Counts the rows of this page only. A page of exactly PAGE_SIZE rows forces one more
            // query, which may return nothing and then ends the loop.
            finalSize = new AtomicInteger();
            try(DataSet dataSet = DB.queryDataSet("AnalysisReader", route, lmtSql, paramList.toArray())) {
                for (Row row: dataSet){
                    RowRecord rowRecord = new RowRecord(fields.length);
                    // The assignment inside setPk is what moves the paging cursor forward.
                    rowRecord.setPk(fromPK = row.get(shardfields_pkIndex == -1?0:shardfields_pkIndex));
                    for (int i=0;i<fields.length;++i){
                        rowRecord.setColumn(i, row.get(i+(shardfields_pkIndex == -1?1:0)));
                    }
                    recordSender.sendToWriter(rowRecord);
                    finalSize.getAndIncrement();
                }
            }

        } while (finalSize.get() >= XDBManagerConstant.PAGE_SIZE);

        // Reached after a short page, meaning the range has been fully read.
        return false;
    }
}
