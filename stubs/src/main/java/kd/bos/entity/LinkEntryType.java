// Stand-in for the platform's BOTP link entry type (loaded by reflection); no entity declares link entries here.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicEntryType;

public class LinkEntryType extends DynamicEntryType {

	public LinkEntryType(String name, String alias, String dbRouteKey, IDataEntityType parent) {
		super(name, alias, dbRouteKey, parent);
	}
}
