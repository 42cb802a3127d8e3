/*
 * Declares sharding(), the one call a task type exposes to run its steps; any failure is thrown to
 * the caller.
 */
package kd.bos.xdb.task.service;

/**
 * 每个类型的任务都有一系列的任务步骤，业务逻辑是面向任务类型的，根据任务节点（TaskNode）来推进任务的状态，并更新任务进度，达到分步骤的任务执行
 */
public interface IShardingTask
{
    public void sharding() throws Exception;
}
