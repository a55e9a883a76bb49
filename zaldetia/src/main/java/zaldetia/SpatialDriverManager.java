package zaldetia;

import java.sql.DriverManager;
import java.sql.SQLException;

import zaldetia.postgresql.SpatialConnection4PostgreSql;

/**
 * Gegenstueck zu java.sql.DriverManager, das SpatialConnections liefert.
 */
public class SpatialDriverManager {

	/**
	 * Eine URL jdbc:postgresql:... liefert eine SpatialConnection4PostgreSql.
	 */
	public static SpatialConnection getConnection(String url, String user, String password) throws SQLException {
		return new SpatialConnection4PostgreSql(DriverManager.getConnection(url, user, password));
	}

}
