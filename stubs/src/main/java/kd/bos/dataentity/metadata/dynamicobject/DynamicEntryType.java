// Stand-in for the platform's entry type: an entry or sub-entry level stored in its own table.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IEntryType;

public class DynamicEntryType extends DynamicObjectType implements IEntryType {

	public DynamicEntryType(String name, String alias, String dbRouteKey, IDataEntityType parent) {
		super(name, alias, dbRouteKey, parent);
	}
}
