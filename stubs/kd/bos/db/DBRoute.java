// Stand-in for the host platform: names the database a query goes to; this stand-in has one.
package kd.bos.db;

public class DBRoute {

	public static DBRoute of(String name) {
		return new DBRoute();
	}
}
