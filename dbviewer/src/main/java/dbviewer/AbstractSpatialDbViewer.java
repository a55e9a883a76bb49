/*
 * Swing applet for browsing a spatial database: a relation tree backed by TableCatalog, a records
 * table beside a map panel, a SQL input with an execute button, a log and a status line. init
 * builds the layout from lazily created components, attaches one EventHandler to every menu item,
 * the execute button and the tree, and starts with the items that need a connection turned off.
 * Subclasses must set tables and eventHandler before init and do the database-specific work
 * through the abstract methods. Status, log and records go through appl, which defaults to the
 * applet itself. The records table, the name label, mapColumn and mapWindow form shared state,
 * which updateCurrentRecordsAndMap uses to show the same view again after a change.
 */
package dbviewer;

import dbutil.ColumnDescription;
import dbutil.SpatialColumnDescription;
import dbutil.TableContent;
import dbutil.TableDescription;
import dbutil.postgresql.AttributePresentation;
import dbutil.postgresql.ConnectionDialog4PostgreSql;
import dbutil.postgresql.TableCatalog;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import zaldetia.SpatialConnection;

/**
 * Applet para visualização de bases de dados espaciais: a árvore de tabelas,
 * a tabela de registros, a entrada de comandos SQL, o log e a linha de status.
 * As subclasses realizam o acesso a um gerenciador específico.<br>
 * <br>
 * Sem aplicação própria ({@link ViewerApplication}), o applet exibe ele mesmo
 * o status, o log e os registros.
 */
public abstract class AbstractSpatialDbViewer extends JApplet implements ViewerApplication {

	/** Aplicação que exibe o status, o log e os registros. */
	protected ViewerApplication appl = null;
	/** Textos que dependem da localização. */
	protected ResourceBundle rsc = null;
	/** Localização dos textos; <i>null</i> para a localização padrão. */
	protected Locale loc = null;
	protected Properties props = new Properties ();
	/**
	 * The catalog serves both as the tree model and as the tree's root node, so comparing a node
	 * with it by identity recognises the root.
	 */
	protected TableCatalog tables = null;
	protected ConnectionDialog4PostgreSql connDialog = null;
	protected AttributePresentation attrValue = null;
	/**
	 * Non-null while connected; stop and disconnect rely on this.
	 */
	protected SpatialConnection dbConn = null;
	protected EventHandler eventHandler = null;
	/**
	 * Replaced on every showRecords and on disconnect; it is never changed in place.
	 */
	protected TableContent tabContent = null;
	/** A coluna espacial do mapa e a janela que o restringe, ou <i>null</i>. */
	protected SpatialColumnDescription mapColumn = null;
	/**
	 * Null when the map shows the whole column.
	 */
	protected Rectangle2D mapWindow = null;

	/**
	 * Filled by the subclass through getJDbPopupMenu; it appears when the root is right-clicked.
	 */
	protected JPopupMenu dbPopupMenu = null;
	protected JPopupMenu tablePopupMenu = null;
	protected JPopupMenu spatialColumnPopupMenu = null;
	private JMenuBar viewerMenuBar = null;
	private JMenuItem connectMenuItem = null;
	private JMenuItem disconnectMenuItem = null;
	private JCheckBoxMenuItem autoCommitMenuItem = null;
	private JMenuItem sourceCodeMenuItem = null;
	private JMenuItem changePasswordMenuItem = null;
	private JMenuItem infoMenuItem = null;
	private JMenuItem refreshMenuItem = null;
	private JMenuItem changeSchemaMenuItem = null;
	private JMenuItem showRecordsMenuItem = null;
	private JMenuItem viewDefinitionMenuItem = null;
	private JMenuItem showMapMenuItem = null;
	private JMenuItem columnPropertiesMenuItem = null;
	private JMenuItem spatialIndexMenuItem = null;
	private JMenuItem baseTypeMenuItem = null;
	private JTree tableOverviewTree = null;
	private JLabel tableNameLabel = null;
	private JTable contentTable = null;
	private MapPanel mapPanel = null;
	private JTextArea queryTextArea = null;
	private JButton executeButton = null;
	private JTextArea logTextArea = null;
	private JLabel statusLabel = null;

