/*
 * Implements the CLUSTERTBUNLOCK step, which confirms that every instance has seen the read/write
 * mark currently in the entity's shard config. doSharding follows the same path as the lock step.
 * It loads the config, passes its mark to clusterTableRWConfirm and returns false when
 * isConfirmAll is set. Otherwise it marks the task as warning, logs the entity number and task id,
 * and returns true.
 */
package kd.bos.xdb.task.service.Consistency;

import java.text.MessageFormat;

import kd.bos.db.sharding.tablerw.ZKWatichConfirmNotifier;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.service.ShardingTaskServiceAbst;

/**
 * 确认所有实例已收到集合表解锁后的读写标记
 * 
 */
public final class ShardingChangeTbUnlock extends ShardingTaskServiceAbst implements ClusterTableRWConfirm
{
    private final static Log log = LogFactory.getLog(ShardingChangeTbUnlock.class);

    public ShardingChangeTbUnlock(ShardTaskEntity taskEntity, Configuration configuration)
    {
        // Differs from the lock step only in this node value, so both steps make the same
        // confirmation check.
        super(taskEntity, configuration, ShardTaskNodeEnum.CLUSTERTBUNLOCK);
    }

    @Override
    public boolean doSharding() throws Exception
    {
            // The config is reloaded on each call, so a retry compares instances against whatever
            // mark is stored at that time.
            ShardConfigEntity configEntity =
                    ShardConfigRepository.get().loadConfig(configuration.getEntitynumber());
                
                // 读取当前配置的读写标记
                String rwMark = configEntity.getRwmark();
                ZKWatichConfirmNotifier confirmNotifier =
                    clusterTableRWConfirm(configuration.getEntitynumber(), rwMark); 
                if(confirmNotifier.isConfirmAll())
                    return false;
                else
                {
                    // 设置告警
                    setTaskWarningstatus(taskEntity, confirmNotifier,mainProgress);
                    
                    XDBManagerUtil.logInfo(MessageFormat.format(
                        "ShardTaskMovingHandler ShardingChangeTbUnlock warn,entitynumber:{0}, taskId:{1}",
                        taskEntity.getEntitynumber(), taskEntity.getId()));

                    // 未全部确认，下次调度重试
                    return true;
                }
    }

}
