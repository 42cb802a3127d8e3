// Stand-in for the XDB engine's id helper: the platform's time-based long id.
package kd.bos.xdb.id;

import kd.bos.id.ID;

public final class IDUtil {

	public static long id() {
		return ID.genLongId();
	}
}
