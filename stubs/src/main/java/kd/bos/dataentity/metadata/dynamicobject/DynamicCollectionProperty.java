// Stand-in for the platform's collection property: the rows of a child level (entry).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.List;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicCollectionProperty implements ICollectionProperty {

	private final String name;
	private final IDataEntityType itemType;

	public DynamicCollectionProperty(String name, IDataEntityType itemType) {
		this.name = name;
		this.itemType = itemType;
	}

	@Override
	public String getName() {
		return name;
	}

	/** A collection has no column: its rows live in the item type's table. */
	@Override
	public String getAlias() {
		return null;
	}

	@Override
	public Class<?> getPropertyType() {
		return List.class;
	}

	@Override
	public String getTableGroup() {
		return null;
	}

	@Override
	public IDataEntityType getItemType() {
		return itemType;
	}
}
