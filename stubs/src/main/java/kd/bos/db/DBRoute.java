/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.db;

/**
 * A database route; every route runs on the one H2 database here.
 */
public class DBRoute {

    public static final DBRoute base = new DBRoute("sys");
    public static final DBRoute meta = new DBRoute("meta");

    public DBRoute(String routeKey) {
    }
}
