/*
 * Names the SQLite JDBC driver and the database file that DbQuery opens.
 */
package dao;

public class DB {
	public static String driverName = "org.sqlite.JDBC";
	public static String connectionURL = "jdbc:sqlite:DownloadList.db";
}
