/*
 * Checks that CleanExecutor.clean trims t_cbs_shard_metric and t_cbs_shard_log to the newest
 * topRemain rows. Before the tests, system properties turn the alarm on and set topRemain to 3.
 * When XpmConfig has already read its values, its static fields are set through reflection
 * instead. After the tests the properties are cleared and the fields reset.
 */
package kd.bos.xdb.xpm.clean;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.repository.ShardLogRepository;
import kd.bos.xdb.xpm.config.XpmConfig;

public class CleanExecutorTest {

	@BeforeClass
	public static void enableAlarm() throws Exception {
		System.setProperty("xdb.xpm.alarm.enable", "true");
		System.setProperty("xdb.xpm.clean.topremain", "3");
		if (!XpmConfig.isAlarmEnabled() || XpmConfig.getTopRemain() != 3) { // XpmConfig loaded earlier in this JVM
			config("alarmEnabled", true);
			config("topRemain", 3);
		}
	}

	@AfterClass
	public static void restore() throws Exception {
		System.clearProperty("xdb.xpm.alarm.enable");
		System.clearProperty("xdb.xpm.clean.topremain");
		// The fields are reset to false and 100000 whatever their values were before the class
		// ran.
		config("alarmEnabled", false);
		config("topRemain", 100000);
	}

	private static void config(String field, Object value) throws Exception {
		Field f = XpmConfig.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	private static List<Long> fids(String table) {
		return DB.query(DBRoute.base, "select fid from " + table + " order by fid", rs -> {
			List<Long> ids = new ArrayList<>();
			while (rs.next()) {
				ids.add(rs.getLong(1));
			}
			return ids;
		});
	}

	/** Both tables hold 5 rows (newest last, ids increase); clean keeps only the newest topRemain = 3 of each. */
	@Test
	public void keepsNewestRowsOfMetricAndLog() {
		// Five rows go into each table; the log rows get task ids 7120..7124, in insertion order.
		for (int i = 0; i < 5; i++) {
			DB.execute(DBRoute.basedata, "insert into t_cbs_shard_metric(fid) values (?)", new Object[] {DB.genGlobalLongId()});
			ShardLogRepository.get().insertOperationLog(7120L + i, "xpm_clean_test", "log " + i, "");
		}
		List<Long> metric = fids("t_cbs_shard_metric");
		List<Long> log = fids("t_cbs_shard_log");
		// The expected survivors are the last three ids in ascending order, so the test relies on
		// the ids increasing with each insert.
		List<Long> metricNewest = new ArrayList<>(metric.subList(metric.size() - 3, metric.size()));
		List<Long> logNewest = new ArrayList<>(log.subList(log.size() - 3, log.size()));

		CleanExecutor.clean();

		assertEquals(metricNewest, fids("t_cbs_shard_metric"));
		assertEquals(logNewest, fids("t_cbs_shard_log"));
		// The highest surviving log id belongs to task 7124, the last row inserted, so the kept
		// rows are the newest by insertion and not only by id.
		assertEquals(Long.valueOf(7124L), DB.query(DBRoute.base,
				"select ftaskid from t_cbs_shard_log where fid = ?", new Object[] {logNewest.get(2)}, rs -> rs.next() ? rs.getLong(1) : null));
	}
}
