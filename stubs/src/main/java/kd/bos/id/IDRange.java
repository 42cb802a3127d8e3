// Stand-in for the platform's id range (both ends included).
package kd.bos.id;

public class IDRange {

	private final long minId;
	private final long maxId;

	public IDRange(long minId, long maxId) {
		this.minId = minId;
		this.maxId = maxId;
	}

	public long getMinId() {
		return minId;
	}

	@Override
	public String toString() {
		return "[" + minId + ", " + maxId + "]";
	}
}
