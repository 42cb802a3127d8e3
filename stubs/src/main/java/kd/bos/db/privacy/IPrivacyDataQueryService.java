// Stand-in for the platform's privacy (encrypted field) metadata service interface.
package kd.bos.db.privacy;

public interface IPrivacyDataQueryService {

	boolean isTableHaveEncryptField(String table);

	String getEncryptTableName(String table);
}
