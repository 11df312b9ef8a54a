/*
 * Provides a window where a user types text commands, runs each non-blank entry on a background
 * thread through a command connector, and writes the command, the reply or the error into a
 * colored read-only log. Construction builds the widgets, installs the log styles, then applies
 * resources, centers the window, sets the title and reloads the input history from preferences.
 * Sending flows from actionPerformed to cmSend, which updates the history and starts a Command
 * thread that holds connLock while it talks to the connector. The words clear, reconnect and exit
 * are handled locally instead of being sent. connLock guards the connector, database, host and
 * port, and textLock serializes writes to the log.
 */
package com.belverix.ircgui;

import com.belverix.gui.CssResourceMan;
import com.belverix.irc.CommandConnectorInterface;
import com.belverix.irc.DatabaseInterface;
import com.belverix.irc.IpConfig;
import com.belverix.irc.TcpipCommandConnector;
import com.belverix.util.Debug;
import com.belverix.util.NumberUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.StringTokenizer;
import java.util.prefs.Preferences;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

public class CmdSenderDialog extends javax.swing.JFrame implements java.awt.event.ActionListener {

	CssResourceMan rsc;
	Preferences prefs;

	/** Creates new form CmdSenderDialog */
	public CmdSenderDialog() {
		rsc = new CssResourceMan(this.getClass().getName());
		prefs = CssResourceMan.getPreferencesFor(this.getClass());
		initComponents();
		// The log pane is created in initComponents, so styles can only be added after it, and
		// complete relies on both.
		initStyles(cmdSenderLog);
		complete();
	}

