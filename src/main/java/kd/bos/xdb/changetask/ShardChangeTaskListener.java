/*
 * Callback contract for shard change tasks, plus static helpers that build and parse the key
 * carried by each notification.
 */
package kd.bos.xdb.changetask;

import kd.bos.db.DB;
import kd.bos.db.RequestContextInfo;
import kd.bos.instance.Instance;

public interface ShardChangeTaskListener {

    void onReceiveChangeTask(ShardChangeTaskInfo taskInfo) throws Throwable;

    public static String currentKey(String recordName) {
        RequestContextInfo rci = RequestContextInfo.get();
        // Key format is tenant#account#record#instance#globalId, so every call yields a distinct
        // string even for the same record and context.
        return rci.getTenantId() + "#" + rci.getAccountId() + "#" + recordName + "#" + Instance.getInstanceId() + "#"
                + DB.genGlobalLongId();
    }

    public static ShardChangeTaskInfo fromKey(String key) {
        // Only segments 0 and 1 are read, so this assumes the tenant and account ids themselves
        // contain no '#'.
        String[] segs = key.split("#");
        return new ShardChangeTaskInfo(segs[0], segs[1]);
    }

}
