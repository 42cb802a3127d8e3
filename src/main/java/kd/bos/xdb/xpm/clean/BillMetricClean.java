/*
 * Trims the table t_cbs_shard_metric in the basedata route so that only the newest rows by fid
 * remain. count and clean each run their SQL inside DB.__setupExtContextForUsingXdbTableManager
 * with false. Both catch and log any exception instead of throwing it, so a failed count returns 0
 * and a failed clean returns normally.
 */
package kd.bos.xdb.xpm.clean;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.XDBLogable;
import kd.bos.xdb.xpm.config.XpmConfig;

final class BillMetricClean implements XDBLogable {

    private static final String countSql = "select count(1) from t_cbs_shard_metric";

    /**
     * Picks one fid from the rows sorted newest first, at a position set by the formatted
     * top-remain value; clean then deletes that fid and every smaller one.
     */
    private static final String topRemainIdSql = "select top 1,%s fid from t_cbs_shard_metric order by fid desc";

    private static final String cleanSql = "delete from t_cbs_shard_metric where fid <= ?";

    public static long count() {
        try {
            return DB.__setupExtContextForUsingXdbTableManager(DBRoute.basedata, false, () -> {
                return DB.query(DBRoute.basedata, countSql, rs -> {
                    if (rs.next()) {
                        return rs.getLong(1);
                    }
                    return 0L;
                });
            });
        } catch (Exception e) {
            log.error("MetricClean count error:" + e.getMessage(), e);
        }
        // Reached only after an exception, because an empty table already yields 0L inside the
        // query lambda.
        return 0;
    }

    public static void clean() {
        try {
            DB.__setupExtContextForUsingXdbTableManager(DBRoute.basedata, false, () -> {
                Long fid = DB.query(DBRoute.basedata, String.format(topRemainIdSql, XpmConfig.getTopRemain()), rs -> {
                    if (rs.next()) {
                        return rs.getLong(1);
                    }
                    return null;
                });
                // A null fid means the cutoff query returned no row, and then the delete is
                // skipped.
                if (fid != null) {
                    // Deletion is inclusive: with a cutoff of 500, rows with fid up to 500 are
                    // removed and rows with larger fids are kept.
                    DB.execute(DBRoute.basedata, cleanSql, new Object[] {fid});
                }
                return null;
            });
        } catch (Exception e) {
            log.error("MetricClean clean error:" + e.getMessage(), e);
        }
    }
}
