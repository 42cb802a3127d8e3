/*
 * Contract for enums whose constants expose an integer code through value().
 */
package kd.bos.xdb.taskgroup.enums;

public interface EnumVal {
	public int value();
}
