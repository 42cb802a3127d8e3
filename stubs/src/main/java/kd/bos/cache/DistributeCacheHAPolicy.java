// Stand-in for the platform's cache HA policy (per-tenant keys, DB backup); kept as given.
package kd.bos.cache;

public class DistributeCacheHAPolicy {

	private boolean tenantable = true;
	private boolean dbBackup;

	public boolean isTenantable() {
		return tenantable;
	}

	public void setTenantable(boolean tenantable) {
		this.tenantable = tenantable;
	}

	public void setDbBackup(boolean dbBackup) {
		this.dbBackup = dbBackup;
	}
}
