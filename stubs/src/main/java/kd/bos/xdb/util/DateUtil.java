// Stand-in for the XDB engine's date helper.
package kd.bos.xdb.util;

import java.text.SimpleDateFormat;

public final class DateUtil {

	/** A new formatter each call, so it is never shared between threads. */
	public static SimpleDateFormat getDateFormat(String pattern) {
		return new SimpleDateFormat(pattern);
	}
}
