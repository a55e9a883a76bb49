/*
 * Integration tests against a live PostgreSQL database with PostGIS, reached through the system
 * properties db.url, db.user and db.password. createSchema rebuilds the schema dbutil_test with a
 * table of LineStrings in SRID 31467, a raster table, and a view and a materialized view over the
 * first. The first test checks the catalog as the model of a JTree, including reset, prefix
 * filtering and disconnection. The second checks that query rows are read and shown as cell text.
 * The first test adds a table to the shared schema, so its counts rest on the schema built here.
 */
package dbutil;

import static org.junit.Assert.*;

import dbutil.postgresql.AttributePresentation;
import dbutil.postgresql.TableCatalog;

import java.sql.Connection;
import java.sql.Statement;

import javax.swing.JTree;

import org.junit.BeforeClass;
import org.junit.Test;

import zaldetia.SpatialDriverManager;

public class TableCatalogTest {

	static Connection conn;

	@BeforeClass
	public static void createSchema() throws Exception {
		conn = SpatialDriverManager.getConnection(System.getProperty("db.url"), System.getProperty("db.user"),
			System.getProperty("db.password"));
		// Dropping with CASCADE first lets each run start from a fresh schema; all the statements
		// go in one execute call.
		conn.createStatement().execute("DROP SCHEMA IF EXISTS dbutil_test CASCADE; CREATE SCHEMA dbutil_test;"
			+ "CREATE TABLE dbutil_test.roads (id int, geom geometry(LineString, 31467));"
			+ "CREATE TABLE dbutil_test.images (id int, rast raster);"
			+ "CREATE VIEW dbutil_test.road_view AS SELECT * FROM dbutil_test.roads;"
			+ "CREATE MATERIALIZED VIEW dbutil_test.road_mview AS SELECT id FROM dbutil_test.roads");
	}

	/**
	 * Returns the i-th relation under the catalog root, in name order.
	 */
	static TableDescription child(TableCatalog catalog, int i) {
		return (TableDescription)catalog.getChild(catalog.getRoot(), i);
	}

	@Test
	public void catalogOfASchemaAndItsReset() throws Exception {
		TableCatalog catalog = new TableCatalog();
		JTree tree = new JTree(catalog);
		// No read has happened yet, so there is no connection and the root is null.
		assertNull(catalog.getRoot());
		catalog.setSchemaName("dbutil_test");
		catalog.read(conn, "dbviewer", "postgres", "");
		// Name order gives images, road_mview, road_view, roads, so index 3 is roads.
		assertEquals(4, catalog.getChildCount(catalog.getRoot()));
		assertEquals("images", child(catalog, 0).getName());
		assertEquals("road_mview", child(catalog, 1).getName());
		assertEquals("road_view", child(catalog, 2).getName());
		// Index 1 skips id, so this is rast: a raster column, which is not spatial.
		ColumnDescription rast = (ColumnDescription)catalog.getChild(child(catalog, 0), 1);
		assertTrue(rast.isRaster() && !rast.isSpatial());
		assertSame(child(catalog, 0), rast.getTable());
		SpatialColumnDescription geom = (SpatialColumnDescription)catalog.getChild(child(catalog, 3), 1);
		assertEquals("geom", geom.getName());
		assertEquals(31467, geom.getSrid());
		// The catalog query passes on the geometry type as the view reports it, in upper case.
		assertEquals("LINESTRING", geom.getGeometryType());
		assertTrue(catalog.isLeaf(geom));
		// The view's geom column also counts as spatial, since the geometry view lists it as well.
		assertTrue(catalog.getChild(child(catalog, 2), 1) instanceof SpatialColumnDescription);

		conn.createStatement().execute("CREATE TABLE dbutil_test.areas (geog geography)");
		catalog.reset();
		// After areas is added, reset rereads the catalog with the same arguments: five relations,
		// and six rows, that is the root plus one row per table.
		assertEquals(5, tree.getModel().getChildCount(tree.getModel().getRoot()));
		assertTrue(tree.isRootVisible() && tree.getRowCount() == 6);
		catalog.read(conn, "dbviewer", "postgres", "road");
		// Prefix "road" matches road_mview, road_view and roads.
		assertEquals(3, catalog.getChildCount(catalog.getRoot()));
		catalog.read(null, null, null, "");
		// A read without a connection makes the root null, so the tree has no rows left.
		assertEquals(0, tree.getRowCount());
	}

	@Test
	public void recordsOfAQueryAndTheirCells() throws Exception {
		Statement stmt = conn.createStatement();
		// Two rows ordered by id; in the second one geom is NULL.
		TableDescription td = new dbutil.postgresql.TableDescription(stmt.executeQuery(
			"SELECT 1 AS id, 'SRID=4326;POINT(1 2)'::geometry AS geom UNION ALL SELECT 2, NULL ORDER BY id"), "points");
		assertEquals("points", td.getName());
		assertTrue(td.getColumns().get(1).isSpatial());
		TableContent content = new TableContent(td, new AttributePresentation());
		assertEquals(2, content.getRowCount());
		assertEquals("geom", content.getColumnName(1));
		// The cell text is the value's toString, asserted here to be the EWKT text.
		assertEquals("SRID=4326;POINT(1 2)", content.getValueAt(0, 1));
		// NULL is shown as an empty string.
		assertEquals("", content.getValueAt(1, 1));
		assertEquals(0, new TableContent().getColumnCount());
		// The constructor taking a name reads the whole table, and roads holds no rows.
		assertEquals(0, new dbutil.postgresql.TableDescription(conn, "dbutil_test.roads").getRows().size());
	}
}
