// Stand-in for the platform's PK temp table column type.
package kd.bos.db.temptable.pk.table;

public enum PKTempTableType {
	PK_LONG, PK_BIGSTRING
}
