// Stand-in for the platform's entity property interface.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty extends IMetadata {

	/** Java type of the values (Long, Integer, String, java.util.Date, ...). */
	Class<?> getPropertyType();

	/** Group (extension) table of the column, or null when it is in the level's own table. */
	String getTableGroup();
}
