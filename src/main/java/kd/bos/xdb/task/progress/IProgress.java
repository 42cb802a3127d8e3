/*
 * A contract for task progress: the target primary key, the moving shard index, a delete flag,
 * description values and the executed SQL, saved through store.
 */
package kd.bos.xdb.task.progress;

public interface IProgress {
    Object getToPk();

    void setToPk(Object toPk);

    void setMovingShardingIndex(long movingShardingIndex);

    boolean isContinueSharding();

    boolean isNeedDel();

    void setNeedDel(boolean needDel);

    void setProgressDesc(String k, Object v);

    void setProgressDesc_1(Object v);

    void setProgressDesc_2(Object v);

    void setProgressDesc_3(Object v);

    void setExecSql(String execSql);

    /**
     * The isLog flag is passed to the implementation, which decides how the save is logged.
     */
    void store(boolean isLog);

    void store();
}
