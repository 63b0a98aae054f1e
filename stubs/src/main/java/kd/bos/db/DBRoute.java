/*
 * Stand-in for the platform's database route, not the platform itself: it only names a route,
 * whose database the settings dbroute.<route>.url, .user and .password give.
 */
package kd.bos.db;

public class DBRoute {

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