	/**
	 * Inicializa o applet: a aplicação, os textos, as partes da janela e os
	 * tratadores de eventos. A subclasse cria antes <code>tables</code> e
	 * <code>eventHandler</code>.
	 */
	public void init () {
		// An embedding application may set appl before init; otherwise the applet shows status,
		// log and records itself.
		if (appl == null)
			appl = this;
		// A bundle set beforehand is kept; otherwise dbviewer.messages is loaded for loc, or the
		// default locale when loc is null.
		if (rsc == null)
			rsc = ResourceBundle.getBundle ("dbviewer.messages", loc == null ? Locale.getDefault() : loc);
		// Tree on the left and records beside the map on the right make up the upper half; below
		// it the query is above the log. The divider positions are in pixels.
		setSize (900, 650);
		setJMenuBar (getJViewerMenuBar());
		JPanel records = new JPanel (new BorderLayout());
		records.add (getJTableNameLabel(), BorderLayout.NORTH);
		records.add (new JScrollPane(getJContentTable()), BorderLayout.CENTER);
		JSplitPane recordsAndMap = new JSplitPane (JSplitPane.HORIZONTAL_SPLIT, records, getJMapPanel());
		recordsAndMap.setDividerLocation (320);
		JSplitPane top = new JSplitPane (JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(getJTableOverviewTree()), recordsAndMap);
		top.setDividerLocation (250);
		JPanel query = new JPanel (new BorderLayout());
		query.add (new JScrollPane(getJQueryTextArea()), BorderLayout.CENTER);
		query.add (getJExecuteButton(), BorderLayout.EAST);
		JSplitPane bottom = new JSplitPane (JSplitPane.VERTICAL_SPLIT, query, new JScrollPane(getJLogTextArea()));
		bottom.setDividerLocation (100);
		JSplitPane main = new JSplitPane (JSplitPane.VERTICAL_SPLIT, top, bottom);
		main.setDividerLocation (380);
		getContentPane().add (main, BorderLayout.CENTER);
		getContentPane().add (getJStatusLabel(), BorderLayout.SOUTH);
		// The tree shows the catalog supplied by the subclass, and it stays empty until a read
		// with a connection gives it a root.
		getJTableOverviewTree().setModel (tables);
		// Must run after all components exist, because it wires the same handler into each of
		// them.
		initMenuEventHandling ();
		// The applet starts disconnected, so Disconnect and the connection-dependent items start
		// off.
		getJDisconnectMenuItem().setEnabled (false);
		setDbMenuItemsEnabled (false);
	}

	/**
	 * Fecha a conexão aberta.
	 */
	public void stop () {
		// The check is needed because disconnect calls close on dbConn without testing for null.
		if (dbConn != null)
			disconnect ();
	}

	/**
	 * @return a URL do arquivo <code>name</code> ao lado das classes do visualizador
	 */
	protected URL getCompleteURL (String name) {
		// Class.getResource resolves the name relative to this class's package and returns null if
		// nothing is found.
		return AbstractSpatialDbViewer.class.getResource (name);
	}

	//===================================================================
	// Métodos realizados pelas subclasses
	//===================================================================

	protected abstract JPopupMenu getJDbPopupMenu ();
	public abstract boolean connect ();
	public abstract TableDescription createTableDescription (ResultSet query, String name) throws SQLException;
	public abstract TableDescription createTableDescription (String tablename) throws SQLException;
	/**
	 * window restricts the rows to geometries that touch it, and showMap passes null when it wants
	 * the whole column.
	 */
	public abstract TableDescription createTableDescription (String tablename, String attrName, Rectangle2D window, int srId)
		throws SQLException;
	public abstract String determineViewDefinition (String viewName) throws SQLException;
	public abstract void performQuery (String query);
	public abstract void showBaseType (String typeName);
	public abstract void showSourceCode ();
	public abstract void changePassword (String userName, String newPassword) throws SQLException;
	public abstract void showRasterProperties (ColumnDescription col);
	public abstract void showSpatialIndexProperties (SpatialColumnDescription col);
	public abstract String getCurrentSchema () throws SQLException;
	public abstract void setCurrentSchema (String name) throws SQLException;

	//===================================================================
	// ViewerApplication
	//===================================================================

	public void showStatus (String text) {
		getJStatusLabel().setText (text);
	}

