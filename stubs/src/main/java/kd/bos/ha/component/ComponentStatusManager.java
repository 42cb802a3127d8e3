// Stand-in for the platform's HA component monitor: healthy unless System property ha.exception.<component>=true.
package kd.bos.ha.component;

public final class ComponentStatusManager {

	public static boolean isException(String componentKey) {
		return Boolean.getBoolean("ha.exception." + componentKey);
	}
}
