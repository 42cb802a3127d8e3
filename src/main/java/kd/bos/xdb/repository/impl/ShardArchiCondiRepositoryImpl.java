/*
 * Shared singleton implementing ShardArchiCondiRepository; the class adds no members of its own.
 */
package kd.bos.xdb.repository.impl;

import kd.bos.xdb.repository.ShardArchiCondiRepository;

public class ShardArchiCondiRepositoryImpl implements ShardArchiCondiRepository {

	public static final ShardArchiCondiRepositoryImpl instance = new ShardArchiCondiRepositoryImpl();
}