	public void appendToLog (String text) {
		getJLogTextArea().append (text);
	}

	public JTable getContentTable () {
		return getJContentTable();
	}

	//===================================================================
	// Partes da janela
	//===================================================================

	protected JMenuBar getJViewerMenuBar () {
		if (viewerMenuBar == null) {
			viewerMenuBar = new JMenuBar ();
			JMenu dbMenu = new JMenu (rsc.getString("DATABASE_MENU"));
			dbMenu.add (getJConnectMenuItem());
			dbMenu.add (getJDisconnectMenuItem());
			dbMenu.addSeparator ();
			dbMenu.add (getJAutoCommitMenuItem());
			dbMenu.add (getJSourceCodeMenuItem());
			dbMenu.add (getJChangePasswordMenuItem());
			viewerMenuBar.add (dbMenu);
			JMenu helpMenu = new JMenu (rsc.getString("HELP_MENU"));
			helpMenu.add (getJInfoMenuItem());
			viewerMenuBar.add (helpMenu);
		}
		return viewerMenuBar;
	}

	protected JMenuItem getJConnectMenuItem () {
		if (connectMenuItem == null)
			connectMenuItem = new JMenuItem (rsc.getString("CONNECT"));
		return connectMenuItem;
	}

	protected JMenuItem getJDisconnectMenuItem () {
		if (disconnectMenuItem == null)
			disconnectMenuItem = new JMenuItem (rsc.getString("DISCONNECT"));
		return disconnectMenuItem;
	}

	protected JCheckBoxMenuItem getJAutoCommitMenuItem () {
		if (autoCommitMenuItem == null)
			autoCommitMenuItem = new JCheckBoxMenuItem (rsc.getString("AUTOCOMMIT"), true);
		return autoCommitMenuItem;
	}

	protected JMenuItem getJSourceCodeMenuItem () {
		if (sourceCodeMenuItem == null)
			sourceCodeMenuItem = new JMenuItem (rsc.getString("SOURCE_CODE"));
		return sourceCodeMenuItem;
	}

	protected JMenuItem getJChangePasswordMenuItem () {
		if (changePasswordMenuItem == null)
			changePasswordMenuItem = new JMenuItem (rsc.getString("CHANGE_PASSWORD"));
		return changePasswordMenuItem;
	}

	protected JMenuItem getJInfoMenuItem () {
		if (infoMenuItem == null)
			infoMenuItem = new JMenuItem (rsc.getString("INFO"));
		return infoMenuItem;
	}

	protected JMenuItem getJRefreshMenuItem () {
		if (refreshMenuItem == null)
			refreshMenuItem = new JMenuItem (rsc.getString("REFRESH"));
		return refreshMenuItem;
	}

	protected JMenuItem getJChangeSchemaMenuItem () {
		if (changeSchemaMenuItem == null)
			changeSchemaMenuItem = new JMenuItem (rsc.getString("CHANGE_SCHEMA"));
		return changeSchemaMenuItem;
	}

	/**
	 * Gera a janela popup com as opções de uma tabela ou visão.
	 */
	protected JPopupMenu getJTablePopupMenu () {
		if (tablePopupMenu == null) {
			tablePopupMenu = new JPopupMenu ();
			tablePopupMenu.add (getJShowRecordsMenuItem());
			tablePopupMenu.add (getJViewDefinitionMenuItem());
		}
		return tablePopupMenu;
	}

	protected JMenuItem getJShowRecordsMenuItem () {
		if (showRecordsMenuItem == null)
			showRecordsMenuItem = new JMenuItem (rsc.getString("SHOW_RECORDS"));
		return showRecordsMenuItem;
	}

	protected JMenuItem getJViewDefinitionMenuItem () {
		if (viewDefinitionMenuItem == null)
			viewDefinitionMenuItem = new JMenuItem (rsc.getString("VIEW_DEFINITION"));
		return viewDefinitionMenuItem;
	}

	/**
	 * Gera a janela popup com as opções de uma coluna espacial.
	 */
	protected JPopupMenu getJSpatialColumnPopupMenu () {
		if (spatialColumnPopupMenu == null) {
			spatialColumnPopupMenu = new JPopupMenu ();
			spatialColumnPopupMenu.add (getJShowMapMenuItem());
			spatialColumnPopupMenu.add (getJColumnPropertiesMenuItem());
			spatialColumnPopupMenu.add (getJSpatialIndexMenuItem());
			spatialColumnPopupMenu.add (getJBaseTypeMenuItem());
		}
		return spatialColumnPopupMenu;
	}

