/*
 * Reads and updates rows of the t_cbs_shard_progress table on the base route, with one row per
 * shard of a task. All loads go through loadProgressList(condition, orderStr), which selects
 * fifteen fixed columns and maps each row into a ShardProgressEntity by column position. Status
 * changes are conditional updates that change ftaskstatus only on rows whose current status is one
 * of those listed. The returned row count therefore tells the caller whether the transition
 * happened. setTaskstatus is the shared helper for single-row transitions that also stamp
 * fmodifytime and, optionally, the start or end time.
 */
package kd.bos.xdb.repository.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.repository.ShardProgressRepository;

public class ShardProgressRepositoryImpl implements ShardProgressRepository {

    /**
     * Single shared instance; the class has no fields, so all state lives in the table.
     */
    public static final ShardProgressRepositoryImpl instance = new ShardProgressRepositoryImpl();
    /**
     * Selects one task's rows in UNEXECUTED status and appends the caller's condition verbatim
     * after "and"; a null condition adds nothing. Rows come back smallest shard first
     * (fshard_total_record ascending), with ties broken by fshard_index. For example, taskId 7
     * gives " ftaskid = 7 and ftaskstatus in('" + UNEXECUTED key + "')".
     */
    @Override
    public List<ShardProgressEntity> loadUnexecutedProgressList(long taskId, String condition){
        StringBuilder sql = new StringBuilder();
        sql.append(" ftaskid = ").append(taskId);
        sql.append(" and ftaskstatus in('").append(ShardTaskStatusEnum.UNEXECUTED.getKey()).append("')");
        if(condition != null) {
            sql.append(" and ").append(condition);
        }
        return loadProgressList(sql.toString(),  " order by fshard_total_record asc,fshard_index asc ");
    }

    /**
     * Looks up one row by fid and returns null when none matches, otherwise the first row in fid
     * order.
     */
    @Override
    public ShardProgressEntity loadProgress(long id){
        String condition = " fid = " + id;
        List<ShardProgressEntity> ret = loadProgressList(condition, null);
        return ret.isEmpty() ? null : ret.get(0);
    }

    /**
     * Returns every shard row of the task in ascending fid order, whatever its status.
     */
    @Override
    public List<ShardProgressEntity> loadProgressList(long taskId) {
        String condition = " ftaskid = " + taskId;
        return loadProgressList(condition, null);
    }

    /**
     * condition is placed after "where" as raw SQL text, and orderStr is appended as-is, so it
     * must carry its own "order by". A null orderStr falls back to fid ascending. The column order
     * in the select must stay in step with the 1-based getters below, because adding or reordering
     * a column shifts every index after it.
     */
    public List<ShardProgressEntity> loadProgressList(String condition, String orderStr) {
        StringBuilder sql = new StringBuilder();
        sql.append(" select ");
        sql.append(" fid,ftaskid,fentitynumber,fshard_table,fshard_total_record,fshard_moving_record,fshard_index,fcreatetime,fmodifytime ");
        sql.append(" ,ftaskstatus,fstarttime,fendtime,fprogresssign,foriginalroute,ftargetroute ");
        sql.append(" from t_cbs_shard_progress ");
        if (condition != null) {
            sql.append(" where ").append(condition);
        }
        if(orderStr != null){
            sql.append(orderStr);
        }else{
            sql.append(" order by fid asc ");
        }
        // Collects all rows into a list; the capacity of 100 is only an initial size, not a limit.
        // An empty result gives an empty list, not null.
        return DB.query(DBRoute.base, sql.toString(), rs -> {
            List<ShardProgressEntity> ret = new ArrayList<>(100);
            while (rs.next()) {
                ShardProgressEntity progressEntity = new ShardProgressEntity();
                progressEntity.setId(rs.getLong(1));
                progressEntity.setTaskid(rs.getLong(2));
                progressEntity.setEntitynumber(rs.getString(3));
                progressEntity.setShardTable(rs.getString(4));
                progressEntity.setShardTotalRecord(rs.getLong(5));
                progressEntity.setShardMovingRecord(rs.getLong(6));
                progressEntity.setShardIndex(rs.getLong(7));
                progressEntity.setCreatetime(rs.getTimestamp(8));
                progressEntity.setModifytime(rs.getTimestamp(9));
                // ftaskstatus is stored as the enum's key string and turned back into the enum
                // with ShardTaskStatusEnum.from.
                progressEntity.setTaskstatus(ShardTaskStatusEnum.from(rs.getString(10)));
                progressEntity.setStarttime(rs.getTimestamp(11));
                progressEntity.setEndtime(rs.getTimestamp(12));
                progressEntity.setProgresssign(rs.getString(13));
                progressEntity.setOriginalRoute(rs.getString(14));
                progressEntity.setTargetRoute(rs.getString(15));
                ret.add(progressEntity);
            }
            return ret;
        });
    }

