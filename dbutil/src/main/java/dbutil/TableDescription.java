package dbutil;

import java.util.ArrayList;
import java.util.List;

/**
 * Descrição de uma tabela ou do resultado de uma consulta: o nome, as colunas
 * e as linhas lidas.
 */
public class TableDescription {

	protected String name;
	protected List<ColumnDescription> columns = new ArrayList<ColumnDescription> ();
	protected List<Object[]> rows = new ArrayList<Object[]> ();

	public TableDescription (String name) {
		this.name = name;
	}

	public String getName () {
		return name;
	}

	public List<ColumnDescription> getColumns () {
		return columns;
	}

	public List<Object[]> getRows () {
		return rows;
	}

	public String toString () {
		return name;
	}
}
