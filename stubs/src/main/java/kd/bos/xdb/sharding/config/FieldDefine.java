// Stand-in for the XDB engine's sharding field definition: table#field#TYPE.
package kd.bos.xdb.sharding.config;

import java.util.Objects;

public class FieldDefine {

	private final String table;
	private final String field;
	private final FieldType type;

	public FieldDefine(String table, String field, FieldType type) {
		this.table = table;
		this.field = field;
		this.type = type;
	}

	public String getTable() {
		return table;
	}

	public String getField() {
		return field;
	}

	public FieldType getType() {
		return type;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		FieldDefine d = (FieldDefine) o;
		return Objects.equals(table, d.table) && Objects.equals(field, d.field) && type == d.type;
	}

	@Override
	public int hashCode() {
		return Objects.hash(table, field, type);
	}

	@Override
	public String toString() {
		return table + '#' + field + '#' + type.name();
	}
}
