// Stand-in for the platform's MQ consumer, subscribed to a queue (MQFactory.subscribe).
package kd.bos.mq;

public interface MessageConsumer {

	void onMessage(Object body, String messageId, boolean resend, MessageAcker acker);
}