    /**
     * Matches by task and shard table name. A null shardTable is concatenated as the text null
     * inside the quotes. Returns the first match in fid order, or null if there is none.
     */
    @Override
    public ShardProgressEntity loadProgress(long taskId, String shardTable) {
        // escape quotes so the table name cannot break out of the SQL literal
        String safeShardTable = shardTable == null ? null : shardTable.replace("'", "''");
        String condition = " ftaskid = " + taskId + " and fshard_table = '" + safeShardTable +"' ";
        List<ShardProgressEntity> ret = loadProgressList(condition, null);
        return ret.isEmpty() ? null : ret.get(0);
    }

    /**
     * 设置暂停
     * @param ftaskid
     * @return
     */
    @Override
    public int setProgressPause(long ftaskid){
        // Only EXECUTING shards of the task move to PAUSE, and shards in any other status are left
        // alone. The return value is the number of rows changed, which is 0 if none were
        // executing.
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cbs_shard_progress ");
        sql.append(" set ftaskstatus = ? ");
        sql.append(" where ftaskid = ? and ftaskstatus = ?");
        return DB.update(DBRoute.base, sql.toString(), new Object[]{
            ShardTaskStatusEnum.PAUSE.getKey(), ftaskid, ShardTaskStatusEnum.EXECUTING.getKey()
        });
    }

    /**
     * 设置继续执行
     * @param taskId
     * @return
     */
    @Override
    public int setProgressContinue(long taskId){
        // Moves SUSPENDED or FAILED shards of the task back to UNEXECUTED, so
        // loadUnexecutedProgressList picks them up again. EXECUTING, PAUSE and SUCCESS rows are
        // untouched.
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cbs_shard_progress ");
        sql.append(" set ftaskstatus = ? ");
        sql.append(" where ftaskid = ? and ftaskstatus in(?,?)");
        return DB.update(DBRoute.base, sql.toString(), new Object[]{
            ShardTaskStatusEnum.UNEXECUTED.getKey(), taskId
            , ShardTaskStatusEnum.SUSPENDED.getKey()
            , ShardTaskStatusEnum.FAILED.getKey()
        });
    }

    /**
     * 设置已终止
     * @param taskId
     * @return
     */
    @Override
    public int setProgressTerminated(long taskId){
        // Uses the same source statuses as setProgressContinue. For a given row, whichever of the
        // two runs first wins, and the other then matches nothing.
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cbs_shard_progress ");
        sql.append(" set ftaskstatus = ? ");
        sql.append(" where ftaskid = ? and ftaskstatus in(?,?)");
        return DB.update(DBRoute.base, sql.toString(), new Object[]{
            ShardTaskStatusEnum.TERMINATED.getKey(), taskId
            , ShardTaskStatusEnum.SUSPENDED.getKey()
            , ShardTaskStatusEnum.FAILED.getKey()
        });
    }

    /**
     * 回到未执行
     * @param taskId
     * @return
     */
    @Override
    public int setProgressUnexecuted(long taskId){
        // Resets EXECUTING or PAUSE shards of the task to UNEXECUTED. Unlike setTaskstatus, it
        // leaves fmodifytime and fstarttime unchanged.
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cbs_shard_progress ");
        sql.append(" set ftaskstatus = ? ");
        sql.append(" where ftaskid = ? and ftaskstatus in(?,?)");
        return DB.update(DBRoute.base, sql.toString(), new Object[]{
            ShardTaskStatusEnum.UNEXECUTED.getKey(), taskId, ShardTaskStatusEnum.EXECUTING.getKey()
            , ShardTaskStatusEnum.PAUSE.getKey()
        });
    }

    /**
     * 设置已挂起
     * @param progressId
     * @return
     */
    @Override
    public int setProgressSuspended(long progressId){
        // Targets one row by fid rather than the whole task; only an EXECUTING or PAUSE row moves
        // to SUSPENDED.
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cbs_shard_progress ");
        sql.append(" set ftaskstatus = ? ");
        sql.append(" where fid = ? and ftaskstatus in(?,?)");
        return DB.update(DBRoute.base, sql.toString(), new Object[]{
            ShardTaskStatusEnum.SUSPENDED.getKey(), progressId
            , ShardTaskStatusEnum.EXECUTING.getKey()
            , ShardTaskStatusEnum.PAUSE.getKey()
        });
    }

    /**
     * 设置已挂起
     * @param ftaskid
     * @return
     */
    @Override
    public int setProgressSuspendedByTaskId(long ftaskid){
        // Task-wide counterpart of setProgressSuspended, with the same EXECUTING or PAUSE
        // precondition.
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cbs_shard_progress ");
        sql.append(" set ftaskstatus = ? ");
        sql.append(" where ftaskid = ? and ftaskstatus in(?,?)");
        return DB.update(DBRoute.base, sql.toString(), new Object[]{
            ShardTaskStatusEnum.SUSPENDED.getKey(), ftaskid
            , ShardTaskStatusEnum.EXECUTING.getKey()
            , ShardTaskStatusEnum.PAUSE.getKey()
        });
    }

