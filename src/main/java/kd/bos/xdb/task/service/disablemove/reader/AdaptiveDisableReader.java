/*
 * Reads a shard table from its original route page by page in ascending key order and sends each
 * row to a RecordSender as a RowRecord, starting after a given key. When the target and original
 * routes are equal ignoring case, only the key column is read, in pages of PAGE_SIZE. Otherwise
 * every listed column is read, in pages of CROSS_PAGE_SIZE. Each page's last key becomes the lower
 * bound of the next query, and the task's interrupt and pause flags are checked before every page.
 */
package kd.bos.xdb.task.service.disablemove.reader;

import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.sharding.ShardTaskRuntime;
import kd.bos.xdb.XDBManagerConstant;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.taskgroup.Reader;
import kd.bos.xdb.transport.exchanger.RecordSender;
import kd.bos.xdb.transport.record.RowRecord;

public class AdaptiveDisableReader implements Reader {


	 private final Configuration configuration;
	    private final ShardProgressEntity progressEntity;
	    private final String pkField;
	    private final String columnFields;
	    /**
	     * Number of comma-separated names in columnFields, e.g. "fid,fname,fqty" gives 3; it sizes
	     * each RowRecord and bounds the column copy.
	     */
	    private final int columnLength;
	    /**
	     * Key after which reading starts; null means reading starts at the smallest key.
	     */
	    private final Object lastPk;

	    private final boolean isSameRouteMove;

	    public AdaptiveDisableReader(ShardProgressEntity progressEntity, Configuration configuration, String pkField,
	                                 String columnFields, Object lastPk) {
	        this.progressEntity = progressEntity;
	        this.configuration = configuration;
	        this.pkField = pkField;

	        this.columnFields = columnFields;
	        String[] fields = this.columnFields.split(",");
	        this.columnLength=fields.length;

	        this.lastPk = lastPk;
	        isSameRouteMove = progressEntity.getTargetRoute()
	                .equalsIgnoreCase(progressEntity.getOriginalRoute());
	    }

	    @Override
	    public boolean startRead(RecordSender recordSender) {
	        Object fromPK = this.lastPk;
	        do {
	            if (ShardTaskRuntime.get().isTaskInterrupted(this.configuration.getMainTable())) {
	                return false;
	            }
	            if (ShardTaskRuntime.get().isTaskPaused(this.configuration.getMainTable())) {
	                return true;
	            }
	            StringBuilder sql = new StringBuilder(128);

	            // 同物理库只读取主键，跨库读取全部字段
	            if (isSameRouteMove) {
	                sql.append("select top ").append(XDBManagerConstant.PAGE_SIZE).append(" ");
	                sql.append(pkField);
	            } else {
	                sql.append("select top ").append(XDBManagerConstant.CROSS_PAGE_SIZE).append(" ");
	                sql.append(this.columnFields);
	            }
	            sql.append(" from ").append(this.progressEntity.getShardTable());
	            Object[] params = null;
	            // Later pages use the last key already sent, and the strict > keeps that key from
	            // being read twice.
	            if (fromPK != null) {
	                params = new Object[]{fromPK};
	                sql.append(" where ").append(pkField).append(" > ?");
	            }
	            // Ascending order is what makes the last row's key a correct lower bound for the
	            // next page.
	            sql.append(" order by ").append(pkField).append(" asc ");
	            String wrappedSql = ActionUtil.wrapSQL(sql.toString(), false,true);

	            int finalSize;
	            final AtomicInteger readCount = new AtomicInteger();

	           try( DataSet dataSet = DB.queryDataSet("CrossDisableReader",
	                    DBRoute.of(progressEntity.getOriginalRoute()), wrappedSql, params);){

	               for (Row row : dataSet) {
	                   RowRecord rowRecord = new RowRecord(columnLength);
	                   // Column 0 is taken as the key, so columnFields must list pkField first; in
	                   // the key-only query the key is the sole column.
	                   fromPK = row.get(0);
	                   rowRecord.setPk(fromPK);
	                   if (!isSameRouteMove) {
	                       // 设置的值切记必须同columnFields的部分一致
	                       rowRecord.setColumn(0, fromPK);
	                       for (int i = 1; i < columnLength; i++) {
	                           rowRecord.setColumn(i,row.get(i));
	                       }
	                   }
	                   recordSender.sendToWriter(rowRecord);
	                   readCount.getAndIncrement();
	               }
	           }
	            finalSize = readCount.get();

	            // A page shorter than its limit means no rows remain; e.g. with a limit of 500, a
	            // page of 500 rows triggers another query and a page of 499 ends the loop, so a
	            // table whose size is an exact multiple costs one extra empty query.
	            if (isSameRouteMove) {
	                if (finalSize < XDBManagerConstant.PAGE_SIZE) {
	                    break;
	                }
	            } else {
	                if (finalSize < XDBManagerConstant.CROSS_PAGE_SIZE) {
	                    break;
	                }
	            }
	        } while (true);
	        return false;
	    }

	
}
