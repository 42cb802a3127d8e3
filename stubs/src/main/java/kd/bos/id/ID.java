// Stand-in for the platform's id generator: time-based long ids, (millis - epoch) << 22 | sequence.
package kd.bos.id;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

public final class ID {

	/** 2010-01-01T00:00:00Z. */
	static final long EPOCH = 1262304000000L;
	static final int SEQUENCE_BITS = 22;

	private static final AtomicLong last = new AtomicLong();

	/** A new id, unique in this process and increasing; its high bits hold the creation time. */
	public static long genLongId() {
		long base = (System.currentTimeMillis() - EPOCH) << SEQUENCE_BITS;
		while (true) {
			long prev = last.get();
			long next = Math.max(prev + 1, base);
			if (last.compareAndSet(prev, next)) {
				return next;
			}
		}
	}

	/** The time at which genLongId made id. */
	public static Date getCreateTime(long id) {
		return new Date((id >> SEQUENCE_BITS) + EPOCH);
	}

	/** The ids genLongId makes on the (local) calendar day of day: [min, max]. */
	public static IDRange getIDRangeOfDay(Date day) {
		Calendar c = Calendar.getInstance();
		c.setTime(day);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long start = c.getTimeInMillis();
		c.add(Calendar.DATE, 1);
		long end = c.getTimeInMillis();
		return new IDRange(toId(start), toId(end) - 1);
	}

	private static long toId(long millis) {
		return (millis - EPOCH) << SEQUENCE_BITS;
	}
}
