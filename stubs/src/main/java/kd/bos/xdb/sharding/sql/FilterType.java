// Stand-in for the XDB engine's filter operator of a sharding-field condition.
package kd.bos.xdb.sharding.sql;

/**
 * This stub defines only eq, while the engine's filter type also has other operators.
 */
public enum FilterType {
	eq
}
