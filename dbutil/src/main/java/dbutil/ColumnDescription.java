package dbutil;

/**
 * Descrição de uma coluna com o nome do seu tipo.
 */
public class ColumnDescription extends AbstractColumnDescription {

	protected String typeName;

	public ColumnDescription (TableDescription table, String name, String typeName) {
		super(table, name);
		this.typeName = typeName;
	}

	public String getTypeName () {
		return typeName;
	}

	/** Colunas do tipo geometry ou geography. */
	public boolean isSpatial () {
		return "geometry".equals(typeName) || "geography".equals(typeName);
	}

	public boolean isRaster () {
		return "raster".equals(typeName);
	}

	public String toString () {
		return name + " : " + typeName;
	}
}
