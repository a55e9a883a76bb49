/*
 * Collects PostgreSQL connection settings in a modal dialog and turns them into a JDBC URL. The
 * constructor lays out labelled fields and OK/Cancel buttons through lazy getters, and both
 * buttons report to the dialog's own actionPerformed, which builds the URL only for OK and then
 * hides the dialog. Because the dialog is modal, setVisible(true) returns only once it is hidden.
 * The caller then reads getConnectString (null means no OK in this showing) and takes the user
 * name and password straight from the fields.
 */
package dbutil.postgresql;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Caixa de diálogo modal com os dados de conexão a uma base de dados
 * PostgreSQL: servidor, base de dados, usuário, porta e senha.
 */
public class ConnectionDialog4PostgreSql extends JDialog implements ActionListener {

	private JTextField hostTextField = null;
	private JTextField databaseTextField = null;
	private JTextField userTextField = null;
	private JTextField portTextField = null;
	private JPasswordField passwordField = null;
	private JButton okButton = null;
	private JButton cancelButton = null;
	private String connectString = null;

	/**
	 * The bundle must hold the keys CONNECTION, HOST, DATABASE, USER, PORT, PASSWORD, OK and
	 * CANCEL, or getString throws MissingResourceException. GridLayout(0, 2) allows any number of
	 * rows in two columns, so each label lands beside its field.
	 */
	public ConnectionDialog4PostgreSql (Frame owner, ResourceBundle rsc) {
		super(owner, rsc.getString("CONNECTION"), true);
		JPanel fields = new JPanel(new GridLayout(0, 2, 4, 4));
		fields.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		fields.add(new JLabel(rsc.getString("HOST")));
		fields.add(getJHostTextField());
		fields.add(new JLabel(rsc.getString("DATABASE")));
		fields.add(getJDatabaseTextField());
		fields.add(new JLabel(rsc.getString("USER")));
		fields.add(getJUserTextField());
		fields.add(new JLabel(rsc.getString("PORT")));
		fields.add(getJPortTextField());
		fields.add(new JLabel(rsc.getString("PASSWORD")));
		fields.add(getJPasswordField());
		JPanel buttons = new JPanel();
		getJOkButton().setText(rsc.getString("OK"));
		getJCancelButton().setText(rsc.getString("CANCEL"));
		buttons.add(getJOkButton());
		buttons.add(getJCancelButton());
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// With OK as the default button, Enter in any field acts as a click on OK.
		getRootPane().setDefaultButton(getJOkButton());
		// Sizes the dialog to its preferred size, which comes mainly from the 20-column fields.
		pack();
	}

	/**
	 * Each getter creates its component on first use and then returns that same instance, so the
	 * constructor and the later readers share it.
	 */
	protected JTextField getJHostTextField () {
		if (hostTextField == null)
			hostTextField = new JTextField(20);
		return hostTextField;
	}

	protected JTextField getJDatabaseTextField () {
		if (databaseTextField == null)
			databaseTextField = new JTextField(20);
		return databaseTextField;
	}

	protected JTextField getJUserTextField () {
		if (userTextField == null)
			userTextField = new JTextField(20);
		return userTextField;
	}

	protected JTextField getJPortTextField () {
		if (portTextField == null)
			portTextField = new JTextField(20);
		return portTextField;
	}

	protected JPasswordField getJPasswordField () {
		if (passwordField == null)
			passwordField = new JPasswordField(20);
		return passwordField;
	}

	/**
	 * The dialog listens to its own buttons, and actionPerformed tells them apart by identity.
	 */
	protected JButton getJOkButton () {
		if (okButton == null) {
			okButton = new JButton();
			okButton.addActionListener(this);
		}
		return okButton;
	}

	protected JButton getJCancelButton () {
		if (cancelButton == null) {
			cancelButton = new JButton();
			cancelButton.addActionListener(this);
		}
		return cancelButton;
	}

	/**
	 * Preenche servidor, base de dados, usuário e porta; <i>null</i> deixa o campo vazio.
	 */
	public void initTextFields (String host, String service, String user, String port) {
		getJHostTextField().setText(host);
		getJDatabaseTextField().setText(service);
		getJUserTextField().setText(user);
		getJPortTextField().setText(port);
	}

	/** Fechar a caixa sem OK não conecta. */
	public void setVisible (boolean b) {
		// Clearing on show means a URL from an earlier OK does not survive a later Cancel or
		// window close; only OK in the current showing sets it.
		if (b)
			connectString = null;
		super.setVisible(b);
	}

	public void actionPerformed (ActionEvent e) {
		if (e.getSource() == getJOkButton())
			connectString = "jdbc:postgresql://" + getJHostTextField().getText() + ":"
				+ getJPortTextField().getText() + "/" + getDatabase();
		// Runs for both buttons; the overridden setVisible(false) keeps connectString and ends the
		// modal wait of the caller.
		setVisible(false);
	}

	/**
	 * @return a URL de conexão depois de OK, <i>null</i> depois de Cancelar
	 */
	public String getConnectString () {
		return connectString;
	}

	public String getUserName () {
		return getJUserTextField().getText();
	}

	public String getPassword () {
		// Copies the field's char array into a new String.
		return new String(getJPasswordField().getPassword());
	}

	public String getDatabase () {
		return getJDatabaseTextField().getText();
	}
}
