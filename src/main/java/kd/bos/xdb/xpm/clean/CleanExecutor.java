/*
 * Trims stored metrics when a count exceeds the configured number to keep. Bill metrics are
 * checked only when alarms are enabled; operation logs are always checked.
 */
package kd.bos.xdb.xpm.clean;

import kd.bos.xdb.XDBLogable;
import kd.bos.xdb.xpm.config.XpmConfig;

/**
 * 指标清理执行器
 */
public final class CleanExecutor implements XDBLogable {

    private CleanExecutor() {}

    /**
     * 数据清理
     */
    public static void clean() {
        if (XpmConfig.isAlarmEnabled()) {
            if (BillMetricClean.count() > XpmConfig.getTopRemain()) {
                BillMetricClean.clean();
            }
        }
        if (OpLogClean.count() > XpmConfig.getTopRemain()) {
            OpLogClean.clean();
        }
    }

}
