/*
 * Turns PostGIS values into java.awt shapes and bounding rectangles. PGgeometry and PGgeography
 * values are read on the client by walking their points. Any other PGobject is first sent through
 * a database query that casts it via geography to a geometry, and the result is dispatched again.
 * That query is the only use of the shared connection and schema prefix, which setConnection can
 * replace between calls. Path coordinates are narrowed to float, while single points and
 * multipoint members keep double precision.
 */
package zaldetia.postgresql;

import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;

import org.postgis.PGgeography;
import org.postgis.PGgeometry;
import org.postgresql.util.PGobject;

import zaldetia.ShapeConversion;

public class ShapeConversion4PostgreSql implements ShapeConversion {

	/**
	 * This connection is used only by toPGgeometry, so purely client-side conversions work even
	 * while it is unset.
	 */
	private Connection conn;

	/**
	 * The prefix is pasted directly in front of the function and type names, so it must be empty
	 * or end in a dot. For example, "public." yields "SELECT
	 * public.Geometry(?::public.geography)".
	 */
	private String postGisSchema = "";

	public ShapeConversion4PostgreSql(Connection conn, String postGisSchema) {
		this.conn = conn;
		this.postGisSchema = postGisSchema;
	}


	/**
	 * Replaces both the connection and the prefix together. Later database round trips use the new
	 * pair.
	 */
	public void setConnection(Connection c, String postGisSchema) {
		this.conn = c;
		this.postGisSchema = postGisSchema;
	}

	@Override
	public Rectangle2D toRectangle2D(Object geom) {

		if(geom instanceof PGgeometry) {
			return toRectangle2D((PGgeometry)geom);
		}
		else if(geom instanceof PGgeography) {
			return toRectangle2D((PGgeography)geom);
		}
		else {
			// The cast requires a PGobject. A null input also lands here, fails inside
			// toPGgeometry, and ends as a null result.
			Object pgGeometry = toPGgeometry((PGobject)geom);
			if(pgGeometry == null) return null;
			// Calls toRectangle2D(Object) again on whatever object the query returned.
			return toRectangle2D(pgGeometry);
		}
	}


	// Wandelt eine Geography ueber die Datenbank in eine Geometry um
	private Object toPGgeometry(PGobject obj) {
		// The prefix is concatenated into the SQL text, while the value itself is bound as a
		// parameter.
		try (PreparedStatement stmt = this.conn.prepareStatement(
			 "SELECT " + postGisSchema + "Geometry(?::" + postGisSchema + "geography)")) {

			// The object is sent in its text form and cast to geography on the server, and the
			// Geometry function then turns it into a geometry.
			stmt.setString(1, obj.toString());
			try (ResultSet res = stmt.executeQuery()) {
				// The result of next() is not checked. An empty result, like any other failure,
				// ends in the catch block and returns null.
				res.next();
				return res.getObject(1);
			}
		} catch (Exception ex) {
			// Every error is turned into null, and the public callers pass that null on as their
			// own result.
			return null;
		}
	}


	/**
	 * Liefert den MBR eines Geometry-Objektes als Rectangle2D. Ist geom
	 * null, wird null geliefert.
	 */
	public Rectangle2D toRectangle2D(org.postgis.PGgeometry geom) {
		if(geom==null) return null;

		org.postgis.Geometry gg = geom.getGeometry();
		org.postgis.Point p = gg.getFirstPoint();
		// The rectangle starts with zero size at the first point and grows to cover each later
		// one. For points (1,5) and (4,2) it becomes x=1, y=2, width=3, height=3, and a single
		// point stays zero-sized.
		Rectangle2D rect = new Rectangle2D.Double(p.x, p.y, 0d, 0d);
		// The loop walks the point sequence exposed by numPoints and getPoint, starting at 1
		// because the first point already set up the rectangle.
		for(int i = 1; i < gg.numPoints(); i++) {
			p = gg.getPoint(i);
			rect.add(p.x, p.y);
		}
		return rect;
	}



	/**
	 * Builds the bounding rectangle exactly like the PGgeometry overload, taking the coordinates
	 * as stored in the geography value.
	 */
	public Rectangle2D toRectangle2D(org.postgis.PGgeography geom) {
		if(geom==null) return null;

		org.postgis.Geometry gg = geom.getGeometry();
		org.postgis.Point p = gg.getFirstPoint();
		Rectangle2D rect = new Rectangle2D.Double(p.x, p.y, 0d, 0d);
		for(int i = 1; i < gg.numPoints(); i++) {
			p = gg.getPoint(i);
			rect.add(p.x, p.y);
		}
		return rect;
	}



