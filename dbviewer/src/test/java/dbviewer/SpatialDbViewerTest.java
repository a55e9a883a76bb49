/*
 * Drives the PostgreSQL viewer through its Swing components as a user would, against tables the
 * setup drops and recreates. start opens a JDBC connection for fixtures, launches the main frame
 * and also builds an embedded viewer whose status, log and records go into the static fields here.
 * Helpers run actions on the event dispatch thread, answer modal dialogs from a timer, find tree
 * nodes by name and sample painted map pixels. All tests share the viewers, their connections and
 * the schema, so they rely on name order: v02 connects the main viewer, later tests use it, and
 * v18 disconnects, reconnects and closes it.
 */
package dbviewer;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.security.Permission;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.*;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreePath;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Conduz o visualizador como o usuário, sobre a base de dados de teste. Os
 * testes seguem a ordem dos nomes: conectar, usar, desconectar, fechar.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SpatialDbViewerTest {

	/**
	 * Connection settings come from system properties, and the same password answers every login
	 * dialog below.
	 */
	static final String URL = System.getProperty("db.url"), USER = System.getProperty("db.user"),
		PASSWORD = System.getProperty("db.password");
	/**
	 * A separate connection, used to create fixtures and to check results without going through
	 * the viewer.
	 */
	static Connection db;
	static JFrame frame;
	/**
	 * viewer is the one inside the main frame; embedded is built with the anonymous
	 * ViewerApplication in start, so its output lands in status, log and records.
	 */
	static SpatialDbViewer4PostgreSql viewer, embedded;
	static List<String> dialogs = new ArrayList<String> ();
	/**
	 * query clears this before each run and joins it with "|".
	 */
	static List<String> status = new ArrayList<String> ();
	static StringBuilder log = new StringBuilder ();
	static JTable records = new JTable ();

	/**
	 * Like Runnable but allowed to throw checked exceptions, which edt rethrows on the test
	 * thread.
	 */
	interface Action {
		void run () throws Exception;
	}

	@BeforeClass
	public static void start () throws Exception {
		db = DriverManager.getConnection(URL, USER, PASSWORD);
		// Dropping first lets reruns start from the same state; CASCADE also removes the views
		// built on vplaces. v_map holds points, lines and polygons whose drawn positions v08
		// checks.
		db.createStatement().execute("DROP TABLE IF EXISTS vplaces, vrasters, vnew, v_map CASCADE;"
			+ "DROP SCHEMA IF EXISTS vother CASCADE; CREATE SCHEMA vother; CREATE TABLE vother.vothertab (id int);"
			+ "CREATE TABLE vplaces (id int PRIMARY KEY, name text, geom geometry(Point, 4326));"
			+ "CREATE INDEX vplaces_geom_idx ON vplaces USING gist (geom);"
			+ "INSERT INTO vplaces VALUES (1, 'a', 'SRID=4326;POINT(1 1)'), (2, 'b', 'SRID=4326;POINT(5 5)');"
			+ "CREATE TABLE v_map (id int, geom geometry(Geometry, 4326)); INSERT INTO v_map VALUES "
			+ "(1, 'SRID=4326;MULTIPOINT((0 0),(1 9))'), (2, 'SRID=4326;LINESTRING(0 5,4 5)'), (3, 'SRID=4326;POINT(5 8)'),"
			+ "(4, 'SRID=4326;MULTILINESTRING((2 0,2 1),(3 0,3 1))'), (5, 'SRID=4326;POLYGON((6 6,10 6,10 10,6 10,6 6))'),"
			+ "(6, 'SRID=4326;MULTIPOLYGON(((6 0,8 0,8 2,6 2,6 0)))');"
			+ "CREATE TABLE vrasters (rast raster); CREATE VIEW vview AS SELECT id FROM vplaces;"
			+ "CREATE MATERIALIZED VIEW vmview AS SELECT id FROM vplaces;"
			+ "CREATE OR REPLACE FUNCTION vsource(a int) RETURNS int AS 'SELECT a + 1' LANGUAGE sql");
		// Set before main so the default bundle gives the English texts asserted later.
		Locale.setDefault(Locale.ENGLISH);
		edt(() -> SpatialDbViewer4PostgreSql.main(new String[0]));
		// main builds its own frame, so it is found by title; the viewer is the first component of
		// its content pane.
		frame = frame("Spatial Database Viewer for PostgreSQL");
		viewer = (SpatialDbViewer4PostgreSql)frame.getContentPane().getComponent(0);
		embedded = new SpatialDbViewer4PostgreSql(new ViewerApplication() {
			public void showStatus (String text) {
				status.add(text);
			}
			public void appendToLog (String text) {
				log.append(text);
			}
			public JTable getContentTable () {
				return records;
			}
		}, ResourceBundle.getBundle("dbviewer.messages"));
		edt(() -> embedded.init());
		// The answer timer must be started before connect, because connect blocks inside
		// invokeAndWait while its modal dialog is open.
		answer(PASSWORD, "OK");
		edt(() -> embedded.connect());
	}

	/**
	 * The one-element array carries an exception out of the lambda. An AssertionError is not an
	 * Exception, so it is not caught here, and invokeAndWait reports it as an
	 * InvocationTargetException instead.
	 */
	static void edt (Action action) throws Exception {
		Exception[] error = { null };
		SwingUtilities.invokeAndWait(() -> {
			try {
				action.run();
			} catch (Exception ex) {
				error[0] = ex;
			}
		});
		if (error[0] != null)
			throw error[0];
	}

	/**
	 * If the click opens a modal dialog, this waits until that dialog is closed, so answer must
	 * already be running.
	 */
	static void click (AbstractButton item) throws Exception {
		edt(() -> item.doClick());
	}

	/**
	 * Returns the last showing frame with that title, or null; after v01 opens a second viewer
	 * with the same title, the newer frame wins.
	 */
	static JFrame frame (String title) {
		JFrame last = null;
		for (Frame f : Frame.getFrames())
			if (f.isShowing() && f.getTitle().equals(title))
				last = (JFrame)f;
		return last;
	}

	/**
	 * Depth first, each parent before its children, which sets the order of the dialog text
	 * collected in answer.
	 */
	static void collect (Component c, List<Component> parts) {
		parts.add(c);
		if (c instanceof Container)
			for (Component child : ((Container)c).getComponents())
				collect(child, parts);
	}

	/**
	 * Responde às próximas caixas de diálogo modais, um par por caixa: o valor
	 * da senha, do campo de texto ou da lista (null: nenhum) e o botão clicado.
	 * Os textos de cada caixa vão para dialogs.
	 */
	static void answer (String... steps) {
		// An array, so the listener lambda can advance the step index.
		int[] next = { 0 };
		// Fires on the event dispatch thread every 50 ms, so it still runs while a modal dialog
		// blocks a doClick.
		Timer timer = new Timer(50, null);
		timer.addActionListener(e -> {
			// Each tick handles at most one showing dialog and consumes one pair of steps; the
			// return below leaves other dialogs for later ticks.
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()) {
					List<Component> parts = new ArrayList<Component> ();
					collect(w, parts);
					String value = steps[next[0]++], button = steps[next[0]++];
					// With a password field present, the value goes only into it, so fields such
					// as host keep their defaults; otherwise every text component gets the value.
					boolean password = parts.stream().anyMatch(c -> c instanceof JPasswordField);
					String text = "";
					for (Component c : parts) {
						if (c instanceof JLabel)
							text += ((JLabel)c).getText() + "\n";
						if (c instanceof JTextComponent) {
							text += ((JTextComponent)c).getText() + "\n";
							if (value != null && (c instanceof JPasswordField || !password))
								((JTextComponent)c).setText(value);
						}
						// An item matches when its text starts with the value and a space, so
						// "vsource" matches an item starting "vsource " but not "vsource2"; the
						// last match stays selected.
						if (c instanceof JList && value != null) {
							ListModel<?> model = ((JList<?>)c).getModel();
							for (int i = 0; i < model.getSize(); i++)
								if (model.getElementAt(i).toString().startsWith(value + " "))
									((JList<?>)c).setSelectedIndex(i);
						}
					}
					dialogs.add(text);
					// Only the first button whose text equals the step is clicked; if none
					// matches, the dialog stays open.
					for (Component c : parts)
						if (c instanceof JButton && button.equals(((JButton)c).getText())) {
							((JButton)c).doClick();
							break;
						}
					// The timer stops only after every pair is used, so each call must list
					// exactly the dialogs the next action opens.
					if (next[0] == steps.length)
						timer.stop();
					return;
				}
		});
		timer.start();
	}

	/**
	 * Fails with an index exception if no dialog has been answered yet.
	 */
	static String lastDialog () {
		return dialogs.get(dialogs.size() - 1);
	}

	/** O nó da árvore com o caminho de nomes dados a partir da raiz. */
	static TreePath path (String... names) {
		return path(viewer.tables, names);
	}

	/**
	 * Children are compared by the first space-separated word of their text, so labels with
	 * suffixes match by bare name. Null is returned at the first missing name, which tests use to
	 * assert that a node is absent.
	 */
	static TreePath path (dbutil.postgresql.TableCatalog tables, String... names) {
		TreePath path = new TreePath(tables.getRoot());
		for (String name : names) {
			Object parent = path.getLastPathComponent(), found = null;
			for (int i = 0; i < tables.getChildCount(parent); i++)
				if (tables.getChild(parent, i).toString().split(" ")[0].equals(name))
					found = tables.getChild(parent, i);
			if (found == null)
				return null;
			path = path.pathByAddingChild(found);
		}
		return path;
	}

	/** Abre a janela popup sobre o nó com o botão direito e clica o item, que deve estar nela. */
	static void popup (TreePath path, JMenuItem item) throws Exception {
		// A right-button press 5 pixels inside the node bounds opens the popup; the menu is then
		// closed before the item is clicked.
		edt(() -> {
			JTree tree = viewer.getJTableOverviewTree();
			tree.makeVisible(path);
			java.awt.Rectangle r = tree.getPathBounds(path);
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK,
				r.x + 5, r.y + 5, 1, true, MouseEvent.BUTTON3));
			assertTrue(item.isShowing());
			MenuSelectionManager.defaultManager().clearSelectedPath();
		});
		// Clicked outside the lambda above so a dialog opened by the item can be answered by a
		// running timer.
		click(item);
	}

	/**
	 * Disposes the frame before reading its text, so a later lookup by the same title no longer
	 * finds it.
	 */
	static String textFrame (String title) {
		TextFrame textFrame = (TextFrame)frame(title);
		textFrame.dispose();
		return textFrame.getJTextArea().getText();
	}

	/**
	 * The second main call with "pt" opens another frame with the same title; frame returns that
	 * newer one, which is then disposed.
	 */
	@Test
	public void v01_startInTheChosenLanguage () throws Exception {
		assertEquals("Database", viewer.getJViewerMenuBar().getMenu(0).getText());
		assertEquals("Execute", viewer.getJExecuteButton().getText());
		assertTrue(viewer.getJTableNameLabel().isShowing() && viewer.getJStatusLabel().isShowing());
		edt(() -> SpatialDbViewer4PostgreSql.main(new String[] { "pt" }));
		JFrame pt = frame("Spatial Database Viewer for PostgreSQL");
		assertEquals("Base de dados", ((AbstractSpatialDbViewer)pt.getContentPane().getComponent(0))
			.getJViewerMenuBar().getMenu(0).getText());
		pt.dispose();
	}

	/**
	 * The wrong password takes two pairs: the login dialog and then the error dialog that follows.
	 */
	@Test
	public void v02_connectCancelWrongPasswordAndOk () throws Exception {
		answer(null, "Cancel");
		click(viewer.getJConnectMenuItem());
		assertNull(viewer.dbConn);
		assertTrue(lastDialog().contains("Host\nlocalhost\nDatabase\ndbviewer\nUser\npostgres\nPort\n5432"));
		answer("wrong", "OK", null, "OK");
		click(viewer.getJConnectMenuItem());
		assertTrue(lastDialog().contains("password authentication failed"));
		answer(PASSWORD, "OK");
		click(viewer.getJConnectMenuItem());
		assertEquals("ready", viewer.getJStatusLabel().getText());
		assertFalse(viewer.getJConnectMenuItem().isEnabled());
		assertTrue(viewer.getJDisconnectMenuItem().isEnabled() && viewer.getJSourceCodeMenuItem().isEnabled());
	}

	@Test
	public void v04_tableTree () throws Exception {
		Object root = viewer.tables.getRoot();
		assertEquals("PostgreSQL: postgres@dbviewer",
			viewer.getJTableOverviewTree().convertValueToText(root, false, false, false, 0, false));
		assertTrue(((dbutil.ColumnDescription)path("vplaces", "geom").getLastPathComponent()).isSpatial());
		assertTrue(((dbutil.ColumnDescription)path("vrasters", "rast").getLastPathComponent()).isRaster());
		assertNotNull(path("vview"));
		assertNotNull(path("vmview", "id"));
	}

	/**
	 * vnew is created outside the viewer, so it appears only after refreshing from the root node.
	 */
	@Test
	public void v05_refresh () throws Exception {
		db.createStatement().execute("CREATE TABLE vnew (id int)");
		popup(path(), viewer.getJRefreshMenuItem());
		assertNotNull(path("vnew"));
	}

	/**
	 * Switching to vother hides vplaces and shows vothertab; the source code dialog then finds no
	 * functions there, and the last step returns to public for later tests.
	 */
	@Test
	public void v06_changeSchemaAndSourceCodeOfNone () throws Exception {
		answer("vother", "OK");
		popup(path(), viewer.getJChangeSchemaMenuItem());
		assertTrue(lastDialog().contains("public"));
		assertNotNull(path("vothertab"));
		assertNull(path("vplaces"));
		answer(null, "OK");
		click(viewer.getJSourceCodeMenuItem());
		assertTrue(lastDialog().contains("There are no functions"));
		answer("public", "OK");
		popup(path(), viewer.getJChangeSchemaMenuItem());
		assertNotNull(path("vplaces"));
	}

	/**
	 * Column 2 is geom, shown as text. The double click is sent with a click count of 2 after the
	 * node is selected, so the opened table comes from the selection.
	 */
	@Test
	public void v07_recordsByPopupAndDoubleClick () throws Exception {
		popup(path("vplaces"), viewer.getJShowRecordsMenuItem());
		assertEquals("vplaces", viewer.getJTableNameLabel().getText());
		assertEquals("2 rows selected", viewer.getJStatusLabel().getText());
		assertEquals("SRID=4326;POINT(1 1)", viewer.getContentTable().getValueAt(0, 2));
		edt(() -> {
			JTree tree = viewer.getJTableOverviewTree();
			tree.setSelectionPath(path("vview"));
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 2, false, MouseEvent.BUTTON1));
		});
		assertEquals("vview", viewer.getJTableNameLabel().getText());
	}

	/** Se o mapa tem um ponto azul ao redor do ponto (x, y) do mapa. */
	static boolean drawn (double x, double y) throws Exception {
		// Points are filled blue discs and lines and outlines are blue, but polygon interiors are
		// cyan, so for example (6, 8) counts only because it lies on the left edge of polygon 5.
		MapPanel map = viewer.getJMapPanel();
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(map.getWidth(), map.getHeight(),
			java.awt.image.BufferedImage.TYPE_INT_RGB);
		edt(() -> map.paint(image.getGraphics()));
		java.awt.geom.Point2D p = map.getTransform().transform(new java.awt.geom.Point2D.Double(x, y), null);
		for (int i = -1; i <= 1; i++)
			for (int j = -1; j <= 1; j++)
				if (image.getRGB((int)p.getX() + i, (int)p.getY() + j) == java.awt.Color.BLUE.getRGB())
					return true;
		return false;
	}

	static void drag (double x1, double y1, double x2, double y2) throws Exception {
		// The y axis is flipped, so the corners (5.5, 10.5) and (10.5, 5.5) still span a
		// rectangle; release makes MapPanel invert the transform and pass the window in map
		// coordinates.
		MapPanel map = viewer.getJMapPanel();
		java.awt.geom.Point2D a = map.getTransform().transform(new java.awt.geom.Point2D.Double(x1, y1), null),
			b = map.getTransform().transform(new java.awt.geom.Point2D.Double(x2, y2), null);
		edt(() -> {
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_RELEASED }) {
				java.awt.geom.Point2D p = id == MouseEvent.MOUSE_PRESSED ? a : b;
				map.dispatchEvent(new MouseEvent(map, id, 0, 0, (int)p.getX(), (int)p.getY(), 1, false, MouseEvent.BUTTON1));
			}
		});
	}

	/**
	 * The window x 5.5..10.5, y 5.5..10.5 leaves only row 5, the polygon. Point (7, 7) lies inside
	 * its cyan fill, so it is not drawn blue until the inserted point adds a blue disc there.
	 */
	@Test
	public void v08_mapDragAndInsert () throws Exception {
		popup(path("v_map", "geom"), viewer.getJShowMapMenuItem());
		assertEquals("v_map", viewer.getJTableNameLabel().getText());
		assertEquals(6, viewer.getContentTable().getRowCount());
		assertTrue(drawn(0, 0) && drawn(1, 9) && drawn(2, 5) && drawn(5, 8) && drawn(2, 0.5) && drawn(3, 0.5)
			&& drawn(6, 8) && drawn(6, 1));
		drag(5.5, 10.5, 10.5, 5.5);
		assertEquals(1, viewer.getContentTable().getRowCount());
		assertEquals("5", viewer.getContentTable().getValueAt(0, 0));
		assertFalse(drawn(7, 7));
		edt(() -> viewer.performQuery("INSERT INTO v_map VALUES (7, 'SRID=4326;POINT(7 7)');"));
		assertEquals(2, viewer.getContentTable().getRowCount());
		assertTrue(drawn(7, 7));
	}

	@Test
	public void v09_viewDefinition () throws Exception {
		popup(path("vview"), viewer.getJViewDefinitionMenuItem());
		assertTrue(textFrame("vview").contains("FROM vplaces"));
		answer(null, "OK");
		popup(path("vplaces"), viewer.getJViewDefinitionMenuItem());
		assertTrue(lastDialog().contains("There is no view definition"));
	}

	/**
	 * The joined results start with "|" because the first status reported is an empty text.
	 */
	static String query (String text) throws Exception {
		status.clear();
		edt(() -> embedded.performQuery(text));
		return String.join("|", status);
	}

	/**
	 * The leading comment and blank lines are dropped, the two INSERTs are reported together, a
	 * semicolon inside a string does not split a statement, and trailing spaces are trimmed in the
	 * log.
	 */
	@Test
	public void v10a_splitAtLineEndsAndBatchPerDmlKind () throws Exception {
		assertEquals("|2 rows inserted|1 rows updated|1 rows deleted", query("-- comment\n\n"
			+ "INSERT INTO vnew VALUES (1);\nINSERT INTO vnew VALUES (2);  \n"
			+ "UPDATE vnew SET id = 3 WHERE id = 2;\nDELETE FROM vnew WHERE id = 3;"));
		assertEquals("|1 rows selected|1 rows selected", query("SELECT 'a;b' AS t;\nEXPLAIN SELECT 1"));
		assertEquals("QUERY PLAN", records.getColumnName(0));
		assertTrue(log.toString().contains("INSERT INTO vnew VALUES (1);\nINSERT INTO vnew VALUES (2);\n"));
		assertEquals("|There is no query.", query(""));
	}

	/**
	 * The dollar-quoted body keeps its semicolons within one statement; CALL is logged as a SELECT
	 * of the upper-cased function call.
	 */
	@Test
	public void v10b_ddlFunctionsExecuteAndCall () throws Exception {
		query("CREATE TABLE vddl (id int);\nSELECT AddGeometryColumn('vddl', 'g', 4326, 'POINT', 2) -- new column");
		assertNotNull(path(embedded.tables, "vddl", "g"));
		assertEquals("|Operation done|1 rows selected", query("CREATE FUNCTION vtwice(i int) RETURNS int AS $$\n"
			+ "BEGIN\n  RETURN 2 * i;\nEND;\n$$ LANGUAGE plpgsql;\nSELECT vtwice(21) AS twice;"));
		assertEquals("42", records.getValueAt(0, 0));
		assertEquals("|Operation done|Operation done", query("EXECUTE vtwice(1);\nCALL vtwice(2);"));
		assertTrue(log.toString().contains("SELECT VTWICE(2);"));
		query("DROP TABLE vddl;\nDROP FUNCTION vtwice;");
	}

	/**
	 * The error dialog is answered once, insert 8 never runs and row 7 is rolled back. vnew then
	 * holds 1, left by v10a after its update and delete, and 9 from the committed block, giving
	 * "1,9".
	 */
	@Test
	public void v10c_errorInsideBeginRollsBackAndStops () throws Exception {
		answer(null, "OK");
		assertEquals("|Transaction begun|1 rows inserted|Transaction rolled back", query("BEGIN;\nINSERT INTO vnew VALUES (7);\n"
			+ "SELECT nothing FROM nowhere;\nINSERT INTO vnew VALUES (8);"));
		assertTrue(lastDialog().contains("\"nowhere\" does not exist"));
		assertTrue(embedded.getJAutoCommitMenuItem().isSelected() && embedded.dbConn.getAutoCommit());
		assertTrue(log.toString().endsWith("does not exist\n  Position: 21\n"));
		query("BEGIN;\nINSERT INTO vnew VALUES (9);\nCOMMIT;");
		java.sql.ResultSet res = db.createStatement().executeQuery("SELECT string_agg(id::text, ',') FROM vnew");
		res.next();
		assertEquals("1,9", res.getString(1));
	}

	@Test
	public void v10d_removeLeadingComments () {
		assertEquals("SELECT 1\uFFFD-- c", AbstractSpatialDbViewer.removeLeadingComments(
			"-- a\uFFFD  \uFFFD-- b\n\nSELECT 1\uFFFD-- c"));
		assertEquals("", AbstractSpatialDbViewer.removeLeadingComments("-- only"));
		assertEquals("  x", AbstractSpatialDbViewer.trim("  x \t"));
	}

	@Test
	public void v11_autoCommit () throws Exception {
		click(viewer.getJAutoCommitMenuItem());
		assertFalse(viewer.dbConn.getAutoCommit());
		click(viewer.getJAutoCommitMenuItem());
		assertTrue(viewer.dbConn.getAutoCommit());
	}

	@Test
	public void v12_sourceCode () throws Exception {
		answer("vsource", "OK");
		click(viewer.getJSourceCodeMenuItem());
		String text = textFrame("vsource (FUNCTION,SQL)");
		assertTrue(text, text.contains("IN a integer\nRETURNS: integer\nSELECT a + 1"));
	}

	/**
	 * The new password is verified with a fresh connection, then reset through db so later logins
	 * with PASSWORD still work.
	 */
	@Test
	public void v13_changePassword () throws Exception {
		answer(PASSWORD + "2", "OK");
		click(viewer.getJChangePasswordMenuItem());
		DriverManager.getConnection(URL, USER, PASSWORD + "2").close();
		db.createStatement().execute("ALTER USER " + USER + " PASSWORD '" + PASSWORD + "'");
	}

	/**
	 * Raster properties are shown as records: one row whose column 1 is r_table_schema.
	 */
	@Test
	public void v14_columnProperties () throws Exception {
		answer(null, "OK");
		popup(path("vplaces", "geom"), viewer.getJColumnPropertiesMenuItem());
		assertTrue(lastDialog().contains("Geometry type: POINT\nSRID: 4326"));
		popup(path("vrasters", "rast"), viewer.getJRasterColumnPropertiesMenuItem());
		assertEquals(1, viewer.getContentTable().getRowCount());
		assertEquals("r_table_schema", viewer.getContentTable().getColumnName(1));
	}

	@Test
	public void v15_spatialIndex () throws Exception {
		answer(null, "OK");
		popup(path("vplaces", "geom"), viewer.getJSpatialIndexMenuItem());
		assertTrue(lastDialog().contains("vplaces_geom_idx"));
	}

	@Test
	public void v16_baseType () throws Exception {
		answer(null, "OK");
		popup(path("vplaces", "geom"), viewer.getJBaseTypeMenuItem());
		assertTrue(lastDialog().startsWith("geometry\n"));
	}

	@Test
	public void v17_info () throws Exception {
		answer(null, "OK");
		click(viewer.getJInfoMenuItem());
		assertTrue(lastDialog().startsWith("Spatial Database Viewer for PostgreSQL"));
	}

	/**
	 * Closing the frame calls System.exit(0); the security manager turns that into an exception so
	 * the JVM keeps running, and the connection must already be closed.
	 */
	@Test
	public void v18_disconnectAndClose () throws Exception {
		click(viewer.getJDisconnectMenuItem());
		assertNull(viewer.tables.getRoot());
		assertEquals(0, viewer.getContentTable().getColumnCount());
		assertTrue(viewer.getJConnectMenuItem().isEnabled());
		answer(PASSWORD, "OK");
		click(viewer.getJConnectMenuItem());
		Connection conn = viewer.dbConn;
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission (Permission perm) {
			}
			public void checkExit (int code) {
				throw new SecurityException("exit " + code);
			}
		});
		try {
			edt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
			fail();
		} catch (SecurityException ex) {
			assertEquals("exit 0", ex.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		assertTrue(conn.isClosed());
	}

	/**
	 * The embedded viewer keeps its own connection, so it still works after the main frame closes.
	 */
	@Test
	public void v19_embeddedViewerUsesItsApplication () throws Exception {
		assertEquals("|1 rows selected", query("SELECT 1 AS one"));
		assertEquals("one", records.getColumnName(0));
		assertTrue(log.toString().endsWith("SELECT 1 AS one;\n"));
	}
}
