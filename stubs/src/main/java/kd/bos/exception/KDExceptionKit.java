// Stand-in for the platform's exception helper.
package kd.bos.exception;

public final class KDExceptionKit {

	/** e itself when unchecked, else e wrapped in a RuntimeException. */
	public static RuntimeException wrapRuntimeException(Throwable e) {
		if (e instanceof RuntimeException) {
			return (RuntimeException) e;
		}
		if (e instanceof Error) {
			throw (Error) e;
		}
		return new RuntimeException(e.getMessage(), e);
	}
}
