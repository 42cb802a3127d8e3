/*
 * Runs one task container as a Runnable, logging begin and end messages around it that carry the
 * task's entity number and id. The container is started inside a try block. Any Throwable is
 * caught there, so the end message is still logged after a failure. On failure, the stack trace
 * goes both to the error log and to a published operation log tagged "MOVINGHANDLER".
 */
package kd.bos.xdb.task;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;

import kd.bos.xdb.XDBLogable;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.mq.ShardLogPublish;

public class TaskContainerRunner implements Runnable, XDBLogable {

    private final TaskContainer taskContainer;
    private final ShardTaskEntity taskEntity;

    public TaskContainerRunner(TaskContainer taskContainer, ShardTaskEntity taskEntity) {
        super();
        this.taskContainer = taskContainer;
        this.taskEntity = taskEntity;
    }

    @Override
    public void run() {
        XDBManagerUtil.logInfo(
            MessageFormat.format("ShardTaskMovingHandler TaskContainerRunner begin,entitynumber:{0}, taskId:{1}",
                taskEntity.getEntitynumber(), taskEntity.getId()));
        try {
            // The current thread is renamed inside the try, so a failure while renaming is
            // reported the same way as a failure in the container.
            Thread.currentThread().setName("XDBMANAGER-TaskContainerRunner-" + taskEntity.getEntitynumber());
            taskContainer.start();
        } catch (Throwable e) {
            // The stack trace is rendered to text so that it can be embedded in the message that
            // is published.
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String error = MessageFormat.format(
                "ShardTaskMovingHandler TaskContainerRunner error, taskId:{0}, entitynumber:{1}, errorinfo:{2}",
                taskEntity.getId(), taskEntity.getEntitynumber(), sw.toString());
            XDBManagerUtil.logError(error, e);
            ShardLogPublish.get().publishOperationLog(taskEntity.getId(), taskEntity.getEntitynumber(), error, "MOVINGHANDLER");
        }
        XDBManagerUtil.logInfo(
            MessageFormat.format("ShardTaskMovingHandler TaskContainerRunner end,entitynumber:{0}, taskId:{1}",
                taskEntity.getEntitynumber(), taskEntity.getId()));
    }
}
