/*
 * Drives one sharding task through a chain of node handlers, where each subclass handles one task
 * node and points to the next. sharding() reloads the task and its progress, and runs doSharding()
 * only when the stored current node equals this handler's node. When doSharding() reports
 * completion by returning false, it records the next node and resets progress. For the data, index
 * and archive move nodes it also restores table read/write and closes out the related
 * configuration. It then always recurses into the next handler, so a node finished in this call
 * lets its successor start at once.
 */
package kd.bos.xdb.task.service;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;

import kd.bos.bundle.BosRes;
import kd.bos.db.sharding.ShardTaskRuntime;
import kd.bos.db.sharding.ShardingManager;
import kd.bos.orm.datasync.DtsExcludeSyncContext;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardArchiStatusEnum;
import kd.bos.xdb.enums.ShardConfigStatusEnum;
import kd.bos.xdb.enums.ShardFastIndexStatusEnum;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.enums.ShardTaskTypeEnum;
import kd.bos.xdb.mq.ShardLogPublish;
import kd.bos.xdb.repository.ShardArchiRepository;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.repository.ShardFastIndexConfigRepository;
import kd.bos.xdb.repository.ShardTaskRepository;
import kd.bos.xdb.service.action.parallel.ShardThreadPool;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.MainProgress;

/**
 * 每个类型的任务都有一系列的任务步骤，业务逻辑是面向任务类型的，根据任务节点（TaskNode）来推进任务的状态，得地完成分表结构的更新
 * 
 */
public abstract class ShardingTaskServiceAbst implements IShardingTask
{
    /**
     * 把各任务统计条数的方法公用线程池
     */
    protected final static ShardThreadPool calcCountPools = new ShardThreadPool();

    protected ShardTaskRuntime shardTaskRuntime = ShardTaskRuntime.get();

    /**
     * Replaced on every sharding() call by flushTaskEntity, so its tasknode reflects the
     * repository rather than the value passed to the constructor.
     */
    protected ShardTaskEntity taskEntity;

    /**
     * Supplies the sharding config, fast-index and archive entity ids and the root entity alias
     * that the finishing steps in sharding() use.
     */
    protected Configuration configuration;

    /**
     * The node this handler is responsible for. sharding() compares it with the task's stored
     * node, and the previous handler reads it as the node to switch to.
     */
    protected ShardTaskNodeEnum taskNodeEnum;

    /**
     * Null until flushTaskEntity first runs, then rebuilt from the task's progress sign on each
     * sharding() call.
     */
    public MainProgress mainProgress;

    // 链表
    private ShardingTaskServiceAbst next;

    public ShardingTaskServiceAbst getNext()
    {
        return next;
    }

    /**
     * The handler order built here is the order the task's nodes advance through. The last
     * handler, which has no next, marks the whole task successful instead of switching nodes.
     */
    public void setNext(ShardingTaskServiceAbst next)
    {
        this.next = next;
    }

    // 提供构造链表
    public ShardingTaskServiceAbst(ShardTaskEntity taskEntity, Configuration configuration,
        ShardTaskNodeEnum taskNodeEnum)
    {
        this.taskNodeEnum = taskNodeEnum;
        this.taskEntity = taskEntity;
        this.configuration = configuration;
         
    }

