/*
 * Declares the spatial getters and setter for stored-procedure calls, combining JDBC's
 * CallableStatement with the geometry-binding methods of PreparedSpatialStatement. Each getter
 * exists twice, once by parameter index and once by parameter name, as in JDBC's own
 * CallableStatement. Geometries come out as a loose shape object, as a bounding rectangle, or as
 * JTS geometry typed anywhere from the general Geometry down to Point. Writing by name is declared
 * here, and writing by index is inherited.
 */
package zaldetia;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.awt.geom.Rectangle2D;
import java.sql.CallableStatement;
import java.sql.SQLException;

/**
 * CallableSpatialStatement ist eine erweiterte Schnittstelle fuer
 * CallableStatements, mit der Geometrien aus der SpatialDB gelesen und
 * an die SpatialDB uebergeben werden koennen.
 *
 * @see SpatialStatement
 */
public interface CallableSpatialStatement extends CallableStatement, PreparedSpatialStatement {

	/**
	 * The return type is Object, so callers must check the runtime type before using the result as
	 * a particular shape.
	 */
	public Object getShape(int parameterIndex) throws SQLException;
	public Object getShape(String parameterName) throws SQLException;
	/**
	 * Gives the parameter's minimum bounding rectangle as a java.awt Rectangle2D rather than as a
	 * geometry.
	 */
	public Rectangle2D getMBR(int parameterIndex) throws SQLException;
	public Rectangle2D getMBR(String parameterName) throws SQLException;

	/**
	 * These typed getters only narrow the declared JTS return type. The general getGeometry can
	 * hold any of the narrower kinds listed after it.
	 */
	public Geometry getGeometry(int parameterIndex) throws SQLException;
	public GeometryCollection getGeometryCollection(int parameterIndex) throws SQLException;
	public MultiPolygon getMultiPolygon(int parameterIndex) throws SQLException;
	public MultiLineString getMultiLineString(int parameterIndex) throws SQLException;
	public MultiPoint getMultiPoint(int parameterIndex) throws SQLException;
	public Polygon getPolygon(int parameterIndex) throws SQLException;
	public LineString getLineString(int parameterIndex) throws SQLException;
	public Point getPoint(int parameterIndex) throws SQLException;

	public Geometry getGeometry(String parameterName) throws SQLException;
	public GeometryCollection getGeometryCollection(String parameterName) throws SQLException;
	public MultiPolygon getMultiPolygon(String parameterName) throws SQLException;
	public MultiLineString getMultiLineString(String parameterName) throws SQLException;
	public MultiPoint getMultiPoint(String parameterName) throws SQLException;
	public Polygon getPolygon(String parameterName) throws SQLException;
	public LineString getLineString(String parameterName) throws SQLException;
	public Point getPoint(String parameterName) throws SQLException;

	/**
	 * This is the by-name partner of setGeometry(int, Geometry), which comes from
	 * PreparedSpatialStatement.
	 */
	public void setGeometry(String parameterName, Geometry x) throws SQLException;
}
