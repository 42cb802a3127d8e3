// Stand-in for the platform's ORM helper: which properties have no column of their own.
package kd.bos.orm.impl;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ORMUtil {

	/** A base-data reference that has no column of its own. */
	public static boolean isDbIgnoreRefBaseData(IDataEntityProperty p) {
		return p instanceof IComplexProperty && isDbIgnore(p);
	}

	/** A property without a column. */
	public static boolean isDbIgnore(IDataEntityProperty p) {
		return p.getAlias() == null || p.getAlias().trim().isEmpty();
	}
}
