// Stand-in for the platform's dynamic entity type: a level of an entity read from its table's columns.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

	private final String name;
	private final String alias;
	private final String dbRouteKey;
	private final IDataEntityType parent;
	private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
	private ISimpleProperty primaryKey;

	public DynamicObjectType(String name, String alias, String dbRouteKey, IDataEntityType parent) {
		this.name = name;
		this.alias = alias;
		this.dbRouteKey = dbRouteKey;
		this.parent = parent;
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
	public String getDBRouteKey() {
		return dbRouteKey;
	}

	@Override
	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	@Override
	public ISimpleProperty getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(ISimpleProperty primaryKey) {
		this.primaryKey = primaryKey;
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	/** Every declared level has a table of its own. */
	@Override
	public boolean isDbIgnore() {
		return false;
	}

	@Override
	public String toString() {
		return name + '(' + alias + ')';
	}
}
