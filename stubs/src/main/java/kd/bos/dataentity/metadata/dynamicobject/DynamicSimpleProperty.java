// Stand-in for the platform's simple property: one column of a level's table.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicSimpleProperty implements ISimpleProperty {

	private final String name;
	private final String alias;
	private final Class<?> propertyType;

	public DynamicSimpleProperty(String name, String alias, Class<?> propertyType) {
		this.name = name;
		this.alias = alias;
		this.propertyType = propertyType;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public Class<?> getPropertyType() {
		return propertyType;
	}

	/** The column is in the level's own table. */
	@Override
	public String getTableGroup() {
		return null;
	}

	@Override
	public String toString() {
		return name + ':' + propertyType.getSimpleName();
	}
}
