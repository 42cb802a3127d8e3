// Stand-in for the XDB engine's extension context: the DB route key bound to the current thread.
package kd.bos.xdb.ext;

public final class ExtContext {

	private static final ThreadLocal<ExtContext> current = new ThreadLocal<>();

	private final String dbRoute;

	public ExtContext(String routeKey) {
		this.dbRoute = routeKey;
	}

	public static ExtContext get() {
		return current.get();
	}

	public static void set(ExtContext c) {
		if (c == null) {
			current.remove();
		} else {
			current.set(c);
		}
	}

	public String getDBRoute() {
		return dbRoute;
	}

	/** The route of the current context; fails when none is set. */
	public static String currentRoute() {
		ExtContext c = current.get();
		if (c == null) {
			throw new IllegalStateException("No ExtContext on this thread: use DB.__setupExtContextForUsingXdbTableManager");
		}
		return c.getDBRoute();
	}
}