	protected JMenuItem getJShowMapMenuItem () {
		if (showMapMenuItem == null)
			showMapMenuItem = new JMenuItem (rsc.getString("SHOW_MAP"));
		return showMapMenuItem;
	}

	protected JMenuItem getJColumnPropertiesMenuItem () {
		if (columnPropertiesMenuItem == null)
			columnPropertiesMenuItem = new JMenuItem (rsc.getString("SHOW_PROPS"));
		return columnPropertiesMenuItem;
	}

	protected JMenuItem getJSpatialIndexMenuItem () {
		if (spatialIndexMenuItem == null)
			spatialIndexMenuItem = new JMenuItem (rsc.getString("SPATIAL_INDEX"));
		return spatialIndexMenuItem;
	}

	protected JMenuItem getJBaseTypeMenuItem () {
		if (baseTypeMenuItem == null)
			baseTypeMenuItem = new JMenuItem (rsc.getString("SHOW_BASETYPE"));
		return baseTypeMenuItem;
	}

	/**
	 * Gera a árvore de tabelas; a raiz, o catálogo, é exibida como a conexão.
	 */
	protected JTree getJTableOverviewTree () {
		if (tableOverviewTree == null) {
			// An anonymous subclass replaces only the text of the root node.
			tableOverviewTree = new JTree (tables) {
				public String convertValueToText (Object value, boolean selected, boolean expanded,
						boolean leaf, int row, boolean hasFocus) {
					// The root is the catalog object, so it is labelled with the applet's
					// toString; tables and columns keep their own toString, such as "name : type".
					if (value == tables)
						return AbstractSpatialDbViewer.this.toString();
					return super.convertValueToText (value, selected, expanded, leaf, row, hasFocus);
				}
			};
		}
		return tableOverviewTree;
	}

	protected JLabel getJTableNameLabel () {
		if (tableNameLabel == null)
			tableNameLabel = new JLabel (" ");
		return tableNameLabel;
	}

	protected JTable getJContentTable () {
		if (contentTable == null)
			contentTable = new JTable ();
		return contentTable;
	}

	/**
	 * Gera o mapa; um retângulo arrastado sobre ele restringe o mapa e os
	 * registros às geometrias que o tocam.
	 */
	protected MapPanel getJMapPanel () {
		if (mapPanel == null) {
			mapPanel = new MapPanel () {
				// Shows the same column again, restricted to the chosen rectangle; database errors
				// become a dialog instead of escaping the Swing callback.
				protected void windowSelected (Rectangle2D window) {
					try {
						showMap (mapColumn, window);
					} catch (SQLException ex) {
						showDbError (ex);
					}
				}
			};
		}
		return mapPanel;
	}

	protected JTextArea getJQueryTextArea () {
		if (queryTextArea == null)
			queryTextArea = new JTextArea ();
		return queryTextArea;
	}

	protected JButton getJExecuteButton () {
		if (executeButton == null)
			executeButton = new JButton (rsc.getString("EXECUTE"));
		return executeButton;
	}

	protected JTextArea getJLogTextArea () {
		if (logTextArea == null) {
			logTextArea = new JTextArea ();
			// The log only shows output and cannot be edited.
			logTextArea.setEditable (false);
		}
		return logTextArea;
	}

	protected JLabel getJStatusLabel () {
		if (statusLabel == null)
			statusLabel = new JLabel (" ");
		return statusLabel;
	}

	/**
	 * Tratadores de mensagens dos menus, do botão de execução e da árvore.
	 */
	protected void initMenuEventHandling () {
		// Includes the items that the menu bar does not hold; the one handler tells every source
		// apart by identity.
		JMenuItem[] items = { getJConnectMenuItem(), getJDisconnectMenuItem(), getJAutoCommitMenuItem(),
			getJSourceCodeMenuItem(), getJChangePasswordMenuItem(), getJInfoMenuItem(), getJRefreshMenuItem(),
			getJChangeSchemaMenuItem(), getJShowRecordsMenuItem(), getJViewDefinitionMenuItem(),
			getJShowMapMenuItem(), getJColumnPropertiesMenuItem(), getJSpatialIndexMenuItem(), getJBaseTypeMenuItem() };
		for (JMenuItem item : items)
			item.addActionListener (eventHandler);
		getJExecuteButton().addActionListener (eventHandler);
		// One mouse listener handles both popups and double clicks in the tree.
		getJTableOverviewTree().addMouseListener (eventHandler);
	}