    /**
     * 设置失败
     * @param ftaskid
     * @return
     */
    @Override
    public int setProgressFailedByTaskId(long ftaskid){
        // Fails every EXECUTING or PAUSE shard of the task and writes no timestamps.
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cbs_shard_progress ");
        sql.append(" set ftaskstatus = ? ");
        sql.append(" where ftaskid = ? and ftaskstatus in(?,?) ");
        return DB.update(DBRoute.base, sql.toString(), new Object[]{
            ShardTaskStatusEnum.FAILED.getKey(), ftaskid, ShardTaskStatusEnum.EXECUTING.getKey()
                ,ShardTaskStatusEnum.PAUSE.getKey()
        });
    }

    /**
     * 设置失败 通过progressId
     * @param progressId
     * @return
     */
    @Override
    public int setProgressFaileByProgressId(long progressId){
        // Stricter than the task-wide variant because a PAUSE row is not failed here, only an
        // EXECUTING one. A return of 0 means the row was in some other status or does not exist.
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cbs_shard_progress ");
        sql.append(" set ftaskstatus = ? ");
        sql.append(" where fid = ? and ftaskstatus = ? ");
        return DB.update(DBRoute.base, sql.toString(), new Object[]{
            ShardTaskStatusEnum.FAILED.getKey(), progressId, ShardTaskStatusEnum.EXECUTING.getKey()
        });
    }

    /**
     * Completes one shard from EXECUTING or PAUSE, filling fmodifytime and fendtime from two
     * separate Date objects. Parameters are added in placeholder order: status, modify time, end
     * time, fid, then the two source statuses.
     */
    @Override
    public int updateProgressSuccess(long progressId){
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cbs_shard_progress ");
        sql.append(" set ftaskstatus = ?, fmodifytime = ? ");
        sql.append(", fendtime = ? ");
        sql.append(" where fid = ? and ftaskstatus in(?,?) ");
        List<Object> paramList = new ArrayList<>();
        paramList.add(ShardTaskStatusEnum.SUCCESS.getKey());
        paramList.add(new Date());
        paramList.add(new Date());
        paramList.add(progressId);
        paramList.add(ShardTaskStatusEnum.EXECUTING.getKey());
        paramList.add(ShardTaskStatusEnum.PAUSE.getKey());
        Object[] params = paramList.toArray();
        return  DB.update(DBRoute.base, sql.toString(), params);
    }

    /**
     * Counts the task's rows in any status other than SUCCESS, which includes TERMINATED and
     * FAILED rows. A count of 0 means every shard succeeded or the task has no rows at all.
     */
    @Override
    public long countProgressUnclosed(long taskId){
        StringBuilder sql = new StringBuilder();
        sql.append(" select count(*) from t_cbs_shard_progress ");
        sql.append(" where ftaskid = ? and ftaskstatus != ? ");
        List<Object> paramList = new ArrayList<>();
        paramList.add(taskId);
        paramList.add(ShardTaskStatusEnum.SUCCESS.getKey());
        Object[] params = paramList.toArray();
        return DB.query(DBRoute.base, sql.toString(), params, rs -> {
            if (rs.next()) {
                return rs.getLong(1);
            }
            return 0L;
        });
    }

    /**
     * Claims one shard by moving it from UNEXECUTED to EXECUTING and stamping fstarttime. If the
     * row has already left UNEXECUTED, the where clause matches nothing and 0 is returned.
     */
    @Override
    public int updateExecuting(long progressId){
        return setTaskstatus(progressId, ShardTaskStatusEnum.UNEXECUTED, ShardTaskStatusEnum.EXECUTING,true,false);
    }

    /**
     * Compare-and-set on one row: the update applies only while ftaskstatus still equals
     * curTaskstatus. The optional start and end columns and their Date parameters are added under
     * the same flags in the same order, so the placeholders line up. For example, isStart true and
     * isEnd false give the parameters next key, now, now, progressId, current key.
     */
    private int setTaskstatus(long progressId, ShardTaskStatusEnum curTaskstatus, ShardTaskStatusEnum nextTaskstatus, boolean isStart, boolean isEnd) {
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cbs_shard_progress ");
        sql.append(" set ftaskstatus = ?,fmodifytime = ? ");
        if(isStart){
            sql.append(", fstarttime = ? ");
        }
        if(isEnd){
            sql.append(", fendtime = ? ");
        }
        sql.append(" where fid = ? and ftaskstatus = ? ");
        List<Object> paramList = new ArrayList<>();
        paramList.add(nextTaskstatus.getKey());
        paramList.add(new Date());
        if(isStart){
            paramList.add(new Date());
        }
        if(isEnd){
            paramList.add(new Date());
        }
        paramList.add(progressId);
        paramList.add(curTaskstatus.getKey());
        Object[] params = paramList.toArray();
        return  DB.update(DBRoute.base, sql.toString(), params);
    }
}
