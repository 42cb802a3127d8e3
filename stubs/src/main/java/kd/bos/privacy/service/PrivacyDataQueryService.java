// Stand-in for the platform's privacy service (loaded by reflection): no table has encrypted fields here.
package kd.bos.privacy.service;

import kd.bos.db.privacy.IPrivacyDataQueryService;

public class PrivacyDataQueryService implements IPrivacyDataQueryService {

	@Override
	public boolean isTableHaveEncryptField(String table) {
		return false;
	}

	/** No table has encrypted fields, so none has a companion privacy table. */
	@Override
	public String getEncryptTableName(String table) {
		return null;
	}
}
