// Stand-in for the platform's database vendor enum.
package kd.bos.db;

public enum DBType {
	MySQL
}
