// Stand-in for the XDB engine's fast-index field definition (a column copied into the PK table): table#field#TYPE.
package kd.bos.xdb.sharding.config;

public class IndexDefine extends FieldDefine {

	public IndexDefine(String table, String field, FieldType type) {
		super(table, field, type);
	}
}
