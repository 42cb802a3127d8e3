// Stand-in for the XDB engine's sharding context: a thread-scoped forced statement type.
package kd.bos.xdb.engine;

import kd.bos.xdb.sharding.sql.StatementType;

public class ShardingContext implements AutoCloseable {

	private static final ThreadLocal<ShardingContext> current = new ThreadLocal<>();

	private final ShardingContext previous;
	private StatementType statementType;

	private ShardingContext() {
		previous = current.get();
		current.set(this);
	}

	public static ShardingContext create() {
		return new ShardingContext();
	}

	public void setStatementType(StatementType statementType) {
		this.statementType = statementType;
	}

	@Override
	public void close() {
		if (current.get() == this) {
			if (previous == null) {
				current.remove();
			} else {
				current.set(previous);
			}
		}
	}
}
