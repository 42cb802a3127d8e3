// Stand-in for the platform's database route: a value naming the database of a route key.
package kd.bos.db;

public class DBRoute {

	public static final DBRoute base = new DBRoute("base");
	public static final DBRoute basedata = new DBRoute("basedata");

	private final String routeKey;

	private DBRoute(String routeKey) {
		this.routeKey = routeKey;
	}

	public static DBRoute of(String routeKey) {
		return new DBRoute(routeKey);
	}

	public String getRouteKey() {
		return routeKey;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DBRoute && String.valueOf(routeKey).equalsIgnoreCase(String.valueOf(((DBRoute) o).routeKey));
	}

	@Override
	public int hashCode() {
		return String.valueOf(routeKey).toLowerCase().hashCode();
	}

	@Override
	public String toString() {
		return routeKey;
	}
}
