// Stand-in for the platform's logger interface: see LogFactory (writes to standard output).
package kd.bos.logging;

public interface Log {

	boolean isInfoEnabled();

	void info(String msg);

	void warn(String msg);

	void warn(String msg, Throwable t);

	void error(String msg, Throwable t);

	/** Message plus detail values (e.g. error(text, e.getMessage())). */
	void error(String msg, Object... args);
}
