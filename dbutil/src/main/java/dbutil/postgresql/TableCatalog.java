/*
 * Reads the tables, views, materialized views and partitioned tables of one schema from the
 * PostgreSQL system catalogs, and serves them to a Swing tree. read first looks up which schema
 * holds the postgis extension, so that its geometry_columns and geography_columns views can be
 * qualified. It then runs one joined query that returns one row per column, ordered by relation
 * and column position, and groups those rows into TableDescription objects with ColumnDescription
 * or SpatialColumnDescription children. The connection and the arguments are kept so that reset
 * can repeat the read. Each completed read replaces the table list and fires treeStructureChanged
 * to the registered listeners. setSchemaName must come before read, because the schema name is
 * bound as the first query parameter.
 */
package dbutil.postgresql;

import dbutil.ColumnDescription;
import dbutil.SpatialColumnDescription;
import dbutil.TableDescription;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Catálogo das tabelas, visões e visões materializadas de um esquema, com as
 * suas colunas. Serve de modelo à árvore de tabelas: a raiz é o próprio
 * catálogo, as tabelas seus filhos e as colunas as folhas.
 */
public class TableCatalog implements TreeModel {

	/**
	 * Null until setSchemaName is called; it is bound to the first parameter of the column query.
	 */
	private String schemaName;
	/**
	 * Also decides the root: with a null connection getRoot returns null, so a tree shows nothing.
	 */
	private Connection conn;
	private String database;
	private String user;
	private String pattern;
	private List<TableDescription> tables = new ArrayList<TableDescription> ();
	private List<TreeModelListener> listeners = new ArrayList<TreeModelListener> ();

	public void setSchemaName (String name) {
		schemaName = name;
	}

	/**
	 * Lê as tabelas do esquema cujo nome começa com pattern ("" para todas).
	 * Sem conexão, o catálogo fica vazio.
	 */
	public void read (Connection conn, String database, String user, String pattern) throws SQLException {
		this.conn = conn;
		this.database = database;
		this.user = user;
		this.pattern = pattern;
		// The tables are built in a local list and assigned only at the end, so an SQLException
		// part way through leaves the previous catalog and its listeners untouched.
		List<TableDescription> read = new ArrayList<TableDescription> ();
		if (conn != null) {
			// as visões do PostGIS, também fora do caminho de busca
			String postgis = "";
			Statement stmt = conn.createStatement();
			ResultSet res = stmt.executeQuery("SELECT n.nspname FROM pg_extension e "
				+ "JOIN pg_namespace n ON n.oid = e.extnamespace WHERE e.extname = 'postgis'");
			// Quotes the schema name as an SQL identifier, doubling any inner quote, so schema
			// public yields the prefix "public". (in quotes, with the dot). Without the extension
			// the prefix stays empty and the views are resolved through the search path.
			if (res.next())
				postgis = "\"" + res.getString(1).replace("\"", "\"\"") + "\".";
			stmt.close();
			// The LEFT JOINs keep non-spatial columns with null srid and type, and coalesce takes
			// whichever of the two views matched. attnum > 0 skips system columns and attisdropped
			// skips dropped ones. relkind r, v, m and p select tables, views, materialized views
			// and partitioned tables. starts_with does the prefix filter, and an empty pattern
			// matches every name.
			PreparedStatement pstmt = conn.prepareStatement("SELECT c.relname, a.attname, t.typname, "
				+ "coalesce(g.srid, gg.srid), coalesce(g.type, gg.type) FROM pg_class c "
				+ "JOIN pg_namespace n ON n.oid = c.relnamespace "
				+ "JOIN pg_attribute a ON a.attrelid = c.oid AND a.attnum > 0 AND NOT a.attisdropped "
				+ "JOIN pg_type t ON t.oid = a.atttypid "
				+ "LEFT JOIN " + postgis + "geometry_columns g ON g.f_table_schema = n.nspname "
				+ "AND g.f_table_name = c.relname AND g.f_geometry_column = a.attname "
				+ "LEFT JOIN " + postgis + "geography_columns gg ON gg.f_table_schema = n.nspname "
				+ "AND gg.f_table_name = c.relname AND gg.f_geography_column = a.attname "
				+ "WHERE n.nspname = ? AND c.relkind IN ('r', 'v', 'm', 'p') AND starts_with(c.relname, ?) "
				+ "ORDER BY c.relname, a.attnum");
			pstmt.setString(1, schemaName);
			pstmt.setString(2, pattern);
			res = pstmt.executeQuery();
			TableDescription table = null;
			while (res.next()) {
				// Grouping relies on ORDER BY c.relname: consecutive rows with the same name
				// belong to one table, and a change of name starts a new TableDescription.
				if (table == null || !table.getName().equals(res.getString(1))) {
					table = new TableDescription(res.getString(1));
					read.add(table);
				}
				ColumnDescription col = new ColumnDescription(table, res.getString(2), res.getString(3));
				// Only geometry and geography columns are replaced by a spatial description.
				// getInt returns 0 for SQL NULL, so a spatial column missing from both views gets
				// srid 0 and a null geometry type.
				if (col.isSpatial())
					col = new SpatialColumnDescription(table, res.getString(2), res.getString(3), res.getInt(4), res.getString(5));
				table.getColumns().add(col);
			}
			pstmt.close();
		}
		tables = read;
		// A null path stands for the root, so a JTree rebuilds everything; this is how the root
		// appears after the first read and disappears after a read without a connection.
		TreeModelEvent e = new TreeModelEvent(this, (TreePath)null);
		for (TreeModelListener l : listeners)
			l.treeStructureChanged(e);
	}

	/**
	 * Lê o catálogo de novo, com os mesmos argumentos.
	 */
	public void reset () throws SQLException {
		// Before any read all the stored arguments are null, so reset only clears the catalog.
		read(conn, database, user, pattern);
	}

	public Object getRoot () {
		return conn == null ? null : this;
	}

	public Object getChild (Object parent, int index) {
		// Any parent other than the catalog is cast to TableDescription, so callers must pass only
		// nodes that come from this model.
		return parent == this ? tables.get(index) : ((TableDescription)parent).getColumns().get(index);
	}

	public int getChildCount (Object parent) {
		if (parent == this)
			return tables.size();
		// Columns have no children; a table without columns reports 0 but is still not a leaf.
		return parent instanceof TableDescription ? ((TableDescription)parent).getColumns().size() : 0;
	}

	public boolean isLeaf (Object node) {
		return node instanceof ColumnDescription;
	}

	/**
	 * The tree is not edited, so new values are ignored.
	 */
	public void valueForPathChanged (TreePath path, Object newValue) {
	}

	public int getIndexOfChild (Object parent, Object child) {
		if (parent == this)
			return tables.indexOf(child);
		// Returns -1, as TreeModel requires, for a parent that is neither the catalog nor a table.
		return parent instanceof TableDescription ? ((TableDescription)parent).getColumns().indexOf(child) : -1;
	}

	public void addTreeModelListener (TreeModelListener l) {
		listeners.add(l);
	}

	public void removeTreeModelListener (TreeModelListener l) {
		listeners.remove(l);
	}
}
