/* Stand-in of the host platform: names a database; every route leads to the one embedded store. */
package kd.bos.db;

public class DBRoute {

    public static final DBRoute meta = new DBRoute("sys.meta");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