    @Override
    public void sharding() throws Exception
    {
        XDBManagerUtil.logInfo(MessageFormat.format(
            "ShardTaskMovingHandler sharding,entitynumber:{0}, taskId:{1}, taskNode:{2}", taskEntity.getEntitynumber(), taskEntity.getId(), taskEntity.getTasknode().getKey()));
        
        // 再查一把，处理并发中的线程任务节点是否匹配
        flushTaskEntity();

        // Enum identity check. If the task has already moved past this node, or has not reached it
        // yet, this handler does nothing and control passes straight to the next handler.
        if (taskEntity.getTasknode() == taskNodeEnum)
        {
            XDBManagerUtil.logInfo(MessageFormat.format(
                "ShardTaskMovingHandler doSharding begin,entitynumber:{0}, taskId:{1}, taskNode:{2}", taskEntity.getEntitynumber(), taskEntity.getId(), taskEntity.getTasknode().getKey()));
            
            // 本方法要注意，可能会随机到哪个线程执行，但是多次执行之后最终会完成任务
            // 执行期间排除DTS数据同步
            try (DtsExcludeSyncContext context = DtsExcludeSyncContext.create())
            {
                // 如果本次操作没有完成，则不切换到下一个节点，下次定时任务将继续执行本次操作
                if(!doSharding())
                {
                    // 本节点已完成
                    try
                    {
                        if (getNext() != null)
                        {
                            // Moves the stored node from the current one to the next handler's
                            // node. The in-memory taskEntity keeps the old node, and that is what
                            // the branches below test, so they act on the node that just
                            // completed.
                            ShardTaskRepository.get().setNextTaskNode(taskEntity.getId(), taskEntity.getTasknode(),
                                getNext().taskNodeEnum);
                            // 切换节点也是一个step的执行动作
                            mainProgress.setCurStepExecuted(false);
                            // 对当前表的扫描进行进度重置
                            mainProgress.setMovingShardingIndex(-1);
                            // Progress is saved with the step flag cleared and the scan index
                            // reset to -1, so the next node does not inherit this node's shard
                            // position.
                            mainProgress.store(false);

                            // 解锁成功之后立即更新配置为正常状态，整个分库分表任务才算完成
                            if (taskEntity.getTasknode() == ShardTaskNodeEnum.DATAMOVE)
                            {
                                // 收尾操作
                                if (taskEntity.getTasktype() == ShardTaskTypeEnum.SHARDENABLE)
                                {
                                    // 启用本配置，逻辑上数据已经迁移到新分表
                                    ShardConfigRepository.get().setConfigstatus(configuration.getConfigEntity().getId(),
                                        ShardConfigStatusEnum.ENABLING, ShardConfigStatusEnum.ENABLE);
                                }
                                else
                                {
                                    // Any task type other than SHARDENABLE that reaches the end of
                                    // the data move node is treated as a disable, moving the
                                    // config from DISANLING to DISABLE.
                                    ShardConfigRepository.get().setConfigstatus(configuration.getConfigEntity().getId(),
                                        ShardConfigStatusEnum.DISANLING, ShardConfigStatusEnum.DISABLE);
                                }

                                // 恢复表的读写
                                String rwMark = ShardingManager.get().notifyLimitTableRW(configuration.getRootDT().getAlias(), true);
                                // The mark returned by lifting the read/write limit is saved on
                                // the configuration, with the status that matches the one set just
                                // above for this task type.
                                if (taskEntity.getTasktype() == ShardTaskTypeEnum.SHARDENABLE)
                                    ShardConfigRepository.get().setConfigRWmark(configuration.getConfigEntity().getId(),
                                        rwMark, ShardConfigStatusEnum.ENABLE);
                                else
                                    ShardConfigRepository.get().setConfigRWmark(configuration.getConfigEntity().getId(),
                                        rwMark, ShardConfigStatusEnum.DISABLE);

                                // 通知重新加载分表配置
                                ShardingManager.get().notifyReloadShardingConfig(taskEntity.getEntitynumber());
                            }
                            else if (taskEntity.getTasknode() == ShardTaskNodeEnum.INDEXMOVE)
                            {
                                // 收尾操作
                                if (taskEntity.getTasktype() == ShardTaskTypeEnum.MOVEINDEX)
                                {
                                    // 启用本配置，逻辑上数据已经迁移到新索引表
                                    ShardFastIndexConfigRepository.get().setFastIndexConfigStatus(
                                        configuration.getShardFastIndexConfigEntity().getId(),
                                        ShardFastIndexStatusEnum.ENABLING, ShardFastIndexStatusEnum.CONFIGURABLE);
                                }

                                // 恢复表的读写
                                String rwMark = ShardingManager.get().notifyLimitTableRW(configuration.getRootDT().getAlias(), true);
                                // For index moves, the mark is saved while the sharding config is
                                // still MOVEINDEX, and only then is its status switched back to
                                // ENABLE; the index config then gets the same mark.
                                ShardConfigRepository.get().setConfigRWmark(configuration.getShardFastIndexConfigEntity().getConfigId(),
                                    rwMark, ShardConfigStatusEnum.MOVEINDEX);

                                // 分表配置状态恢复为启用
                                ShardConfigRepository.get().setConfigstatus(configuration.getShardFastIndexConfigEntity().getConfigId(),
                                    ShardConfigStatusEnum.MOVEINDEX, ShardConfigStatusEnum.ENABLE);
                                
                                // 更新索引配置
                                ShardFastIndexConfigRepository.get().setFastIndexConfigRWMark(
                                    configuration.getShardFastIndexConfigEntity().getId(), rwMark,
                                    ShardFastIndexStatusEnum.CONFIGURABLE);

                                // 通知重新加载分表配置
                                ShardingManager.get().notifyReloadShardingConfig(taskEntity.getEntitynumber());
                            }
                            else if (taskEntity.getTasknode() == ShardTaskNodeEnum.ARCHIVEMOVE)
                            {
                                // 收尾操作
                                if (taskEntity.getTasktype() == ShardTaskTypeEnum.SHARDARCHIVE)
                                {
                                    // 启用本配置，逻辑上数据已经迁移到归档表
                                    ShardArchiRepository.get().setShardArchiStatus(configuration.getArchiEntity().getId(),
                                        ShardArchiStatusEnum.ENABLING, ShardArchiStatusEnum.CONFIGURABLE);
                                }

                                // 恢复表的读写
                                String rwMark = ShardingManager.get().notifyLimitTableRW(configuration.getRootDT().getAlias(), true);
                                // Same sequence as the index branch: store the mark under
                                // ARCHIVEMOVE, return the sharding config to ENABLE, then copy the
                                // mark to the archive config.
                                ShardConfigRepository.get().setConfigRWmark(configuration.getArchiEntity().getConfigId(), rwMark,
                                    ShardConfigStatusEnum.ARCHIVEMOVE);

                                // 分表配置状态恢复为启用
                                ShardConfigRepository.get().setConfigstatus(configuration.getArchiEntity().getConfigId(),
                                    ShardConfigStatusEnum.ARCHIVEMOVE, ShardConfigStatusEnum.ENABLE);

                                // 更新归档配置
                                ShardArchiRepository.get().setShardArchiRWMark(configuration.getArchiEntity().getId(),
                                    rwMark,ShardArchiStatusEnum.CONFIGURABLE);

                                // 通知重新加载分表配置
                                ShardingManager.get().notifyReloadShardingConfig(taskEntity.getEntitynumber());
                            }
                        }
                        else
                            ShardTaskRepository.get().updateSuccess(taskEntity.getId());
        
                        // 发布一条节点执行完成的进度日志
                        ShardLogPublish.get().publishOperationLog(taskEntity.getId(), taskEntity.getEntitynumber(),
                            taskEntity.getTasknode() + BosRes.get("bos-xdb-manager", "ShardActionClusterTbLock_0",
                                "Task Node Execution Completed"),
                            mainProgress.getProgressType());
                    }
                    catch (Throwable e1)
                    {
                        // 更新任务日志错误提示信息
                        StringWriter sw = new StringWriter();
                        // The full stack trace is captured as text so it can go into both the
                        // error log and the published operation log.
                        e1.printStackTrace(new PrintWriter(sw));
                        // The target node shows as null when there is no next handler, meaning the
                        // failure came from marking the task successful or from publishing the
                        // completion log.
                        String error = MessageFormat.format("ShardTaskMovingHandler Setting next step to <{0}> error, taskId:{1}, entitynumber:{2}, errorinfo:{3}", getNext() != null ? getNext().taskNodeEnum : null, taskEntity.getId(), taskEntity.getEntitynumber(), sw.toString());
                        XDBManagerUtil.logError(error,e1);
                        
                        // 任务标记为失败
                        ShardTaskRepository.get().setNextTaskstatus(taskEntity.getId(), ShardTaskStatusEnum.EXECUTING,
                            ShardTaskStatusEnum.FAILED);
                        
                        // 错误信息也发布到操作日志
                        ShardLogPublish.get().publishOperationLog(taskEntity.getId(), taskEntity.getEntitynumber(),
                            error,"TASKSWITCHERROR");
                    }
                }
            }

            // Reached whether or not doSharding reported completion, but not if doSharding threw.
            // The node logged is the one loaded at the start, not the newly set next node.
            XDBManagerUtil.logInfo(MessageFormat.format(
                "ShardTaskMovingHandler doSharding end,entitynumber:{0}, taskId:{1}, taskNode:{2}", taskEntity.getEntitynumber(), taskEntity.getId(), taskEntity.getTasknode().getKey()));
        }

        // Each next handler reloads the task, so a node completed above is picked up at once by
        // its successor. An exception from doSharding skips this recursion and propagates to the
        // caller.
        if (getNext() != null)
            // 递归执行下一个节点
            getNext().sharding();
        
    }

