// Stand-in for the platform's PK temp table helper: one-column (fid) PK tables made through JDBC on the route.
package kd.bos.db.temptable.pk;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.temptable.pk.table.PKTempTableType;

public class PKTempTableUtil {

	public static void createPKTable(DBRoute route, PKTempTableType type, String table) {
		String column = type == PKTempTableType.PK_BIGSTRING ? "varchar(255)" : "bigint";
		DB.execute(route, "/*dialect*/create table " + table + " (fid " + column + " not null primary key)");
	}

	public static void truncateTable(DBRoute route, String table) {
		DB.execute(route, "/*dialect*/truncate table " + table);
	}
}
