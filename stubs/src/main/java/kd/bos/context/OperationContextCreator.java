// Stand-in for the platform's helper that makes sure the thread has an operation context.
package kd.bos.context;

public final class OperationContextCreator {

	/** The thread's operation context; when there is none, binds a new one for app "bos". */
	public static OperationContext getOrCreateForBos() {
		OperationContext oc = OperationContext.get();
		if (oc == null) {
			oc = new OperationContext();
			oc.setAppId("bos");
			OperationContext.set(oc);
		}
		return oc;
	}
}
