// Stand-in for the platform's error-code constants.
package kd.bos.exception;

public final class BosErrorCode {

	/** Generic BOS error; the message is the first argument. */
	public static final ErrorCode bOS = new ErrorCode("bos", "{0}");
}
