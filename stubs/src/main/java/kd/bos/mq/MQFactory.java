// Stand-in for the platform's message queue: in-process queues delivered on pool threads, with ack/deny/discard.
package kd.bos.mq;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Each message is delivered on a pool thread to the consumer subscribed to its queue, under the publisher's
 * request context. A deny (or an exception of the consumer) delivers it again after a short delay, at most
 * MAX_REDELIVERIES times; discard drops it. Without a subscriber a message is logged and dropped.
 */
public class MQFactory {

	private static final Log log = LogFactory.getLog(MQFactory.class);

	static final int MAX_REDELIVERIES = 3;
	static final long REDELIVERY_DELAY_MILLIS = 500;

	private static final MQFactory instance = new MQFactory();
	private static final Map<String, MessageConsumer> consumers = new ConcurrentHashMap<String, MessageConsumer>();
	private static final ScheduledExecutorService executor;

	static {
		final AtomicInteger n = new AtomicInteger();
		executor = new ScheduledThreadPoolExecutor(2, r -> {
			Thread t = new Thread(r, "xdb-mq-" + n.incrementAndGet());
			t.setDaemon(true);
			return t;
		});
	}

	public static MQFactory get() {
		return instance;
	}

	/** Subscribes consumer to queue (replacing an earlier consumer of that queue). */
	public static void subscribe(String queue, MessageConsumer consumer) {
		consumers.put(queue, consumer);
	}

	public MessagePublisher createSimplePublisher(final String region, final String queue) {
		return new MessagePublisher() {
			public void publish(Object message) {
				String id = String.valueOf(ID.genLongId());
				if (consumers.get(queue) == null) {
					log.warn("no consumer subscribed to queue " + region + '/' + queue + ", message " + id + " dropped");
					return;
				}
				schedule(new Delivery(queue, id, message, RequestContext.get().copy()), 0);
			}

			public void close() {
			}
		};
	}

	private static void schedule(Delivery d, long delayMillis) {
		executor.schedule(d, delayMillis, TimeUnit.MILLISECONDS);
	}

	private static final class Delivery implements Runnable, MessageAcker {
		private final String queue;
		private final String id;
		private final Object body;
		private final RequestContext rc;
		private int attempt;
		private volatile String outcome;

		Delivery(String queue, String id, Object body, RequestContext rc) {
			this.queue = queue;
			this.id = id;
			this.body = body;
			this.rc = rc;
		}

		public void run() {
			MessageConsumer consumer = consumers.get(queue);
			if (consumer == null) {
				log.warn("no consumer subscribed to queue " + queue + ", message " + id + " dropped");
				return;
			}
			outcome = null;
			RequestContext prev = RequestContext.get();
			RequestContext.set(rc);
			try {
				consumer.onMessage(body, id, attempt > 0, this);
			} catch (Throwable t) {
				log.error("consumer of queue " + queue + " failed on message " + id, t);
				outcome = "deny";
			} finally {
				RequestContext.set(prev);
			}
			if ("deny".equals(outcome)) {
				if (attempt < MAX_REDELIVERIES) {
					attempt++;
					schedule(this, REDELIVERY_DELAY_MILLIS);
				} else {
					log.warn("message " + id + " of queue " + queue + " denied " + (attempt + 1) + " times, dropped");
				}
			}
		}

		public void ack(String messageId) {
			outcome = "ack";
		}

		public void deny(String messageId) {
			outcome = "deny";
		}

		public void discard(String messageId) {
			outcome = "discard";
			log.warn("message " + messageId + " of queue " + queue + " discarded");
		}
	}
}
