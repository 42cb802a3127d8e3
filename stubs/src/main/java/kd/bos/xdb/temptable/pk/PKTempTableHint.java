// Stand-in for the XDB engine's hint that keeps large IN lists from becoming PK temp-table joins.
package kd.bos.xdb.temptable.pk;

public final class PKTempTableHint implements AutoCloseable {

	private static final ThreadLocal<Integer> depth = ThreadLocal.withInitial(() -> 0);

	private PKTempTableHint() {
		depth.set(depth.get() + 1);
	}

	public static PKTempTableHint skip() {
		return new PKTempTableHint();
	}

	@Override
	public void close() {
		depth.set(Math.max(0, depth.get() - 1));
	}
}
