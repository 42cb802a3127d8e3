/*
 * Consumes shard migration operation log messages: the JSON body is read into an OperationLogBody,
 * stored through ShardLogRepository, then acknowledged. Any failure is caught, the message is
 * discarded or denied depending on the error type, and the error is logged with its stack trace.
 */
package kd.bos.xdb.mq;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.repository.ShardLogRepository;
import kd.bos.xdb.service.ShardTaskConfig;

/**
 * 分表迁移日志的消费
 *
 */
public class ShardLogConsumer implements MessageConsumer {
    private static final Log logger = LogFactory.getLog(ShardLogConsumer.class);

    /**
     * 分表迁移日志的消费
     * 
     * @param body JSON 格式的 OperationLogBody 字符串
     * @param messageId MQ消息的 ID
     * @param resend 是否是重发
     * @param acker ack/discard/deny 确认接口
     */
    @Override
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
        try {
            String bodyText = (String)body;
            // The body is logged when info logging is on or when the moving-log switch in
            // ShardTaskConfig is on, so the switch forces logging even below info level.
            if (logger.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()) {
                XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler ShardLogConsumer body:{0}", bodyText));
            }

            final ObjectMapper objectMapper = new ObjectMapper();
            OperationLogBody logBody = objectMapper.readValue(bodyText, OperationLogBody.class);

            // Ack is sent only after this insert returns, so a failed insert never reaches ack.
            ShardLogRepository.get().insertOperationLog(logBody);

            // 处理完成设置 ack
            acker.ack(messageId);
        } catch (Throwable e) {
            // Only IOException, which includes Jackson parse and mapping errors from readValue,
            // leads to discard; any other failure, such as an insert error, is denied.
            boolean discard = (e instanceof IOException);
            if (discard) {
                acker.discard(messageId);
            } else {
                acker.deny(messageId);
            }

            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String error = MessageFormat.format("ShardTaskMovingHandler ShardLogConsumer onMessage error, messageId:{0}, discard:{1}, errorinfo:{2}", messageId, discard, sw.toString());
            XDBManagerUtil.logError(error, e);

        }
    }
}
