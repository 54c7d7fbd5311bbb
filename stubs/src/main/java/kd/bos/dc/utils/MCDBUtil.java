/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.dc.utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import kd.bos.db.DB;
import kd.bos.dc.api.model.Account;

public class MCDBUtil {

    /**
     * A new JDBC connection (the caller closes it) to the account's database: the one H2 database.
     */
    public static Connection getConnection(Account account, Properties properties) throws SQLException {
        return DB.openConnection();
    }
}
