// Stand-in for the XDB engine's connection provider.
package kd.bos.xdb.datasource;

public class ConnectionProvider {

	private static final ConnectionProvider instance = new ConnectionProvider();

	private final ConnectionHolder holder = new ConnectionHolder();

	public static ConnectionProvider get() {
		return instance;
	}

	public ConnectionHolder getConnectionHolder() {
		return holder;
	}
}
