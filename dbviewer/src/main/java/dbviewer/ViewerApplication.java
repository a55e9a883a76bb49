package dbviewer;

import javax.swing.JTable;

/**
 * Aplicação que exibe o status, o log e os registros do visualizador.
 */
public interface ViewerApplication {

	public void showStatus (String text);

	public void appendToLog (String text);

	/** A tabela que exibe os registros. */
	public JTable getContentTable ();
}
