/* Stand-in of the host platform: names a database; every route leads to the one embedded store. */
package kd.bos.db;

public class DBRoute {

    public static final DBRoute meta = new DBRoute("sys.meta");

    public DBRoute(String routeKey) {
    }
}
