// Stand-in for the platform's listener of a watched configuration key.
package kd.bos.util;

public interface ConfigurationChangeListener {

	void onChange(Object key, Object newValue);
}