	/**
	 * @param geom Ein Geometry-Objekt von PostGIS
	 */
	@Override
	public Object toShape(Object geom) {
		// Dispatches the same way as toRectangle2D(Object), including the database round trip for
		// other PGobjects.
		if(geom instanceof PGgeometry) {
			return this.toShape((PGgeometry)geom);
		}
		else if(geom instanceof PGgeography) {
			return this.toShape((PGgeography)geom);
		}
		else {
			Object pgGeometry = this.toPGgeometry((PGobject)geom);
			if(pgGeometry == null) return null;
			return this.toShape(pgGeometry);
		}
	}




	/**
	 * @param geom Ein Geometry-Objekt von PostGIS
	 */
	public Object toShape(org.postgis.PGgeometry geom) {
		if(geom==null) return null;

		// Each branch below tests this type code and casts getGeometry() to the matching PostGIS
		// class.
		final int geomType = geom.getGeoType();

		// Point
		if(geomType == org.postgis.Geometry.POINT) {
			org.postgis.Point p = (org.postgis.Point)geom.getGeometry();
			// A single point becomes a Point2D with full double precision.
			return new Point2D.Double(p.x, p.y);
		}
		// LineString
		else if(geomType == org.postgis.Geometry.LINESTRING) {
			org.postgis.LineString l = (org.postgis.LineString)geom.getGeometry();
			GeneralPath path = new GeneralPath();
			org.postgis.Point p = l.getFirstPoint();
			// Path coordinates are cast to float. Near 5,500,000 the gap between floats is 0.5, so
			// 5500000.3 is stored as 5500000.5.
			path.moveTo((float)p.x, (float)p.y);
			for(int i = 1; i < l.numPoints(); i++) {
				p = l.getPoint(i);
				path.lineTo((float)p.x, (float)p.y);
			}
			return path;
		}
		// Polygon
		else if(geomType == org.postgis.Geometry.POLYGON) {
			org.postgis.Polygon pol = (org.postgis.Polygon)geom.getGeometry();
			// Each ring starts its own subpath with moveTo, so holes become separate outlines
			// inside the shell.
			GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
			for(int j = 0; j < pol.numRings(); j++) {
				org.postgis.LinearRing l = pol.getRing(j);
				org.postgis.Point p = l.getFirstPoint();
				path.moveTo((float)p.x, (float)p.y);
				for(int i = 1; i < l.numPoints(); i++) {
					p = l.getPoint(i);
					path.lineTo((float)p.x, (float)p.y);
				}
			}
			// The even-odd rule cuts a hole out whichever way its ring runs.
			return new Area(path);
		}
		// MultiPoint
		else if(geomType == org.postgis.Geometry.MULTIPOINT) {
			org.postgis.MultiPoint mp = (org.postgis.MultiPoint)geom.getGeometry();
			// A multipoint is returned as a Point2D array, which is not a Shape, so callers must
			// handle this case on its own.
			Point2D[] res = new Point2D[mp.numPoints()];

			for(int i = 0; i < mp.numPoints(); i++) {
				org.postgis.Point p = mp.getPoint(i);
				res[i] = new Point2D.Double(p.x, p.y);
			}
			return res;
		}
		// MultiLineString
		else if(geomType == org.postgis.Geometry.MULTILINESTRING) {
			org.postgis.MultiLineString coll = (org.postgis.MultiLineString)geom.getGeometry();
			// Line strings use the default winding rule and are returned as an open path rather
			// than an Area.
			GeneralPath path = new GeneralPath();
			for(int j = 0; j < coll.numLines(); j++) {
				org.postgis.LineString l = coll.getLine(j);
				org.postgis.Point p = l.getFirstPoint();
				path.moveTo((float)p.x, (float)p.y);

				for(int i = 1; i < l.numPoints(); i++) {
					p = l.getPoint(i);
					path.lineTo((float)p.x, (float)p.y);
				}
			}
			return path;
		}
		// MultiPolygon
		else if(geomType == org.postgis.Geometry.MULTIPOLYGON) {
			org.postgis.MultiPolygon coll = (org.postgis.MultiPolygon)geom.getGeometry();
			// All rings of all polygons share one even-odd path, so whether a point is inside
			// depends on how many rings surround it. One ring (a shell) puts it inside, and two (a
			// shell plus its hole) put it outside.
			GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD);

			for(int k = 0; k < coll.numPolygons(); k++) {
				org.postgis.Polygon pol = coll.getPolygon(k);

				for(int j = 0; j < pol.numRings(); j++) {
					org.postgis.LinearRing l = pol.getRing(j);
					org.postgis.Point p = l.getFirstPoint();
					path.moveTo((float)p.x, (float)p.y);
					for(int i = 1; i < l.numPoints(); i++) {
						p = l.getPoint(i);
						path.lineTo((float)p.x, (float)p.y);
					}
				}
			}
			return new Area(path);
		}
		// GeometryCollection
		else if(geomType == org.postgis.Geometry.GEOMETRYCOLLECTION) {
			org.postgis.GeometryCollection coll = (org.postgis.GeometryCollection)geom.getGeometry();
			// A collection becomes a single GeneralPath, not an Area, so polygon members add
			// outlines under the default winding rule.
			GeneralPath path = new GeneralPath();

			for(Iterator it = coll.iterator(); it.hasNext();) {
				Object subGeom = it.next();
				if(subGeom instanceof org.postgis.Point) {
					System.err.println("ShapeConversion4PostgreSql.toShape: Point in GeometryCollection is not correctly implemented!");
					org.postgis.Point p = (org.postgis.Point)subGeom;
					// A point member adds only a moveTo, which gives no segment and so nothing
					// visible.
					path.moveTo((float)p.x, (float)p.y);
				}
				else if(subGeom instanceof org.postgis.LineString) {
					org.postgis.LineString l = (org.postgis.LineString)subGeom;
					org.postgis.Point p = l.getFirstPoint();
					path.moveTo((float)p.x, (float)p.y);

					for(int i = 1; i < l.numPoints(); i++) {
						p = l.getPoint(i);
						path.lineTo((float)p.x, (float)p.y);
					}
				}
				else if(subGeom instanceof org.postgis.Polygon) {
					org.postgis.Polygon pol = (org.postgis.Polygon)subGeom;
					for(int j = 0; j < pol.numRings(); j++) {
						org.postgis.LinearRing l = pol.getRing(j);
						org.postgis.Point p = l.getFirstPoint();
						path.moveTo((float)p.x, (float)p.y);
						for(int i = 1; i < l.numPoints(); i++) {
							p = l.getPoint(i);
							path.lineTo((float)p.x, (float)p.y);
						}
					}
				}
				else {
					// Members of other kinds are reported on stderr and skipped, while the rest of
					// the collection is still converted.
					System.err.println("ShapeConversion4PostgreSql.toShape: " +
							subGeom.getClass().getName() + " in GeometryCollection is not implemented!");
				}
			}
			return path;
		}

