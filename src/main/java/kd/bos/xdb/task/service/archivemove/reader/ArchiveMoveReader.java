/*
 * Reads the rows of one archive shard table page by page in ascending key order and hands each one
 * to a RecordSender as a RowRecord. Paging is keyset based: each query asks only for rows whose
 * key is greater than the last key seen, starting from the resume key given at construction, and
 * reading stops once a page comes back short. The pause and interrupt flags for the main table are
 * checked before every page.
 */
package kd.bos.xdb.task.service.archivemove.reader;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.sharding.ShardTaskRuntime;
import kd.bos.xdb.XDBManagerConstant;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.service.archivemove.work.ArchiveSqlInfo;
import kd.bos.xdb.taskgroup.Reader;
import kd.bos.xdb.transport.exchanger.RecordSender;
import kd.bos.xdb.transport.record.RowRecord;

public class ArchiveMoveReader implements Reader {
    /**
     * 配置
     */
    private Configuration configuration;
    /**
     * 分片细分
     */
    private ShardProgressEntity progressEntity;
    /**
     * 主键字段名
     */
    private String pkField;
    /**
     * Counted by splitting the select list on commas; it includes any joined index columns, so
     * every record carries all of them.
     */
    private int columnLength;
    /**
     * Key after which reading starts; null means the first query has no where clause and reads
     * from the lowest key.
     */
    private Object lastPk;
    private ArchiveSqlInfo archiveSqlInfo;

    public ArchiveMoveReader(ShardProgressEntity progressEntity, Configuration configuration, String pkField, 
    		ArchiveSqlInfo archiveSqlInfo, Object lastPk) {
        this.progressEntity = progressEntity;
        this.configuration = configuration;
        this.pkField = pkField;
        this.archiveSqlInfo = archiveSqlInfo;
        String[] columns = this.archiveSqlInfo.getSelectColumn().split(",");
        this.columnLength = columns.length;  
        this.lastPk = lastPk;
    }

    @Override
    public boolean startRead(RecordSender recordSender) {
        Object fromPK = lastPk;
        int pageSize = XDBManagerConstant.CROSS_PAGE_SIZE;
        int finalSize = 0;
        do {
            //暂停或者中断的时候
            if (ShardTaskRuntime.get().isTaskInterrupted(configuration.getMainTable())) {
                // Interrupted returns false while paused returns true, so the caller can tell a
                // stop from a suspension.
                return false;
            }
            if (ShardTaskRuntime.get().isTaskPaused(configuration.getMainTable())) {
                return true;
            }
            StringBuilder builder = new StringBuilder(128);
            builder.append("select").append(" top ").append(pageSize).append(" ").append(this.archiveSqlInfo.getSelectColumn());
            builder.append(" from ").append(this.archiveSqlInfo.getFromTable());
            Object[] params = null;
            if (fromPK != null) {
                params = new Object[] {fromPK};
                // Strict greater-than skips the row that ended the previous page or the earlier
                // run, so it is not sent twice.
                builder.append(" where A.").append(pkField).append(" > ?");//不需要=
            }
            builder.append(" order by A.").append(pkField).append(" asc ");
            String sql = ActionUtil.wrapSQL(builder.toString(), false, true);
            finalSize = 0;
            try (
            		DataSet dataSet = DB.queryDataSet("ArchiveMoveReader", DBRoute.of(this.progressEntity.getOriginalRoute()), sql, params)
                ) {    
                for (Row row: dataSet) {
                    RowRecord record = new RowRecord(columnLength);
                    // Column 0 is the key because the select list is built key-first; updating
                    // fromPK per row makes the next page start after the last row read.
                    fromPK = row.get(0);
                    record.setPk(fromPK);
                    for (int i = 0; i < this.columnLength; i++) {
                    	record.setColumn(i, row.get(i));
					}
                    recordSender.sendToWriter(record);
                    finalSize ++;
                }
			}          
        } while (finalSize >= pageSize);
        // Reached only once the table is exhausted.
        return false;
    }
}
