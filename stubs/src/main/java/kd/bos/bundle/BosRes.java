// Stand-in for the platform's resource bundle: the default (English) text with {0}, {1}... filled in.
package kd.bos.bundle;

public final class BosRes {

	public static String get(String project, String resId, String defaultText, Object... args) {
		return format(defaultText, args);
	}

	/** Replaces {n} by String.valueOf(args[n]); placeholders without an argument and extra arguments are left. */
	public static String format(String text, Object... args) {
		if (text == null || args == null || args.length == 0) {
			return text;
		}
		StringBuilder sb = new StringBuilder(text.length() + 16);
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			int close = c == '{' ? text.indexOf('}', i) : -1;
			if (close > i + 1) {
				String n = text.substring(i + 1, close);
				if (n.matches("\\d{1,4}") && Integer.parseInt(n) < args.length) {
					sb.append(String.valueOf(args[Integer.parseInt(n)]));
					i = close + 1;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}
}
