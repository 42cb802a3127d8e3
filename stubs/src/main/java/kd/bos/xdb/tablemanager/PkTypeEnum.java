// Stand-in for the XDB engine's primary-key type of an entity.
package kd.bos.xdb.tablemanager;

public enum PkTypeEnum {
	pk_long, pk_string
}
