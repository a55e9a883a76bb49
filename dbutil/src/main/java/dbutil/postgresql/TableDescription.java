package dbutil.postgresql;

import dbutil.ColumnDescription;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Descrição de uma tabela do PostgreSQL com as colunas e todas as linhas de
 * uma consulta.
 */
public class TableDescription extends dbutil.TableDescription {

	/**
	 * Lê as colunas dos meta-dados e as linhas do resultado, que é fechado.
	 */
	public TableDescription (ResultSet res, String name) throws SQLException {
		super(name);
		ResultSetMetaData meta = res.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++)
			columns.add(new ColumnDescription(this, meta.getColumnLabel(i), meta.getColumnTypeName(i)));
		while (res.next()) {
			Object[] row = new Object[columns.size()];
			for (int i = 0; i < row.length; i++)
				row[i] = res.getObject(i + 1);
			rows.add(row);
		}
		res.close();
	}

	/**
	 * Lê a tabela inteira.
	 */
	public TableDescription (Connection conn, String name) throws SQLException {
		this(conn.createStatement().executeQuery("SELECT * FROM " + name), name);
	}
}
