// Stand-in for the XDB engine's map strategy: every sharding value is mapped to a number and the numbers are concatenated.
package kd.bos.xdb.sharding.strategy.map;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.map.mapper.HashModMapper;
import kd.bos.xdb.sharding.strategy.map.mapper.ValueMapper;

/**
 * Parameters: {@code pattern} (format of date values, default yyyy) and, per sharding field position i (from 0),
 * {@code mapper.<i>=hashmod,<mod>[,<value>:<result>...]}. The part of field i is its mapper's result, else the
 * digits of a date formatted with pattern, else the numeric value. The index is the decimal concatenation of the
 * parts, each after the first padded to its width: pattern yyyy, mapper mod 3, 2024 and result 2 -> 20242.
 */
public class MapStrategy extends AbstractShardingStrategy {

	private final String pattern;
	private final ValueMapper[] valueMappers;
	private volatile String[] retainIndexFields = new String[0];

	public MapStrategy(Map<String, String> params) {
		String p = params.get("pattern");
		this.pattern = p == null || p.trim().isEmpty() ? "yyyy" : p.trim();
		Map<Integer, ValueMapper> mappers = new HashMap<>();
		int n = 0;
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (e.getKey().startsWith("mapper.")) {
				int pos = Integer.parseInt(e.getKey().substring("mapper.".length()).trim());
				mappers.put(pos, parseMapper(e.getValue()));
				n = Math.max(n, pos + 1);
			}
		}
		this.valueMappers = new ValueMapper[n];
		mappers.forEach((pos, m) -> valueMappers[pos] = m);
	}

	private static ValueMapper parseMapper(String spec) {
		String[] parts = spec.split(",");
		if (!"hashmod".equalsIgnoreCase(parts[0].trim()) || parts.length < 2) {
			throw new IllegalArgumentException("MapStrategy mapper must be hashmod,<mod>[,<value>:<result>...]: " + spec);
		}
		Map<String, Integer> extra = new HashMap<>();
		for (int i = 2; i < parts.length; i++) {
			int c = parts[i].lastIndexOf(':');
			extra.put(parts[i].substring(0, c).trim(), Integer.parseInt(parts[i].substring(c + 1).trim()));
		}
		return new HashModMapper(Integer.parseInt(parts[1].trim()), extra);
	}

	/** One mapper per sharding field position; null where the field has none. */
	public ValueMapper[] getValueMappers() {
		return valueMappers;
	}

	/** The sharding fields kept as index columns (mapped fields, and dates with a yyyy or yyyy-mm pattern). */
	public void setRetainIndexFields(String[] fields) {
		this.retainIndexFields = fields;
	}

	@Override
	protected long index(Object[] values) {
		long index = 0;
		StringBuilder key = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			Object v = values[i];
			ValueMapper m = i < valueMappers.length ? valueMappers[i] : null;
			long part;
			int width;
			if (m != null) {
				part = m.map(v);
				width = String.valueOf(m.getBound() - 1).length();
			} else if (isDate(v)) {
				String f = new SimpleDateFormat(pattern).format(toDate(v));
				part = digits(f);
				width = f.replaceAll("[^0-9]", "").length();
			} else {
				part = toLong(v);
				width = String.valueOf(part).length();
			}
			if (part < 0) {
				throw new IllegalArgumentException("MapStrategy part of a sharding value cannot be negative: " + v);
			}
			index = i == 0 ? part : index * pow10(width) + part;
			key.append(i == 0 ? "" : "#").append(part);
		}
		ShardingConfig c = getConfig();
		if (c != null) {
			ShardingIndexMap.getOrCreate(c.getTable()).getGlobalIndexMap().put(key.toString(), index);
		}
		return index;
	}

	private static long pow10(int n) {
		long r = 1;
		for (int i = 0; i < n; i++) {
			r *= 10;
		}
		return r;
	}
}
