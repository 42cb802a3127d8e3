// Stand-in for the XDB engine's hash-mod mapper: extra.get(String.valueOf(v)) when present, else HashCodeUtil's hash of v mod mod.
package kd.bos.xdb.sharding.strategy.map.mapper;

import java.util.Collections;
import java.util.Map;

import kd.bos.xdb.util.HashCodeUtil;

public class HashModMapper implements ValueMapper {

	private final int mod;
	private final Map<String, Integer> extraMap;

	public HashModMapper(int mod, Map<String, Integer> extraMap) {
		this.mod = mod;
		this.extraMap = Collections.unmodifiableMap(extraMap);
	}

	public int getMod() {
		return mod;
	}

	public boolean hasExtra() {
		return !extraMap.isEmpty();
	}

	/** Explicit String.valueOf(value) -> result overrides. */
	public Map<String, Integer> getExtraMap() {
		return extraMap;
	}

	@Override
	public int map(Object value) {
		Integer i = extraMap.get(String.valueOf(value));
		return i != null ? i : HashCodeUtil.getHashCodeSingle(value) % mod;
	}

	@Override
	public int getBound() {
		int b = mod;
		for (Integer i : extraMap.values()) {
			b = Math.max(b, i + 1);
		}
		return b;
	}
}
