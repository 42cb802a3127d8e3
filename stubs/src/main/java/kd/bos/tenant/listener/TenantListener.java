// Stand-in for the platform's callback on accounts added to or removed from a tenant.
package kd.bos.tenant.listener;

public interface TenantListener {

	void onTenantAccountsAdded(TenantListenerInfo info);

	void onTenantAccountsRemoved(TenantListenerInfo info);
}
