// Stand-in for the platform's operation context: the app a piece of work runs for, bound to the thread.
package kd.bos.context;

public class OperationContext {

	private static final ThreadLocal<OperationContext> current = new ThreadLocal<OperationContext>();

	private String appId;

	/** The context of this thread, or null. */
	public static OperationContext get() {
		return current.get();
	}

	/** Binds oc to this thread (null clears). */
	public static void set(OperationContext oc) {
		current.set(oc);
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}
}
