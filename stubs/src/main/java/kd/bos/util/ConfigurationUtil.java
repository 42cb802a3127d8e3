// Stand-in for the platform's dynamic configuration: values are System properties, with the caller's default.
package kd.bos.util;

import java.util.function.Consumer;
import java.util.function.Function;

public final class ConfigurationUtil {

	/** Delivers the current value (System property, else the default) to the observer at once. */
	private static <T> void observe(String key, T defaultValue, Function<String, T> parse, Consumer<T> onValue) {
		String text = System.getProperty(key);
		T value = defaultValue;
		if (text != null && !text.trim().isEmpty()) {
			value = parse.apply(text.trim());
		}
		onValue.accept(value);
	}

	public static void observeBoolean(String key, boolean defaultValue, Consumer<Boolean> onValue) {
		observe(key, defaultValue, Boolean::valueOf, onValue);
	}

	public static void observeLong(String key, long defaultValue, Consumer<Long> onValue) {
		observe(key, defaultValue, Long::valueOf, onValue);
	}

	public static void observeInteger(String key, int defaultValue, Consumer<Integer> onValue) {
		observe(key, defaultValue, Integer::valueOf, onValue);
	}

	public static void observeString(String key, String defaultValue, Consumer<String> onValue) {
		String value = System.getProperty(key);
		onValue.accept(value == null ? defaultValue : value);
	}
}
