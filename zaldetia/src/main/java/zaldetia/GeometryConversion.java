package zaldetia;

import com.vividsolutions.jts.geom.Geometry;

/**
 * Format fuer Geometrien
 */
public interface GeometryConversion {

	/**
	 * Takes the value as the database driver delivers it. toObject goes the other way.
	 */
	public Geometry toGeometry(Object pgGeometry);

	// - Konvertierung JTS -> Datenbankformat

	public Object toObject(Geometry geom);

}
