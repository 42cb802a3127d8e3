// Stand-in for the platform's data set row.
package kd.bos.algo;

public interface Row {

	/** Value of column index (0-based) of this row. */
	Object get(int index);
}
