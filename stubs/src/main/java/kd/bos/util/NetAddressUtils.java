// Stand-in for the platform's network helper: this host's IP address.
package kd.bos.util;

import java.net.InetAddress;

public final class NetAddressUtils {

	private static volatile String localIp;

	/** IP of this host (system property xdb.host overrides it; 127.0.0.1 when it cannot be resolved). */
	public static String getLocalIpAddress() {
		String ip = System.getProperty("xdb.host");
		if (ip != null) {
			return ip;
		}
		if (localIp == null) {
			try {
				localIp = InetAddress.getLocalHost().getHostAddress();
			} catch (Exception e) {
				localIp = "127.0.0.1";
			}
		}
		return localIp;
	}
}
