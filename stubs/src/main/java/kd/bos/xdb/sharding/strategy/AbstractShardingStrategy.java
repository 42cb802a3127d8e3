// Stand-in for the XDB engine's base strategy: binding, parameters, eq-filter index and the value conversions.
package kd.bos.xdb.sharding.strategy;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.util.HashCodeUtil;

public abstract class AbstractShardingStrategy implements ShardingStrategy {

	private volatile ShardingConfig config;
	private volatile boolean indexPK;
	private volatile boolean idSequence;
	private volatile String pkField;

	/** Binds this strategy to its config; called by the config's constructor. */
	public void bind(ShardingConfig config) {
		this.config = config;
	}

	@Override
	public ShardingConfig getConfig() {
		return config;
	}

	public boolean isIndexPK() {
		return indexPK;
	}

	public void setIndexPK(boolean indexPK) {
		this.indexPK = indexPK;
	}

	public boolean isIDSequence() {
		return idSequence;
	}

	public void setIDSequence(boolean idSequence) {
		this.idSequence = idSequence;
	}

	public String getPKField() {
		return pkField;
	}

	public void setPKField(String pkField) {
		this.pkField = pkField;
	}

	@Override
	public long[] shardingIndex(FilterType[] filterTypes, Object[] values) {
		for (FilterType ft : filterTypes) {
			if (ft != FilterType.eq) {
				return new long[0];
			}
		}
		return new long[] { index(values) };
	}

	/** The shard index of a row whose sharding fields hold values. */
	protected abstract long index(Object[] values);

	@Override
	public void ensureTableInited() throws Exception {
		ShardingConfig c = config;
		if (c == null || c.isMock()) {
			return;
		}
		TableManager tm = XDBConfig.getTableManager();
		tm.createOriginalsnapTable(c.getTable());
		tm.createPrototypeTable(c.getTable());
		if (c instanceof MainTableConfig) {
			tm.createMapTable(c.getTable());
		}
	}

	// ---- value conversions shared by the strategies ----

	protected static Date toDate(Object v) {
		if (v instanceof Date) {
			return (Date) v;
		}
		if (v instanceof LocalDateTime) {
			return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
		}
		if (v instanceof LocalDate) {
			return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
		}
		if (v instanceof String) {
			String s = ((String) v).trim();
			try {
				return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
			} catch (ParseException e) {
				throw new IllegalArgumentException("Not a date sharding value: " + v, e);
			}
		}
		throw new IllegalArgumentException("Not a date sharding value: " + v);
	}

	protected static boolean isDate(Object v) {
		return v instanceof Date || v instanceof LocalDate || v instanceof LocalDateTime;
	}

	protected static long toLong(Object v) {
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		if (v instanceof String) {
			try {
				return Long.parseLong(((String) v).trim());
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Not a numeric sharding value: " + v, e);
			}
		}
		throw new IllegalArgumentException("Not a numeric sharding value: " + v);
	}

	/** The date formatted with pattern, read as a number (its digits): yyyy-MM of 2024-03-05 -> 202403. */
	protected static long dateNumber(Date d, String pattern) {
		return digits(new SimpleDateFormat(pattern).format(d));
	}

	protected static long digits(String s) {
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch >= '0' && ch <= '9') {
				b.append(ch);
			}
		}
		return b.length() == 0 ? 0 : Long.parseLong(b.toString());
	}

	/** HashCodeUtil's hash of the values mod mod; dates formatted with pattern (when given), several values joined with delim. */
	protected static long hashMod(Object[] values, int mod, String pattern, String delim) {
		Object key;
		if (values.length == 1) {
			key = hashKey(values[0], pattern);
		} else {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < values.length; i++) {
				if (i > 0) {
					b.append(delim);
				}
				b.append(hashKey(values[i], pattern));
			}
			key = b.toString();
		}
		return Math.floorMod(HashCodeUtil.getHashCodeSingle(key), mod);
	}

	private static Object hashKey(Object v, String pattern) {
		return pattern != null && isDate(v) ? new SimpleDateFormat(pattern).format(toDate(v)) : v;
	}
}
