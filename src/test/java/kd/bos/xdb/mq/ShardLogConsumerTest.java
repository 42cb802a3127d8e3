/*
 * Covers the operation-log path. A log published for a task arrives on the queue, the subscribed
 * consumer writes it to t_cbs_shard_log, and the row is polled until it shows up. A body that is
 * not JSON is handed to the acker's discard alone.
 */
package kd.bos.xdb.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessageAcker;

/** The operation log: published through the MQ, written by the consumer; a non-JSON body is discarded. */
public class ShardLogConsumerTest {

	/**
	 * The queue that the consumer is subscribed to and that the publisher posts to.
	 */
	private static final String QUEUE = "kd.bos.xdb.mq.XdbTaskMovingLog";

	/**
	 * Joins entity number, progress type and log text with '|' so one string can be checked for
	 * all three columns.
	 */
	private static List<String> logs(long taskId) {
		return DB.query(DBRoute.base, "select fentitynumber, fprogresstype, foperationlog from t_cbs_shard_log where ftaskid = ?",
				new Object[] { taskId }, rs -> {
					List<String> ret = new ArrayList<>();
					while (rs.next()) {
						ret.add(rs.getString(1) + '|' + rs.getString(2) + '|' + rs.getString(3));
					}
					return ret;
				});
	}

	@Test
	public void publishedLogReachesTheTableThroughTheConsumer() throws Exception {
		MQFactory.subscribe(QUEUE, new ShardLogConsumer());
		long taskId = DB.genGlobalLongId();
		ShardLogPublish.get().publishOperationLog(taskId, "log_entity", "Execute Node: datamove", "DataMove");
		List<String> rows = logs(taskId);
		// The consumer writes asynchronously, so the table is re-read every 50 ms for up to 10
		// seconds before asserting.
		for (long end = System.currentTimeMillis() + 10000; rows.isEmpty() && System.currentTimeMillis() < end; rows = logs(taskId)) {
			Thread.sleep(50);
		}
		assertEquals(1, rows.size());
		// The stored text carries a bracketed prefix ahead of the published message, so only its
		// start and end are fixed.
		assertTrue(rows.get(0), rows.get(0).startsWith("log_entity|DataMove|["));
		assertTrue(rows.get(0), rows.get(0).endsWith("] Execute Node: datamove"));
	}

	@Test
	public void bodyThatIsNotJsonIsDiscardedNotRetried() {
		final List<String> calls = new ArrayList<>();
		MessageAcker acker = new MessageAcker() {
			public void ack(String messageId) {
				calls.add("ack " + messageId);
			}

			public void deny(String messageId) {
				calls.add("deny " + messageId);
			}

			public void discard(String messageId) {
				calls.add("discard " + messageId);
			}
		};
		// Only discard is recorded, never ack or deny, so a malformed body is dropped instead of
		// being redelivered.
		new ShardLogConsumer().onMessage("Execute Node: not json", "m1", false, acker);
		assertEquals("[discard m1]", calls.toString());
	}
}
