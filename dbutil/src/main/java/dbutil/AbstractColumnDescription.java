package dbutil;

/**
 * Base das descrições de colunas: o nome da coluna e a tabela a que pertence.
 */
public abstract class AbstractColumnDescription {

	protected TableDescription table;
	protected String name;

	protected AbstractColumnDescription (TableDescription table, String name) {
		this.table = table;
		this.name = name;
	}

	public TableDescription getTable () {
		return table;
	}

	public String getName () {
		return name;
	}
}
