/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.dc.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SQLUtils {

    /**
     * Closes what is not null, ignoring failures.
     */
    public static void cleanup(ResultSet rs, Statement statement, Connection conn) {
        for (AutoCloseable closeable : new AutoCloseable[] {rs, statement, conn}) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (Exception e) {
                // closing failed: nothing left to do
            }
        }
    }
}
