// Stand-in for the XDB engine's physical table naming: parses and builds every name derived from a logical table.
package kd.bos.xdb.tablemanager;

/**
 * Names (suffixes are lower-case; parsing ignores case):
 * shard {@code <t>$<i>}, moving {@code <t>$m<i>}, whole-table moving {@code <t>$mall} (index -1),
 * backup {@code <t>$bak}, prototype {@code <t>$proto}, original snapshot {@code <t>$orisnap},
 * ID map {@code <t>$idmap}, PK index {@code <t>$pk}, PK temp {@code <t>$pktmp}, route {@code <t>$rt}.
 */
public final class TableName {

	public static final String BAK = "bak";
	public static final String PROTOTYPE = "proto";
	public static final String ORIGINAL_SNAP = "orisnap";
	public static final String MAP = "idmap";
	public static final String PK = "pk";
	public static final String PK_TEMP = "pktmp";
	public static final String RT = "rt";
	public static final String MOVING = "m";
	public static final String MOVING_ALL = "mall";

	enum Kind {
		LOGICAL, SHARD, MOVING, BAK, PROTOTYPE, ORIGINAL_SNAP, MAP, PK, PK_TEMP, RT
	}

	private final String name;
	private final String original;
	private final Kind kind;
	private final long index;

	private TableName(String name, String original, Kind kind, long index) {
		this.name = name;
		this.original = original;
		this.kind = kind;
		this.index = index;
	}

	public static TableName of(String name) {
		int i = name.lastIndexOf('$');
		if (i > 0) {
			String original = name.substring(0, i);
			String suffix = name.substring(i + 1).toLowerCase();
			if (isDigits(suffix, 0)) {
				return new TableName(name, original, Kind.SHARD, Long.parseLong(suffix));
			}
			if (suffix.startsWith(MOVING) && isDigits(suffix, 1)) {
				return new TableName(name, original, Kind.MOVING, Long.parseLong(suffix.substring(1)));
			}
			Kind kind = null;
			switch (suffix) {
			case MOVING_ALL:
				return new TableName(name, original, Kind.MOVING, -1);
			case BAK:
				kind = Kind.BAK;
				break;
			case PROTOTYPE:
				kind = Kind.PROTOTYPE;
				break;
			case ORIGINAL_SNAP:
				kind = Kind.ORIGINAL_SNAP;
				break;
			case MAP:
				kind = Kind.MAP;
				break;
			case PK:
				kind = Kind.PK;
				break;
			case PK_TEMP:
				kind = Kind.PK_TEMP;
				break;
			case RT:
				kind = Kind.RT;
				break;
			default:
				break;
			}
			if (kind != null) {
				return new TableName(name, original, kind, -1);
			}
		}
		return new TableName(name, name, Kind.LOGICAL, -1);
	}

	private static boolean isDigits(String s, int from) {
		if (s.length() <= from || s.length() - from > 18) {
			return false;
		}
		for (int i = from; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	Kind getKind() {
		return kind;
	}

	private String derived(String suffix) {
		return original + '$' + suffix;
	}

	public String getOriginalName() {
		return original;
	}

	public String getAliasName() {
		return original;
	}

	/** The shard table of the index; index -1 (the whole, unsplit table) is the prototype table. */
	public String getShardingTable(long shardingIndex) {
		return shardingIndex < 0 ? getPrototypeTable() : derived(String.valueOf(shardingIndex));
	}

	/** The shard index of a shard table name, -1 for any other name. */
	public long getShardingIndex() {
		return kind == Kind.SHARD ? index : -1;
	}

	/** The moving table of the index; index -1 is the whole-table moving table. */
	public String getMovingTable(long shardingIndex) {
		return shardingIndex < 0 ? derived(MOVING_ALL) : derived(MOVING + shardingIndex);
	}

	/** The index of a moving table name (-1 for the whole-table one and for any other name). */
	public long getMovingIndex() {
		return kind == Kind.MOVING ? index : -1;
	}

	public String getPrototypeTable() {
		return derived(PROTOTYPE);
	}

	public boolean isPrototypeTable() {
		return kind == Kind.PROTOTYPE;
	}

	public String getOriginalsnapTable() {
		return derived(ORIGINAL_SNAP);
	}

	public String getMapTable() {
		return derived(MAP);
	}

	public String getPKTable() {
		return derived(PK);
	}

	public String getPKTempTable() {
		return derived(PK_TEMP);
	}

	public String getRTTable() {
		return derived(RT);
	}

	@Override
	public String toString() {
		return name;
	}
}
