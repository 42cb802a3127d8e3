// Stand-in for the platform's transaction scopes: statements auto-commit, so a scope is only marked on the thread.
package kd.bos.db.tx;

public class TX {

	private static final ThreadLocal<TXHandle> current = new ThreadLocal<>();

	public static TXHandle requiresNew() {
		return open("requiresNew", null);
	}

	public static TXHandle notSupported() {
		return open("notSupported", null);
	}

	public static TXHandle notSupported(String tag) {
		return open("notSupported", tag);
	}

	private static TXHandle open(String propagation, String tag) {
		TXHandle h = new TXHandle(propagation, tag, current.get());
		current.set(h);
		return h;
	}

	static void restore(TXHandle closing, TXHandle outer) {
		if (current.get() == closing) {
			if (outer == null) {
				current.remove();
			} else {
				current.set(outer);
			}
		}
	}
}
