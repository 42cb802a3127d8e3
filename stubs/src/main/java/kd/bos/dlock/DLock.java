// Stand-in for the platform's distributed lock: a named lock of this process that any thread may release.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class DLock {

	private static final Map<String, Semaphore> locks = new ConcurrentHashMap<String, Semaphore>();

	private final Semaphore semaphore;
	/** Whether this handle holds the lock (so unlock releases at most what it took). */
	private final AtomicBoolean held = new AtomicBoolean();

	private DLock(String key) {
		this.semaphore = locks.computeIfAbsent(key, k -> new Semaphore(1));
	}

	public static DLock create(String key) {
		return new DLock(key);
	}

	public boolean tryLock() {
		if (semaphore.tryAcquire()) {
			held.set(true);
			return true;
		}
		return false;
	}

	public boolean tryLock(long timeoutMillis) {
		try {
			if (semaphore.tryAcquire(timeoutMillis, TimeUnit.MILLISECONDS)) {
				held.set(true);
				return true;
			}
			return false;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	/** Releases the lock if this handle holds it; callable from any thread. */
	public void unlock() {
		if (held.compareAndSet(true, false)) {
			semaphore.release();
		}
	}
}
