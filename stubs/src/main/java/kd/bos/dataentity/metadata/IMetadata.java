// Stand-in for the platform's metadata base interface: a named element mapped to a physical name.
package kd.bos.dataentity.metadata;

public interface IMetadata {

	/** Logical name (entity number, entry name or lower-case column name). */
	String getName();

	/** Physical name: the table of a type, the column of a property. */
	String getAlias();
}
