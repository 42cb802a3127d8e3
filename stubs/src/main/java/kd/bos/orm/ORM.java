// Stand-in for the platform's ORM: entity metadata lookup and a select on an entity's table through kd.bos.db.DB.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;

public class ORM {

	private ORM() {
	}

	public static ORM create() {
		return new ORM();
	}

	public static void clearEntityTypeCache() {
		ORMConfiguration.clearCache();
	}

	/** The entity, or an entry of it by path "number.entry" (config names); throws when unknown. */
	public IDataEntityType getDataEntityType(String entityName) {
		return ORMConfiguration.innerGetDataEntityType(entityName, null);
	}

	/** Selects the given comma-separated properties from the entity's table, where every filter holds. */
	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
		IDataEntityType dt = getDataEntityType(entityName);
		StringBuilder sql = new StringBuilder("select ");
		String[] fields = selectFields.split(",");
		for (int i = 0; i < fields.length; i++) {
			sql.append(i == 0 ? "" : ",").append(column(dt, fields[i].trim()));
		}
		sql.append(" from ").append(dt.getAlias());
		List<Object> params = new ArrayList<>();
		String sep = " where ";
		if (filters != null) {
			for (QFilter filter : filters) {
				if (filter != null) {
					sql.append(sep).append(filter.toSql(column(dt, filter.getProperty()), params));
					sep = " and ";
				}
			}
		}
		return DB.queryDataSet(algoKey, DBRoute.of(dt.getDBRouteKey()), sql.toString(), params.toArray());
	}

	private static String column(IDataEntityType dt, String property) {
		IDataEntityProperty p = dt.getProperties().get(property);
		if (p == null || ORMUtil.isDbIgnore(p)) {
			throw new IllegalArgumentException("entity " + dt.getName() + " has no column property " + property);
		}
		return p.getAlias();
	}
}
