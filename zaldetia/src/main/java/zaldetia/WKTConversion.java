package zaldetia;

/**
 * Konvertierung der Geometrien des Datenbanktreibers in Well-Known Text.
 */
public interface WKTConversion {

	public String toWKT(Object geom);

}
