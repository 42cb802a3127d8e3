// Stand-in for the XDB engine's external-transaction scope: statements auto-commit, so the scope only marks.
package kd.bos.xdb;

public final class XDBExternal implements AutoCloseable {

	private static final ThreadLocal<XDBExternal> current = new ThreadLocal<>();

	private final String name;
	private final boolean requiresNew;
	private final XDBExternal previous;

	private XDBExternal(String name, boolean requiresNew) {
		this.name = name;
		this.requiresNew = requiresNew;
		this.previous = current.get();
		current.set(this);
	}

	public static XDBExternal notSupportedAlways(String name) {
		return new XDBExternal(name, false);
	}

	public static XDBExternal requiresNew(String name) {
		return new XDBExternal(name, true);
	}

	@Override
	public void close() {
		if (current.get() == this) {
			if (previous == null) {
				current.remove();
			} else {
				current.set(previous);
			}
		}
	}

	@Override
	public String toString() {
		return (requiresNew ? "requiresNew:" : "notSupportedAlways:") + name;
	}
}
