// Stand-in for the host platform: a database route; every route leads to the current account's database.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute base = new DBRoute("sys");
    public static final DBRoute basedata = new DBRoute("sys");

    public DBRoute(String routeKey) {
    }
}
