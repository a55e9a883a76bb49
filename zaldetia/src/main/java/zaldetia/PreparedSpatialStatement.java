package zaldetia;

import com.vividsolutions.jts.geom.Geometry;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * PreparedSpatialStatement ist eine erweiterte Schnittstelle fuer
 * PreparedStatements, mit der Geometrien an die SpatialDB uebergeben
 * werden koennen.
 *
 * @see SpatialStatement
 */
public interface PreparedSpatialStatement extends PreparedStatement, SpatialStatement {

	/**
	 * Parameter indices start at 1, as for every PreparedStatement setter.
	 */
	public void setGeometry(int parameterIndex, Geometry x) throws SQLException;

}
