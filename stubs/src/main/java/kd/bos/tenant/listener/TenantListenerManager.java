// Stand-in for the platform's registry of tenant listeners (no tenant changes happen in this process).
package kd.bos.tenant.listener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TenantListenerManager {

	private static final List<TenantListener> listeners = new CopyOnWriteArrayList<TenantListener>();

	public static void addTenantListener(TenantListener listener) {
		listeners.add(listener);
	}
}
