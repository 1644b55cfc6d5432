package kd.bos.db;

/**
 * Platform stand-in (Kingdee Cosmic): names the database a statement goes to by its route
 * key; in the stand-in every route reaches the same embedded database.
 */
public class DBRoute {

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}
