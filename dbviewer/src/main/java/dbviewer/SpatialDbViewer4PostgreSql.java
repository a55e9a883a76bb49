package dbviewer;

import dbutil.AbstractColumnDescription;
import dbutil.ColumnDescription;
import dbutil.SpatialColumnDescription;
import dbutil.TableContent;
import dbutil.TableDescription;
import dbutil.postgresql.AttributePresentation;
import dbutil.postgresql.ConnectionDialog4PostgreSql;
import dbutil.postgresql.TableCatalog;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import zaldetia.SpatialDriverManager;
import zaldetia.SpatialResultSet;
import zaldetia.SpatialStatement;

/**
 * Classe implementa um applet para visualização de bases de dados.<br>
 * <br>
 * Esta classe estende a classe {@link AbstractSpatialDbViewer} para
 * disponibilizar consulta de bases de dados especificamente da gerenciador
 * PostgreSQL com PostGIS.
 * 
 * @see AbstractSpatialDbViewer
 */

public class SpatialDbViewer4PostgreSql extends AbstractSpatialDbViewer {
	
	/** Construtor vazio para possibilitar a chamada do applet a partir de um informador */
	public SpatialDbViewer4PostgreSql () {
	}
	
	/**
	 * Construtor do applet padrão.
	 * Neste construtor, é carregado o arquivo de propriedades do applet e são
	 * instanciados a lista de tabelas, a caixa de diálogo de conexão e o
	 * formatador de atributos com os arquivos e localização passados por
	 * parâmetro.
	 * 
	 * @param appl aplicação que exibe o status e o log
	 * @param rsc textos que dependem da localização
	 * @see dbutil.postgresql.TableCatalog
	 * @see dbutil.postgresql.ConnectionDialog4PostgreSql
	 * @see dbutil.postgresql.AttributePresentation
	 */
	
	public SpatialDbViewer4PostgreSql (ViewerApplication appl, ResourceBundle rsc) {
		this.appl = appl;
		this.rsc = rsc;
		try {
			URL url = getCompleteURL ("spatialdbviewer4postgresql.properties");
			props.load(url.openStream());
		} catch (Exception ex) {} //usa as propriedades padrão
		tables = new TableCatalog ();
		connDialog = new ConnectionDialog4PostgreSql (null, rsc);
		connDialog.initTextFields (props.getProperty("DB_HOST"), props.getProperty("DB_SERVICE"),
			props.getProperty("DB_USER"), props.getProperty("DB_PORT"));
		attrValue = new AttributePresentation ();
	}
	
