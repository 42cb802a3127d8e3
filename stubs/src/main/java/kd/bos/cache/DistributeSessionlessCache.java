// Stand-in for the platform's distributed (redis-like) cache: string values and counters with a time to live.
package kd.bos.cache;

import java.util.concurrent.TimeUnit;

public interface DistributeSessionlessCache {

	/** Stores value under key, expiring after timeoutSeconds (<= 0: no expiry). */
	void put(String key, String value, int timeoutSeconds);

	/** The stored value, or null when absent or expired. */
	Object get(String key);

	void remove(String key);

	/** Adds 1 to the counter under key (absent = 0), resets its expiry, and returns the new count. */
	long inc(String key, int timeout, TimeUnit unit);
}
