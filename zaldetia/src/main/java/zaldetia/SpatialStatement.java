package zaldetia;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Statement, dessen Anfragen ein SpatialResultSet liefern.
 *
 * @see zaldetia.SpatialResultSet
 */
public interface SpatialStatement extends Statement {

	public SpatialResultSet executeSpatialQuery(String sql) throws SQLException;

}
