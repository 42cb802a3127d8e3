// Stand-in for the platform's transaction scope handle; statements auto-commit, the handle only marks its scope.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

	private final String propagation;
	private final String tag;
	private final TXHandle outer;
	private boolean closed;

	TXHandle(String propagation, String tag, TXHandle outer) {
		this.propagation = propagation;
		this.tag = tag;
		this.outer = outer;
	}

	@Override
	public String toString() {
		return tag == null ? propagation : propagation + ":" + tag;
	}

	@Override
	public void close() {
		if (!closed) {
			closed = true;
			TX.restore(this, outer);
		}
	}
}
