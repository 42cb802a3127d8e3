/*
 * Stores the sub task rows of a shard task in table t_cbs_shard_splittask on the base DB route,
 * and moves them through their status values. Many rows share one parent task id (ftaskid), and
 * each row has its own id (fid), an ordinal fnum and a head and tail primary-key range.
 * insertSplitTask creates the rows as UNEXECUTED. Each status setter changes a row only when the
 * row's current status matches the WHERE clause, so a call on rows in any other state changes
 * nothing. Every read goes through one private query that maps the rows to entities in fnum order.
 */
package kd.bos.xdb.repository.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.xdb.entity.ShardSplitTaskEntity;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.repository.ShardSplitTaskRepository;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.task.service.analysis.entity.SplitInfo;

public class ShardSplitTaskRepositoryImpl implements ShardSplitTaskRepository {

    /**
     * The class keeps no per-instance fields, so this one shared instance is all that callers
     * need.
     */
    public static final ShardSplitTaskRepositoryImpl instance = new ShardSplitTaskRepositoryImpl();


    @Override
    public List<ShardSplitTaskEntity> loadUnexecutedSplitTaskList(long taskId) {
        // Builds only the condition fragment without "where", because the private loader adds it;
        // the two parameters match the two placeholders in order.
        StringBuilder sql = new StringBuilder();
        sql.append(" ftaskid = ?");
        sql.append(" and ftaskstatus = ?");
        List<Object> paramList = new ArrayList<>(2);
        paramList.add(taskId);
        paramList.add(ShardTaskStatusEnum.UNEXECUTED.getKey());
        return loadSplitTaskList(sql.toString(), paramList);
    }

    private List<ShardSplitTaskEntity> loadSplitTaskList(String condition, List<Object> paramList){
        StringBuilder sql = new StringBuilder();
        sql.append(" select ");
        sql.append(" fid,ftaskid,fentitynumber,fnum,fheadpk,ftailpk,ftotalcount,ftaskstatus, ");
        sql.append(" fremark,fstarttime,fendtime,fprogresssign,fcreatetime,fmodifytime ");
        sql.append(" from t_cbs_shard_splittask ");
        // A null condition selects the whole table, but paramList must still be non-null because
        // toArray is called on it.
        if (condition != null) {
            sql.append(" where ").append(condition);
        }
        // Sorting by fnum returns the sub tasks in their numbered order rather than in database
        // order.
        sql.append(" order by fnum asc ");
        return DB.query(DBRoute.base, sql.toString(), paramList.toArray(), rs -> {
            List<ShardSplitTaskEntity> ret = new ArrayList<>(100);
            while (rs.next()) {
                ShardSplitTaskEntity splitEntity = new ShardSplitTaskEntity();
                splitEntity.setId(rs.getLong("fid"));
                splitEntity.setTaskid(rs.getLong("ftaskid"));
                splitEntity.setEntitynumber(rs.getString("fentitynumber"));
                splitEntity.setNum(rs.getInt("fnum"));
                splitEntity.setHeadpk(rs.getString("fheadpk"));
                splitEntity.setTailpk(rs.getString("ftailpk"));
                splitEntity.setTotalcount(rs.getLong("ftotalcount"));
                // The status column holds the enum's string key, which from() turns back into the
                // enum.
                splitEntity.setTaskstatus(ShardTaskStatusEnum.from(rs.getString("ftaskstatus")));
                splitEntity.setRemark(rs.getString("fremark"));
                splitEntity.setStarttime(rs.getTimestamp("fstarttime"));
                splitEntity.setEndtime(rs.getTimestamp("fendtime"));
                splitEntity.setProgresssign(rs.getString("fprogresssign"));
                splitEntity.setCreatetime(rs.getTimestamp("fcreatetime"));
                splitEntity.setModifytime(rs.getTimestamp("fmodifytime"));
                ret.add(splitEntity);
            }
            return ret;
        });
    }

    @Override
    public ShardSplitTaskEntity loadSplitTask(long subTaskid) {
        String condition = " fid = ? ";
        List<Object> paramList = new ArrayList<>(2);
        paramList.add(subTaskid);
        List<ShardSplitTaskEntity> ret = loadSplitTaskList(condition,paramList);
        // fid identifies a single row, so the list has at most one element in practice; an empty
        // result gives null, which callers must check.
        return ret.isEmpty() ? null : ret.get(0);
    }

    @Override
    public List<ShardSplitTaskEntity> loadSplitTaskList(long taskId) {
        // No status filter here, so rows in every state are returned, for example SUCCESS and
        // TERMINATED rows next to UNEXECUTED ones.
        String condition = " ftaskid = ?";
        List<Object> paramList = new ArrayList<>(1);
        paramList.add(taskId);
        return loadSplitTaskList(condition, paramList);
    }

