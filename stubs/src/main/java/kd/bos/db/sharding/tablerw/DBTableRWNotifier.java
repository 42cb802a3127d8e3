// Stand-in for the platform's table rw-mark confirmation across nodes, through the distributed cache.
package kd.bos.db.sharding.tablerw;

import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.framework.instance.ClusterInstances;

public final class DBTableRWNotifier {

	public static String getObserveCachkey(String tenantId, String accountId, String instanceId, String tableOrEntity) {
		return tenantId + '#' + accountId + '#' + instanceId + "#xdb_table_rw#" + String.valueOf(tableOrEntity).toLowerCase();
	}

	/** Checks that every live node has observed rwMark (blank = "1") for the table or the entity. */
	public static ZKWatichConfirmNotifier confirmNotifierTableRW(String entityNumber, String table, String rwMark) {
		String expected = rwMark == null || rwMark.trim().isEmpty() ? "1" : rwMark;
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", null);
		RequestContext rc = RequestContext.get();
		List<String> notConfirmed = new ArrayList<String>();
		for (String node : ClusterInstances.getAllInstanceNodes()) {
			Object byTable = cache.get(getObserveCachkey(rc.getTenantId(), rc.getAccountId(), node, table));
			Object byEntity = cache.get(getObserveCachkey(rc.getTenantId(), rc.getAccountId(), node, entityNumber));
			if (!expected.equals(byTable) && !expected.equals(byEntity)) {
				notConfirmed.add(node);
			}
		}
		return new ZKWatichConfirmNotifier(notConfirmed);
	}
}
