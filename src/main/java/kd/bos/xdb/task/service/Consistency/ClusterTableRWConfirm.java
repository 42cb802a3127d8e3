/*
 * Checks whether every cluster instance has picked up a table's read/write mark, and reports any
 * that have not. clusterTableRWConfirm polls the confirmation state. After each failed round it
 * re-broadcasts a sharding-config reload and waits. Its result can then go to
 * setTaskWarningstatus, which turns the list of unconfirmed nodes into an operation-log warning
 * and flags the task record.
 */
package kd.bos.xdb.task.service.Consistency;

import com.google.common.base.Joiner;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.sharding.ShardingManager;
import kd.bos.db.sharding.tablerw.DBTableRWNotifier;
import kd.bos.db.sharding.tablerw.ZKWatichConfirmNotifier;
import kd.bos.instance.Instance;
import kd.bos.orm.ORM;
import kd.bos.util.NetAddressUtils;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.mq.ShardLogPublish;
import kd.bos.xdb.repository.ShardTaskRepository;
import kd.bos.xdb.task.progress.MainProgress;

/**
 * 大集群表读写标记一致性确认协议接口
 * 
 */
public interface ClusterTableRWConfirm
{
    /**
     * 集群实例间的表数据读写标记确认，最多尝试5次
     * 
     * @param entitynumber 表示集合表名
     * @param rwmark 大表的读写标记
     * 
     * @return 集群节点的确认情况
     */
    default ZKWatichConfirmNotifier clusterTableRWConfirm(String entitynumber, String rwmark)
    {
        // The entity type is looked up only to get the table alias that each confirmation round
        // passes on.
        ORM orm = ORM.create();
        IDataEntityType dt = orm.getDataEntityType(entitynumber);

        int n = 5;
        ZKWatichConfirmNotifier confirmNotifier = null;
        // Post-decrement makes the body run exactly five times: n is tested at 5, 4, 3, 2 and 1,
        // and the loop exits when it reads 0.
        while (n-- > 0)
        {
            confirmNotifier = DBTableRWNotifier.confirmNotifierTableRW(entitynumber, dt.getAlias(), rwmark);

            boolean confirmAll = confirmNotifier.isConfirmAll();
            if (confirmAll)
                // 全部确认，退出
                break;
            // 重发通知
            ShardingManager.get().notifyReloadShardingConfig(entitynumber);

            try
            {
                // The reload is re-sent and this one-second wait still happens after the fifth
                // unconfirmed round. A cluster that never confirms therefore costs about five
                // seconds of sleep before the last result is returned.
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                // 中断时包装后抛出
                throw ExceptionUtil.wrap(e);
            }
        }

        // 返回最后一次确认结果
        return confirmNotifier;
    }

    /**
     * 设置配置集合表的一致性确认落后的告警信息
     * 
     * @param taskEntity 任务上下文
     * @param confirmNotifier 被确认的结果集
     * @param mainProgress 日志进度提示
     */
    default void setTaskWarningstatus(ShardTaskEntity taskEntity, ZKWatichConfirmNotifier confirmNotifier,
        MainProgress mainProgress)
    {
        // Nodes still waiting for the mark become one comma-separated string, so three pending
        // nodes a, b and c give "a,b,c".
        String tbNoti = Joiner.on(',').join(confirmNotifier.getTobeNotifier());

        String warningmsg = String.format(ResManager.loadKDString(
            "%1$s , task execution node: instance= %2$s  %3$s , the following cluster node information is not synchronized: %4$s.",
            "ClusterTableRWConfirm_0", "bos-xdb-manager"),
            ShardTaskNodeEnum.CLUSTERTBLOCK.getValue(), Instance.getInstanceId(),
            NetAddressUtils.getLocalIpAddress(), tbNoti);
        ShardLogPublish.get().publishOperationLog(taskEntity.getId(), taskEntity.getEntitynumber(),
            warningmsg, mainProgress.getProgressType());

        // 设置实体表告警信息
        ShardTaskRepository.get().setTaskWarningstatus(taskEntity.getId(), taskEntity.getTasknode());
    }

}
