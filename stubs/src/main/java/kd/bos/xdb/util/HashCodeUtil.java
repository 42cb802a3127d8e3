// Stand-in for the XDB engine's hash of one sharding value (the hash-mod strategies use the same function).
package kd.bos.xdb.util;

import java.math.BigDecimal;
import java.math.BigInteger;

public final class HashCodeUtil {

	/**
	 * A non-negative hash: integral numbers hash by their long value (so 5 and 5L agree),
	 * everything else by its string form.
	 */
	public static int getHashCodeSingle(Object value) {
		if (value == null) {
			return 0;
		}
		int h;
		if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte
				|| value instanceof BigInteger) {
			h = Long.hashCode(((Number) value).longValue());
		} else if (value instanceof BigDecimal && ((BigDecimal) value).stripTrailingZeros().scale() <= 0) {
			h = Long.hashCode(((BigDecimal) value).longValue());
		} else {
			h = value.toString().hashCode();
		}
		return h & Integer.MAX_VALUE;
	}
}
