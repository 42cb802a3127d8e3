package kd.bos.xdb.task.service;

/**
 * 分库分表的每个步骤是一个单独的工作单元，由一个类来实现该功能
 */
public interface IWork
{
    /**
     * 做分表工作，每一步执行器实例内部处理异常，抛出到外面的异常代表不可恢复的异常，需要人为介入的
     * 逻辑，返回值代表本步骤是否完成，如果未完成，需要等待下一次调用，如果已经完成，则可以在配置更新的情况下调用下一步
     * @return true/false 代表工作是否已经完成
     * @throws Exception 出现不可恢复的异常
     */
    public boolean doWork() throws Exception;
}
