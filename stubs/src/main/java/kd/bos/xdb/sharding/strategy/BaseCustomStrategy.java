// Stand-in for the XDB engine's base of user-defined strategies (created by reflection with their parameters).
package kd.bos.xdb.sharding.strategy;

import java.util.Map;

public abstract class BaseCustomStrategy extends AbstractShardingStrategy {

	private final Map<String, String> params;

	protected BaseCustomStrategy(Map<String, String> params) {
		this.params = params;
	}

	/** The strategy parameters (the Properties text of the config). */
	protected Map<String, String> getParams() {
		return params;
	}
}
