/*
 * Converts between PostGIS client objects and JTS geometries. Reading runs through
 * toJTS(org.postgis.Geometry), which switches on the PostGIS type code and hands off to one
 * overload per geometry kind. The composite kinds call the simpler overloads, and collections call
 * the dispatcher again for each member. Writing goes the other way through EWKT text, which keeps
 * the SRID. Every built JTS object comes from the single shared GeometryFactory gf.
 */
package zaldetia.postgresql;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.WKTWriter;

import java.sql.SQLException;

import org.postgis.PGgeometry;

import zaldetia.GeometryConversion;

public class GeometryConversion4PostgreSql implements GeometryConversion {

	/**
	 * This factory has default precision and SRID, so the JTS objects built here carry the
	 * factory's SRID rather than the PostGIS one.
	 */
	protected GeometryFactory gf = new GeometryFactory();


	//**************************************************
	//***** PostGIS -> JTS                         *****
	//**************************************************

	/*
	 * Hilfsmethode, die ein Array von org.postgis.Point in ein Array
	 * von JTS-Coordinate-Objekten konvertiert
	 */

	protected Coordinate[] toJTS(org.postgis.Point[] points) {
		// A null array becomes a null array, letting the line, ring and multipoint overloads pass
		// null point lists straight to the factory.
		if(points==null) {
			return null;
		}
		else {
			Coordinate[] c = new Coordinate[points.length];
			int i = 0;
			for(org.postgis.Point p : points) {
				// Only X and Y are copied, so any Z or M values in the PostGIS points are dropped.
				c[i++] = new Coordinate(p.getX(), p.getY());
			}
			return c;
		}
	}


	/**
	 * @param p Eine Geometry-Instanz der PostGIS-Bibliothek. Diese
	 *          ist das von der Datenbanktabelle gelieferte Objekt,
	 *          nicht die JTS-Instanz.
	 * @return Eine JTS Geometry-Instanz, falls p nicht null ist, ansonsten
	 *         null.
	 */
	public com.vividsolutions.jts.geom.Point toJTS(org.postgis.Point p) {
		// A null point maps to null, as does null input in every other overload here.
		if(p==null) return null;
		return gf.createPoint(new Coordinate(p.getX(), p.getY()));
	}

	public LineString toJTS(org.postgis.LineString l) {
		if(l==null) return null;
		return gf.createLineString(toJTS(l.getPoints()));
	}

	public LinearRing toJTS(org.postgis.LinearRing l) {
		if(l==null) return null;
		return gf.createLinearRing(toJTS(l.getPoints()));
	}

	public Polygon toJTS(org.postgis.Polygon pol) {
		if(pol==null) return null;
		// Ring 0 becomes the shell and rings 1 onward become holes. With two rings, for example,
		// innerRings has length 1 and holds ring 1.
		LinearRing outerRing = toJTS(pol.getRing(0));
		// This stays null when the polygon has only its outer ring, and that null is what gets
		// passed to createPolygon.
		LinearRing[] innerRings = null;
		if(pol.numRings() > 1) {
			innerRings = new LinearRing[pol.numRings() - 1];
			for(int i = 0; i < innerRings.length; i++) {
				innerRings[i] = toJTS(pol.getRing(i+1));
			}
		}
		return gf.createPolygon(outerRing, innerRings);
	}

	public MultiPoint toJTS(org.postgis.MultiPoint mp) {
		if(mp==null) return null;
		return gf.createMultiPoint(toJTS(mp.getPoints()));
	}

	public MultiLineString toJTS(org.postgis.MultiLineString mline) {
		if(mline==null) return null;
		// The array is sized from numLines, and slot i is filled by converting line i through the
		// LineString overload.
		LineString[] lines = new LineString[mline.numLines()];
		for(int i = 0; i < lines.length; i++) {
			lines[i] = toJTS(mline.getLine(i));
		}
		return gf.createMultiLineString(lines);
	}

	public MultiPolygon toJTS(org.postgis.MultiPolygon mpol) {
		if(mpol==null) return null;
		Polygon[] pols = new Polygon[mpol.numPolygons()];
		for(int i = 0; i < pols.length; i++) {
			pols[i] = toJTS(mpol.getPolygon(i));
		}
		return gf.createMultiPolygon(pols);
	}

	public GeometryCollection toJTS(org.postgis.GeometryCollection coll) {
		if(coll==null) return null;

		Geometry[] newColl = new Geometry[coll.numGeoms()];
		for(int i = 0; i < newColl.length; i++) {
			// Each member goes back through the dispatching toJTS(Geometry), so nested collections
			// are converted recursively.
			newColl[i] = toJTS(coll.getSubGeometry(i));
		}
		return gf.createGeometryCollection(newColl);
	}

	public Geometry toJTS(org.postgis.Geometry geom) {
		if(geom==null) return null;

		// The switch uses the PostGIS type code rather than instanceof, and each case casts to the
		// matching PostGIS class.
		switch(geom.getType()) {
			case org.postgis.Geometry.POINT:
				return toJTS((org.postgis.Point)geom);

			case org.postgis.Geometry.LINESTRING:
				return toJTS((org.postgis.LineString)geom);

			case org.postgis.Geometry.POLYGON:
				return toJTS((org.postgis.Polygon)geom);

			case org.postgis.Geometry.MULTIPOINT:
				return toJTS((org.postgis.MultiPoint)geom);

			case org.postgis.Geometry.MULTILINESTRING:
				return toJTS((org.postgis.MultiLineString)geom);

			case org.postgis.Geometry.MULTIPOLYGON:
				return toJTS((org.postgis.MultiPolygon)geom);

			case org.postgis.Geometry.GEOMETRYCOLLECTION:
				return toJTS((org.postgis.GeometryCollection)geom);

			default:
				// Any other type code is reported on stderr and yields null instead of an
				// exception.
				System.err.println("toJTS(Geometry): not supported: " + geom.getClass().getName());
				return null;
		}
	}


	public Geometry toJTS(PGgeometry geom) {
		if(geom==null) return null;
		// Unwraps the PostGIS geometry held by the PGgeometry wrapper and passes it to the type
		// dispatcher.
		return this.toJTS(geom.getGeometry());
	}


	@Override
	public Geometry toGeometry(Object pgGeometry) {
		// A null argument gets through the cast and returns null. An object that is not a
		// PGgeometry throws ClassCastException.
		return this.toJTS((PGgeometry)pgGeometry);
	}

	@Override
	public Object toObject(Geometry jtsGeometry) {
		if(jtsGeometry==null) return null;
		// Ueber EWKT, damit die SRID der JTS-Geometrie erhalten bleibt
		try {
			// Builds EWKT. A point at (1, 2) with SRID 4326 becomes "SRID=4326;POINT (1 2)", and a
			// geometry whose SRID is unset is written with SRID=0.
			return new PGgeometry("SRID=" + jtsGeometry.getSRID() + ";" + new WKTWriter().write(jtsGeometry));
		} catch (SQLException ex) {
			// The parse failure is rethrown unchecked, because toObject declares no checked
			// exceptions.
			throw new IllegalArgumentException(ex);
		}
	}

}
