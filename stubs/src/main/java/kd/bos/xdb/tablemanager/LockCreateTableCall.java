// Stand-in for the XDB engine's create-table lock: runs the action under a named in-process lock.
package kd.bos.xdb.tablemanager;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public final class LockCreateTableCall {

	private static final ConcurrentHashMap<String, ReentrantLock> locks = new ConcurrentHashMap<>();

	public static void lockAndCall(String key, Runnable action) {
		ReentrantLock lock = locks.computeIfAbsent(key.toLowerCase(), k -> new ReentrantLock());
		lock.lock();
		try {
			action.run();
		} finally {
			lock.unlock();
		}
	}
}
