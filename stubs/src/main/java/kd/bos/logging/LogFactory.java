// Stand-in for the platform's log factory: loggers that print time, level and name to standard output.
package kd.bos.logging;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public final class LogFactory {

	private static final String[] LEVELS = { "DEBUG", "INFO", "WARN", "ERROR" };

	/** Lowest level printed, from system property xdb.log.level (default INFO). */
	private static int threshold() {
		int i = Arrays.asList(LEVELS).indexOf(System.getProperty("xdb.log.level", "INFO").toUpperCase());
		return i < 0 ? 1 : i;
	}

	public static Log getLog(Class<?> cls) {
		return new StdoutLog(cls.getName());
	}

	public static Log getLog(String name) {
		return new StdoutLog(name);
	}

	private static final class StdoutLog implements Log {
		private final String name;

		StdoutLog(String name) {
			this.name = name;
		}

		private void write(int level, String msg, Throwable t) {
			if (level < threshold()) {
				return;
			}
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
			synchronized (System.out) {
				System.out.println(time + ' ' + LEVELS[level] + " [" + Thread.currentThread().getName() + "] " + name
						+ " - " + msg);
				if (t != null) {
					t.printStackTrace(System.out);
				}
			}
		}

		public boolean isInfoEnabled() {
			return threshold() <= 1;
		}

		public void info(String msg) {
			write(1, msg, null);
		}

		public void warn(String msg) {
			write(2, msg, null);
		}

		public void warn(String msg, Throwable t) {
			write(2, msg, t);
		}

		public void error(String msg, Throwable t) {
			write(3, msg, t);
		}

		public void error(String msg, Object... args) {
			Throwable t = null;
			StringBuilder sb = new StringBuilder(String.valueOf(msg));
			for (Object a : args) {
				if (a instanceof Throwable && t == null) {
					t = (Throwable) a;
				} else {
					sb.append(' ').append(a);
				}
			}
			write(3, sb.toString(), t);
		}
	}
}
