// Stand-in for the XDB engine's distributed lock helper: a named lock inside this one process.
package kd.bos.xdb.dlock;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public final class DLock {

	private static final ConcurrentHashMap<String, ReentrantLock> locks = new ConcurrentHashMap<>();

	public static <T> T lock(String key, Callable<T> body) throws Exception {
		ReentrantLock lock = locks.computeIfAbsent(key, k -> new ReentrantLock());
		lock.lock();
		try {
			return body.call();
		} finally {
			lock.unlock();
		}
	}
}
