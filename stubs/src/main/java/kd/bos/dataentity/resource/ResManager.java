// Stand-in for the platform's resource manager: returns the default text with {0}-style placeholders filled.
package kd.bos.dataentity.resource;

public class ResManager {

	public static String loadKDString(String text, String resourceId, String project, Object... params) {
		if (text == null || params == null || params.length == 0) {
			return text;
		}
		String ret = text;
		for (int i = 0; i < params.length; i++) {
			ret = ret.replace("{" + i + "}", String.valueOf(params[i]));
		}
		return ret;
	}
}
