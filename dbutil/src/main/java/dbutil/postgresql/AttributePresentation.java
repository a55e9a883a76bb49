package dbutil.postgresql;

/**
 * Texto de um valor lido do PostgreSQL para uma célula: geometrias do PostGIS
 * e demais objetos do PostgreSQL (PGobject) como o seu texto, NULL vazio.
 */
public class AttributePresentation {

	public String getText (Object value) {
		return value == null ? "" : value.toString();
	}
}
