/*
 * Implements the CLUSTERTBLOCK step of a sharding task, which checks whether every instance has
 * confirmed the read/write mark stored in the entity's shard config. doSharding loads that config
 * and passes its mark to clusterTableRWConfirm. It then reads isConfirmAll on the returned
 * notifier and returns false once all instances have confirmed. Otherwise it puts the task into
 * warning status and returns true.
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
 * 确认所有sharding实例已收到集合表的读写标记更新
 */
public final class ShardingChangeTbLock extends ShardingTaskServiceAbst implements ClusterTableRWConfirm
{
    private final static Log log = LogFactory.getLog(ShardingChangeTbLock.class);

    public ShardingChangeTbLock(ShardTaskEntity taskEntity, Configuration configuration)
    {
        // Ties this step to the CLUSTERTBLOCK node; the same check runs under CLUSTERTBUNLOCK in
        // the unlock step.
        super(taskEntity, configuration,ShardTaskNodeEnum.CLUSTERTBLOCK);
            
    }

    @Override
    public boolean doSharding() throws Exception
    {
        ShardConfigEntity configEntity =
            ShardConfigRepository.get().loadConfig(configuration.getEntitynumber());

        // 读取当前配置的读写标记
        String rwMark = configEntity.getRwmark();
        ZKWatichConfirmNotifier confirmNotifier =
            clusterTableRWConfirm(configuration.getEntitynumber(), rwMark);
        // Only a false result ends the step; the warning and log below run on every call that
        // still finds an unconfirmed instance.
        if (confirmNotifier.isConfirmAll())
            return false;

        // 设置实体表告警信息
        setTaskWarningstatus(taskEntity, confirmNotifier,mainProgress);

        XDBManagerUtil.logInfo(MessageFormat.format(
            "ShardTaskMovingHandler ShardingChangeTbLock Warn,entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(),
            taskEntity.getId()));

        // 未全部确认，等待下次调度重试
        return true;

    }
}
