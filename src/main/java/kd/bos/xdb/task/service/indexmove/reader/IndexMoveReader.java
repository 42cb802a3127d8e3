/*
 * Reads every primary key of one shard table on the configured route, in ascending order and in
 * pages of PAGE_SIZE. Each key goes to the RecordSender as a one-column RowRecord, and reading
 * resumes after lastPk when that is set.
 */
package kd.bos.xdb.task.service.indexmove.reader;

import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.sharding.ShardTaskRuntime;
import kd.bos.orm.ORM;
import kd.bos.xdb.XDBManagerConstant;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.taskgroup.Reader;
import kd.bos.xdb.transport.exchanger.RecordSender;
import kd.bos.xdb.transport.record.RowRecord;

public class IndexMoveReader implements Reader {

    private Configuration configuration;

    private ShardProgressEntity progressEntity;

    private Object lastPk;

    public IndexMoveReader(ShardProgressEntity progressEntity,Configuration configuration, Object lastPk) {
        this.progressEntity = progressEntity;
        this.configuration = configuration;
        this.lastPk = lastPk;
    }

    @Override
    public boolean startRead(RecordSender recordSender) {
        // step1: 获取所有待更新的数据
        DBRoute route = configuration.getRoute();
        IDataEntityType mainDT = ORM.create().getDataEntityType(configuration.getMainShardingConfig().getName());
        String pkField = mainDT.getPrimaryKey().getAlias().toLowerCase();
        String shardTable = progressEntity.getShardTable();
        Object fromPK = lastPk;
        AtomicInteger finalSize = null;
        // Each pass checks interruption, returning false, and pause, returning true, the only true
        // result, before the next page is queried.
        do {
            // 中断任务
            if (ShardTaskRuntime.get().isTaskInterrupted(configuration.getMainTable())) {
                return false;
            }
            // 暂停任务
            if (ShardTaskRuntime.get().isTaskPaused(configuration.getMainTable())) {
                return true;
            }
            StringBuilder sql = new StringBuilder(128);
            sql.append("select top ").append(XDBManagerConstant.PAGE_SIZE).append(" ").append(pkField);
            sql.append(" from ").append(shardTable);
            Object[] params = null;
            // Without a previous key the table is read from its start; afterwards only keys
            // greater than the last one seen are selected.
            if (fromPK != null) {
                params = new Object[] {fromPK};
                sql.append(" where ").append(pkField).append(" > ?");
            }
            sql.append(" order by ").append(pkField).append(" asc ");
            String wrappedSql = ActionUtil.wrapSQL(sql.toString(), false, true);
            finalSize = new AtomicInteger();
            try (DataSet dataSet = DB.queryDataSet("IndexMoveReader", route, wrappedSql, params);) {
                for (Row row : dataSet) {
                    RowRecord rowRecord = new RowRecord(1);
                    Object pkValue = row.get(0);
                    // Because the query orders keys ascending, the last row's key is the lower
                    // bound of the following page.
                    fromPK = pkValue;
                    rowRecord.setPk(pkValue);
                    recordSender.sendToWriter(rowRecord);
                    finalSize.getAndIncrement();
                }
            }
        } while (finalSize.get() >= XDBManagerConstant.PAGE_SIZE);
        return false;
    }
}
