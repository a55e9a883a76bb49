package dbutil;

import dbutil.postgresql.AttributePresentation;

import javax.swing.table.AbstractTableModel;

/**
 * Modelo da tabela de registros: as colunas e linhas de uma descrição de
 * tabela, cada valor exibido através de AttributePresentation.
 */
public class TableContent extends AbstractTableModel {

	private TableDescription table;
	private AttributePresentation attrValue;

	/** Conteúdo vazio. */
	public TableContent () {
		this(new TableDescription(""), null);
	}

	public TableContent (TableDescription table, AttributePresentation attrValue) {
		this.table = table;
		this.attrValue = attrValue;
	}

	public int getRowCount () {
		return table.getRows().size();
	}

	public int getColumnCount () {
		return table.getColumns().size();
	}

	public String getColumnName (int column) {
		return table.getColumns().get(column).getName();
	}

	public Object getValueAt (int row, int column) {
		return attrValue.getText(table.getRows().get(row)[column]);
	}
}
