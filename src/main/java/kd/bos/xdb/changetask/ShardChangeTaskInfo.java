/*
 * Immutable pair of tenant id and account id, built from a change-task key by fromKey and handed
 * to each listener; toString prints both for logging.
 */
package kd.bos.xdb.changetask;

public class ShardChangeTaskInfo {

    private final String tenantId;
    private final String accountId;

    public ShardChangeTaskInfo(String tenantId, String accountId) {
        super();
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String toString() {
        return "tenantId=" + tenantId + ", accountId=" + accountId;
    }

}
