/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.dc.utils;

import java.util.Properties;

import kd.bos.dc.api.model.Account;

public class AccountUtils {

    public static Account getCorrectAccount(String accountId, String tenantId) {
        return new Account(accountId, tenantId);
    }

    /**
     * Every account's database is the one H2 database of kd.bos.db.DB, which needs no properties.
     */
    public static Properties getTenantDBInfo(Account account) {
        return new Properties();
    }
}
