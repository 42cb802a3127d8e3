// Stand-in for the XDB engine's mapper of one sharding field's value to a small number (a part of MapStrategy's index).
package kd.bos.xdb.sharding.strategy.map.mapper;

public interface ValueMapper {

	/** The mapped value, in [0, getBound()). */
	int map(Object value);

	/** An upper bound (exclusive) of map's results. */
	int getBound();
}
