// Stand-in for the platform's tenant change event: a tenant and its affected accounts.
package kd.bos.tenant.listener;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.Account;

public class TenantListenerInfo {

	private final String tenantnumber;
	private final List<Account> accountList;

	public TenantListenerInfo(String tenantnumber, List<Account> accountList) {
		this.tenantnumber = tenantnumber;
		this.accountList = new ArrayList<Account>(accountList);
	}

	public String getTenantnumber() {
		return tenantnumber;
	}

	public List<Account> getAccountList() {
		return accountList;
	}
}
