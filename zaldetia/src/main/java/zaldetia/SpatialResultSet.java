/*
 * Extends the JDBC ResultSet so that spatial columns can be read as loose shapes, bounding
 * rectangles, WKT text or JTS geometries, and written back as JTS geometries. Every accessor is
 * offered by column index and by column label, following ResultSet's own convention.
 * getSpatialStatement returns the SpatialStatement side of the statement, next to the plain
 * getStatement inherited from ResultSet.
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
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Erweiterung des JDBC-ResultSets um die Eigenschaft, dass Geometrien
 * gelesen werden können.
 */
public interface SpatialResultSet extends ResultSet {

	/**
	 * Declared as Object because the shape's class depends on the stored geometry, so callers must
	 * test its type before casting.
	 */
	public Object getShape(int columnIndex) throws SQLException;
	public Object getShape(String columnLabel) throws SQLException;
	/**
	 * Returns the column's minimum bounding rectangle in java.awt form.
	 */
	public Rectangle2D getMBR(int columnIndex) throws SQLException;
	public Rectangle2D getMBR(String columnLabel) throws SQLException;
	/**
	 * Returns the column as a WKT string, which is text rather than a parsed object.
	 */
	public String getWKT(int columnIndex) throws SQLException;
	public String getWKT(String columnLabel) throws SQLException;


	/**
	 * Typed as SpatialStatement rather than plain Statement, so spatial calls are available on it
	 * without a cast.
	 */
	public SpatialStatement getSpatialStatement() throws SQLException;

	/**
	 * The getters from Geometry down to Point differ only in their declared JTS return type, each
	 * offered by index and by label.
	 */
	public Geometry getGeometry(int columnIndex) throws SQLException;
	public Geometry getGeometry(String columnLabel) throws SQLException;
	public GeometryCollection getGeometryCollection(int columnIndex) throws SQLException;
	public GeometryCollection getGeometryCollection(String columnLabel) throws SQLException;
	public MultiPolygon getMultiPolygon(int columnIndex) throws SQLException;
	public MultiPolygon getMultiPolygon(String columnLabel) throws SQLException;
	public MultiLineString getMultiLineString(int columnIndex) throws SQLException;
	public MultiLineString getMultiLineString(String columnLabel) throws SQLException;
	public MultiPoint getMultiPoint(int columnIndex) throws SQLException;
	public MultiPoint getMultiPoint(String columnLabel) throws SQLException;
	public Polygon getPolygon(int columnIndex) throws SQLException;
	public Polygon getPolygon(String columnLabel) throws SQLException;
	public LineString getLineString(int columnIndex) throws SQLException;
	public LineString getLineString(String columnLabel) throws SQLException;
	public Point getPoint(int columnIndex) throws SQLException;
	public Point getPoint(String columnLabel) throws SQLException;

	/**
	 * Updates write a JTS geometry into the current row, mirroring ResultSet's updateXxx methods.
	 * The typed getters have no typed update counterparts.
	 */
	public void updateGeometry(int columnIndex, Geometry x) throws SQLException;
	public void updateGeometry(String columnLabel, Geometry x) throws SQLException;

}
