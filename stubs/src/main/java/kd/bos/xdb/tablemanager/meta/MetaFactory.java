// Stand-in for the XDB engine's metadata factory.
package kd.bos.xdb.tablemanager.meta;

public final class MetaFactory {

	private static final TableMeta meta = new TableMeta();

	/** Metadata on the current ExtContext route (methods with a route argument use that route). */
	public static TableMeta getMeta() {
		return meta;
	}
}