    /**
     * 设置暂停
     * @param ftaskid
     * @return
     */
    @Override
    public int setSplitTaskPause(long ftaskid){
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cbs_shard_splittask ");
        sql.append(" set ftaskstatus = ? ");
        sql.append(" where ftaskid = ? and ftaskstatus = ?");
        // Only rows that are currently EXECUTING become PAUSE; the other rows of the task are left
        // alone, and fmodifytime is not touched here.
        return DB.update(DBRoute.base, sql.toString(), new Object[]{
            ShardTaskStatusEnum.PAUSE.getKey(), ftaskid, ShardTaskStatusEnum.EXECUTING.getKey()
        });
    }

    /**
     * 设置已终止
     * @param taskId
     * @return
     */
    @Override
    public int setSplitTaskTerminated(long taskId){
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cbs_shard_splittask ");
        sql.append(" set ftaskstatus = ? ");
        sql.append(" where ftaskid = ? and ftaskstatus in(?,?)");
        // Only SUSPENDED or FAILED rows become TERMINATED, so rows that are still EXECUTING or
        // PAUSE keep their status.
        return DB.update(DBRoute.base, sql.toString(), new Object[]{
            ShardTaskStatusEnum.TERMINATED.getKey(), taskId
            , ShardTaskStatusEnum.SUSPENDED.getKey()
            , ShardTaskStatusEnum.FAILED.getKey()
        });
    }

