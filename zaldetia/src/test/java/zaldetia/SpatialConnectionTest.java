/*
 * Integration tests that run the spatial connection, statement and result-set proxies against a
 * PostGIS database given by the system properties db.url, db.user and db.password. createTable
 * rebuilds table zt once with one row per geometry type and a row of nulls, and most tests read
 * those rows through the helper row on the shared connection conn. Tests that insert rows with ids
 * 100 and up or 200 delete them again at the end, so the fixture stays as created for the other
 * tests. Some tests open extra connections of their own and close them.
 */
package zaldetia;

import static org.junit.Assert.*;

import com.vividsolutions.jts.geom.*;
import com.vividsolutions.jts.io.WKTReader;

import java.awt.geom.*;
import java.sql.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.postgis.PGgeometry;
import org.postgresql.util.PGobject;

import zaldetia.postgresql.*;

public class SpatialConnectionTest {

	/**
	 * Unset properties yield null, so the tests need a configured database.
	 */
	static final String URL = System.getProperty("db.url"), USER = System.getProperty("db.user"),
		PASSWORD = System.getProperty("db.password");
	static SpatialConnection conn;

	@BeforeClass
	public static void createTable() throws Exception {
		conn = SpatialDriverManager.getConnection(URL, USER, PASSWORD);
		// Ids 1 to 7 hold point, linestring, polygon with two holes, multipoint, multilinestring,
		// multipolygon and collection; id 8 is all NULL; only ids 1 and 3 have a geography value.
		conn.createStatement().execute("DROP TABLE IF EXISTS zt;"
			+ "CREATE TABLE zt (id int PRIMARY KEY, geom geometry, geog geography);"
			+ "INSERT INTO zt VALUES (1, 'POINT(1 2)', 'POINT(1 2)'), (2, 'LINESTRING(0 0,3 4)', NULL),"
			+ "(3, 'POLYGON((0 0,10 0,10 10,0 10,0 0),(2 2,2 4,4 4,4 2,2 2),(6 6,8 6,8 8,6 8,6 6))', 'POLYGON((0 0,1 0,1 1,0 0))'),"
			+ "(4, 'MULTIPOINT((1 1),(2 2))', NULL), (5, 'MULTILINESTRING((0 0,1 1),(2 2,3 3))', NULL),"
			+ "(6, 'MULTIPOLYGON(((0 0,1 0,1 1,0 0)),((5 5,6 5,6 6,5 5)))', NULL),"
			+ "(7, 'GEOMETRYCOLLECTION(POINT(1 1),LINESTRING(0 0,2 2))', NULL), (8, NULL, NULL)");
	}

	/**
	 * Column indexes in the result are 1 id, 2 geom, 3 geog; the assertion fails the test when the
	 * id is absent.
	 */
	static SpatialResultSet row(SpatialConnection c, int id) throws SQLException {
		SpatialResultSet res = c.createSpatialStatement().executeSpatialQuery("SELECT id, geom, geog FROM zt WHERE id = " + id);
		assertTrue(res.next());
		return res;
	}

	@Test
	public void driverManagerRegistersPostGisTypes() throws Exception {
		assertTrue(conn instanceof SpatialConnection4PostgreSql);
		assertTrue(row(conn, 1).getObject("geom") instanceof PGgeometry);
	}

	@Test
	public void constructorsAndConversionsOfTheConnection() throws Exception {
		// Builds a connection from db.host and db.port; the three connections check each
		// constructor form and the setter.
		SpatialConnection byHost = new SpatialConnection4PostgreSql(System.getProperty("db.host"),
			System.getProperty("db.port"), "dbviewer", USER, PASSWORD);
		assertEquals(new Point2D.Double(1, 2), row(byHost, 1).getShape(2));
		SpatialConnection wrapped = new SpatialConnection4PostgreSql(DriverManager.getConnection(URL, USER, PASSWORD));
		assertEquals("POINT(1 2)", row(wrapped, 1).getWKT("geog"));
		SpatialConnection later = new SpatialConnection4PostgreSql();
		later.setConnection(DriverManager.getConnection(URL, USER, PASSWORD));
		assertEquals(new Point2D.Double(1, 2), row(later, 1).getShape("geog"));
		// The handler asks the connection for its conversion on each call, so the replacement
		// lambda takes effect on a result set created afterwards.
		later.setWKTConversion(geom -> "WKT");
		assertEquals("WKT", row(later, 1).getWKT(2));
		byHost.close();
		wrapped.close();
		later.close();
	}

