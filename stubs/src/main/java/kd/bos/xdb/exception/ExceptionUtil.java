// Stand-in for the XDB engine's exception helper: every method returns an unchecked exception to throw.
package kd.bos.xdb.exception;

public final class ExceptionUtil {

	public static RuntimeException wrap(Throwable t) {
		if (t instanceof RuntimeException) {
			return (RuntimeException) t;
		}
		if (t instanceof InterruptedException) {
			Thread.currentThread().interrupt();
		}
		return new XDBException(String.valueOf(t), t);
	}

	public static RuntimeException wrap(String message) {
		return new XDBException(message);
	}

	public static RuntimeException asRuntimeException(Throwable t) {
		return wrap(t);
	}

	public static RuntimeException asRuntimeException(String message, Throwable cause) {
		return new XDBException(message, cause);
	}
}
