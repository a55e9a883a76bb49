/*
 * Shows a read-only text in a scrollable window. The getter creates the text area on first use, so
 * the constructor and callers of getJTextArea share one instance.
 */
package dbviewer;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Janela que exibe um texto, com barras de rolagem.
 */
public class TextFrame extends JFrame {

	private JTextArea textArea = null;

	public TextFrame (String title, String text) {
		super (title);
		getJTextArea().setText (text);
		getContentPane().add (new JScrollPane(getJTextArea()));
	}

	protected JTextArea getJTextArea () {
		if (textArea == null) {
			textArea = new JTextArea ();
			textArea.setEditable (false);
		}
		return textArea;
	}
}
