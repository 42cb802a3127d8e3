// Stand-in for the platform's id service: the same time-based ids as ID.
package kd.bos.id;

public class IDService {

	private static final IDService instance = new IDService();

	public static IDService get() {
		return instance;
	}

	public long genLongId() {
		return ID.genLongId();
	}
}
