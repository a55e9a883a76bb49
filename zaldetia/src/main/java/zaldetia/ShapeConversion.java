package zaldetia;

import java.awt.geom.Rectangle2D;

/**
 * Konvertierung der Geometrien des Datenbanktreibers in java.awt.geom-Objekte.
 */
public interface ShapeConversion {

	/**
	 * Liefert Object, da nicht jedes Ergebnis ein Shape ist (z.B. Point2D).
	 */
	public Object toShape(Object geom);

	/**
	 * Liefert das umschliessende Rechteck der Geometrie.
	 */
	public Rectangle2D toRectangle2D(Object geom);

}