	@Test
	public void spatialQueryOfEveryStatementForm() throws Exception {
		// Plain, type-and-concurrency and holdability overloads; each must yield a working spatial
		// query.
		for (SpatialStatement stmt : new SpatialStatement[] { conn.createSpatialStatement(),
				conn.createSpatialStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY),
				conn.createSpatialStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.HOLD_CURSORS_OVER_COMMIT) }) {
			SpatialResultSet res = stmt.executeSpatialQuery("SELECT geom FROM zt WHERE id = 2");
			assertTrue(res.next());
			// Holds only because the handler passes the statement proxy to the result set and
			// compares proxies by identity.
			assertTrue(res.getSpatialStatement().equals(stmt));
			assertTrue(res.getShape(1) instanceof GeneralPath);
			// LINESTRING(0 0,3 4) spans x 0..3 and y 0..4, giving width 3 and height 4.
			assertEquals(new Rectangle2D.Double(0, 0, 3, 4), res.getMBR("geom"));
			assertEquals("LINESTRING(0 0,3 4)", res.getWKT(1));
		}
	}

	@Test
	public void shapeOfEachGeometryType() throws Exception {
		Area polygon = (Area)row(conn, 3).getShape("geom");
		assertTrue(polygon.contains(1, 1));
		// (1,1) lies in the shell; (3,3) lies in hole 2..4 and (7,7) in hole 6..8, so both must be
		// excluded.
		assertFalse("holes", polygon.contains(3, 3) || polygon.contains(7, 7));
		assertEquals(2, ((Point2D[])row(conn, 4).getShape("geom")).length);
		assertTrue(row(conn, 5).getShape("geom") instanceof GeneralPath);
		Area multiPolygon = (Area)row(conn, 6).getShape("geom");
		// Each point has y below x, so it falls inside its triangle of the multipolygon.
		assertTrue(multiPolygon.contains(0.8, 0.2) && multiPolygon.contains(5.8, 5.2));
		// The bounds of POINT(1 1) and LINESTRING(0 0,2 2) together span 0..2 on both axes.
		assertEquals(new Rectangle2D.Double(0, 0, 2, 2), ((GeneralPath)row(conn, 7).getShape("geom")).getBounds2D());
		SpatialResultSet nulls = row(conn, 8);
		assertNull(nulls.getShape("geom"));
		assertNull(nulls.getMBR("geom"));
		// For a NULL column the WKT conversion returns the text "NULL", whereas the shape,
		// rectangle and geometry getters return null.
		assertEquals("NULL", nulls.getWKT("geom"));
		assertNull(nulls.getGeometry("geom"));
	}

	@Test
	public void geographyColumn() throws Exception {
		SpatialResultSet res = row(conn, 3);
		assertTrue(((Area)res.getShape("geog")).contains(0.8, 0.2));
		assertEquals(new Rectangle2D.Double(0, 0, 1, 1), res.getMBR(3));
		assertEquals("POLYGON((0 0,1 0,1 1,0 0))", res.getWKT("geog"));
	}

	@Test
	public void postGisSchemaOutsideTheSearchPath() throws Exception {
		SpatialConnection c = SpatialDriverManager.getConnection(URL, USER, PASSWORD);
		// Only this new connection loses the PostGIS schema from its search path, so the table is
		// qualified as public.zt and conn is unaffected.
		c.createStatement().execute("SET search_path TO pg_catalog");
		SpatialResultSet res = c.createSpatialStatement().executeSpatialQuery("SELECT geog FROM public.zt WHERE id = 1");
		assertTrue(res.next());
		assertEquals("POINT(1 2)", res.getWKT(1));
		c.close();
	}

	@Test
	public void jtsGetters() throws Exception {
		assertEquals(2.0, row(conn, 1).getPoint("geom").getY(), 0);
		// The 3-4-5 triangle gives LINESTRING(0 0,3 4) a length of 5.
		assertEquals(5.0, row(conn, 2).getLineString(2).getLength(), 0);
		assertEquals(2, row(conn, 3).getPolygon("geom").getNumInteriorRing());
		assertEquals(2, row(conn, 4).getMultiPoint(2).getNumGeometries());
		assertEquals(2, row(conn, 5).getMultiLineString("geom").getNumGeometries());
		assertEquals(2, row(conn, 6).getMultiPolygon(2).getNumGeometries());
		assertEquals(2, row(conn, 7).getGeometryCollection("geom").getNumGeometries());
		assertTrue(row(conn, 7).getGeometry(2).getGeometryN(0) instanceof com.vividsolutions.jts.geom.Point);
	}

	/** Der PostgreSQL-Treiber kennt prepareStatement(sql, int[]) nicht. */
	@Test
	public void setGeometryWritesWithSrid() throws Exception {
		Geometry point = new WKTReader().read("POINT(7 8)");
		point.setSRID(4326);
		String sql = "INSERT INTO zt (id, geom) VALUES (?, ?)";
		// Five forms insert ids 100 to 104, so the count below must equal forms.length when each
		// stored the SRID 4326.
		PreparedSpatialStatement[] forms = { conn.prepareSpatialStatement(sql),
			conn.prepareSpatialStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY),
			conn.prepareSpatialStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.HOLD_CURSORS_OVER_COMMIT),
			conn.prepareSpatialStatement(sql, Statement.RETURN_GENERATED_KEYS),
			conn.prepareSpatialStatement(sql, new String[] { "id" }) };
		for (int i = 0; i < forms.length; i++) {
			forms[i].setInt(1, 100 + i);
			forms[i].setGeometry(2, point);
			assertEquals(1, forms[i].executeUpdate());
		}
		ResultSet res = conn.createStatement().executeQuery(
			"SELECT count(*) FROM zt WHERE id >= 100 AND ST_SRID(geom) = 4326 AND ST_AsText(geom) = 'POINT(7 8)'");
		res.next();
		assertEquals(forms.length, res.getInt(1));
		conn.createStatement().execute("DELETE FROM zt WHERE id >= 100");
	}

	@Test
	public void updateGeometryOfAnUpdatableResult() throws Exception {
		conn.createStatement().execute("INSERT INTO zt (id) VALUES (200)");
		// CONCUR_UPDATABLE with the primary key id selected lets updateGeometry and updateRow
		// write the row back; row 200 starts with a NULL geom.
		SpatialResultSet res = conn.createSpatialStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE)
			.executeSpatialQuery("SELECT id, geom FROM zt WHERE id = 200");
		assertTrue(res.next());
		res.updateGeometry("geom", new WKTReader().read("LINESTRING(1 1,2 2)"));
		res.updateRow();
		assertEquals("LINESTRING(1 1,2 2)", row(conn, 200).getWKT("geom"));
		conn.createStatement().execute("DELETE FROM zt WHERE id = 200");
	}

	@Test
	public void outParametersOfACall() throws Exception {
		conn.createStatement().execute("CREATE OR REPLACE FUNCTION zt_envelope(g geometry) RETURNS geometry "
			+ "AS 'SELECT ST_Envelope(g)' LANGUAGE sql");
		for (CallableSpatialStatement call : new CallableSpatialStatement[] { conn.prepareSpatialCall("{? = call zt_envelope(?)}"),
				conn.prepareSpatialCall("{? = call zt_envelope(?)}", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY),
				conn.prepareSpatialCall("{? = call zt_envelope(?)}", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
					ResultSet.HOLD_CURSORS_OVER_COMMIT) }) {
			// Types.OTHER is used to register the geometry returned by the function.
			call.registerOutParameter(1, Types.OTHER);
			call.setGeometry(2, new WKTReader().read("LINESTRING(0 0,2 3)"));
			call.execute();
			// The envelope of LINESTRING(0 0,2 3) is the rectangle 0..2 by 0..3 with area 6; (1.9,
			// 0.1) lies inside it but off the line.
			assertTrue(((Area)call.getShape(1)).contains(1.9, 0.1));
			assertEquals(new Rectangle2D.Double(0, 0, 2, 3), call.getMBR(1));
			assertEquals(6.0, call.getPolygon(1).getArea(), 0);
			assertEquals(6.0, call.getGeometry(1).getArea(), 0);
		}
	}

	@Test
	public void conversionsOnTheirOwn() throws Exception {
		PGgeometry line = new PGgeometry("SRID=31467;LINESTRING(0 0,1 2)");
		assertTrue(new ShapeConversion4PostgreSql(null, "").toShape(line) instanceof GeneralPath);
		assertEquals(new Rectangle2D.Double(0, 0, 1, 2), new ShapeConversion4PostgreSql(null, "").toRectangle2D(line));
		// The WKT keeps the SRID=31467 prefix of the driver object.
		assertEquals("SRID=31467;LINESTRING(0 0,1 2)", new WKTConversion4PostgreSQL(null, "").toWKT(line));
		PGobject point = new PGobject();
		point.setType("geography");
		point.setValue("POINT(1 2)");
		// A geography value arrives as a plain PGobject, and this conversion is built with the
		// connection, unlike the two above.
		assertEquals(new Point2D.Double(1, 2), new ShapeConversion4PostgreSql(conn, "").toShape(point));
		GeometryConversion gc = new GeometryConversion4PostgreSql();
		Geometry jts = gc.toGeometry(line);
		assertEquals(new WKTReader().read("LINESTRING(0 0,1 2)"), jts);
		// The SRID is set before converting back so that the result matches the SRID=31467
		// PGgeometry.
		jts.setSRID(31467);
		assertEquals(line, gc.toObject(jts));
	}
}
