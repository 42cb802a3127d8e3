// Stand-in for the XDB engine's SQL statement kind.
package kd.bos.xdb.sharding.sql;

/**
 * This stub defines only insert, while the engine's statement type also has other kinds.
 */
public enum StatementType {
	insert
}
