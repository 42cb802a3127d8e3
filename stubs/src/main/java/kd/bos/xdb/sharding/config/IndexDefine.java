// Stand-in for the XDB engine's fast-index field definition (a column copied into the PK table): table#field#TYPE.
package kd.bos.xdb.sharding.config;

public class IndexDefine extends FieldDefine {

	public IndexDefine(String table, String field, FieldType type) {
		super(table, field, type);
	}

	/** Parses what toString writes. */
	public static IndexDefine parse(String s) {
		String[] p = s.trim().split("#");
		return new IndexDefine(p[0], p[1], FieldType.valueOf(p[2]));
	}
}
