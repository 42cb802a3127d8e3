// Stand-in for the platform's query filter: one condition "property op value" rendered as SQL.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class QFilter {

	private static final List<String> OPERATORS = Arrays.asList("=", ">", ">=", "<", "<=", "<>", "in");

	private final String property;
	private final String cp;
	private final Object value;

	public QFilter(String property, String compareOperator, Object value) {
		String op = compareOperator == null ? "" : compareOperator.trim().toLowerCase();
		if (!OPERATORS.contains(op)) {
			throw new IllegalArgumentException("unsupported compare operator: " + compareOperator);
		}
		this.property = property;
		this.cp = op;
		this.value = value;
	}

	public String getProperty() {
		return property;
	}

	/** The values the property may hold under this filter: [value] for =, the listed ones for in; null for the other operators. */
	public List<Object> eqValues() {
		return "=".equals(cp) || "in".equals(cp) ? values(value) : null;
	}

	/** The condition on that column, with ? placeholders whose values are appended to params. */
	public String toSql(String column, List<Object> params) {
		if ("in".equals(cp)) {
			List<Object> values = values(value);
			if (values.isEmpty()) {
				return "1=0";
			}
			StringBuilder sb = new StringBuilder(column).append(" in (");
			for (int i = 0; i < values.size(); i++) {
				sb.append(i == 0 ? "?" : ",?");
				params.add(values.get(i));
			}
			return sb.append(')').toString();
		}
		if (value == null && ("=".equals(cp) || "<>".equals(cp))) {
			return column + ("=".equals(cp) ? " is null" : " is not null");
		}
		params.add(value);
		return column + ' ' + cp + " ?";
	}

	private static List<Object> values(Object value) {
		List<Object> ret = new ArrayList<>();
		if (value instanceof Collection) {
			ret.addAll((Collection<?>) value);
		} else if (value != null && value.getClass().isArray()) {
			int n = Array.getLength(value);
			for (int i = 0; i < n; i++) {
				ret.add(Array.get(value, i));
			}
		} else {
			ret.add(value);
		}
		return ret;
	}

	@Override
	public String toString() {
		return property + ' ' + cp + ' ' + value;
	}
}