	/**
	 * Executa o applet como aplicação em uma janela própria.
	 * 
	 * @param args linha de comando com o idioma das mensagens
	 * @see #init
	 * @see #start
	 */
	public static void main (String[] args) {
		final AbstractSpatialDbViewer applet = new SpatialDbViewer4PostgreSql ();
		if (args!=null && args.length>=1)
			applet.loc = new Locale (args[0]);
		applet.init ();
		final JFrame frame = new JFrame("Spatial Database Viewer for PostgreSQL");
		frame.getContentPane().add("Center", applet);
		frame.setLocation(100,100);
		frame.setSize(applet.getWidth()+20, applet.getHeight()+60);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e)
			{	applet.stop();
				System.exit(0);
			}
		});
		frame.setVisible(true);
		applet.start();
	}
	
	/* (non-Javadoc)
	* @see dbviewer.AbstractSpatialDbViewer#getJDbPopupMenu()
	*/
	protected JPopupMenu getJDbPopupMenu() {
		// The menu is built once and reused on later calls.
		if (dbPopupMenu == null) {
			dbPopupMenu = new JPopupMenu ();
			dbPopupMenu.setName ("JDbPopupMenu");
			dbPopupMenu.add (getJRefreshMenuItem());
			dbPopupMenu.add(new JSeparator());
			dbPopupMenu.add (getJChangeSchemaMenuItem ());
		}
		return dbPopupMenu;
	}
	
	protected JPopupMenu rasterColumnPopupMenu = null;
	protected JMenuItem rasterColumnPropertiesMenuItem = null;
	
	/**
	 * Gera a janela popup com as opções de uma coluna raster.
	 */
	protected JPopupMenu getJRasterColumnPopupMenu() {
		if (rasterColumnPopupMenu == null) {
			rasterColumnPopupMenu = new JPopupMenu ();
			rasterColumnPopupMenu.setName ("JRasterColumnPopupMenu");
			rasterColumnPopupMenu.add (getJRasterColumnPropertiesMenuItem());
		}
		return rasterColumnPopupMenu;
	}

	/**
	 * Gera o menu com as informações sobre um campo.
	 */
	protected JMenuItem getJRasterColumnPropertiesMenuItem() {
		if (rasterColumnPropertiesMenuItem == null) {
			rasterColumnPropertiesMenuItem = new JMenuItem ();
			rasterColumnPropertiesMenuItem.setName ("JRasterColumnPropertiesMenuItem");
			rasterColumnPropertiesMenuItem.setText(rsc.getString("SHOW_PROPS"));
		}
		return rasterColumnPropertiesMenuItem;
	}

	/**
	 * Tratadores de mensagens para o popup menu da árvore.
	 */
	protected void initMenuEventHandling () {
		super.initMenuEventHandling();
		getJRasterColumnPropertiesMenuItem().addActionListener(eventHandler);
	}
	
	/* (non-Javadoc)
	* @see dbviewer.AbstractSpatialDbViewer#handlePopupTrigger(MouseEvent)
	*/
	public void handlePopupTrigger (MouseEvent e) {
		if (e.isPopupTrigger()) {
			if (e.getSource () == getJTableOverviewTree ()) {
				final Object[] selected = getSelectedItems();
				if (selected == null)
					return;

				if (selected[0] instanceof AbstractColumnDescription) {
					ColumnDescription col = (ColumnDescription)selected[0];
					// Spatial is checked before raster. A column that is neither gets no popup
					// menu.
					if (col.isSpatial()) {
						getJSpatialColumnPopupMenu().show (e.getComponent(), e.getX(), e.getY());
					}	else
					if (col.isRaster()) {
						getJRasterColumnPopupMenu().show (e.getComponent(), e.getX(), e.getY());
					}
				} else {
					super.handlePopupTrigger(e);
				}
			} else
				System.err.println ("handlePopupTrigger source: "+e.getSource());
		}
	}
	
	//===================================================================
	// Tratamento de eventos EventHandler
	//===================================================================
	
	/**
	 * Classe interna que implementa os tratadores de eventos.
	 */
	protected class EventHandler extends AbstractSpatialDbViewer.EventHandler {
		protected EventHandler () {
		}
		
		/* (non-Javadoc)
		* @see dbviewer.AbstractSpatialDbViewer.EventHandler#actionPerformed(ActionEvent)
		*/
		public void actionPerformed (ActionEvent e) {
			if (e.getSource() == getJRasterColumnPropertiesMenuItem()) {
				showColumnProperties();
			} else
				super.actionPerformed(e);
		}
	}
	
	
	
	/* (non-Javadoc)
	* @see dbviewer.AbstractSpatialDbViewer#connect()
	*/
	public boolean connect () {
		try {
			connDialog.setLocationRelativeTo (this);
			connDialog.setVisible(true);
			// A null connect string means the dialog was cancelled, and no connection is made.
			if (connDialog.getConnectString () != null) {
				dbConn = SpatialDriverManager.getConnection(connDialog.getConnectString(),
					connDialog.getUserName(), connDialog.getPassword ());
				// Auto-commit starts on, and the menu item is kept in step with it.
				dbConn.setAutoCommit (true);
				getJAutoCommitMenuItem().setSelected(true);
				getJConnectMenuItem().setEnabled(false);
				getJDisconnectMenuItem().setEnabled(true);
				appl.showStatus(rsc.getString("DB_CONNECTED"));
				// The schema is set in the catalog before the catalog reads the tables.
				tables.setSchemaName(getCurrentSchema ());
				tables.read(dbConn, connDialog.getDatabase(), connDialog.getUserName(), "");
				appl.showStatus(rsc.getString("READY"));
				setDbMenuItemsEnabled(true);
				return true;
			} else {
				getJDisconnectMenuItem().setEnabled(false);
			}
		} catch (SQLException ex) {
			javax.swing.JOptionPane.showMessageDialog(this,
				ex.getLocalizedMessage(), rsc.getString("DB_ERROR"),
				javax.swing.JOptionPane.WARNING_MESSAGE);
		}	catch (java.lang.ClassFormatError ex) {
			javax.swing.JOptionPane.showMessageDialog(this,
				ex.getLocalizedMessage(), rsc.getString("CLASSFORMAT_ERROR"),
				javax.swing.JOptionPane.WARNING_MESSAGE);
			// A ClassFormatError ends the program after the message.
			System.exit (-1);
		}	catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
		
	/**
	 * Contrói a descrição de uma tabela com os meta-dados a partir do resultado
	 * de uma consulta.
	 * 
	 * @param query conjunto resultante da consulta
	 * @param name nome de exibição da tabela
	 * @return uma descrição de uma tabela com base no resultado da consulta.
	 * @throws SQLException
	 */
	public TableDescription createTableDescription (ResultSet query, String name) throws SQLException {
		return new dbutil.postgresql.TableDescription (query, name);
	}
		
	/**
	 * Contrói a descrição de uma tabela com os meta-dados a partir de seu nome.
	 * 
	 * @param tablename nome da tabela
	 * @return a descrição da tabela com base no nome passado.
	 * @throws SQLException
	 */
	public TableDescription createTableDescription (String tablename) throws SQLException {
		return new dbutil.postgresql.TableDescription (dbConn, tablename);
	}
	
	/**
	 * Contrói a descrição de uma tabela com os meta-dados a partir de seu nome,
	 * restrita opcionalmente a uma área espacial.
	 * 
	 * @param tablename nome da tabela
	 * @param attrName nome da coluna espacial
	 * @param window limites da área espacial a ser consultada, ou <i>null</i>
	 * @param srId sistema de referencia (SRS ou SRID) usado na projeção
	 * @return a descrição da tabela com base no nome passado.
	 * @throws SQLException
	 */
	public TableDescription createTableDescription (String tablename, String attrName, Rectangle2D window, int srId)
			throws SQLException {
		SpatialStatement stmt = dbConn.createSpatialStatement();
		String queryText = "SELECT * FROM " + tablename;
		if (window != null) {
			double minx = window.getMinX();
			double miny = window.getMinY();
			double maxx = window.getMaxX();
			double maxy = window.getMaxY();
			// The window is sent as a closed ring of five corners, ending at its first point, and
			// tested with the PostGIS bounding-box overlap operator "&&". For example,
			// (0,0)-(10,5) gives POLYGON((0 0,0 5,10 5,10 0,0 0)). With a null window all rows are
			// read.
			queryText += " WHERE " + attrName + " && "
				+ "ST_GeomFromText('POLYGON((" +
				minx + " " +miny + "," +
				minx + " " +maxy + "," +
				maxx + " " +maxy + "," +
				maxx + " " +miny + "," +
				minx + " " + miny + "))'," + srId + ");";
		}
		SpatialResultSet res = stmt.executeSpatialQuery(queryText);
		return new dbutil.postgresql.TableDescription (res, tablename);
	}
		
	/**
	 * Determina o texto de definição de uma visão ou visão materializada.
	 * 
	 * @param viewName nome da fonte de dados
	 * @return o texto da consulta
	 * @throws SQLException
	 */
	public String determineViewDefinition (String viewName) throws SQLException {
		// Single quotes are doubled for the string literal. A null name becomes the text "null".
		String quotedName = String.valueOf(viewName).replace("'", "''");
		try (Statement stmt = dbConn.createStatement()) {
			// Both plain views and materialized views are searched. Only the first row is returned,
			// and null when neither has the name.
			ResultSet res = stmt.executeQuery("SELECT view_definition FROM information_schema.views "+
				"WHERE table_name = '" + quotedName + "' "+
				"UNION SELECT definition FROM pg_matviews "+
				"WHERE matviewname = '" + quotedName +"'");
			if (res.next()) {
				return res.getString(1);
			}
			return null;	
		}
	}

	/* (non-Javadoc)
	* @see dbviewer.AbstractSpatialDbViewer#getAppletInfo()
	*/
	public String getAppletInfo() {
		return rsc.getString("INFO_POSTGRESQL");
	}
	
	/* (non-Javadoc)
	* @see dbviewer.AbstractSpatialDbViewer#init()
	*/
	public void init() {
		try {
			URL url = getCompleteURL ("spatialdbviewer4postgresql.properties");
			props.load(url.openStream());
		} catch (Exception ex) {} //usa as propriedades padrão
		// Objects already present are kept, so the two-argument constructor's catalog is reused.
		// Both exist before super.init() runs.
		if (tables == null)
			tables = new TableCatalog ();
		if (eventHandler == null)
			eventHandler = new EventHandler ();
		super.init();
		connDialog = new ConnectionDialog4PostgreSql (null, rsc);
		connDialog.initTextFields (props.getProperty("DB_HOST"), props.getProperty("DB_SERVICE"),
			props.getProperty("DB_USER"), props.getProperty("DB_PORT"));
		attrValue = new AttributePresentation ();
	}
	
	/**
	 * Executa uma ou mais consultas submetidas pelo usuário. A consulta é passada
	 * como parâmetro.
	 * <br><br>
	 * As consultas são separadas por ";" no fim de uma linha e executadas na
	 * ordem dada. Comandos INSERT, UPDATE e DELETE consecutivos do mesmo tipo
	 * são executados em conjunto. A execução pára na primeira consulta com erro.
	 * 
	 * @param query consulta
	 */
	public void performQuery (String query) {
		appl.showStatus( "");
		if (query == null || query.length() < 1)
			appl.showStatus( rsc.getString("NO_QUERY"));
		else
			try {
				query = query.trim();
				int index = query.indexOf('\n');
				while (index >= 0) {
					query = trim(query.substring(0, index)) + '\uFFFD' + query.substring(index+1);
					index = query.indexOf('\n');
				}
				// The text must end with the marker so that a final statement ending in ";" is
				// split off like the others.
				if (!query.endsWith ("\uFFFD")) {
					query += '\uFFFD';
				}
				Vector<String> queries = new Vector<String> ();

				//in PostgreSQL, functions can be defined using '$$' instead of '''
				query = removeLeadingComments(query);
				index = query.toLowerCase().indexOf("plpgsql;");
				while (index >= 0) {
					index += 7;
					String singleQuery = query.substring(0, index).replace('\uFFFD', '\n').trim();
					if (singleQuery.indexOf("$$")>=0) {
						// This turns a dollar-quoted body into a plain quoted string. Existing
						// single quotes are doubled first, then each "$$" becomes a single quote.
						// The order matters: swapping the two steps would also double the quotes
						// just produced from "$$".
						singleQuery = singleQuery.replace("'", "''");
						singleQuery = singleQuery.replace("$$", "'");
					}
					queries.add(singleQuery+";");
					// Skipping index+1 drops the ";" that ends the function text, since the
					// statement got its ";" back when it was added.
					query = query.substring (index+1);
					query = removeLeadingComments(query);
					index = query.toLowerCase().indexOf("plpgsql;");
				}
					
				// a query can consists of several sub-queries separated with ";\uFFFD"
				index = query.indexOf(";\uFFFD");
				while (index >= 0) {
					String singleQuery = query.substring(0, index).replace('\uFFFD', '\n').trim();
					queries.add(singleQuery);
					// Adding 2 skips both the ";" and the marker that follows it.
					query = query.substring (index+2);
					query = removeLeadingComments(query);
					index = query.indexOf(";\uFFFD");
				}
				if (query.length () > 0)
					queries.add(query.replace('\uFFFD', '\n').trim());
					
				QueryList list = new QueryList ();
				for (String q : queries) {
					boolean ok = performSingleQuery(q, list);
					if (!ok)
						break;
				}
				// A null query only flushes the INSERT, UPDATE or DELETE commands still held in
				// the list. It runs even after a failed statement.
				performSingleQuery(null, list); // operations pending
			} catch (SQLException ex) {
				System.err.println (ex.getClass().getName()+": "+ex);
			}	catch (IOException ex) {
				javax.swing.JOptionPane.showMessageDialog(this,
					ex.getLocalizedMessage(), rsc.getString("DB_ERROR"),
					javax.swing.JOptionPane.WARNING_MESSAGE);
			}
	}
		
	/**
	 * This flag is shared by all viewer instances. It is set when a TABLE or VIEW style command
	 * runs inside an open transaction, so that a rollback rebuilds the table tree.
	 */
	static boolean tableStructureModified = false;
	/**
	 * Estrutura para armazenar uma seqüência de comando DML.
	 */
	private class QueryList {
		String op = "";
		ArrayList<String> queries;

		QueryList () {
			queries = new ArrayList<String> ();
		}
		public void add (String op, String query) throws SQLException, IOException {
			if (!op.equals(this.op)) {
				performQueries ();
				this.op = op;
			}
			queries.add (query);
		}
		public void performQueries () throws SQLException, IOException {
			ArrayList<String> tabs = new ArrayList<String> ();
			String query = "";
			// The table name is the third token for "INSERT INTO t" and "DELETE FROM t", and the
			// second for "UPDATE t". Each table is listed once, so its records and map are
			// refreshed once per batch.
			for (String q : queries) {
				query += q + ";\n";
				StreamTokenizer tokenizer = new StreamTokenizer(new StringReader(q));
				tokenizer.wordChars('_', '_');
				tokenizer.nextToken(); // skip command word
				tokenizer.nextToken(); // INTO/FROM keyword, or table name for UPDATE
				if (!op.equals("UPDATE"))
					tokenizer.nextToken(); // table name
				String tableName = tokenizer.sval;
				if (!tabs.contains(tableName))
					tabs.add(tableName);
			}
			appl.appendToLog(query);
			// The whole batch goes in one call as statements joined by ";\n". The loop adds up the
			// update count of every result and stops when getUpdateCount returns -1. For example,
			// two INSERTs of 1 and 3 rows report 4.
			try (Statement stmt = dbConn.createStatement()) {
				stmt.executeUpdate(query);
				int n = 0;
				while (stmt.getUpdateCount() >= 0) {
					n += stmt.getUpdateCount();
					stmt.getMoreResults();
				}
				for (String tab : tabs) {
					System.out.println("updateCurrentRecordsAndMap: " + tab);
					updateCurrentRecordsAndMap(tab);
				}
				if (op.equals("INSERT"))
					appl.showStatus(n + " " + rsc.getString("ROWS_INSERTED"));
				else if (op.equals("UPDATE"))
					appl.showStatus(n + " " + rsc.getString("ROWS_UPDATED"));
				else if (op.equals("DELETE"))
					appl.showStatus(n + " " + rsc.getString("ROWS_DELETED"));
			}
			// The kind is cleared so the next add of any kind starts a fresh batch.
			queries.clear();
			op = "";
		}
	}
	
	/**
	 * Executa uma consulta submetida pelo usuário, e apenas uma. A consulta é
	 * passada como parâmetro.<br>
	 * Comandos INSERT, UPDATE e DELETE são guardados na lista de comandos
	 * pendentes; os demais comandos executam antes os comandos pendentes.
	 * Em caso de erro, a transação aberta é desfeita.
	 * 
	 * @param query consulta único comando, ou <i>null</i> para executar apenas
	 *	os comandos pendentes
	 * @param list lista de comandos pendentes
	 * @return <i>true</i> caso o comando tenha sido executado com sucesso ou 
	 *	<i>false</i> caso contrário.
	 */
	protected boolean performSingleQuery (String query, QueryList list) throws SQLException, IOException {
		Statement stmt = null;
		try {
			if (query == null || query.length() < 1) {
				list.performQueries();
				return true;
			}
			StreamTokenizer tokenizer = new StreamTokenizer(new StringReader(query));
			tokenizer.nextToken(); // 1st word
			String command = tokenizer.sval;
			if (command != null)
				command = command.toUpperCase();
			else
				command = "";

			dbConn.clearWarnings();
			// Held DML is sent before a query so the query sees its effects.
			if (command.equals("SELECT") || command.equals("EXPLAIN")) {
				list.performQueries();
				// determine whether the table is modified and the database must be updated
				boolean tableModified = false;
				String doQuery = query;
				tokenizer.nextToken(); // 2nd word
				String command2 = tokenizer.sval;
				if (command2 != null) {
					// Both functions are called through SELECT but change a table's columns. A
					// trailing "--" comment is cut off, because it would otherwise hide the
					// closing parenthesis of the wrapper. For example, "SELECT
					// AddGeometryColumn(...) -- x" becomes "SELECT * FROM (SELECT
					// AddGeometryColumn(...) ) pgmq". A "--" at position 0 is not cut.
					if (command2.toLowerCase().equals("addgeometrycolumn") || command2.toLowerCase().equals("dropgeometrycolumn")) {
						if (doQuery.indexOf("--")>0)
							doQuery = doQuery.substring(0, doQuery.indexOf("--"));
						doQuery = "SELECT * FROM (" + doQuery + ") pgmq";
						tableModified = true;
					}
				}
				
				// The result is opened scrollable and read-only, so it can be moved through in
				// both directions while being shown.
				SpatialStatement sstmt = dbConn.createSpatialStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				SpatialResultSet result = sstmt.executeSpatialQuery(doQuery);
				int n = showRecordsOfQuery (result, query);
				appl.showStatus(n + " " + rsc.getString("ROWS_SELECTED"));
				appl.appendToLog(query+";\n");
				// if modified table, recreate tree
				if (tableModified)
					tables.reset();
				return true;
			} 
			
			if (command.equals("INSERT")) {
				list.add ("INSERT", query);
				return true;
			} else
			if (command.equals("UPDATE")) {
				list.add ("UPDATE", query);
				return true;
			} else
			if (command.equals("DELETE")) {
				list.add ("DELETE", query);
				return true;
			} else {// other comands (not SELECT, INSERT, UPDATE, DELETE)
				stmt = dbConn.createStatement();
				list.performQueries();
				// Every other command first sends the held DML, so it runs after the statements
				// typed before it.
				if (command.equals("COMMIT")) {
					dbConn.commit ();
					appl.showStatus (rsc.getString("COMMITED"));
					// After COMMIT or ROLLBACK, auto-commit goes back to the state of the menu
					// item, since BEGIN turned it off.
					dbConn.setAutoCommit(getJAutoCommitMenuItem().isSelected());
					tableStructureModified = false;
				} else
				if (command.equals("ROLLBACK")) {
					dbConn.rollback ();
					appl.showStatus (rsc.getString("ROLLEDBACK"));
					clearTableViews4Rollback ();
					dbConn.setAutoCommit(getJAutoCommitMenuItem().isSelected());
					tableStructureModified = false;
				} else
				if (command.equals("BEGIN")) {
					dbConn.setAutoCommit (false);
					appl.showStatus (rsc.getString("BEGIN_TA"));
				} else {
					// The whole statement text is upper-cased and the command word replaced by
					// SELECT before it runs.
					if (command.equals("EXECUTE"))
						query = query.toUpperCase().replaceAll ("EXECUTE", "SELECT"); //$NON-NLS-1$
					if (command.equals("CALL"))
						query = query.toUpperCase().replaceAll ("CALL", "SELECT"); //$NON-NLS-1$
					tokenizer.nextToken(); // 2nd word
					String command2 = tokenizer.sval;
					boolean tableModified = false;
					if (command2 != null) {
						command2 = command2.toUpperCase();
						// A second word TABLE or VIEW, as in "CREATE TABLE" or "DROP VIEW", means
						// the table tree must be rebuilt after the command.
						tableModified = command2.equals("TABLE") || command2.equals("VIEW");
						if (!dbConn.getAutoCommit())
							tableStructureModified = true; // must recreate table contents
					}
					stmt.execute(query);
					appl.showStatus(rsc.getString("OP_DONE"));
					// if modified table, recreate tree
					if (tableModified)
						tables.reset();
				}
			}
		} catch (Exception ex) {
			System.err.println (rsc.getString("DB_ERROR")+": "+ex);
			String text = ex.getLocalizedMessage();
			if (query != null)
				appl.appendToLog(query+"\n");
			appl.appendToLog(text + "\n");
			javax.swing.JOptionPane.showMessageDialog(this, text, rsc.getString("DB_ERROR"),
				javax.swing.JOptionPane.WARNING_MESSAGE);
			// On any failure an open transaction is rolled back, the content view cleared and
			// auto-commit set back to the menu item. Errors from the rollback itself are ignored,
			// and false stops the remaining statements.
			if (stmt != null)
				stmt.close();
			try {
				if (!dbConn.getAutoCommit()) {
					dbConn.rollback();
					appl.showStatus (rsc.getString("ROLLEDBACK"));
					clearTableViews4Rollback ();
					dbConn.setAutoCommit(getJAutoCommitMenuItem().isSelected());
				}
			} catch (Exception ex2) {
			}
			return false;
		}
		// Only the non-SELECT, non-DML branch reaches this point, so stmt is set here.
		appl.appendToLog(query+";\n");
		stmt.close();
		return true;
	}
	
	/**
	 * This empties the content table and its name label after a rollback. The table catalog is
	 * reset only when the structure changed inside the transaction.
	 */
	private void clearTableViews4Rollback () {
		try {
			tabContent = new TableContent ();
			appl.getContentTable().setModel(tabContent);
			getJTableNameLabel().setText("");
			if (tableStructureModified) {
				tables.reset();
				tableStructureModified = false;
			}
		} catch (Exception ex2) {
		}
	}
	
	/* (non-Javadoc)
	* @see dbviewer.AbstractSpatialDbViewer#showBaseType(String)
	*/
	public void showBaseType (String typeName) {
		javax.swing.JOptionPane.showMessageDialog(this, typeName,
			rsc.getString("SHOW_BASETYPE"), javax.swing.JOptionPane.INFORMATION_MESSAGE);
	}
		
	/* (non-Javadoc)
	* @see dbviewer.AbstractSpatialDbViewer#toString()
	*/
	public String toString () {
		return "PostgreSQL: "+connDialog.getUserName()+"@"+connDialog.getDatabase();
	}
		
	private class PLSQLFunction {
		protected String name;
		protected String specificName;
		protected String type;
		protected String lang;
		protected String datatype;
		protected String source;
		
		/**
		 * The fields follow the column order of the routines query in showSourceCode.
		 */
		protected PLSQLFunction (ResultSet res) throws SQLException {
			name = res.getString(1);
			specificName = res.getString(2);
			type = res.getString(3);
			lang = res.getString(4);
			datatype = res.getString(5);
			source = res.getString(6);
		}
		
		public String toString () {
			return name + " (" + type + "," + lang + ")";
		}
	}
	
	/* (non-Javadoc)
	* @see dbviewer.AbstractSpatialDbViewer#showSourceCode()
	*/
	public void showSourceCode() {
		try (Statement stmt = dbConn.createStatement()) {
			ResultSet res = stmt.executeQuery("SELECT routine_name,specific_name,routine_type,external_language,data_type,routine_definition FROM information_schema.routines "+
				"WHERE routine_schema = current_schema() "+
				"ORDER BY routine_name,routine_type,external_language");
			Vector<PLSQLFunction> procs = new Vector<PLSQLFunction> ();
			while (res.next())
				procs.add(new PLSQLFunction(res));
			res.close();
			if (procs.isEmpty()) {
				javax.swing.JOptionPane.showMessageDialog(this, rsc.getString("NO_SOURCECODE"),
					rsc.getString("INFO"), javax.swing.JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			Object[] procArray = procs.toArray();
			// A cancelled selection returns null and closes the statement without showing
			// anything.
			PLSQLFunction sel = (PLSQLFunction)javax.swing.JOptionPane.showInputDialog(this,
				"", rsc.getString("SELECT"), // message, title
				javax.swing.JOptionPane.INFORMATION_MESSAGE, null, procArray, procArray[0]);
			if (sel == null) {
				return;
			}
			String params = "";
			res = stmt.executeQuery("SELECT parameter_mode, parameter_name, data_type FROM information_schema.parameters "+
				"WHERE specific_schema = current_schema() AND specific_name = '" +
				String.valueOf(sel.specificName).replace("'", "''") + "' ORDER BY ordinal_position");
			while (res.next()) {
				if (params.length () == 0)
					params = "PARAMETER:\n";
				params += "  " + res.getString(1) + " " + res.getString(2) + " " + res.getString(3) + "\n";
			}
			res.close();
			TextFrame textFrame = new TextFrame (sel.toString(), params + "RETURNS: " +
				sel.datatype + "\n" + sel.source);
			textFrame.setSize (600, 400);
			textFrame.setLocationRelativeTo (this);
			textFrame.setVisible (true);
			return;
		} catch (SQLException ex) {
			ex.printStackTrace();
			javax.swing.JOptionPane.showMessageDialog(this, ex+"",
				rsc.getString("DB_ERROR"), javax.swing.JOptionPane.WARNING_MESSAGE);
		}
	}
		
	/* (non-Javadoc)
	* @see dbviewer.AbstractSpatialDbViewer#changePassword(String, String)
	*/
	public void changePassword(String userName, String newPassword) throws SQLException {
		try (Statement stmt = dbConn.createStatement()) {
			stmt.execute("ALTER USER "+userName+" WITH PASSWORD '" + String.valueOf(newPassword).replace("'", "''")+"'");
		} catch (SQLException ex) {
			javax.swing.JOptionPane.showMessageDialog(this, ex+"",
				rsc.getString("DB_ERROR"), javax.swing.JOptionPane.WARNING_MESSAGE);
		}
	}
		
	/* (non-Javadoc)
	* @see dbviewer.AbstractSpatialDbViewer#showRasterProperties(ColumnDescription)
	*/
	public void showRasterProperties (ColumnDescription col) {
		try {
			performSingleQuery ( "SELECT * FROM raster_columns WHERE "+
				"r_table_name='" + String.valueOf(col.getTable().getName()).replace("'", "''") + "' "+
				"AND r_raster_column = '" +
				String.valueOf(col.getName()).replace("'", "''") + "'", new QueryList ());
		} catch (Exception ex) {
			javax.swing.JOptionPane.showMessageDialog(this, ex+"",
				rsc.getString("DB_ERROR"), javax.swing.JOptionPane.WARNING_MESSAGE);
		}
	}
	
	/* (non-Javadoc)
	* @see dbviewer.AbstractSpatialDbViewer#showSpatialIndexProperties(SpatialColumnDescription)
	*/
	public void showSpatialIndexProperties (SpatialColumnDescription col) {
		try {
			String text = "Index:\n";
			Statement stmt = dbConn.createStatement();
			// GiST indexes on the column, with or without quoted column name
			ResultSet res = stmt.executeQuery("SELECT indexname,indexdef FROM pg_indexes "+
				"WHERE schemaname = current_schema() AND tablename ='" +
				col.getTable().getName().toLowerCase().replace("'", "''") + "' AND (indexdef LIKE '% gist (" +
				col.getName().toLowerCase().replace("'", "''") + ")' OR indexdef LIKE '% gist (\"" +
				col.getName().toLowerCase().replace("'", "''") + "\")')");
			while (res.next())
				text += res.getString("indexname") + ": " + res.getString("indexdef") + "\n";
			res.close();
			stmt.close();
			javax.swing.JOptionPane.showMessageDialog(this, text,
				"Index", javax.swing.JOptionPane.INFORMATION_MESSAGE);
			return;
		} catch (SQLException ex) {
			ex.printStackTrace();
			javax.swing.JOptionPane.showMessageDialog(this, ex+"",
				rsc.getString("DB_ERROR"), javax.swing.JOptionPane.WARNING_MESSAGE);
		}
	}
	
	public void showTopoProperties (ColumnDescription col) {
	}
		
	/**
	 * Determina o esquema de nomes corrente (online) da conexão.
	 * 
	 * @return o nome do esquema de nomes corrente
	 * @throws SQLException
	 */
	public String getCurrentSchema () throws SQLException {
		Statement stmt = dbConn.createStatement();
		ResultSet res = stmt.executeQuery("SELECT current_schema()");
		String name = null;
		// With no row the result is null.
		if (res.next()) {
			name = res.getString(1);
		}
		res.close();
		stmt.close();
		return name;
	}
	/**
	 * Define o esquema de nomes corrente (online) da conexão.
	 * 
	 * @param name o nome do esquema de nomes corrente
	 * @throws SQLException
	 */
	public void setCurrentSchema (String name) throws SQLException {
		Statement stmt = dbConn.createStatement();
		// The catalog takes the new schema name only after SET SCHEMA succeeds.
		stmt.execute("SET SCHEMA '" + String.valueOf(name).replace("'", "''")+"'");
		stmt.close();

		tables.setSchemaName (name);
	}
}