    /**
     * 设置继续执行
     * @param taskId
     * @return
     */
    @Override
    public int setSplitTaskContinue(long taskId){
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cbs_shard_splittask ");
        sql.append(" set ftaskstatus = ? ");
        sql.append(" where ftaskid = ? and ftaskstatus in(?,?)");
        // Uses the same source states as termination but sets them back to UNEXECUTED, so
        // loadUnexecutedSplitTaskList returns those rows again.
        return DB.update(DBRoute.base, sql.toString(), new Object[]{
            ShardTaskStatusEnum.UNEXECUTED.getKey(), taskId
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
    public int setSplitTaskUnexecuted(long taskId){
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cbs_shard_splittask ");
        sql.append(" set ftaskstatus = ? ");
        sql.append(" where ftaskid = ? and ftaskstatus in(?,?)");
        // Sends EXECUTING and PAUSE rows back to UNEXECUTED; fstarttime keeps its earlier value.
        return DB.update(DBRoute.base, sql.toString(), new Object[]{
            ShardTaskStatusEnum.UNEXECUTED.getKey(), taskId, ShardTaskStatusEnum.EXECUTING.getKey()
            , ShardTaskStatusEnum.PAUSE.getKey()
        });
    }

    /**
     * 设置已挂起
     * @param subTaskid
     * @return
     */
    @Override
    public int setSplitTaskSuspended(long subTaskid){
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cbs_shard_splittask ");
        sql.append(" set ftaskstatus = ? ");
        sql.append(" where fid = ? and ftaskstatus in(?,?)");
        // Filters on fid instead of ftaskid, so this call affects one sub task, not the whole
        // task.
        return DB.update(DBRoute.base, sql.toString(), new Object[]{
            ShardTaskStatusEnum.SUSPENDED.getKey(), subTaskid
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
    public int setSplitTaskFailedByTaskId(long ftaskid){
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cbs_shard_splittask ");
        sql.append(" set ftaskstatus = ? ");
        sql.append(" where ftaskid = ? and ftaskstatus in(?,?) ");
        // Task-wide EXECUTING and PAUSE rows become FAILED, and setSplitTaskContinue or
        // setSplitTaskTerminated can then act on them.
        return DB.update(DBRoute.base, sql.toString(), new Object[]{
            ShardTaskStatusEnum.FAILED.getKey(), ftaskid, ShardTaskStatusEnum.EXECUTING.getKey()
            , ShardTaskStatusEnum.PAUSE.getKey()
        });
    }

    @Override
    public int updateSplitTaskSuccess(long subTaskid){
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cbs_shard_splittask ");
        sql.append(" set ftaskstatus = ?, fmodifytime = ? ");
        sql.append(", fendtime = ? ");
        // A PAUSE row can be marked SUCCESS as well as an EXECUTING one; unlike the task-wide
        // setters, this call also stamps fmodifytime and fendtime.
        sql.append(" where fid = ? and ftaskstatus in(?,?) ");
        List<Object> paramList = new ArrayList<>(6);
        paramList.add(ShardTaskStatusEnum.SUCCESS.getKey());
        paramList.add(new Date());
        paramList.add(new Date());
        paramList.add(subTaskid);
        paramList.add(ShardTaskStatusEnum.EXECUTING.getKey());
        paramList.add(ShardTaskStatusEnum.PAUSE.getKey());
        Object[] params = paramList.toArray();
        return  DB.update(DBRoute.base, sql.toString(), params);
    }

    @Override
    public int setNextSplitTaskstatus(long subTaskid, ShardTaskStatusEnum curTaskstatus, ShardTaskStatusEnum nextTaskstatus){
        // Requires the row to be in exactly curTaskstatus, and stamps only fmodifytime, with no
        // start or end time.
        return setTaskstatus(subTaskid, curTaskstatus, nextTaskstatus,false,false);
    }

    @Override
    public long countSplitTaskUnclosed(long taskId){
        StringBuilder sql = new StringBuilder();
        sql.append(" select count(*) from t_cbs_shard_splittask ");
        // Any status other than SUCCESS counts, FAILED and TERMINATED included; with 5 rows of
        // which 3 are SUCCESS the result is 2, and 0 means either all rows succeeded or the task
        // has no rows.
        sql.append(" where ftaskid = ? and ftaskstatus != ? ");
        List<Object> paramList = new ArrayList<>(2);
        paramList.add(taskId);
        paramList.add(ShardTaskStatusEnum.SUCCESS.getKey());
        Object[] params = paramList.toArray();
        return DB.query(DBRoute.base, sql.toString(), params, rs -> {
            if (rs.next()) {
                return rs.getLong(1);
            }
            // count(*) always yields one row, so this fallback only covers a result set with no
            // row.
            return 0L;
        });
    }

    @Override
    public int updateSplitTaskExecuting(long subTaskid){
        // Stamps fstarttime as well; a second call for the same row finds it no longer UNEXECUTED,
        // so it changes nothing.
        return setTaskstatus(subTaskid, ShardTaskStatusEnum.UNEXECUTED, ShardTaskStatusEnum.EXECUTING,true,false);
    }

    /**
     * The parameter list must follow the placeholder order exactly: status, modify time, the
     * optional start and end times, then fid and the expected current status.
     */
    private int setTaskstatus(long subTaskid, ShardTaskStatusEnum curTaskstatus, ShardTaskStatusEnum nextTaskstatus, boolean isStart, boolean isEnd) {
        StringBuilder sql = new StringBuilder();
        sql.append(" update t_cbs_shard_splittask ");
        sql.append(" set ftaskstatus = ?,fmodifytime = ? ");
        if(isStart){
            sql.append(", fstarttime = ? ");
        }
        if(isEnd){
            sql.append(", fendtime = ? ");
        }
        // Matching on the current status makes the update a compare-and-set, so a row that another
        // caller has already moved to another state is left unchanged.
        sql.append(" where fid = ? and ftaskstatus = ? ");
        List<Object> paramList = new ArrayList<>(6);
        // Worked case for updateSplitTaskExecuting (isStart true, isEnd false): the params are
        // [EXECUTING key, now, now, subTaskid, UNEXECUTED key], five values for five placeholders.
        paramList.add(nextTaskstatus.getKey());
        paramList.add(new Date());
        if(isStart){
            paramList.add(new Date());
        }
        if(isEnd){
            paramList.add(new Date());
        }
        paramList.add(subTaskid);
        paramList.add(curTaskstatus.getKey());
        Object[] params = paramList.toArray();
        return  DB.update(DBRoute.base, sql.toString(), params);
    }

    @Override
    public void deleteSplitTask(long taskId){
        StringBuilder sql = new StringBuilder();
        // Removes every row of the task regardless of its status.
        sql.append(" delete from t_cbs_shard_splittask ");
        sql.append(" where ftaskid = ? ");
        DB.execute(DBRoute.base, sql.toString(), new Object[]{
            taskId
        });
    }

    @Override
    public void insertSplitTask(long taskId, String entitynumber, List<SplitInfo> splitList){
        StringBuilder sql = new StringBuilder();
        sql.append("insert into t_cbs_shard_splittask (");
        sql.append(" fid,ftaskid,fentitynumber,fnum,fheadpk,ftailpk,fremark,");
        sql.append(" ftotalcount,ftaskstatus,fcreatetime ");
        // The ten placeholders follow the column list order, and each row array below is built in
        // that same order.
        sql.append(" )values (?,?,?,?,?,?,?,?,?,?)");

        List<Object[]> paramList = new ArrayList<>(splitList.size());
        for(int i=0;i < splitList.size();i++){
            List<Object> obj = new ArrayList<>(12);
            // Each row gets a freshly generated long id, so fid is never derived from the
            // SplitInfo.
            obj.add(ID.genLongId());
            obj.add(taskId);
            obj.add(entitynumber);
            SplitInfo splitInfo = splitList.get(i);
            obj.add(splitInfo.getNum());
            obj.add(splitInfo.getHeadPk());
            obj.add(splitInfo.getTailPk());
            obj.add(splitInfo.getRemark());
            obj.add(splitInfo.getTotalCount());
            // Every new row starts as UNEXECUTED; fstarttime, fendtime, fprogresssign and
            // fmodifytime are not set by this insert.
            obj.add(ShardTaskStatusEnum.UNEXECUTED.getKey());
            obj.add(new Date());
            paramList.add(obj.toArray());
        }
        // All rows are sent as one batch, and an empty splitList passes an empty parameter list.
        DB.executeBatch(DBRoute.base, ActionUtil.wrapSQL(sql.toString(), true, true), paramList);
    }

}
