// Stand-in for the platform's node facts: instance id and app ids from System properties.
package kd.bos.instance;

public final class Instance {

	/** System property xdb.instance, default "xdbmanager-1". */
	public static String getInstanceId() {
		return System.getProperty("xdb.instance", "xdbmanager-1");
	}

	/** A pure web node (System property xdb.standaloneWebNode, default false). */
	public static boolean isStandaloneWebNode() {
		return Boolean.getBoolean("xdb.standaloneWebNode");
	}

	/** Apps split across nodes (System property xdb.appSplit, default false). */
	public static boolean isAppSplit() {
		return Boolean.getBoolean("xdb.appSplit");
	}

	/** System property xdb.apps (comma separated), default "bos". */
	public static String[] getAppIds() {
		String apps = System.getProperty("xdb.apps", "bos").trim();
		if (apps.isEmpty()) {
			return null;
		}
		String[] ids = apps.split(",");
		for (int i = 0; i < ids.length; i++) {
			ids[i] = ids[i].trim();
		}
		return ids;
	}
}