		// Keine passende Konvertierung gefunden
		return null;
	}



	/**
	 * @param geom Ein Geometry-Objekt von PostGIS
	 */
	public Object toShape(org.postgis.PGgeography geom) {
		// Repeats the PGgeometry overload branch for branch over the geography's geometry, so a
		// change to one overload needs the same change in the other.
		if(geom == null) return null;

		final int geomType = geom.getGeoType();

		// Point
		if(geomType == org.postgis.Geometry.POINT) {
			// Coordinates are taken exactly as stored in the geography value, with no projection
			// applied.
			org.postgis.Point p = (org.postgis.Point)geom.getGeometry();
			return new Point2D.Double(p.x, p.y);
		}
		// LineString
		else if(geomType == org.postgis.Geometry.LINESTRING) {
			org.postgis.LineString l = (org.postgis.LineString)geom.getGeometry();
			GeneralPath path = new GeneralPath();
			org.postgis.Point p = l.getFirstPoint();
			path.moveTo((float)p.x, (float)p.y);
			for(int i = 1; i < l.numPoints(); i++) {
				p = l.getPoint(i);
				path.lineTo((float)p.x, (float)p.y);
			}
			return path;
		}
		// Polygon
		else if(geomType == org.postgis.Geometry.POLYGON) {
			org.postgis.Polygon pol = (org.postgis.Polygon)geom.getGeometry();
			GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
			for(int j = 0; j < pol.numRings(); j++) {
				org.postgis.LinearRing l = pol.getRing(j);
				org.postgis.Point p = l.getFirstPoint();
				path.moveTo((float)p.x, (float)p.y);
				for(int i = 1; i < l.numPoints(); i++) {
					p = l.getPoint(i);
					path.lineTo((float)p.x, (float)p.y);
				}
			}
			return new Area(path);
		}
		// MultiPoint
		else if(geomType == org.postgis.Geometry.MULTIPOINT) {
			org.postgis.MultiPoint mp = (org.postgis.MultiPoint)geom.getGeometry();
			// As in the geometry overload, multipoints come back as a Point2D array and not as a
			// Shape.
			Point2D[] res = new Point2D[mp.numPoints()];

			for(int i = 0; i < mp.numPoints(); i++) {
				org.postgis.Point p = mp.getPoint(i);
				res[i] = new Point2D.Double(p.x, p.y);
			}
			return res;
		}
		// MultiLineString
		else if(geomType == org.postgis.Geometry.MULTILINESTRING) {
			org.postgis.MultiLineString coll = (org.postgis.MultiLineString)geom.getGeometry();
			GeneralPath path = new GeneralPath();
			for(int j = 0; j < coll.numLines(); j++) {
				org.postgis.LineString l = coll.getLine(j);
				org.postgis.Point p = l.getFirstPoint();
				path.moveTo((float)p.x, (float)p.y);

				for(int i = 1; i < l.numPoints(); i++) {
					p = l.getPoint(i);
					path.lineTo((float)p.x, (float)p.y);
				}
			}
			return path;
		}
		// MultiPolygon
		else if(geomType == org.postgis.Geometry.MULTIPOLYGON) {
			org.postgis.MultiPolygon coll = (org.postgis.MultiPolygon)geom.getGeometry();
			// The same even-odd rule applies here, deciding inside or outside by the count of
			// rings across all polygons.
			GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD);

			for(int k = 0; k < coll.numPolygons(); k++) {
				org.postgis.Polygon pol = coll.getPolygon(k);

				for(int j = 0; j < pol.numRings(); j++) {
					org.postgis.LinearRing l = pol.getRing(j);
					org.postgis.Point p = l.getFirstPoint();
					path.moveTo((float)p.x, (float)p.y);
					for(int i = 1; i < l.numPoints(); i++) {
						p = l.getPoint(i);
						path.lineTo((float)p.x, (float)p.y);
					}
				}
			}
			return new Area(path);
		}
		// GeometryCollection
		else if(geomType == org.postgis.Geometry.GEOMETRYCOLLECTION) {
			org.postgis.GeometryCollection coll = (org.postgis.GeometryCollection)geom.getGeometry();
			// As in the geometry overload, points add only a moveTo and unsupported members are
			// logged and skipped.
			GeneralPath path = new GeneralPath();

			for(Iterator it = coll.iterator(); it.hasNext();) {
				Object subGeom = it.next();
				if(subGeom instanceof org.postgis.Point) {
					System.err.println("ShapeConversion4PostgreSql.toShape: Point in GeometryCollection is not correctly implemented!");
					org.postgis.Point p = (org.postgis.Point)subGeom;
					path.moveTo((float)p.x, (float)p.y);
				}
				else if(subGeom instanceof org.postgis.LineString) {
					org.postgis.LineString l = (org.postgis.LineString)subGeom;
					org.postgis.Point p = l.getFirstPoint();
					path.moveTo((float)p.x, (float)p.y);

					for(int i = 1; i < l.numPoints(); i++) {
						p = l.getPoint(i);
						path.lineTo((float)p.x, (float)p.y);
					}
				}
				else if(subGeom instanceof org.postgis.Polygon) {
					org.postgis.Polygon pol = (org.postgis.Polygon)subGeom;
					for(int j = 0; j < pol.numRings(); j++) {
						org.postgis.LinearRing l = pol.getRing(j);
						org.postgis.Point p = l.getFirstPoint();
						path.moveTo((float)p.x, (float)p.y);
						for(int i = 1; i < l.numPoints(); i++) {
							p = l.getPoint(i);
							path.lineTo((float)p.x, (float)p.y);
						}
					}
				}
				else {
					System.err.println("ShapeConversion4PostgreSql.toShape: " + subGeom.getClass().getName() + " in GeometryCollection is not implemented!");
				}
			}
			return path;
		}

		// Keine passende Konvertierung gefunden
		return null;
	}


}