	/**
	 * Habilita ou desabilita os itens que precisam de uma conexão.
	 */
	protected void setDbMenuItemsEnabled (boolean b) {
		// Connect and Disconnect are not in this group; disconnect switches them separately.
		getJAutoCommitMenuItem().setEnabled (b);
		getJSourceCodeMenuItem().setEnabled (b);
		getJChangePasswordMenuItem().setEnabled (b);
		getJExecuteButton().setEnabled (b);
	}

	/**
	 * @return os itens selecionados na árvore, ou <i>null</i>
	 */
	protected Object[] getSelectedItems () {
		// getSelectionPaths returns null when nothing is selected, and that null is passed on.
		TreePath[] paths = getJTableOverviewTree().getSelectionPaths();
		if (paths == null)
			return null;
		Object[] items = new Object[paths.length];
		for (int i = 0; i < paths.length; i++)
			items[i] = paths[i].getLastPathComponent();
		return items;
	}

	/**
	 * Exibe a janela popup do item selecionado: a da conexão na raiz, a de
	 * tabela numa tabela ou visão.
	 */
	public void handlePopupTrigger (MouseEvent e) {
		if (e.isPopupTrigger()) {
			Object[] selected = getSelectedItems();
			if (selected == null)
				return;
			// Only the first selected node decides which popup appears, and other nodes get none.
			if (selected[0] == tables)
				getJDbPopupMenu().show (e.getComponent(), e.getX(), e.getY());
			else if (selected[0] instanceof TableDescription)
				getJTablePopupMenu().show (e.getComponent(), e.getX(), e.getY());
		}
	}

