// Stand-in for the platform's deployment helper.
package kd.bos.util;

public final class AppUtils {

	/** True when the node deploys only the listed apps (a non-empty list that is not "*"). */
	public static boolean isDeployAloneApps(String[] appIds) {
		if (appIds == null || appIds.length == 0) {
			return false;
		}
		for (String appId : appIds) {
			if ("*".equals(appId)) {
				return false;
			}
		}
		return true;
	}
}