	public CmdSenderDialog(boolean standalone) {
		this();
		// The flag is set after this() returns, so it is false while the constructor runs; it only
		// matters later, when the window is closed.
		this.standalone = standalone;
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {
		scrollLog = new javax.swing.JScrollPane();
		cmdSenderLog = new javax.swing.JTextPane();
		cbInput = new javax.swing.JComboBox();
		btSend = new javax.swing.JButton();

		getContentPane().setLayout(new java.awt.GridBagLayout());

		// Closing does nothing by itself, so that exitForm alone decides whether the process ends
		// or only this window goes away.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowActivated(java.awt.event.WindowEvent evt) {
				activeForm(evt);
			}

			public void windowClosing(java.awt.event.WindowEvent evt) {
				exitForm(evt);
			}
		});

		cmdSenderLog.setEditable(false);
		scrollLog.setViewportView(cmdSenderLog);

		java.awt.GridBagConstraints gbc = new java.awt.GridBagConstraints();
		gbc.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gbc.fill = java.awt.GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		getContentPane().add(scrollLog, gbc);

		cbInput.setEditable(true);
		gbc = new java.awt.GridBagConstraints();
		gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		gbc.insets = new java.awt.Insets(2, 2, 2, 2);
		getContentPane().add(cbInput, gbc);

		btSend.setText("Send");
		gbc = new java.awt.GridBagConstraints();
		gbc.insets = new java.awt.Insets(2, 0, 2, 2);
		getContentPane().add(btSend, gbc);

	}

	final void activeForm(java.awt.event.WindowEvent evt) {
		cbInput.requestFocus();
	}

	final void exitForm(java.awt.event.WindowEvent evt) {
		saveInputHistory();
		if(standalone) {
			closeConnector();
			System.exit(0);
		} else {
			// Routing exit through a Command makes it wait on connLock behind any command still in
			// progress before the connector is closed.
			new Thread(new Command("exit")).start();
			dispose();
		}
	}

	/**
	* @param args the command line arguments
	*/
	public static void main(String args[]) {
		String host = "192.168.1.111";
		int port = IpConfig.DEFAULT_PORT;
		if(args.length > 0)
			host = args[0];
		if(args.length > 1)
			port = NumberUtils.parseInt(args[1], port);
		CmdSenderDialog dialog = new CmdSenderDialog(true);
		dialog.connect(host, port);
		dialog.show();
	}

	// Variables declaration
	private javax.swing.JButton btSend;
	private javax.swing.JComboBox cbInput;
	private javax.swing.JScrollPane scrollLog;
	private javax.swing.JTextPane cmdSenderLog;
	// End of variables declaration

	int HISTORY_MAX_LENGTH = 20;
	/**
	 * This is the combo box model itself, so history edits show up in the drop-down immediately.
	 */
	DefaultComboBoxModel inputHistory = new DefaultComboBoxModel();
	Object textLock = new Object();
	Object connLock = new Object();
	CommandConnectorInterface connector;
	DatabaseInterface database;
	boolean standalone = false;
	String host;
	int port;

	private void complete() {
		setIconImage(rsc.getIconImage("icon"));
		btSend.setText(rsc.getString("btSend-text"));
		btSend.setMnemonic(getMnemo("btSend"));
		// The model is installed before loadInputHistory fills it, and the combo listener is added
		// last, so loading and clearing the editor never reach actionPerformed.
		cbInput.setModel(inputHistory);

		btSend.addActionListener(this);
		cbInput.requestFocus();
		setupBounds();
		setupTitle();
		loadInputHistory();
		cbInput.addActionListener(this);
	}

	private int getMnemo(String ref) {
		String buf = rsc.getString(ref + "-mnemo");
		// Returns the first character of the "<ref>-mnemo" resource, or 0 for no mnemonic when it
		// is missing or empty.
		if(buf != null && buf.length() > 0)
			return buf.charAt(0);
		return 0;
	}

	private void initStyles(JTextPane textPane) {
		textPane.setBackground(Color.black);

		Style def = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);

		Style regular = textPane.addStyle("regular", def);
		// The attributes go on the parent style after regular is created; regular, error and
		// command still get them by resolving through their parents.
		StyleConstants.setFontFamily(def, "Monospaced");
		StyleConstants.setForeground(def, Color.white);
		StyleConstants.setBackground(def, Color.black);
		StyleConstants.setBold(def, true);

		// error and command inherit from regular and override only the foreground color.
		Style s = textPane.addStyle("error", regular);
		StyleConstants.setForeground(s, Color.red);

		s = textPane.addStyle("command", regular);
		StyleConstants.setForeground(s, Color.green);
	}

	/** set correct bounds **/
	public void setupBounds() {
		int width = rsc.getInt("width");
		int height = rsc.getInt("height");
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// Centers the window; for a 1920x1080 screen and an 800x600 size the origin is (560, 240).
		setBounds((screen.width - width) / 2, (screen.height - height) / 2, width, height);
	}

	/** setup title according to current server **/
	public void setupTitle() {
		String pattern = rsc.getString("title");
		Object[] param = new Object[1];
		param[0] = "---";
		synchronized(connLock) {
			if(connector != null)
				param[0] = connector.toString();
		}
		// The pattern's {0} receives the connector's text form, or "---" when no connector is set.
		setTitle(MessageFormat.format(pattern, param));
	}


	/** everytime a command is sent is's recently used, so rotate list */
	public void updateInputHistory(Object cmd) {
		// remove all occurensces
		for(int i = 0; i < inputHistory.getSize(); i++) {
			// Every entry equal to the command is dropped, then it is put first, so [a, b, c]
			// becomes [b, a, c] after sending b.
			Object obj = inputHistory.getElementAt(i);
			if(cmd.equals(obj))
				inputHistory.removeElement(obj);
		}
		inputHistory.insertElementAt(cmd, 0);
	}

	/** save current combo box items to preferences **/
	public void saveInputHistory() {
		StringBuffer buf = new StringBuffer();
		// At most 20 entries are stored, each followed by '|', so [ls, stat] is saved as
		// "ls|stat|"; an entry containing '|' comes back as several entries.
		int count = Math.min(inputHistory.getSize(), HISTORY_MAX_LENGTH);
		for(int i = 0; i < count; i++) {
			buf.append(inputHistory.getElementAt(i));
			buf.append('|');
		}
		prefs.put("inputHistory", buf.toString());
	}

	/** load combo box items from preferences **/
	public void loadInputHistory() {
		String buf = prefs.get("inputHistory", "");
		// StringTokenizer skips empty tokens, so the trailing separator and the empty default add
		// nothing.
		StringTokenizer lex = new StringTokenizer(buf, "|");
		while(lex.hasMoreTokens())
			inputHistory.addElement(lex.nextToken());
		// Leaves the editor empty after loading instead of showing the first history entry.
		cbInput.setSelectedItem("");
	}

	public void appendStyledText(String text, String style) {
		synchronized(textLock) {
			Document doc = cmdSenderLog.getDocument();
			try {
				// Text goes at the end and the caret follows it, so the log scrolls to the newest
				// line; insert failures are only logged, not thrown.
				doc.insertString(doc.getLength(), text, cmdSenderLog.getStyle(style));
				cmdSenderLog.setCaretPosition(doc.getLength());
			} catch(Exception ex) {
				Debug.message(this, "Couldn't insert text ("+style+")");
				Debug.error(ex);
			}
		}
	}

	public void appendText(String text) {
		appendStyledText(text, "regular");
	}
	public void appendTextLn(String text) {
		appendText(text+"\n");
	}

	public void appendError(String text) {
		appendStyledText(text, "error");
	}
	public void appendErrorLn(String text) {
		appendError(text+"\n");
	}

	public void appendCommand(String text) {
		appendStyledText(text, "command");
	}
	public void appendCommandLn(String text) {
		appendCommand(text+"\n");
	}

	public void clear() {
		synchronized(textLock) {
			Document doc = cmdSenderLog.getDocument();
			try {
				doc.remove(0, doc.getLength());
			} catch(BadLocationException ble) {
				Debug.message(this, "Couldn't clear text");
			}
		}
	}

	/** set wait cursor for this dialog and the textpane **/
	public void setWaitCursor() {
		final Cursor c = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
		setCursor(c);
		cmdSenderLog.setCursor(c);
	}
	/** set default cursor for this dialog and the textpane **/
	public void setDefaultCursor() {
		final Cursor c = Cursor.getDefaultCursor();
		setCursor(c);
		cmdSenderLog.setCursor(c);
	}

	// +--------------------------------------------------------------------------
	// | ActionListener implementation
	// +--------------------------------------------------------------------------

	public void actionPerformed(ActionEvent e) {
		if(e.getSource() == btSend) {
			// The button always sends.
			cmSend();
		} else if(e.getSource() == cbInput) {
			String action = e.getActionCommand();
			// From the combo box only an edit confirmed with Enter ("comboBoxEdited") sends;
			// picking an item from the list ("comboBoxChanged") does not.
			if(action != null && action.toLowerCase().endsWith("edited"))
				cmSend();
		}
	}

	// +--------------------------------------------------------------------------
	// | Button command items
	// +--------------------------------------------------------------------------

	public void cmSend() {
		Object cmd = cbInput.getSelectedItem();
		// Whitespace-only input is ignored, but non-blank text is sent untrimmed.
		if(cmd != null && cmd.toString().trim().length() > 0) {
			updateInputHistory(cmd);
			// Each command gets its own thread; the threads run one at a time because each holds
			// connLock for its whole run.
			new Thread(new Command(cmd.toString())).start();
			cbInput.setSelectedItem("");
			cbInput.requestFocus();
		}
	}

	// +--------------------------------------------------------------------------
	// | Command thread
	// +--------------------------------------------------------------------------

	/** does the actual send command to the synchronized box **/
	class Command implements Runnable {

		String cmd;

		public Command(String cmd) {
			this.cmd = cmd;
		}

		public void run() {
			// Holding connLock for the whole command keeps connect and close calls from other
			// threads out until it finishes; the lock is reentrant, so reconnect can take it
			// again.
			synchronized(connLock) {
				setWaitCursor();
				appendCommandLn("> "+cmd);
				// Without a connector even clear, reconnect and exit only print this error.
				if(connector == null) {
					appendErrorLn("No connection");
					setDefaultCursor();
					return;
				}
				// Trimming is only for recognizing the local words; the connector receives the
				// command as typed.
				String cmdTrim = cmd.trim();
				if(cmdTrim.equals("clear")) {
					clear();
				} else if(cmdTrim.equals("reconnect")) {
					CmdSenderDialog.this.reconnect();
				} else if(cmdTrim.equals("exit")) {
					saveInputHistory();
					closeConnector();
					dispose();
				} else {
					try {
						String response = connector.command(cmd);
						// The connector's own check decides whether the reply is shown in regular
						// or error style.
						if(connector.isOk(response)) {
							appendTextLn(response);
						} else {
							appendErrorLn(response);
						};
					} catch(IOException ioe) {
						appendErrorLn(ioe.toString());
					}
				}
				setDefaultCursor();
			} // synchronized
		}
	} // Command

	// +-----------------------------------------------------------------
	// | Connection functions
	// +-----------------------------------------------------------------

	/** close the connector for the current database **/
	public void closeConnector() {
		synchronized(connLock) {
			if(connector != null) {
				try {
					Debug.message(this, "Closing connector "+connector);
					connector.close();
				} catch(IOException ioe) {
					appendErrorLn("Error while closing connector: "+ioe.getMessage());
				}
			}
			// Cleared even when close fails, so the next connect creates a fresh connector.
			connector = null; // in every case
		}
		// setupTitle takes connLock itself, so it runs after the lock is released.
		setupTitle();
	}
	/** connect to current database **/
	public void connect(DatabaseInterface database) {
		synchronized(connLock) {
			this.database = database;
			// An existing connector is kept; closeConnector must run first to switch to another
			// database.
			if(connector == null && database != null)
				connector = database.getCommandConnector();
		}
		setupTitle();
	}

	/** connect to database **/
	public void connect(String host, int port) {
		synchronized(connLock) {
			this.host = host;
			this.port = port;
			// As with the database form, a connector that already exists is not replaced.
			if(connector == null)
				connector = new TcpipCommandConnector(host, port);
		}
		setupTitle();
	}

	/** reconnect to current database **/
	public void reconnect() {
		synchronized(connLock) {
			closeConnector();
			// The host path is taken only when no database is known but a host is; if neither is
			// set, connect(null) leaves the connector null.
			if(database == null && host != null)
				connect(host, port);
			else
				connect(database);
		}
		appendTextLn("OK");
	}


} // class CmdSenderDialog
