/*
 * Builds a timestamped, length-capped log line for a shard migration task and publishes it as a
 * JSON OperationLogBody, the type ShardLogConsumer reads, to a "bos" queue. All errors are logged
 * and swallowed, so callers never receive an exception from publishing.
 */
package kd.bos.xdb.mq;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.id.IDUtil;
import kd.bos.xdb.service.ShardTaskConfig;
import kd.bos.xdb.util.DateUtil;

/**
 * 分表迁移日志的生产
 *
 */
public class ShardLogPublish {
    private static final Log logger = LogFactory.getLog(ShardLogConsumer.class);

    /**
     * Shared instance; the class keeps no per-call state.
     */
    public static final ShardLogPublish instance = new ShardLogPublish();

    public static  ShardLogPublish get(){
        return instance;
    }

    public void publishOperationLog(long taskId, String entityName, String log, String progresstype)  {
        try {
            // A null progress type becomes an empty string so neither the log text nor the message
            // body carries null.
            if (null == progresstype) {
                progresstype = "";
            }

            SimpleDateFormat sdf = DateUtil.getDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            // The prefix "[yyyy-MM-dd HH:mm:ss.SSS] " adds 26 characters to every message.
            log = "[" + sdf.format(new Date()) + "] " + log;

            //生成日志 ID
            long id = IDUtil.id();

            // The cap is applied after the prefix, so the prefix counts toward it: a
            // 2000-character message keeps 1333 - 26 = 1307 of its own characters.
            int maxLength = 1333;
            if (log.length() > maxLength) {
                log = log.substring(0, maxLength);
            }

            if (logger.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()) {
                XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler ShardLogPublish  entitynumber:{0}, taskId:{1}, progresstype:{2}, log:{3}", entityName, taskId, progresstype, log));
            }

            //发送到MQ
            MessagePublisher pub = MQFactory.get().createSimplePublisher("bos", "kd.bos.xdb.mq.XdbTaskMovingLog");
            // Serialization or publish failures are logged here and the finally block still closes
            // the publisher; the outer catch covers failures before the publisher exists, such as
            // creating it.
            try {
                OperationLogBody logBody = new OperationLogBody(id, taskId, entityName, log, progresstype, new Date());

                final ObjectMapper objectMapper = new ObjectMapper();
                String message = objectMapper.writeValueAsString(logBody);
                pub.publish(message);
            } catch (Throwable e) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String error = MessageFormat.format("ShardTaskMovingHandler ShardLogPublish publishOperationLog error inner, entitynumber:{0}, taskId:{1}, errorinfo:{2}", entityName, taskId, sw.toString());
                XDBManagerUtil.logError(error, e);
            } finally {
                pub.close();
            }
        }catch (Throwable e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String error = MessageFormat.format("ShardTaskMovingHandler ShardLogPublish publishOperationLog error outter, entitynumber:{0}, taskId:{1}, errorinfo:{2}", entityName, taskId, sw.toString());
            XDBManagerUtil.logError(error, e);
        }
    }
}
