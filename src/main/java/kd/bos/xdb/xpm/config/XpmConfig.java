/*
 * Holds the XPM metric clean-up and alarm settings as volatile statics. They are seeded with
 * defaults, and the static block registers callbacks that overwrite them from configuration
 * properties. The getters clamp the numbers, so a configured 0 or negative interval reads as 1 and
 * a negative remain count reads as 0.
 */
package kd.bos.xdb.xpm.config;

import kd.bos.util.ConfigurationUtil;

/**
 * XPM 指标及操作日志清理的配置
 */
public final class XpmConfig {

	/**
	 * 清理间隔(分钟)
	 */
	private static volatile int cleanInterval = 60;

	/**
	 * 清理后保留的最新记录数
	 */
	private static volatile int topRemain = 100000;

	/**
	 * 是否开启清理
	 */
	private static volatile boolean enableMetricClean = true;

	/**
	 * 是否开启告警指标(t_cbs_shard_metric)
	 */
	private static volatile boolean alarmEnabled = false;

	static {
		ConfigurationUtil.observeInteger("xdb.xpm.clean.interval", cleanInterval, v -> cleanInterval = v);
		ConfigurationUtil.observeInteger("xdb.xpm.clean.topremain", topRemain, v -> topRemain = v);
		ConfigurationUtil.observeBoolean("xdb.xpm.clean.enable", enableMetricClean, v -> enableMetricClean = v);
		ConfigurationUtil.observeBoolean("xdb.xpm.alarm.enable", alarmEnabled, v -> alarmEnabled = v);
	}

	public static int getCleanInterval() {
		// 至少间隔1分钟，避免空转
		return Math.max(1, cleanInterval);
	}

	public static int getTopRemain() {
		return Math.max(0, topRemain);
	}

	public static boolean isEnableMetricClean() {
		return enableMetricClean;
	}

	public static boolean isAlarmEnabled() {
		return alarmEnabled;
	}
}
