// Stand-in for the platform's DTS exclusion scope; there is no data-sync replication here, so it only opens and closes.
package kd.bos.orm.datasync;

public class DtsExcludeSyncContext implements AutoCloseable {

	private DtsExcludeSyncContext() {
	}

	public static DtsExcludeSyncContext create() {
		return new DtsExcludeSyncContext();
	}

	@Override
	public void close() {
	}
}
