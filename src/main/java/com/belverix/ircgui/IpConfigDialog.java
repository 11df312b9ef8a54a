/*
 * A Swing dialog that reads a device's IP settings over a command connection, shows them as a
 * name/value table and sends edits back. The host field's text goes to connect(url), which builds
 * either a TCP or a serial-multiplexed connector in the shared connector field. load() fills
 * IpConfigModel from that connector, and save() sends the model's IpConfig, resets the node and
 * copies it into the attached IrcConfigInterface. Buttons and Enter start load and save on new
 * threads, and connectorLock keeps them from replacing or closing the connector at the same time.
 * PropertyTable asks the model for a class per row, so row 0 shows as a check box.
 */
package com.belverix.ircgui;

import com.belverix.gui.CssResourceMan;
import com.belverix.gui.CssResourcePane;
import com.belverix.irc.CommandConnectorInterface;
import com.belverix.irc.IpConfig;
import com.belverix.irc.IrcConfigInterface;
import com.belverix.irc.SerialMultiConnector;
import com.belverix.irc.TcpipCommandConnector;
import com.belverix.util.Debug;
import com.belverix.util.NumberUtils;
import com.belverix.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class IpConfigDialog extends JDialog
	implements ActionListener
{
	/**
	 * Resources are looked up under this class's name. The field must be set before complete() and
	 * IpConfigModel run, because both read texts, the size and the table titles from it.
	 */
	CssResourceMan rsc;

  /** Creates new form IpConfigDialog */
  public IpConfigDialog(Frame parent, boolean modal)
  {
      super(parent, modal);
      initComponents();
			rsc = new CssResourceMan(getClass().getName());
      initComponents ();
			// complete() relabels components that initComponents built and creates the model,
			// which reads dialog.rsc, so it must come last.
			complete();
  }

  /** This method is called from within the constructor to
   * initialize the form.
   */
  private void initComponents()//GEN-BEGIN:initComponents
  {
    java.awt.GridBagConstraints gridBagConstraints;

    mainPanel = new JPanel();
    lbHost = new JLabel();
    tfHost = new JTextField();
    btLoad = new JButton();
    tableScroll = new JScrollPane();
    table = new PropertyTable(this);
    controlPanel = new JPanel();
    btApply = new JButton();
    btCancel = new JButton();

    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    mainPanel.setLayout(new GridBagLayout());

    lbHost.setText("Host");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.insets = new Insets(2, 2, 0, 0);
    mainPanel.add(lbHost, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(2, 2, 2, 2);
    mainPanel.add(tfHost, gridBagConstraints);

    btLoad.setText("Load");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    gridBagConstraints.insets = new Insets(2, 2, 2, 2);
    mainPanel.add(btLoad, gridBagConstraints);

    // complete() replaces this model with an IpConfigModel.
    table.setModel(new DefaultTableModel(
      new Object [][] {
        {null, null}
      },
      new String [] {
        "Title 1", "Title 2"
      }
    ));
    tableScroll.setViewportView(table);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new Insets(2, 2, 2, 2);
    mainPanel.add(tableScroll, gridBagConstraints);

    getContentPane().add(mainPanel, BorderLayout.CENTER);

    btApply.setText("Apply");
    controlPanel.add(btApply);

    btCancel.setText("Cancel");
    controlPanel.add(btCancel);

    getContentPane().add(controlPanel, BorderLayout.SOUTH);

  }//GEN-END:initComponents

  /**
   * @param args the command line arguments
   */
  public static void main(String args[])
  {
		// The icon comes from the bundle of the main config application, not from this dialog's
		// bundle.
		CssResourceMan rsc = new CssResourceMan("com.belverix.ircgui.MainConfigApp");
		JFrame frame = new JFrame();
		frame.setIconImage(rsc.getIconImage("icon"));

    IpConfigDialog dialog = new IpConfigDialog(frame, true);
    if (args.length >= 2) {
			dialog.setAddress(args[0], NumberUtils.parseInt(args[1], IpConfig.DEFAULT_PORT));
			dialog.load();
		} else if (args.length == 1) {
			dialog.setAddress(args[0]);
			dialog.load();
		}

    // The dialog is modal, so show() blocks until it is disposed. Only then is the config printed
    // and the program ended.
    dialog.show();
		Debug.message(dialog, dialog.model.ipConfig.format());
    System.exit(0);
  }

  // Variables declaration//GEN-BEGIN:variables
  private javax.swing.JButton btApply;
  private javax.swing.JButton btCancel;
  private javax.swing.JButton btLoad;
  private javax.swing.JPanel controlPanel;
  private javax.swing.JLabel lbHost;
  private javax.swing.JPanel mainPanel;
  private javax.swing.JTable table;
  private javax.swing.JScrollPane tableScroll;
  private javax.swing.JTextField tfHost;
  // End of variables declaration//GEN-END:variables

	IrcConfigInterface ircConfig = null;
	/**
	 * Set by connect(), cleared by close(). It stays null after a failed serial open, and load and
	 * save return early when it is null.
	 */
	CommandConnectorInterface connector;
	/** Load and save run on threads of their own; this keeps them from sharing the connector. */
	private final Object connectorLock = new Object();
	IpConfigModel model;

	private void complete() {
		// Panel
		setTitle(rsc.getString("title"));
	
		lbHost.setText(rsc.getString("lbHost-text"));
		btLoad.setText(rsc.getString("btLoad-text"));
		btLoad.setToolTipText(rsc.getString("btLoad-tip"));
		btApply.setText(rsc.getString("btApply-text"));
		// charAt(0) needs a non-empty mnemonic string in the resources.
		btApply.setMnemonic(
			rsc.getString("btApply-mnemonic").charAt(0));
		btApply.setToolTipText(rsc.getString("btApply-tip"));
		btCancel.setText(rsc.getString("btCancel-text"));
		btCancel.setMnemonic(
			rsc.getString("btCancel-mnemonic").charAt(0));
		
		// Listeners
		btApply.addActionListener(this);
		btCancel.addActionListener(this);
		tfHost.addActionListener(this);
		btLoad.addActionListener(this);
		
		// model
		model = new IpConfigModel(this, new IpConfig());
		// The model starts with an empty IpConfig, so the table shows that config's items until a
		// load replaces them.
		table.setModel(model);
		
		setSize(rsc.getInt("width"), rsc.getInt("height"));
	}

	public void setAddress(String host, int port) {
		tfHost.setText(host + ":" + port);
	}

	public void setAddress(String url) {
		tfHost.setText(url);
	}

  /**
   * An enabled serial port gives "serial:<name>", otherwise the field gets "host:port". A null
   * config leaves the field unchanged, and save and the DB methods then skip their writes.
   */
  public void setConfig(IrcConfigInterface ircConfig) {
		this.ircConfig = ircConfig;
		if (ircConfig != null) {
			if(ircConfig.isSerialPortEnabled() )
			{
				setAddress("serial:" + ircConfig.getSerialPortName() );
			}
			else
			{
				setAddress(ircConfig.getAddressHost(), ircConfig.getAddressPort());
			}
		}
  }

	protected void connect(String host, int port) {
		Debug.message(this, "Connecting: " + host + ":" + port);
		connector = new TcpipCommandConnector(host, port);
	}

	protected void connectSerialPort( String hostName) {
		/* port name follows the "serial:" prefix */
		int serialPos = hostName.indexOf(':');
		String hostID = hostName.substring(serialPos + 1);

		Debug.message(this, "Connecting serial port: " + hostName);
		// A failed open leaves no connector, not the one of an earlier load.
		connector = null;
		try{
			// open the serial port connection
			SerialMultiConnector serialPort = new SerialMultiConnector(hostID);

			// run the TCP/IP connector on the mux connection
			connector = new TcpipCommandConnector(serialPort);
		}catch(Exception ex ){
			// The error is shown and connector stays null, which load and save check for.
			CssResourcePane.showError(this, "IOException",
				new Object[] { ex.toString() });
		}

	}

	public void connect(String url) {
		// Extract host and port
		// Parse Url:  Host
		//             Host:Port
		// 				serial:<port>  -- Serial port connection
		if(url.startsWith("serial:")  )
		{
			connectSerialPort(url);
			
		}else{
			
			String host = url;
			int port = model.ipConfig.getPort();
			int index = url.indexOf(':');
			if (index >= 0) {
				host = url.substring(0, index);
				port = NumberUtils.parseInt(url.substring(index+1), port);
			}
			connect(host, port);
		}
	}

	/**
	 * An IOException on close is dropped. The field is cleared either way, so the next connect
	 * starts from null.
	 */
	public void close() {
		if (connector != null) {
			try {
				connector.close();
			} catch (IOException ex) {
			}
		}
		connector = null;
	}

	public void load() {
		synchronized (connectorLock) {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			try {
				// The pending cell edit is committed first. The table is then emptied, so a failed
				// load shows no values from an earlier device.
				stopEditing();
				model.setConfig(new IpConfig());
				connect(tfHost.getText());
				// Only the serial path can leave connector null here.
				if (connector == null) {
					setCursor(Cursor.getDefaultCursor());
					return;
				}
				connector.testConnection();
				Debug.message(this, "Loading IP config");
				IpConfig ipConfig = connector.ipConfig();
				model.setConfig(ipConfig);
				close();
			} catch (IOException ioe) {
				setCursor(Cursor.getDefaultCursor());
				CssResourcePane.showError(this, "IOException",
					new Object[] { ioe.getMessage() });
			}
			setCursor(Cursor.getDefaultCursor());
		}
	}

	public void save() {
		synchronized (connectorLock) {

			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			try {
				connect(tfHost.getText());
				if (connector == null) {
					setCursor(Cursor.getDefaultCursor());
					return;
				}
				connector.testConnection();
				// The config sent is the live model object; actionPerformed has already checked
				// isValid(). The steps are: write the config, reset the node, close the link, and
				// only then point the host field and the DB at the saved address.
				IpConfig cfg = model.ipConfig;
				Debug.message(this, "Saving IP config:\n" + cfg);
				connector.ipConfig(cfg);
				Debug.message(this, "Restarting IRC");
				connector.lonResetNode();
				close();
				if (ircConfig != null) {
					setAddress(cfg.getIpAddr(), cfg.getPort());
				}
				writeToDb();
			} catch (IOException ioe) {
				setCursor(Cursor.getDefaultCursor());
				CssResourcePane.showError(this, "IOException",
					new Object[] { ioe.getMessage() });
			}
			setCursor(Cursor.getDefaultCursor());

		}
	}

	/**
	 * Replaces the table contents with the config stored in ircConfig. It does nothing when no
	 * config is attached.
	 */
	public void readFromDb() {
		if (ircConfig != null) {
			Debug.message(this, "Reading IP config from DB");
			model.setConfig(ircConfig.getIpConfig());
		}
	}

	public void writeToDb() {
		if (ircConfig != null) {
			Debug.message(this, "Writing IP config to DB");
			IpConfig cfg = model.ipConfig;
			// Host and port are stored on their own as well as inside the full IpConfig.
			ircConfig.setAddressHost(cfg.getIpAddr());
			ircConfig.setAddressPort(cfg.getPort());
			ircConfig.setIpConfig(cfg);
		}
	}

	/**
	 * stopCellEditing pushes the editor's value through setValueAt into the model. Save validation
	 * and load depend on that value being in the model.
	 */
	public void stopEditing() {
		if (table.isEditing()) {
			int row = table.getEditingRow();
			int col = table.getEditingColumn();
			TableCellEditor editor = table.getCellEditor(row, col);
			if (editor != null) {
				editor.stopCellEditing();
			}
		}
	}

	/**
	 * Load and save run off the event thread, so the dialog keeps repainting while the connector
	 * works.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == tfHost || e.getSource() == btLoad) {
			new Thread(new Runnable() {
				public void run() {
					load();
				}
			}).start();
		} else if (e.getSource() == btCancel) {
			dispose();
		} else if (e.getSource() == btApply) {
			stopEditing();
			// An invalid config is never sent; only the error dialog appears.
			if (model.ipConfig.isValid()) {
				new Thread(new Runnable() {
					public void run() {
						save();
					}
				}).start();
			} else {
				CssResourcePane.showError(this, "InvalidIpConfig", new Object[0]);
			}
		}
	}

	/**
	 * The window goes first, then any open connector is closed.
	 */
	public void dispose() {
		super.dispose();
		close();
	}

	/**
	 * Maps IpConfig items to rows. Column 0 shows a label from the comma-separated "table-names"
	 * resource, and column 1 shows the item's text. The row count follows ipConfig.getItemCount(),
	 * and headers come from "table-titles".
	 */
	static class IpConfigModel extends DefaultTableModel {
		String[] titles;
		String[] names;
		IpConfig ipConfig;
		private final IpConfigDialog dialog;

		public IpConfigModel(IpConfigDialog dialog, IpConfig ipConfig) {
			this.dialog = dialog;
			titles = StringUtils.split(dialog.rsc.getString("table-titles"), ",");
			names = StringUtils.split(dialog.rsc.getString("table-names"), ",");
			this.ipConfig = ipConfig;
		}

		public void setConfig(IpConfig cfg) {
			ipConfig = cfg;
			fireTableDataChanged();
		}

		public int getRowCount() {
			if (ipConfig != null) {
				return ipConfig.getItemCount();
			}
			return 0;
		}

		public boolean isCellEditable(int row, int col) {
			return (col == 1);
		}

		public Object getValueAt(int row, int col) {
			Object result = null;
			if (col == 0) {
				// A row past the end of the names list gets a null label.
				if (0 <= row && row < names.length) {
					result = (Object) names[row];
				}
			} else {
				result = (Object) ipConfig.getItem(row);
				// For the check-box row, only the stored text "1" shows as true; "0" or an empty
				// value shows as false.
				if (getRowClass(row) == classBoolean) {
					result = new Boolean("1".equals(result));
				}
			}
			return result;
		}

		public void setValueAt(Object aValue, int row, int col) {
			String strValue = aValue.toString();
			if (col == 1) {
				if (getRowClass(row) == classBoolean) {
					// The check box writes Boolean TRUE as "1" and anything else as "0". Other
					// rows store their toString text, so row 13's number is kept as text.
					strValue = Boolean.TRUE.equals(aValue) ? "1" : "0";
				}
				ipConfig.setItem(row, strValue);
			}
		}

		public String getColumnName(int col) {
			return titles[col];
		}

		public Class getColumnClass(int columnIndex) {
			// Every column reports String. Per-row types come only through getRowClass and
			// PropertyTable.
			return classString;
		}

		// row 0 is shown as a check box, row 13 holds a number
		public Class getRowClass(int row) {
			Class result = classString;
			// PropertyTable acts only on classBoolean, so row 13 is still edited and drawn as
			// text.
			switch (row) {
				case 0:
					result = classBoolean;
					break;
				case 13:
					result = classInteger;
					break;
			}
			return result;
		}

		public int getColumnCount() {
			return titles.length;
		}
	}

	/**
	 * A missing core class becomes an Error, so no caller has to handle a checked exception.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	/**
	 * These Class objects are compared with ==, which works because a loader gives one Class
	 * object per name.
	 */
	static Class classBoolean = classForName("java.lang.Boolean");
	static Class classString = classForName("java.lang.String");
	static Class classInteger = classForName("java.lang.Integer");

	/**
	 * For the value cell of a Boolean row, it returns the table's default Boolean editor and
	 * renderer, a check box. Every other cell falls back to the usual lookup by column class,
	 * which is String.
	 */
	static class PropertyTable extends JTable {
		private final IpConfigDialog dialog;

		PropertyTable(IpConfigDialog dialog) {
			this.dialog = dialog;
		}

		public TableCellEditor getCellEditor(int row, int column) {
			// The instanceof test is needed because initComponents first installs a plain
			// DefaultTableModel, which has no getRowClass.
			if (dataModel instanceof IpConfigModel) {
				Class rowClass = ((IpConfigModel) dataModel).getRowClass(row);
				if (column == 1 && rowClass == classBoolean) {
					return (TableCellEditor) getDefaultEditor(rowClass);
				}
			}
			return super.getCellEditor(row, column);
		}

		public TableCellRenderer getCellRenderer(int row, int column) {
			if (dataModel instanceof IpConfigModel) {
				Class rowClass = ((IpConfigModel) dataModel).getRowClass(row);
				if (column == 1 && rowClass == classBoolean) {
					return (TableCellRenderer) getDefaultRenderer(rowClass);
				}
			}
			return super.getCellRenderer(row, column);
		}
	}

}
