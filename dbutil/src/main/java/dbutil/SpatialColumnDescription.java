package dbutil;

/**
 * Descrição de uma coluna espacial, com o seu sistema de referência (SRID) e
 * o tipo de geometria.
 */
public class SpatialColumnDescription extends ColumnDescription {

	protected int srid;
	protected String geometryType;

	public SpatialColumnDescription (TableDescription table, String name, String typeName, int srid, String geometryType) {
		super(table, name, typeName);
		this.srid = srid;
		this.geometryType = geometryType;
	}

	public int getSrid () {
		return srid;
	}

	public String getGeometryType () {
		return geometryType;
	}
}
