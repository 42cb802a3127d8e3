// Stand-in for the platform's multi-language property: the rows of the level's <table>_l table.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicLocaleProperty extends DynamicCollectionProperty {

	public DynamicLocaleProperty(String name, IDataEntityType itemType) {
		super(name, itemType);
	}
}
