// Stand-in for the platform's ZooKeeper value watch: fired values reach the key's observers in this process.
package kd.bos.db.sharding;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationChangeListener;

public class ZKWatchValueNotifier {

	protected static final Log log = LogFactory.getLog(ZKWatchValueNotifier.class);

	private static final Map<String, List<ConfigurationChangeListener>> observers = new ConcurrentHashMap<String, List<ConfigurationChangeListener>>();
	private static final Map<String, Object> fireLocks = new ConcurrentHashMap<String, Object>();

	public static void observeChange(String watchKey, ConfigurationChangeListener listener) {
		observers.computeIfAbsent(watchKey, k -> new CopyOnWriteArrayList<ConfigurationChangeListener>()).add(listener);
	}

	/** Publishes value under watchKey (one at a time per lockKey): each observer's onChange(watchKey, value). */
	public static void fireLimit(String lockKey, String watchKey, String value) {
		Object lock = fireLocks.computeIfAbsent(lockKey, k -> new Object());
		synchronized (lock) {
			List<ConfigurationChangeListener> list = observers.get(watchKey);
			if (list == null) {
				return;
			}
			for (ConfigurationChangeListener l : list) {
				try {
					l.onChange(watchKey, value);
				} catch (Throwable t) {
					log.error("observer of " + watchKey + " failed on value " + value, t);
				}
			}
		}
	}
}