    /**
     * 重载任务实体，其他线程可能会更新了进度
     */
    protected void flushTaskEntity() {
        // 重新加载任务实体
        taskEntity = ShardTaskRepository.get().loadTask(taskEntity.getId());
        // 任务进度是重新装载的
        mainProgress = MainProgress.of(taskEntity.getId(),
            taskEntity.getEntitynumber(), taskEntity.getProgresssign());
        // 集群锁表节点且已有进度时，算作新的轮次
        if (taskNodeEnum == ShardTaskNodeEnum.CLUSTERTBLOCK && taskEntity.getProgresssign() != null && taskEntity.getProgresssign().trim().length() > 0)
        {
            // 递增轮次并保存
            mainProgress.incRunRound();
            // A non-blank progress sign on the cluster table lock node means an earlier attempt
            // already ran. Each reload at this node therefore counts as a new round, and the
            // increment is saved immediately.
            mainProgress.store(false);
        }

        // 任务类型
        mainProgress.setProgressType(getProgressType());
    }

    /**
     * 各任务节点的执行过程，本节点完成时做收尾动作并设置下一个任务节点
     * 
     * @return true 表示本节点尚未完成，等待下次调用；false 表示本节点已完成
     * @throws Exception 出现不可恢复的异常
     */
    public abstract boolean doSharding() throws Exception;

    /**
     * 获取进度的类型
     * 
     * @return 返回个字符串，暗示任务类型跟任务阶段
     */
    protected String getProgressType()
    {
        // Joins the string forms of the in-memory type and node with '#', so type T at node N
        // gives "T#N".
        return taskEntity.getTasktype() + "#" + taskEntity.getTasknode();
    }

}
