// Stand-in for the platform's entity type interface: one level (head, entry, sub-entry) of an entity.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType extends IMetadata {

	String getDBRouteKey();

	DataEntityPropertyCollection getProperties();

	ISimpleProperty getPrimaryKey();

	/** The owning level (head of an entry, entry of a sub-entry), null for the head. */
	IDataEntityType getParent();

	boolean isDbIgnore();
}
