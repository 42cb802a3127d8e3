// Stand-in for the platform's MQ acknowledgement of one delivered message.
package kd.bos.mq;

public interface MessageAcker {

	/** Processed: the message is done. */
	void ack(String messageId);

	/** Rejected: the message is delivered again later (a few times at most). */
	void deny(String messageId);

	/** Dropped for good. */
	void discard(String messageId);
}
