// Stand-in for the XDB engine's expected data volume of a sharded entity (millions of rows).
package kd.bos.xdb.sharding.config;

public enum DataRowsRange {
	less10(0), less100(8), more100(16);

	private final int partitions;

	DataRowsRange(int partitions) {
		this.partitions = partitions;
	}

	/** Partitions of the PK (fast-index) tables; 0 = not partitioned. */
	public int getPartitions() {
		return partitions;
	}
}
