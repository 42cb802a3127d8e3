// Stand-in for the platform's data set: the rows of a query, streamed in order.
package kd.bos.algo;

public interface DataSet extends AutoCloseable, Iterable<Row> {

	@Override
	void close();
}