	/**
	 * Exibe as propriedades da coluna selecionada.
	 */
	protected void showColumnProperties () {
		// Requires a selected column. Raster columns are checked first, and a non-spatial,
		// non-raster column shows nothing.
		ColumnDescription col = (ColumnDescription)getSelectedItems()[0];
		if (col.isRaster())
			showRasterProperties (col);
		else if (col instanceof SpatialColumnDescription) {
			SpatialColumnDescription scol = (SpatialColumnDescription)col;
			// Three lines such as "Type: geometry", then the geometry type, then "SRID: 31467",
			// with the column name as the title.
			JOptionPane.showMessageDialog (this, rsc.getString("TYPE") + ": " + scol.getTypeName() + "\n"
				+ rsc.getString("GEOMETRY_TYPE") + ": " + scol.getGeometryType() + "\nSRID: " + scol.getSrid(),
				scol.getName(), JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Exibe a mensagem de um erro da base de dados.
	 */
	protected void showDbError (SQLException ex) {
		JOptionPane.showMessageDialog (this, ex.getLocalizedMessage(), rsc.getString("DB_ERROR"),
			JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Fecha a conexão e esvazia a árvore e a tabela de registros.
	 */
	public void disconnect () {
		// If closing or clearing fails, the error is shown but the steps below still run, so the
		// viewer always ends up disconnected.
		try {
			dbConn.close ();
			// A read without a connection empties the catalog and makes the tree root null.
			tables.read (null, null, null, "");
		} catch (SQLException ex) {
			showDbError (ex);
		}
		dbConn = null;
		// An empty model leaves the records table with no columns.
		tabContent = new TableContent ();
		appl.getContentTable().setModel (tabContent);
		getJTableNameLabel().setText (" ");
		getJConnectMenuItem().setEnabled (true);
		getJDisconnectMenuItem().setEnabled (false);
		setDbMenuItemsEnabled (false);
		appl.showStatus (rsc.getString("DB_DISCONNECTED"));
	}

	/**
	 * Exibe os registros de uma descrição de tabela na tabela de registros.
	 *
	 * @return o número de registros
	 */
	protected int showRecords (TableDescription table) {
		tabContent = new TableContent (table, attrValue);
		appl.getContentTable().setModel (tabContent);
		// The label holds the name that updateCurrentRecordsAndMap compares against.
		getJTableNameLabel().setText (table.getName());
		return tabContent.getRowCount();
	}

	/**
	 * Exibe o resultado de uma consulta na tabela de registros.
	 *
	 * @return o número de registros
	 */
	public int showRecordsOfQuery (ResultSet result, String query) throws SQLException {
		// The query text serves as the name, so the label shows the query, which no table name
		// matches later.
		return showRecords (createTableDescription (result, query));
	}

	/**
	 * Exibe no mapa e na tabela de registros as linhas da tabela da coluna
	 * espacial, restritas às geometrias que tocam a janela, se houver.
	 */
	protected void showMap (SpatialColumnDescription col, Rectangle2D window) throws SQLException {
		// Precondition: the result holds a column with the spatial column's name, and the loop
		// below stops at the first match.
		TableDescription table = createTableDescription (col.getTable().getName(), col.getName(), window, col.getSrid());
		int index = 0;
		while (!table.getColumns().get(index).getName().equals (col.getName()))
			index++;
		List<Object> shapes = new ArrayList<Object> ();
		// NULL geometries are skipped, so the map may hold fewer shapes than there are rows; each
		// value is converted through the connection's shape conversion.
		for (Object[] row : table.getRows())
			if (row[index] != null)
				shapes.add (dbConn.getShapeConversion().toShape (row[index]));
		// Kept so that a window selection or an update can rebuild the same map.
		mapColumn = col;
		mapWindow = window;
		getJMapPanel().setShapes (shapes);
		// The status counts rows, not drawn shapes.
		int n = showRecords (table);
		appl.showStatus (n + " " + rsc.getString("ROWS_SELECTED"));
	}

	/**
	 * Lê de novo os registros exibidos, se forem os da tabela dada, e o mapa,
	 * com a mesma coluna e janela, se for o dela.
	 */
	public void updateCurrentRecordsAndMap (String table) throws SQLException {
		// The comparison ignores case, so "ROADS" matches the label "roads". If the map column
		// belongs to that table, the map is rebuilt with the same window; otherwise the whole
		// table is read again.
		if (table != null && table.equalsIgnoreCase (getJTableNameLabel().getText())) {
			if (mapColumn != null && table.equalsIgnoreCase (mapColumn.getTable().getName()))
				showMap (mapColumn, mapWindow);
			else
				showRecords (createTableDescription (table));
		}
	}

	/**
	 * Retira os brancos do fim de uma linha.
	 */
	protected static String trim (String line) {
		// Example: "select 1 \t" gives "select 1", and a line of blanks only gives "".
		int end = line.length();
		while (end > 0 && Character.isWhitespace (line.charAt(end-1)))
			end--;
		return line.substring (0, end);
	}

	/**
	 * Retira do início do texto as linhas vazias e as de comentário ("--").
	 * As linhas terminam em \n ou \uFFFD.
	 */
	protected static String removeLeadingComments (String text) {
		int start = 0;
		while (true) {
			while (start < text.length() && Character.isWhitespace (text.charAt(start)))
				start++;
			if (text.startsWith ("\uFFFD", start))
				start++;
			else if (text.startsWith ("--", start)) {
				int end = text.indexOf ('\n', start);
				int mark = text.indexOf ('\uFFFD', start);
				if (end < 0 || (mark >= 0 && mark < end))
					end = mark;
				if (end < 0)
					return "";
				start = end + 1;
			} else
				return text.substring (start);
		}
	}

	//===================================================================
	// Tratamento de eventos EventHandler
	//===================================================================

	/**
	 * Classe interna que implementa os tratadores de eventos.
	 */
	protected class EventHandler extends MouseAdapter implements ActionListener {
		protected EventHandler () {
		}

		public void actionPerformed (ActionEvent e) {
			Object source = e.getSource();
			try {
				// Null when nothing is selected; the branches that cast selected[0] need a node
				// chosen through a popup or a double click.
				Object[] selected = getSelectedItems();
				if (source == getJConnectMenuItem())
					connect ();
				else if (source == getJDisconnectMenuItem())
					disconnect ();
				else if (source == getJAutoCommitMenuItem())
					dbConn.setAutoCommit (getJAutoCommitMenuItem().isSelected());
				else if (source == getJSourceCodeMenuItem())
					showSourceCode ();
				else if (source == getJChangePasswordMenuItem()) {
					JPasswordField password = new JPasswordField ();
					if (JOptionPane.showConfirmDialog (AbstractSpatialDbViewer.this, password, rsc.getString("NEW_PASSWORD"),
							JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
						changePassword (connDialog.getUserName(), new String(password.getPassword()));
				} else if (source == getJInfoMenuItem())
					JOptionPane.showMessageDialog (AbstractSpatialDbViewer.this, getAppletInfo(), rsc.getString("INFO"),
						JOptionPane.INFORMATION_MESSAGE);
				else if (source == getJRefreshMenuItem())
					tables.reset ();
				else if (source == getJChangeSchemaMenuItem()) {
					String name = (String)JOptionPane.showInputDialog (AbstractSpatialDbViewer.this, rsc.getString("SCHEMA"),
						rsc.getString("CHANGE_SCHEMA"), JOptionPane.QUESTION_MESSAGE, null, null, getCurrentSchema());
					if (name != null) {
						// The schema is changed first so that the reread that follows lists the
						// new schema's relations.
						setCurrentSchema (name);
						tables.reset ();
					}
				} else if (source == getJShowRecordsMenuItem()) {
					// Reads the whole relation by name, replacing any map restriction in the
					// records table.
					int n = showRecords (createTableDescription (((TableDescription)selected[0]).getName()));
					appl.showStatus (n + " " + rsc.getString("ROWS_SELECTED"));
				}
				else if (source == getJViewDefinitionMenuItem()) {
					String name = ((TableDescription)selected[0]).getName();
					String definition = determineViewDefinition (name);
					if (definition == null)
						JOptionPane.showMessageDialog (AbstractSpatialDbViewer.this, rsc.getString("NO_VIEW_DEFINITION"),
							name, JOptionPane.INFORMATION_MESSAGE);
					else {
						// Shows the view definition in a 600 by 400 frame centred on the applet.
						TextFrame textFrame = new TextFrame (name, definition);
						textFrame.setSize (600, 400);
						textFrame.setLocationRelativeTo (AbstractSpatialDbViewer.this);
						textFrame.setVisible (true);
					}
				} else if (source == getJShowMapMenuItem())
					showMap ((SpatialColumnDescription)selected[0], null);
				else if (source == getJColumnPropertiesMenuItem())
					showColumnProperties ();
				else if (source == getJSpatialIndexMenuItem())
					showSpatialIndexProperties ((SpatialColumnDescription)selected[0]);
				else if (source == getJBaseTypeMenuItem())
					showBaseType (((ColumnDescription)selected[0]).getTypeName());
				else if (source == getJExecuteButton())
					performQuery (getJQueryTextArea().getText());
			} catch (SQLException ex) {
				// Only SQLException is caught here, as a dialog; other exceptions leave the
				// handler.
				showDbError (ex);
			}
		}

		/**
		 * The popup trigger comes on press on some platforms and on release on others, so both
		 * events are checked.
		 */
		public void mousePressed (MouseEvent e) {
			selectAndHandlePopupTrigger (e);
		}

		public void mouseReleased (MouseEvent e) {
			selectAndHandlePopupTrigger (e);
		}

		private void selectAndHandlePopupTrigger (MouseEvent e) {
			if (e.isPopupTrigger()) {
				// Selects the node under the pointer first, so the popup refers to it; a click
				// outside any node keeps the current selection.
				TreePath path = getJTableOverviewTree().getPathForLocation (e.getX(), e.getY());
				if (path != null)
					getJTableOverviewTree().setSelectionPath (path);
				handlePopupTrigger (e);
			}
		}

		public void mouseClicked (MouseEvent e) {
			Object[] selected = getSelectedItems();
			// A double click on a table sends a synthetic event from the Show Records item, so the
			// same dispatch does the work.
			if (e.getClickCount() == 2 && selected != null && selected[0] instanceof TableDescription)
				actionPerformed (new ActionEvent (getJShowRecordsMenuItem(), ActionEvent.ACTION_PERFORMED, null));
		}
	}
}
