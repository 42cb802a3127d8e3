// Stand-in for the XDB engine's unchecked exception.
package kd.bos.xdb.exception;

public class XDBException extends RuntimeException {

	public XDBException(String message) {
		super(message);
	}

	public XDBException(String message, Throwable cause) {
		super(message, cause);
	}
}
