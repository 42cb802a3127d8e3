// Stand-in for the platform's account directory: accounts of System properties xdb.account / xdb.tenant.
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.Account;

public final class AccountUtils {

	/** The accounts of xdb.account (comma separated, default "0001"), all of tenant xdb.tenant (default "tenant"). */
	public static List<Account> getAllAccountsOfCurrentEnv() {
		String tenant = System.getProperty("xdb.tenant", "tenant");
		List<Account> accounts = new ArrayList<Account>();
		for (String id : System.getProperty("xdb.account", "0001").split(",")) {
			if (!id.trim().isEmpty()) {
				accounts.add(new Account(tenant, id.trim()));
			}
		}
		return accounts;
	}
}
