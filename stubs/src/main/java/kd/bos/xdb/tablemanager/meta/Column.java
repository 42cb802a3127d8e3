// Stand-in for the XDB engine's column metadata (name lower-case, plus what its DDL needs).
package kd.bos.xdb.tablemanager.meta;

public class Column {

	private final String columnName;
	private final String type;
	private final boolean nullable;
	private final String defaultValue;

	Column(String columnName, String type, boolean nullable, String defaultValue) {
		this.columnName = columnName;
		this.type = type;
		this.nullable = nullable;
		this.defaultValue = defaultValue;
	}

	public String getColumnName() {
		return columnName;
	}

	/** The column definition for a CREATE TABLE statement. */
	String definition() {
		StringBuilder sb = new StringBuilder(columnName).append(' ').append(type);
		if (defaultValue != null) {
			sb.append(" default ").append(defaultValue);
		}
		if (!nullable) {
			sb.append(" not null");
		}
		return sb.toString();
	}
}
