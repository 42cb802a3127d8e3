// Stand-in for the XDB engine's sharding field type.
package kd.bos.xdb.sharding.config;

public enum FieldType {
	INTEGER, STRING, DATE, LONG
}
