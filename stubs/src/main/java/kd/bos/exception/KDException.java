// Stand-in for the platform's business exception: an error code plus arguments (a Throwable argument is the cause).
package kd.bos.exception;

import kd.bos.bundle.BosRes;

public class KDException extends RuntimeException {

	public KDException(ErrorCode errorCode, Object... args) {
		super(message(errorCode, args), cause(args));
	}

	private static Throwable cause(Object[] args) {
		if (args != null) {
			for (Object a : args) {
				if (a instanceof Throwable) {
					return (Throwable) a;
				}
			}
		}
		return null;
	}

	private static String message(ErrorCode code, Object[] args) {
		Object[] texts = args == null ? new Object[0] : args.clone();
		for (int i = 0; i < texts.length; i++) {
			if (texts[i] instanceof Throwable) {
				Throwable t = (Throwable) texts[i];
				texts[i] = t.getMessage() != null ? t.getMessage() : t.toString();
			}
		}
		String text = BosRes.format(code == null ? "{0}" : code.getMessage(), texts);
		return code == null ? text : code.getCode() + ": " + text;
	}
}
