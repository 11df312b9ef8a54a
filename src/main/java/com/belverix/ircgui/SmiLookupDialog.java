/*
 * Shows a Swing dialog that lists the devices on one SMI subbus of a database and lets the user
 * scan, recover, clear, add, replace, remove, wink and query them, and drive an address up, down
 * or stop. setDatabase and setSubbus each call init; once both are set, init picks the gateway
 * device whose object carries the name and group data points, opens an SmiConnector, and fills a
 * DeviceTableModel, wrapped by a TableSorter, from the stored names. Toolbar actions, the table
 * popup and the command buttons call cm methods, which run their work on new threads. Connector
 * calls run under the lock on smiConnector, after online and running-operation checks, and then
 * update both the table model and the raw values of the name and group data points. When the
 * dialog closes, it offers to write changed data point values and then disconnects on a separate
 * thread.
 */
package com.belverix.ircgui;

import com.belverix.event.EditListener;
import com.belverix.gui.BlockHeadDialog;
import com.belverix.gui.CssResourceAction;
import com.belverix.gui.CssResourceMan;
import com.belverix.gui.CssResourcePane;
import com.belverix.gui.PopupAdapter;
import com.belverix.gui.TableSorter;
import com.belverix.irc.CommandConnectorInterface;
import com.belverix.irc.CommandFailedException;
import com.belverix.irc.CpFileInterface;
import com.belverix.irc.DataPointInterface;
import com.belverix.irc.DataServer;
import com.belverix.irc.DataServerInterface;
import com.belverix.irc.DatabaseInterface;
import com.belverix.irc.DatabaseUtils;
import com.belverix.irc.DeviceInterface;
import com.belverix.irc.FileStorage;
import com.belverix.irc.GuiConfigInterface;
import com.belverix.irc.ObjectInterface;
import com.belverix.irc.SubbusID;
import com.belverix.irc.XmlDatabase;
import com.belverix.lon.NeuronInputStream;
import com.belverix.lon.NeuronOutputStream;
import com.belverix.smi.SmiAddress;
import com.belverix.smi.SmiConnector;
import com.belverix.smi.SmiDevice;
import com.belverix.smi.SmiDeviceConfig;
import com.belverix.smi.SmiExceptionParser;
import com.belverix.smi.SmiOperationProgress;
import com.belverix.smi.SmiStatus;
import com.belverix.util.Debug;
import com.belverix.util.NumberUtils;
import com.belverix.util.SaveOutput;
import com.belverix.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.BitSet;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.ProgressMonitor;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The state here is shared by the dialog and all its inner process classes. smiNames and smiGroups
 * hold the gateway's data points, and each vector position matches the database index of one
 * device.
 */
public class SmiLookupDialog extends JDialog {
	Frame    parent;
  CssResourceMan rsc;
  
  private JTable deviceTable;
  private JPanel statusBar;
  private JProgressBar statusProgress;
  private JScrollPane tableScroll;
  private JToolBar toolBar;
  /**
   * Shown by setWaitCursor(true) during long operations and disposed by setDefaultCursor.
   * windowClosing will not dispose the dialog while it is showing.
   */
  private BlockHeadDialog blockHead;
  
	//~ static resources ------------------------------------------------------------------
	
	static final int SECOND = 1000;
	
	/**
	 * Raw name value written into a name data point whose first byte is zero, when a scan or an
	 * add finds a device in that slot.
	 */
	static final byte[] DEFAULT_NAME = NumberUtils.parseHexBytes("6E6F7420696E20757365000000000000");

	//~ member data -----------------------------------------------------------------------

	// gui elements
	JPanel          commandBar = new JPanel();
	/**
	 * Entries match dtAddress by index: entry 0 is the broadcast address, and entries 1 to 16 are
	 * group addresses 0 to 15.
	 */
	JComboBox       cbAddress  = new JComboBox();
	/**
	 * Parallel to cbAddress. CommandAction takes the SmiAddress at the selected combo index from
	 * here.
	 */
	Vector          dtAddress  = new Vector();
	
	JButton         btUp       = new JButton();
	JButton         btStop     = new JButton();
	JButton         btDown     = new JButton();
	
	// internals
	DatabaseInterface   database;
	SubbusID            subbusId;
	
	DataServerInterface dataServer;
	
	DeviceInterface     smiGateway;      // template device with command connector and Subbus and LA properties
	SmiConnector        smiConnector;    // the link to the device
	DeviceTableModel    tableModel;      // the GUI table model
	TableSorter         tableSorter;     // organizes the table model
	/**
	 * At most one LookupProcess runs at a time. setDatabase and setSubbus are ignored while one is
	 * running.
	 */
	LookupProcess       process          = null;  // current operation process
	
	/**
	 * When true, ticking a group checkbox first clears every other group of that device. init
	 * overrides it from the "smi.singleGroup" config property.
	 */
	boolean             singleGroup      = true;  // single group flag
	
	// database info
	String        DEFAULT_DEVICE_NAME = "no name";
	/**
	 * init and findSmiGateway use these two data point names both to find the gateway object and
	 * to collect the per-device name and group arrays.
	 */
	String        UCPT_DEVICE_NAME    = "UCPTsmiDeviceName";
	String        UCPT_SMI_GROUPS     = "UCPTsmiGroups";
	
	/**
	 * Filled by findCpArrays in the order the data points appear in the gateway object. The device
	 * whose getDbIndex() is k uses entry k.
	 */
	Vector        smiNames  = new Vector();
	Vector        smiGroups = new Vector();
	
	Vector        laAdaptTables = new Vector();
	
	Vector        multiDeviceIDs = new Vector();
  
  CssResourceAction aSmiClear,aSmiRemove,aSmiReplace,aSmiAdd;
  CssResourceAction aSmiRecover, aSmiScan, aSmiWink, aSmiGetStatus;
  
	//~ constructors ----------------------------------------------------------------------
	
	/**
	 * Creates new form SmiLookupDialog
	 */
	public SmiLookupDialog (Frame parent, boolean modal) {
    // The modal flag is passed to JDialog. When modal, show() in main blocks until the dialog is
    // disposed.
    super (parent, modal);
    this.parent = parent;
    rsc         = new CssResourceMan (getClass ().getName ());
    
    // The order matters. initActions adds the actions and commandBar to the toolBar that
    // initComponents creates. complete then fills commandBar and creates blockHead, which
    // setWaitCursor and setDefaultCursor use.
    initComponents ();
    initActions ();
    complete ();        
	} 

  /**
	 * This method is called from within the constructor to
	 * initialize the form.
	 */
	@SuppressWarnings ("unchecked")
    // <editor-fold defaultstate="collapsed" desc=" Generated Code ">//GEN-BEGIN:initComponents
    private void initComponents () {
      
      toolBar = new JToolBar ();
      tableScroll = new JScrollPane ();
      deviceTable = new JTable ();
      statusBar = new JPanel ();
      statusProgress = new JProgressBar ();
      
      // Closing goes through windowClosing instead of closing directly, so a close request can be
      // refused while the block dialog is up.
      setDefaultCloseOperation (WindowConstants.DO_NOTHING_ON_CLOSE);
      addWindowListener (new WindowAdapter () {
        public void windowClosing (WindowEvent evt) {
          SmiLookupDialog.this.windowClosing (evt);
        }
      });
      
      toolBar.setFloatable (false);
      getContentPane ().add (toolBar, BorderLayout.NORTH);
      
      // Placeholder four-column model with no rows. init swaps in tableSorter over a
      // DeviceTableModel once a gateway is found; if none is found, this model stays.
      deviceTable.setModel (new DefaultTableModel (
        new Object [][] {
          
        },
        new String [] {
          "Idx", "NID", "PID", "Name"
        }
      ) {
        @SuppressWarnings ("unchecked")
        Class[] types = new Class []{
          String.class, String.class, String.class, String.class
        };
        boolean[] canEdit = new boolean []{
          false, false, false, false
        };
        
        public Class getColumnClass (int columnIndex) {
          return types [columnIndex];
        }
        
        public boolean isCellEditable (int rowIndex, int columnIndex) {
          return canEdit [columnIndex];
        }
      });
      // With auto resize off, the widths set by setPreferredWidths are kept, and wide group
      // columns scroll horizontally.
      deviceTable.setAutoResizeMode (JTable.AUTO_RESIZE_OFF);
      tableScroll.setViewportView (deviceTable);
      
      getContentPane ().add (tableScroll, BorderLayout.CENTER);
      
      // The status bar uses a CardLayout with a single "progress" card, which holds the bar that
      // LookupProcess updates.
      statusBar.setLayout (new CardLayout ());
      statusBar.add (statusProgress, "progress");
      
      getContentPane ().add (statusBar, BorderLayout.SOUTH);
      
      pack ();
    }// </editor-fold>//GEN-END:initComponents
    
    /**
     * A close request only disposes the dialog when no block dialog is showing. dispose itself may
     * still ask to write changed values first.
     */
    final void windowClosing (WindowEvent evt) {//GEN-FIRST:event_windowClosing
      if (blockHead == null || !blockHead.isShowing ())
        dispose ();
    }//GEN-LAST:event_windowClosing

	//~ initialization --------------------------------------------------------------------
	
	/**
	 * @param args the command line arguments
	 */
	public static void main (String args[]) {
		
		// With debugging active, output is captured into the file "smi.debug". If that fails, a
		// notice is printed and startup continues.
		if (Debug.active) try {
			SaveOutput.start ("smi.debug");
		} catch (IOException ioe) {
			System.err.println ("Cannot open debug log file.");
		}
		
		// Borrows the main application's resources only to get the frame icon.
		CssResourceMan rsc = new CssResourceMan ("com.belverix.ircgui.MainConfigApp");
		
		JFrame frame = new JFrame ();
		frame.setIconImage (rsc.getIconImage ("icon"));
		SmiLookupDialog dialog = new SmiLookupDialog (frame, true);
    XmlDatabase database = null;
		
		// args[0] is the storage base, and args[1] optionally names the subbus. A name that
		// SubbusID.getID does not resolve leaves SMI_0.
		if (args.length > 0) {
			String base = args [0];
			System.out.println ("Initializing storage: " + base);
			
			FileStorage storage = new FileStorage (base);
			database = new XmlDatabase (storage);
      SubbusID sid = SubbusID.SMI_0;
			
			// find the subbus ID
			if (args.length > 1) {
				SubbusID temp = SubbusID.getID (args [1]);
				if (temp != null) sid = temp;
			}
			System.out.println ("Subbus: " + sid);

      // load database
      try {
        // Devices must be loaded before setDatabase, because init reads the device list of the
        // subbus category.
        database.loadDevices ();
        // setDatabase runs init while subbusId is still null, so it does nothing yet. setSubbus
        // then triggers the real initialization.
        dialog.setDatabase (database);
        dialog.setSubbus (sid);
        // The connection state is watched from the start, as the configuration app does.
        database.getOnlineMonitor ();
      } 
      catch (IOException ioe) {
        System.err.println (ioe);
      }
		} 
    
    // Blocks here because the dialog was created modal. The database is saved only after the
    // dialog closes.
    dialog.show ();
    
    // save database
    if (database != null && database.isModified ()) {
      // Saves only when the session changed something. Process classes call editPerformed on the
      // database when it is an EditListener.
      try {
        System.out.println("Database modified -- saving.");
        database.saveAll ();
      }
      catch (IOException ioe) {
        System.err.println (ioe);
      }
    }
		
		// Stops the output capture before the JVM exits, including when debugging was not active.
		SaveOutput.stop ();
		System.exit (0);
	}
  
  /**
   * Finishes the constructor: title, cursor, size from the "width" and "height" resources, the
   * command bar, the table popup and the block dialog.
   */
  private void complete () {
    setupTitle ();
    
    startEnabled (true);
    
		setSize (rsc.getInt ("width"), rsc.getInt ("height"));
    
		// fill command bar
		commandBar.setLayout (new FlowLayout (FlowLayout.RIGHT, 2, 2));
		cbAddress.addItem (rsc.getString ("cbAddress-broadcast"));
		dtAddress.add (SmiAddress.BROADCAST);
		MessageFormat pattern = new MessageFormat (rsc.getString ("cbAddress-group"));
		// Adds 16 group entries whose labels come from the "cbAddress-group" pattern. Combo index
		// i+1 maps to SmiAddress.createAddress(i), so index 5 addresses group 4.
		for (int i = 0; i < 16; i ++) {
			cbAddress.addItem (pattern.format (new Object [] {
				new Integer (i)
			}));
			dtAddress.add (SmiAddress.createAddress (i));
		}
		// set button names and actions
		btUp.setText (rsc.getString ("btUp-text"));
		btDown.setText (rsc.getString ("btDown-text"));
		btStop.setText (rsc.getString ("btStop-text"));
		
		// One listener serves all three buttons. CommandProcess tells them apart by comparing the
		// event source with each button.
		CommandAction listener = new CommandAction ();
		btUp.addActionListener (listener);
		btDown.addActionListener (listener);
		btStop.addActionListener (listener);

		// assemble command bar
		commandBar.add (cbAddress);
		commandBar.add (btUp);
		commandBar.add (btStop);
		commandBar.add (btDown);
		
		// setup popup menu on table
		deviceTable.addMouseListener (new DpPopupListener (this, deviceTable));
		deviceTable.setSelectionMode (ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    
    // Created last, after the layout, so setWaitCursor can center it on this dialog.
    blockHead = new BlockHeadDialog (this);
  }
  
	/**
	 * While the dialog is showing and changed values exist on an online database, the user is
	 * asked whether to write them. On Yes, the write runs first and returns here without
	 * disposing; WriteCpFileProcess then finishes the close itself because forceDispose is true.
	 * On No, or when nothing is dirty, the dialog closes at once.
	 */
	public void dispose () {
    if (isShowing ()) {
			if (hasDirtyCp () && database != null && database.isOnline ()) {
				int response = CssResourcePane.showYesNo (this, "WriteSmiTablesConfirm", new Object [0]);
				if (response == JOptionPane.YES_OPTION) {
					cmWriteCpFile (true);
					return;
				}
      }
		}
		super.dispose ();
		// Disposing first and then stopping means a running lookup sees the halted flag at its
		// next device.
		cmStop ();  // this will abort process thread
		new Thread (new DisconnectProcess ()).start ();
  }
	
	/**
	 * False when no gateway was found, so the close prompt and CpFinisher are skipped in that
	 * case.
	 */
	protected boolean hasDirtyCp () {
		return (smiGateway != null && DatabaseUtils.hasCpDirty (smiGateway));
	}
	
	//~ methods ---------------------------------------------------------------------------

	public void setDatabase (DatabaseInterface database) {
		// A new database is ignored while a lookup is running, because the process reads this
		// database and its data points.
		if (process == null || !process.isRunning ()) {
			this.database = database;
			init ();
		}
	}
	
	public void setSubbus (SubbusID sid) {
		if (process == null || !process.isRunning ()) {
			this.subbusId = sid;
			init ();
		}
	}
	
	/**
	 * Does nothing until both a database and a subbus are set. Each call builds a fresh model from
	 * the database values.
	 */
	public void init () {
		if (database != null && subbusId != null) {
      boolean autoRequest = false;

      // read config
			GuiConfigInterface guiConfig = database.getGuiConfig ();
			// A property counts as true when its lower-case text starts with "true", so "TRUE"
			// enables it and "yes" does not. Defaults are the current singleGroup and false.
			if (guiConfig != null) {
				String prop = guiConfig.getProperty ("smi.singleGroup", "" + singleGroup);
				singleGroup = prop.toLowerCase ().startsWith ("true");
        prop = guiConfig.getProperty ("autoRequest", "" + autoRequest);
        autoRequest = prop.toLowerCase ().startsWith ("true");
			}
			
			// find LA device with SMI gateway
			findSmiGateway ();
			// Without a gateway, the placeholder model, renderers and widths stay, and
			// smiConnector and dataServer remain unset.
			if (smiGateway != null) {
        tableModel = new DeviceTableModel (this);
        tableSorter = new TableSorter (tableModel);
        
				// The model is filled before it is attached, so the table receives it with its
				// rows already present.
				fillModelFromDb ();
				// set table model
				deviceTable.setModel (tableSorter);
        
				// Each renderer wraps the table's current default for its class and adds the blink
				// and disabled-cell styling on top.
				deviceTable.setDefaultRenderer (String.class, new BlinkingRenderer (this, deviceTable.getDefaultRenderer (String.class)));
				deviceTable.setDefaultRenderer (Boolean.class, new CheckRenderer (this, deviceTable.getDefaultRenderer (Boolean.class)));
        
        startEnabled (true);
				setupTitle ();
				setPreferredWidths (deviceTable, "deviceTable");
        
        // Attaching the header lets header clicks sort. Every view row index must then be
        // converted with tableSorter.modelIndex before indexing smiDevices.
        tableSorter.setTableHeader (deviceTable.getTableHeader ());

        // perform autoRequest
        if (autoRequest && database.isOnline ()) {
          cmSelectAll ();
          cmGetStatus ();
        }
			}
		}
	}
	
	/**
	 * Takes the first device in the subbus category that has any object with either a name or a
	 * group data point. It connects at once and collects that object's arrays. If none matches,
	 * only a debug warning is logged.
	 */
	protected void findSmiGateway () {
		// get devices of the subbus category
		List deviceList = database.getDeviceList (subbusId.getCategory ());
		for (Iterator i = deviceList.iterator (); i.hasNext ();) {
			DeviceInterface dev = (DeviceInterface) i.next ();
			// get SMI gateway object
			for (Iterator o = dev.getObjectList ().iterator (); o.hasNext ();) {
				ObjectInterface obj = (ObjectInterface) o.next ();
				DataPointInterface cpName = obj.getDataPoint (UCPT_DEVICE_NAME);
				DataPointInterface cpGroup = obj.getDataPoint (UCPT_SMI_GROUPS);
				if (cpName != null || cpGroup != null) {
					Debug.message (this, "SMI gateway found: " + dev);
					smiGateway = dev;
					smiConnect ();
					// found it
					findCpArrays (obj);
					return;
				}
			}
		}
		Debug.message (this, "Warning: DALI gateway not found for subbus: " + subbusId);
	}
	
	/**
	 * The DataServer and the SmiConnector share the database's command connector.
	 */
	protected void smiConnect () {
		CommandConnectorInterface conn = database.getCommandConnector ();
		this.dataServer = new DataServer (conn);
		this.smiConnector = new SmiConnector (subbusId, conn);
	}

	/**
	 * Runs under the connector lock so no operation uses the connector while it is swapped. Close
	 * errors are ignored. The same SmiConnector object is reconnected rather than replaced, so
	 * every holder of the reference keeps working.
	 */
	protected void smiReconnect () {
		if (database != null && smiConnector != null) synchronized (smiConnector) {
			Debug.message (this, "SMI reconnect");
			try {
				smiConnector.close ();
			} catch (Exception e) {
			}
			CommandConnectorInterface conn = database.getCommandConnector ();
			dataServer = new DataServer (conn);
			smiConnector.reconnect (conn);
		}
	}
	
	/**
	 * Each gateway object can hold several data points with the same name. Their order in the data
	 * point list decides which device index each one serves.
	 */
	protected void findCpArrays (ObjectInterface obj) {
		smiNames.clear ();
		smiGroups.clear ();
		
		List dpList = obj.getDataPointList ();
		for (Iterator i = dpList.iterator (); i.hasNext ();) {
			DataPointInterface dp = (DataPointInterface) i.next ();
			if (UCPT_DEVICE_NAME.equals (dp.getName ())) {
				smiNames.add (dp);
			} else if (UCPT_SMI_GROUPS.equals (dp.getName ())) {
				smiGroups.add (dp);
			}
		}
		if (smiNames.size () == 0)
			Debug.message (this, "Warning: no " + UCPT_DEVICE_NAME + " found.");
		if (smiGroups.size () == 0)
			Debug.message (this, "Warning: no " + UCPT_SMI_GROUPS + " found.");
	}
	
	/**
	 * Probes short addresses from 15 down to 0. A device is listed only when its name data point
	 * exists and its first raw byte is not zero; a zero first byte marks a free slot.
	 */
	protected void fillModelFromDb () {
		if (smiNames != null) {
				for (int i = 15; i >= 0; --i) {
					SmiDevice temp = new SmiDevice (i);
					if (smiNames.size () <= temp.getDbIndex ()) continue;
					DataPointInterface cp = (DataPointInterface) smiNames.get (temp.getDbIndex ());
					byte[] data = cp.getRawValue ();
					if (data [0] != 0) {
						// device has a stored name -- add it
						appendDevice (i);
          }
        }
		}
	}
 
	/**
	 * Reads one unsigned long value from the raw bytes and returns its int value, or -1 when the
	 * stream cannot read one.
	 */
	protected int decodeSnvtCount (byte[] data) {
		NeuronInputStream nis = new NeuronInputStream (data);
		try {
			Number num = (Number) nis.readUnsignedLong ();
			return num.intValue ();
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * Encodes the value as an unsigned long. If writing fails, it falls back to a fixed two-byte
	 * value.
	 */
	protected byte[] encodeSnvtCount (int val) {
		NeuronOutputStream nos = new NeuronOutputStream ();
		try {
			nos.writeUnsignedLong (new Integer (val));
			return nos.toByteArray ();
		} catch (IOException e) {
			return NumberUtils.parseHexBytes ("FFFF");
		}
	}
	
	/**
	 * Uses "?" without a subbus, the line number for an SMI subbus, and the subbus text otherwise.
	 * The result fills the {0} slot of the "title" resource.
	 */
	public void setupTitle () {
		String line = "?";
		if (subbusId != null) {
      if (subbusId.isSmi ()) {
        line = "" + subbusId.getLine ();
      } else {
        line = subbusId.toString();
      }
		}
		MessageFormat msg = new MessageFormat (rsc.getString ("title"));
		setTitle (msg.format (new String[] {line}));
	}
	
	/**
	 * Reads a comma-separated width list from the "<prefix>-widths" resource. Each column takes
	 * the next token. A token that does not parse keeps the previous width, and columns past the
	 * list reuse the last width. For example, "30,40" on four columns gives 30, 40, 40, 40.
	 */
	public void setPreferredWidths (JTable parent, String specPrefix) {
		TableColumnModel model = parent.getColumnModel ();
		int count = model.getColumnCount ();
		String widths = rsc.getString (specPrefix + "-widths");
		StringTokenizer lex = new StringTokenizer (widths,",");

		int lastWidth = 20;
		for (int i = 0; i < count; i ++) {
			TableColumn column = model.getColumn (i);
			if (lex.hasMoreTokens ()) {
				lastWidth = NumberUtils.parseInt (lex.nextToken (), lastWidth);
			}
			column.setPreferredWidth (lastWidth);
		}
	}
	
	/**
	 * First looks up a resource keyed on the hex text of the whole response. If that is missing,
	 * it retries with only the first byte followed by "__", so one message can cover every value
	 * of the second byte. Returns null when there is no response or no message.
	 */
	public String explainErrorCode (byte[] response) {
		String msg = null;
		if (response != null) {
			String key = NumberUtils.byteArrayToHexString (response);
			msg = rsc.getString ("errmsg-0x" + key);
			
			// second trial: check if mask byte can be ignored
			if (msg == null && response.length > 0)
				msg = rsc.getString ("errmsg-0x"+NumberUtils.byteToHexString (response [0])+"__");
		}
		return msg;
	}
	
	/**
	 * Formats the step name and its numeric value with the "explainProgress-msg" resource. Returns
	 * an empty string when that resource is missing.
	 */
	public String explainProgress (SmiOperationProgress sop) {
		String fmt = rsc.getString ("explainProgress-msg");
		if (fmt != null) {
			MessageFormat msg = new MessageFormat (fmt);
			return msg.format (new Object [] {
				sop.getName (),
				new Double (sop.getValue ())
			});
		}
		return "";
	}
	
	/**
	 * The plain wait cursor (false) is used around short connector queries. true also centers and
	 * shows the block dialog without blocking this thread.
	 */
	public void setWaitCursor (boolean showBlock) {
		setCursor (Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));
		if (showBlock) {
			blockHead.centerBounds (this);
			blockHead.showAsync ();
			blockHead.startFocusBooster ();
		}
	}

	public void setWaitCursor () {
		setWaitCursor (true);
	}
	
	/**
	 * Called on every exit path of the processes, including paths where no block dialog was shown.
	 * The block dialog is disposed unconditionally.
	 */
	public void setDefaultCursor () {
		blockHead.dispose ();
		setCursor (Cursor.getDefaultCursor ());
	}
	
	public void log (String msg) {
		Debug.message (msg);
	}
	
	/**
	 * Logs each line of a multi-line message with the prefix. The tokenizer skips empty lines, so
	 * blank lines are not logged.
	 */
	public void log (String quote, String msg) {
		StringTokenizer lex = new StringTokenizer (msg, "\r\n");
		while (lex.hasMoreTokens ()) {
			log (quote + lex.nextToken ());
		}
	}
	
	/**
	 * The name falls back to "Dev #<dbIndex>" when there is no name data point or no DataServer to
	 * format it. The model does not add a device equal to one it already holds.
	 */
	protected SmiDevice appendDevice (int shortAddr) {
		SmiDevice smi = new SmiDevice (shortAddr);
		String name = null;
		int index = smi.getDbIndex ();
		name = "Dev #" + index;
		if (smiNames != null && smiNames.size () > index && dataServer != null) {
			DataPointInterface cp = (DataPointInterface) smiNames.get (index);
			name = dataServer.format (cp, cp.getRawValue ());
		}
		smi.setName (name);
		if (smiGroups != null && smiGroups.size () > index) {
			DataPointInterface cp = (DataPointInterface) smiGroups.get (index);
			smi.setGroupMask (cp.getRawValue ());
		}
		if (tableModel != null) tableModel.addSmiDevice (smi);
		return smi;
	}

	protected void clearDevices () {
		if (tableModel != null) tableModel.clearSmiDevices ();
	}
  
	/**
	 * Selects every view row. Does nothing on an empty table.
	 */
	public void cmSelectAll () {
		if (deviceTable.getRowCount () > 0) {
			ListSelectionModel selection = deviceTable.getSelectionModel ();
			selection.setSelectionInterval (0, deviceTable.getRowCount () - 1);
		}
	}

	/**
	 * Shows the wait cursor even when a lookup is already running; in that case no second process
	 * is started.
	 */
	public void cmStart () {
		startEnabled (false);

		if (process == null || !process.isRunning ()) {
			process = new LookupProcess (this);
			process.start ();
		}
	}

	public void cmRecover () {
		startEnabled (false);

		if (process == null || !process.isRunning ()) {
			process = new LookupProcess (this, true);
			process.start ();
		}
	}
	
	/**
	 * halt clears the running flag that the device loop checks before each address. interrupt ends
	 * a pending sleep in waitForScan early.
	 */
	public void cmStop () {
		if (process != null && process.isRunning ()) {
			process.halt ();
			process.interrupt ();
		}
		startEnabled (true);
	}

	/**
	 * cmWink and the other cm methods below run their work on a new thread, so dialogs and
	 * connector calls stay off the event thread.
	 */
	public void cmWink () {
		Thread task = new Thread (new WinkProcess ());
		task.start ();
	}
	
	public void cmGetStatus () {
		Thread task = new Thread (new GetStatusProcess ());
		task.start ();
	}
	

	/**
	 * forceDispose is passed on so that, after the write, WriteCpFileProcess can finish a close
	 * that dispose deferred.
	 */
	public void cmWriteCpFile (boolean forceDispose) {
		Runnable task = null;
		if (smiGateway != null && DatabaseUtils.hasCpDirty (smiGateway)) {
			task = new WriteCpFileProcess (smiGateway, forceDispose);
		}
		new Thread (task).start ();
	}

	public void cmDevDel () {
		Thread task = new Thread (new DevDelProcess ());
		task.start ();
	}
	
	public void cmDevReplace () {
		Thread task = new Thread (new DevReplaceProcess ());
		task.start ();
	}
	
	public void cmDevAdd () {
		Thread task = new Thread (new DevAddProcess ());
		task.start ();
	}

	public void cmClear () {
		Thread task = new Thread (new ClearProcess ());
		task.start ();
	}
  
	/**
	 * Returns false and shows a message when no gateway was found or the database is missing or
	 * offline. The cursor is reset first, because callers may already show the wait cursor.
	 */
	public boolean smiIsOnline () {
		boolean check = true;
		
		if (smiGateway == null) {
			check = false;
			setDefaultCursor ();
			CssResourcePane.showError (this, "SmiGatewayNotFound", new Object [0]);
		} else if (database == null || !database.isOnline ()) {
			check = false;
			setDefaultCursor ();
			CssResourcePane.showError (this, "OfflineMessage", new Object [0]);
		}
		return check;
	}
	
	/**
	 * Returns true when the caller should not start. That happens only when the gateway reports an
	 * operation below 100 percent and the user answers No. For example, a report of 40 triggers
	 * the prompt; Yes returns false and the caller proceeds.
	 */
	public boolean smiOperationRunning () throws IOException {
		boolean check = false;
		SmiOperationProgress progress = null;
		
		setWaitCursor (false);
		try {
			progress = smiConnector.getProgress ();
		} catch (IOException ioe) {
			// A failed query reconnects before rethrowing, so the next attempt uses a fresh
			// connection. The caller still sees the error.
			smiReconnect ();
			throw ioe;
		} finally {
			setDefaultCursor ();
		}

		if (progress != null && progress.getIntValue () < 100) {
			Object[] param = new Object [1];
			param [0] = progress.toString ();
			int response = CssResourcePane.showYesNo (this, "OperationStartConfirm", param);
			if (response == JOptionPane.NO_OPTION) check = true;
		}
		
		return check;
	}
 
	/**
	 * Only switches the cursor; no controls are enabled or disabled.
	 */
	protected void startEnabled (boolean enable) {
		if (enable) {
			setCursor (Cursor.getDefaultCursor ());
		} else {
			setCursor (Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));
		}
	}
	
	/**
	 * A CommandFailedException with a parsed response shows the API command, function and error
	 * name. Any other IOException shows only its message.
	 */
	protected void showSmiError (IOException ioe) {
		Debug.error (ioe);
		if (ioe instanceof CommandFailedException) {
			SmiExceptionParser parser = new SmiExceptionParser (ioe);
			if (parser.hasResponse ()) {
				Debug.message (parser.toString ());
				CssResourcePane.showError (this, "SmiIOException", new Object [] {
					parser.getApiCommand (),
					parser.getFunctionName (),
					parser.getErrorCodeName ()
				});
			} else {
				CssResourcePane.showError (this, "IOException", new Object [] {ioe.getMessage ()});
			}
		} else {
			CssResourcePane.showError (this, "IOException", new Object [] {ioe.getMessage ()});
		}
	}

  //~ actions --------------------------------------------------------------------------
  
  private void initActions () {
		// The toolbar order is: clear, recover and scan; then wink and status; then add, replace
		// and remove; then the command bar.
		aSmiClear     = new ActionSmiClear (this);
		aSmiRemove    = new ActionSmiRemove (this);
		aSmiReplace   = new ActionSmiReplace (this);
		aSmiAdd       = new ActionSmiAdd (this);
		aSmiRecover   = new ActionSmiRecover (this);
		aSmiScan      = new ActionSmiScan (this);
		aSmiWink      = new ActionSmiWink (this);
		aSmiGetStatus = new ActionSmiGetStatus (this);
    
    
    toolBar.add (aSmiClear);
    toolBar.add (aSmiRecover);
    toolBar.add (aSmiScan);
    toolBar.addSeparator ();
    toolBar.add (aSmiWink);
    toolBar.add (aSmiGetStatus);
    toolBar.addSeparator ();
    toolBar.add (aSmiAdd);
    toolBar.add (aSmiReplace);
    toolBar.add (aSmiRemove);
    
    // spacesaver
    toolBar.addSeparator ();
    toolBar.addSeparator ();
    toolBar.add (commandBar);
  }
  
  /**
   * The button takes its behaviour and icon from the action, and its text is then removed.
   */
  private void setupButton (JButton button, CssResourceAction a) {
    button.setAction (a);
    button.setText (null);
  }
  
  //~ inner classes ---------------------------------------------------------------------
  
  class CpFinisher implements Runnable {
    /**
     * Asks whether to write the changed tables and writes them without closing the dialog
     * afterwards.
     */
    public void run () {
      if (hasDirtyCp () && database != null && database.isOnline ()) {
        int response = CssResourcePane.showYesNo (SmiLookupDialog.this, "WriteAdaptTablesConfirm", new Object [0]);
        if (response == JOptionPane.YES_OPTION) cmWriteCpFile (false);
      }
    }
  }
  
  /**
   * Forwards Number property values from a DataServer write to a 0 to 100 ProgressMonitor. Other
   * values are ignored.
   */
  class Progress implements PropertyChangeListener {
    public ProgressMonitor monitor;
    
    public Progress (Component parent, String message, String note) {
      monitor = new ProgressMonitor (parent, message, note, 0, 100);
    }
    
    public void propertyChange (PropertyChangeEvent evt) {
      Object value = evt.getNewValue ();
      if (value instanceof Number) {
        monitor.setProgress (((Number) value).intValue ());
      }
    }
  }

  /**
   * Popup menu on the device table
   */
  static class DpPopupListener extends PopupAdapter {
    /**
     * The popup offers the four actions that work on the selected table rows.
     */
    private final SmiLookupDialog dialog;
    public DpPopupListener (SmiLookupDialog dialog, JTable table) {
      super (table);
      this.dialog = dialog;
      popup.add (makeItem (dialog.aSmiWink));
      popup.add (makeItem (dialog.aSmiGetStatus));
      popup.add (makeItem (dialog.aSmiReplace));
      popup.add (makeItem (dialog.aSmiRemove));
    } 
  }

	/**
	 * A null address (no combo selection) sends nothing. The drive command is picked by comparing
	 * the source with each button by identity.
	 */
	class CommandProcess implements Runnable {
		SmiAddress address;
		Object source;
		
		public CommandProcess (SmiAddress address, Object source) {
			this.address = address;
			this.source = source;
		}
		
		public void run () {
			if (address != null && smiConnector != null && SmiLookupDialog.this.smiIsOnline ()) {
				setWaitCursor (false);
				try {
					// The connector lock keeps a drive command from interleaving with a scan or
					// another process on the same connector.
					synchronized (smiConnector) {
						if (source == btUp) smiConnector.driveUp (address);
						else if (source == btDown) smiConnector.driveDown (address);
						else if (source == btStop) smiConnector.driveStop (address);
					}
				} catch (IOException ioe) {
					Debug.error (ioe);
					Debug.message (new SmiExceptionParser (ioe).getMessage ());
				}
				setDefaultCursor ();
			}
		}
	};
	
	class CommandAction implements ActionListener {
		/**
		 * Invoked when an action occurs.
		 */
		public void actionPerformed (ActionEvent e) {
			// A selected index of -1 leaves the address null, and CommandProcess then does
			// nothing.
			int sel = cbAddress.getSelectedIndex ();
			SmiAddress address = null;
			if (sel >= 0) address = (SmiAddress) dtAddress.get (sel);
			Thread task = new Thread (new CommandProcess (address, e.getSource ()));
			task.start ();
		}
	}
  
  public static class ActionSmiGetStatus extends CssResourceAction {
    private final SmiLookupDialog dialog;
    public ActionSmiGetStatus (SmiLookupDialog dialog) {
      this.dialog = dialog;
    }
    public void actionPerformed (ActionEvent e) {
      dialog.cmGetStatus (); 
    } 
  }
  
  public static class ActionSmiWink extends CssResourceAction {
    private final SmiLookupDialog dialog;
    public ActionSmiWink (SmiLookupDialog dialog) {
      this.dialog = dialog;
    }
    public void actionPerformed (ActionEvent e) {
      dialog.cmWink (); 
    } 
  }
  
  public static class ActionSmiRecover extends CssResourceAction {
    private final SmiLookupDialog dialog;
    public ActionSmiRecover (SmiLookupDialog dialog) {
      this.dialog = dialog;
    }
    public void actionPerformed (ActionEvent e) {
      dialog.cmRecover (); 
    } 
  }
  
  public static class ActionSmiScan extends CssResourceAction {
    private final SmiLookupDialog dialog;
    public ActionSmiScan (SmiLookupDialog dialog) {
      this.dialog = dialog;
    }
    public void actionPerformed (ActionEvent e) {
      dialog.cmStart ();
    } 
  }
  
  public static class ActionSmiAdd extends CssResourceAction {
    private final SmiLookupDialog dialog;
    public ActionSmiAdd (SmiLookupDialog dialog) {
      this.dialog = dialog;
    }
    public void actionPerformed (ActionEvent e) {
      dialog.cmDevAdd (); 
    } 
  }
  
  public static class ActionSmiReplace extends CssResourceAction {
    private final SmiLookupDialog dialog;
    public ActionSmiReplace (SmiLookupDialog dialog) {
      this.dialog = dialog;
    }
    public void actionPerformed (ActionEvent e) {
      dialog.cmDevReplace (); 
    } 
  }
  
  public static class ActionSmiRemove extends CssResourceAction {
    private final SmiLookupDialog dialog;
    public ActionSmiRemove (SmiLookupDialog dialog) {
      this.dialog = dialog;
    }
    public void actionPerformed (ActionEvent e) {
      // Removal is started only after the user confirms.
      int response = CssResourcePane.showYesNo (dialog, "RemoveDaliDeviceConfirm", new Object [0]);
      if (response == JOptionPane.YES_OPTION) 
        dialog.cmDevDel ();
    } 
  }

  public static class ActionSmiClear extends CssResourceAction {
    private final SmiLookupDialog dialog;
    public ActionSmiClear (SmiLookupDialog dialog) {
      this.dialog = dialog;
    }
    public void actionPerformed (ActionEvent e) {
      // Clearing resets the whole network and the stored names, so it needs confirmation first.
      int response = CssResourcePane.showYesNo (dialog, "ClearStartConfirm", new Object [0]);
      if (response == JOptionPane.YES_OPTION) 
        dialog.cmClear ();
    } 
  }
  
	/**
	 * Closes under the connector lock and clears the field only when close succeeds. Later
	 * disconnects then see null and skip.
	 */
	class DisconnectProcess implements Runnable {
		public void run () {
			if (smiConnector != null) synchronized (smiConnector) {
				try {
					smiConnector.close ();
					smiConnector = null;
				} catch (IOException ioe) {
					Debug.error (ioe);
				}
			}
		}
	}

	/**
	 * Writes the gateway's changed values to the device through a fresh DataServer on the database
	 * connector. Afterwards it runs nextTask if there is one; otherwise it optionally closes the
	 * dialog.
	 */
	class WriteCpFileProcess implements Runnable {
		DeviceInterface deviceToWrite;
		Runnable nextTask;
		boolean forceDispose = false;
		
		public WriteCpFileProcess (DeviceInterface dev, Runnable nextTask) {
			deviceToWrite = dev;
			this.nextTask = nextTask;
		}
		
		public WriteCpFileProcess (DeviceInterface dev) {
			this (dev, null);
		}
		
		public WriteCpFileProcess (DeviceInterface dev, boolean forceDispose) {
			this (dev, null);
			this.forceDispose = forceDispose;
		}
		
		/**
		 * The monitor is created before the online check, so every path closes it, including the
		 * failure path.
		 */
		public void run () {
			Progress progress = new Progress (SmiLookupDialog.this, 
				SmiLookupDialog.this.rsc.getString ("writeCpFile-text"),
				SmiLookupDialog.this.rsc.getString ("writeCpFile-note"));
			try {
				if (SmiLookupDialog.this.smiIsOnline ()) {
					setWaitCursor ();
					CommandConnectorInterface connector = database.getCommandConnector ();
					if (connector != null) {
						try {
							// The connector is connected for this write only and closed in the
							// finally block, whatever the result.
							connector.connect ();
							DataServer dsrv = new DataServer (connector);
							dsrv.addPropertyChangeListener (progress);
							
							// After the write, the database is marked edited so main saves it on
							// exit.
							dsrv.writeCpFile (deviceToWrite, true);
							// mark database as edited
							if (database instanceof EditListener) 
								((EditListener) database).editPerformed (null);
						} finally {
							setDefaultCursor ();
							progress.monitor.close ();
							connector.close ();
						}
					}
				}
			} catch (IOException ioe) {
				setDefaultCursor ();
				showSmiError (ioe);
				progress.monitor.close ();
			}
			
			// Runs whether the write succeeded or failed.
			if (nextTask != null) nextTask.run ();
			else {
				setDefaultCursor ();
				if (forceDispose) {
					// Calls JDialog's dispose directly, skipping this class's dispose so the write
					// prompt does not reappear. It then stops the lookup and disconnects, as
					// dispose does.
					SmiLookupDialog.super.dispose ();
					cmStop ();  // this will abort process thread
					new Thread (new DisconnectProcess ()).start ();
				}
			}
		}
	}

	/**
	 * Copies a device's group mask into its group data point. No command is sent to the device.
	 */
	class SetGroupProcess implements Runnable {
		SmiDevice device;
		
		public SetGroupProcess (SmiDevice device) {
			this.device = device;
		}
		
		public void run () {
			int index = device.getDbIndex ();
			byte[] mask = null;
			// Locks the same BitSet that setValueAt locks while changing groups, so the mask is
			// never read half-updated.
			synchronized (device.getGroups ()) {
				mask = device.getGroupMask ();
			}
			if (smiGroups != null && smiGroups.size () > index) {
				DataPointInterface cp = (DataPointInterface) smiGroups.get (index);
				cp.setRawValue (mask);
			}
		}
	}

	/**
	 * Replaces exactly one selected device. Any other selection count shows an error that includes
	 * the count.
	 */
	class DevReplaceProcess implements Runnable {
		public void run () {
			final int[] sel = deviceTable.getSelectedRows ();
			if (sel != null && tableModel != null && smiConnector != null) try {
				if (smiIsOnline () && !smiOperationRunning ()) {
					setWaitCursor ();
					if (sel.length == 1) {
						// Selected rows are view indexes and must be mapped through the sorter
						// before reading smiDevices.
						final int index = tableSorter.modelIndex (sel [0]);
						SmiDevice dev = (SmiDevice) tableModel.smiDevices.get (index);
						try {
							smiConnector.devReplace (dev.getAddress ());
						} catch (IOException ioe) {
								Debug.error (ioe);
                setDefaultCursor ();
								// prefer the parsed SMI message if available
								String message = ioe.getMessage ();
								SmiExceptionParser parser = new SmiExceptionParser (ioe);
								if (parser.hasResponse ()) {
									message = parser.getMessage ();
								}
								CssResourcePane.showError (SmiLookupDialog.this, "ReplaceDaliDeviceProblem", new Object [] {
									message
								});
						}
					} else {
            setDefaultCursor ();
						CssResourcePane.showError (SmiLookupDialog.this, "ReplaceDaliDeviceProblem", new Object []{
							"Selected: " + sel.length
						});
					}
				}
        setDefaultCursor ();
			} catch (IOException ioe) {
				setDefaultCursor ();
				showSmiError (ioe);
			}
		}
	}
	
	/**
	 * For each selected device, sends a delete, resets its name and group data points to the
	 * template values, and removes its row.
	 */
	class DevDelProcess implements Runnable {
		public void run () {
			final int[] sel = deviceTable.getSelectedRows ();
			if (sel != null && sel.length != 0 && tableModel != null && smiConnector != null) {
				int[] selModel = new int [sel.length];
				for (int i = 0; i < sel.length; ++i)
					selModel [i] = tableSorter.modelIndex (sel [i]);
				// resolve devices before rows get removed
				SmiDevice[] selDevices = new SmiDevice [selModel.length];
				for (int i = 0; i < selModel.length; ++i)
					selDevices [i] = (SmiDevice) tableModel.smiDevices.get (selModel [i]);
				// The online and running-operation checks happen after the selection is captured.
				// If they fail, nothing is removed.
				try {
					if (smiIsOnline () && !smiOperationRunning ()) {
						setWaitCursor ();
						for (int i = 0; i < selModel.length; ++i) {
							SmiDevice dev = selDevices [i];
							try {
								// A failed delete is only logged. The local reset and row removal
								// still happen for that device.
								smiConnector.devDel (dev.getAddress ());
							} catch (IOException ioe) {
								Debug.error (ioe);
								Debug.message (new SmiExceptionParser (ioe).getMessage ());
							}
							// reset name and groups to defaults
							int dbIndex = dev.getDbIndex ();
							// Template values of the gateway define the defaults. A zero first
							// name byte marks the slot as free for fillModelFromDb.
							CpFileInterface defaultCpf = smiGateway.getTemplateCpFile ();
							if (smiNames != null && smiNames.size () > dbIndex) {
								DataPointInterface cp = (DataPointInterface) smiNames.get (dbIndex);
								byte[] data = defaultCpf.getRawData (cp);
								data [0] = 0;
								cp.setRawValue (data);
								dev.setName (dataServer.format (cp, data));
							}
							if (smiGroups != null && smiGroups.size () > dbIndex) {
								DataPointInterface cp = (DataPointInterface) smiGroups.get (dbIndex);
								byte[] data = defaultCpf.getRawData (cp);
								cp.setRawValue (data);
								dev.setGroupMask (data);
							}
							tableModel.removeSmiDevice (dev);
						}
					}
          setDefaultCursor ();
				} catch (IOException ioe) {
					setDefaultCursor ();
					showSmiError (ioe);
				}
			}
		}
	}
	
	/**
	 * Opens a modal dialog for the manufacturer and slave IDs, then asks the gateway to add the
	 * device. The address it returns decides which row is reused or created.
	 */
	class DevAddProcess implements Runnable {
		public void run () {
			if (tableModel != null && smiConnector != null) try {
				if (smiIsOnline () && !smiOperationRunning ()) {
					SmiDeviceAddDialog dialog = new SmiDeviceAddDialog (SmiLookupDialog.this, true);
					MainConfigApp.centerBounds (dialog);
					dialog.show ();

					SmiDeviceConfig config = dialog.getConfig ();
					// A null config means the add dialog was cancelled, so nothing is sent.
					if (config != null) {
						setWaitCursor ();
						SmiAddress addr = smiConnector.devAdd (config.getManufacturerID (), config.getSlaveID ());
						SmiDevice device = null;
						int row = -1;
						for (int i = 0; i < tableModel.smiDevices.size (); ++i) {
							SmiDevice item = (SmiDevice) tableModel.smiDevices.get (i);
							if (addr.equals (item.getAddress ())) {
								device = item;
								row = i;
								break;
							}
						}
						// No existing row has that address, so the device is appended. If its name
						// slot is free, the default name is stored.
						if (device == null) {
							row = tableModel.smiDevices.size ();
							device = new SmiDevice (addr, null, "?", null);
							if (smiNames != null && device.getDbIndex () < smiNames.size ()) {
								DataPointInterface cp = (DataPointInterface) smiNames.get (device.getDbIndex ());
								byte[] buf = cp.getRawValue ();
								if (buf [0] == 0) cp.setRawValue (DEFAULT_NAME);
								device.setName (dataServer.format (cp, cp.getRawValue ()));
							}
							tableModel.addSmiDevice (device);
						} 
						
						// Config and status are loaded one after the other, and the row is
						// refreshed after each step so partial data is shown. A failure here
						// reaches the outer error handler.
						smiConnector.devConfigLoad (device);
						tableModel.fireTableRowsUpdated (row, row);
						
						device.setStatus (smiConnector.devStatusGet (device.getAddress ()));
						tableModel.fireTableRowsUpdated (row, row);
					}
				}
        setDefaultCursor ();
			} catch (IOException ioe) {
				setDefaultCursor ();
				showSmiError (ioe);
			}
		}
	}
	
	/**
	 * Reloads config and status for each selected device. Per-device errors are collected so the
	 * user can decide whether to go on.
	 */
	class GetStatusProcess implements Runnable {
		public void run () {
			final int[] sel = deviceTable.getSelectedRows ();
			if (sel != null && sel.length != 0 && tableModel != null && smiConnector != null) {
				int[] selModel = new int [sel.length];
				for (int i = 0; i < sel.length; ++i)
					selModel [i] = tableSorter.modelIndex (sel [i]);
				try {
					if (smiIsOnline () && !smiOperationRunning ()) {
						setWaitCursor ();
						for (int i = 0; i < selModel.length; ++i) {
							// get connected device 
							int row = selModel [i];
							SmiDevice dev = (SmiDevice) tableModel.smiDevices.get (row);
							Exception lastException = null;
								
							// Clearing config and status first makes the row show unknown values
							// while the queries run.
							dev.setConfig (null);
							dev.setStatus (null);
							tableModel.fireTableRowsUpdated (row, row);
							try {
								smiConnector.devConfigLoad (dev);
								tableModel.fireTableRowsUpdated (row, row);
							} catch (IOException ioe) {
									Debug.message (this, "#" + row + " Type get error: " + ioe.getMessage ());
									Debug.message (new SmiExceptionParser (ioe).getMessage ());
									lastException = ioe;
							}
							
							try {
								// read status data
								dev.setStatus (smiConnector.devStatusGet (dev.getAddress ()));
								tableModel.fireTableRowsUpdated (row, row);
							} catch (IOException ioe) {
								Debug.message (this, "#" + row + " Status get error: " + ioe.getMessage ());
								Debug.message (new SmiExceptionParser (ioe).getMessage ());
								lastException = ioe;
								// An empty status records the failed read, so the row stops
								// showing its old status.
								dev.setStatus (new SmiStatus (new byte[0]));
								tableModel.fireTableRowsUpdated (row, row);
							}
							
							// If more devices remain, the user may stop; No sets the index past
							// the end to leave the loop. A failure on the last device just shows
							// the error.
							if (lastException != null) {
								setDefaultCursor ();
								if (i + 1 < selModel.length) {
									String report = lastException.getMessage ();
									if (lastException instanceof IOException)
										report = new SmiExceptionParser ((IOException) lastException).getMessage ();
									int resp = CssResourcePane.showYesNo (SmiLookupDialog.this, "IOExceptionContinue",
										new Object [] {
											report
									});
									if (resp == JOptionPane.NO_OPTION) i = selModel.length;
									else setWaitCursor ();
								} else {
									if (lastException instanceof IOException)
										showSmiError ((IOException) lastException);
									else CssResourcePane.showError (SmiLookupDialog.this, "IOException",
										new Object [] {
											lastException.getMessage ()
									});
								}
							}
						}
					}
          setDefaultCursor ();
				} catch (IOException ioe) {
					setDefaultCursor ();
					showSmiError (ioe);
        } catch (Exception ex) {
					// Other exceptions are logged and the cursor is reset, with no message shown.
					Debug.error (ex);
					setDefaultCursor ();
				}
			}
		}
	}

	/**
	 * Empties the table, resets the network and waits up to ten seconds for the gateway to finish.
	 * Only at 100 percent are the stored names and groups reset.
	 */
	class ClearProcess implements Runnable {
		public void run () {
			if (!smiIsOnline ()) return;
			if (tableModel != null) try {
				if (smiIsOnline () && !smiOperationRunning ()) try {
					setWaitCursor ();
					// The table is emptied before the reset. The failure paths reload it from the
					// unchanged database values.
					clearDevices ();
					smiConnector.netReset ();
					// wait until smiAdaptor has processed command
					SmiOperationProgress result = smiConnector.waitForOperationFinished (10*SECOND);
					if (result.getIntValue () == 100) {
						// update database
						CpFileInterface defaultCpf = smiGateway.getTemplateCpFile ();
						if (smiNames != null && smiNames.size () > 0) {
							for (Iterator i = smiNames.iterator (); i.hasNext ();) {
								DataPointInterface cp = (DataPointInterface) i.next ();
								byte[] buf = cp.getRawValue ();
								// Zeroing the first byte marks every name slot as free, so
								// fillModelFromDb lists no devices.
								buf [0] = 0;
								cp.setRawValue (buf);
							}
						}
						if (smiGroups != null) {
							for (Iterator i = smiGroups.iterator (); i.hasNext ();) {
								DataPointInterface cp = (DataPointInterface) i.next ();
								cp.setRawValue (defaultCpf.getRawData (cp));
							}
						}
						
					} else {
            setDefaultCursor ();
						CssResourcePane.showError (SmiLookupDialog.this, "OperationFailed", 
							new Object [] {result.toString (), 
							explainProgress (result)});
							// On a result below 100 percent, the database was not touched, so
							// rebuilding from it restores the previous list.
							fillModelFromDb ();
					}
				} catch (IOException ioe) {
						setDefaultCursor ();
						showSmiError (ioe);
						fillModelFromDb ();
				}
				setDefaultCursor ();
			} catch (IOException ioe) {
				setDefaultCursor ();
				showSmiError (ioe);
			}
		}
	}
	
	/**
	 * Flashes one model row for about seven seconds by stepping its blink counter once per second.
	 * BlinkingRenderer shows odd counts inverted.
	 */
	class WinkBlinker implements Runnable {
		/**
		 * With seven steps from 0, the counts are 1 to 7, ending on an odd (inverted) value. The
		 * final reset to 0 restores normal display.
		 */
		int blinkCount = 7;
		int row;
		
		
		public WinkBlinker (int row) {
			this.row = row;
		}
		
		public void run () {
			for (int i = 0; i < blinkCount; ++i) {
				if (tableModel != null) {
					tableModel.setBlinkStatus (row, tableModel.getBlinkStatus (row) + 1);
					tableModel.fireTableRowsUpdated (row, row);
					try {
						Thread.sleep (SECOND);
					} catch (InterruptedException e) {
					}
				}
			}
			// Resets the counter even if the model was absent during the loop.
			tableModel.setBlinkStatus (row, 0);
			tableModel.fireTableRowsUpdated (row, row);
		}
	}

	/**
	 * Sends a wink to each selected device and starts a blinker thread for each row whose wink
	 * succeeded. Errors are only logged.
	 */
	class WinkProcess implements Runnable {
		public void run () {
			int[] sel = deviceTable.getSelectedRows ();
			if (sel != null && tableModel != null && smiConnector != null) try {
				if (smiIsOnline () && !smiOperationRunning ()) {
					for (int i = 0; i < sel.length; ++i) {
						int row = tableSorter.modelIndex (sel [i]);
						SmiDevice dev = (SmiDevice) tableModel.smiDevices.get (row);
						try {
							smiConnector.devWink (dev.getAddress ());
							new Thread (new WinkBlinker (row)).start ();
						} catch (IOException ioe) {
							Debug.error (ioe);
						}
					}
				}
			} catch (IOException ioe) {
				Debug.error (ioe);
			}
		}
	}
  
	/**
	 * Thread that scans or recovers the network, then probes addresses 15 down to 0 and rebuilds
	 * the table. The synchronized running flag lets cmStop end the probe loop.
	 */
	static class LookupProcess extends Thread {
		/**
		 * true selects netRecover; false selects netScan.
		 */
		boolean recover = false;
		boolean running=false;
		Exception exception=null;
		/**
		 * Milliseconds. The "dali.scanTimeout" property sets it in seconds, so "90" gives 90000; a
		 * value that does not parse keeps 60 seconds.
		 */
		long scanTimeout      = 60 * SECOND;
		
		private final SmiLookupDialog dialog;
		public LookupProcess (SmiLookupDialog dialog, boolean recover) {
      this.dialog = dialog;
      this.recover = recover;
			
			if (dialog.database != null) {
				GuiConfigInterface guiConf = dialog.database.getGuiConfig ();
				if (guiConf != null)
					scanTimeout = 1000*NumberUtils.parseInt (guiConf.getProperty ("dali.scanTimeout"),
						(int) (scanTimeout / SECOND));
			} else {
				Debug.message ("Error: Lookup for null database!");
			}
		}
		
		public LookupProcess (SmiLookupDialog dialog) {
			this (dialog, false);
		}		
		
		public synchronized boolean isRunning () {
			return running;
		}

		public synchronized void begin () {
			running = true;
		}
		
		public synchronized void halt () {
			running = false;
		}
		
		public void run () {
			// Offline means nothing changes, and the running flag is never set.
			if (!dialog.smiIsOnline ()) return;
			
			begin ();
			// Listeners receive "process" changes in this order: new to running, then running to
			// success when a run succeeds, then running to stopped.
			dialog.firePropertyChange ("process", "new", "running");
			dialog.clearDevices ();
			if (dialog.smiConnector != null) {
        dialog.statusProgress.setValue (0);
				try {
					// The whole start-and-wait phase holds the connector lock, so drive commands
					// and other processes wait until the scan finishes.
					synchronized (dialog.smiConnector) {
						if (dialog.smiIsOnline () && !dialog.smiOperationRunning ()) {
							dialog.setWaitCursor ();
							
							if (recover) {
								Debug.message (this, "Recover start");
								dialog.smiConnector.netRecover ();
							} else {
								Debug.message (this, "Scan start");
                dialog.smiConnector.netScan ();
              }
							
							// wait until smiAdaptor has processed command
							waitForScan (scanTimeout);
						} else halt ();
					}
				} catch (IOException ioe) {
          // The error is recorded so the success message is skipped. The table is refilled from
          // the database, but the probe loop still runs.
          dialog.setDefaultCursor ();
					dialog.showSmiError (ioe);
          dialog.setWaitCursor ();
					exception = ioe;
					dialog.clearDevices ();
					dialog.fillModelFromDb ();
				}
			} 

			// check all scanned devices
			dialog.statusProgress.setValue (0);
			// The loop stops at the next address once halt clears the flag.
			for (int i = 15; i >= 0 && isRunning (); --i) {
        if (dialog.smiConnector != null && dialog.tableModel != null) {
          // A successful config load is the sign that a device answers at this address.
          SmiDevice dev = new SmiDevice (i);
          try {
            // loads config data
            dialog.smiConnector.devConfigLoad (dev);
            
            // A device found in a free name slot gets the default name, which is stored in the
            // data point.
            if (dialog.smiNames != null && dialog.smiNames.size () > dev.getDbIndex ()) {
              DataPointInterface cp = (DataPointInterface) dialog.smiNames.get (dev.getDbIndex ());
              byte[] data = cp.getRawValue ();
              if (data [0] == 0) {
                data = SmiLookupDialog.DEFAULT_NAME;
                cp.setRawValue (data);
              }
              if (dialog.dataServer != null) dev.setName (dialog.dataServer.format (cp, data));
            }
            
            if (dialog.smiGroups != null && dialog.smiGroups.size () > dev.getDbIndex ()) {
              DataPointInterface cp = (DataPointInterface) dialog.smiGroups.get (dev.getDbIndex ());
              dev.setGroupMask (cp.getRawValue ());
            }
            
            // found something -- add it
            dialog.tableModel.addSmiDevice (dev);
            
            // A status read failure keeps the device listed, with an empty status.
            try {
              // read status data
              dev.setStatus (dialog.smiConnector.devStatusGet (dev.getAddress ()));
            } catch (IOException ioe) {
              dev.setStatus (new SmiStatus (new byte[0]));
              SmiExceptionParser parser = new SmiExceptionParser (ioe);
              Debug.message (this, "#" + i + " Status get error: " + parser.getMessage ());
            }
            
            // signal table change
            synchronized (dialog.tableModel) {
              // The device was just appended, so its row is the last one.
              int row = dialog.tableModel.getRowCount () - 1;
              dialog.tableModel.fireTableRowsUpdated (row, row);
            }
          } catch (IOException ioe) {
            // No device answers at this address, so its name slot is marked free.
            SmiExceptionParser parser = new SmiExceptionParser (ioe);
            Debug.message (this, "#" + i + " config load error: " + parser.getMessage ());
            if (dialog.smiNames != null && dialog.smiNames.size () > dev.getDbIndex ()) {
              DataPointInterface cp = (DataPointInterface) dialog.smiNames.get (dev.getDbIndex ());
              byte[] data = cp.getRawValue ();
              data [0] = 0;
              cp.setRawValue (data);
            }
          }
        }
        
				// Progress through the addresses: i=15 gives 0, i=7 gives 100*8/15 = 53, and i=0
				// gives 100.
				dialog.statusProgress.setValue (100 * (15 - i) / 15);
			}
			
			// if successfully run, show message
      dialog.statusProgress.setValue (100);
			
			// Names may have changed during the probe, so the database is marked edited.
			if (dialog.database instanceof EditListener) 
				((EditListener) dialog.database).editPerformed (this);
      dialog.setDefaultCursor ();

			// The success message appears only when the run was not halted and the scan raised no
			// error.
			if (isRunning () && exception == null) {
				dialog.firePropertyChange ("process", "running", "success");
				CssResourcePane.showMessage (dialog, "OperationFinished", 
					new Object [] {dialog.getTitle ()});
			}
				
			halt ();
			dialog.startEnabled (true);	
			dialog.firePropertyChange ("process", "running", "stopped");
		}
		
		public void waitForReset (long timeout) throws IOException {
			Debug.message (this, "waitForReset");
			dialog.smiConnector.waitForOperationFinished (timeout);
		}
		
		/**
		 * Polls the gateway every QUERY_DELAY and mirrors its progress in the status bar. It
		 * returns at 100 percent or once the timeout has passed, without throwing on timeout; a
		 * timeout of 0 waits until 100. An interrupt only cuts the current sleep short.
		 */
		public void waitForScan (long timeout) throws IOException {
			Debug.message (this,"waitForScan timeout = " + timeout + " [ms]");
			
			SmiOperationProgress data = null;
			long startTime = new Date ().getTime ();
			for (;;) {
				if(timeout!=0) {
					if(new Date ().getTime ()-startTime>=timeout) break;
				}
				
				try {
					sleep (dialog.smiConnector.QUERY_DELAY);
				} catch (InterruptedException ie) {
				}
				synchronized (dialog.smiConnector) {
					data = dialog.smiConnector.getProgress ();
					dialog.statusProgress.setValue (data.getIntValue ());
					if (data.getIntValue () == 100) break;
				}
			}
		}
	}
	
	/**
	 * Renders Boolean group cells with table colours for the selection state. Cells the model
	 * reports as not editable in group columns are drawn in the disabled colour and disabled.
	 */
	public static class CheckRenderer extends DefaultTableCellRenderer {
		TableCellRenderer def;
		private final SmiLookupDialog dialog;
		
		public CheckRenderer (SmiLookupDialog dialog, TableCellRenderer def) {
      this.dialog = dialog;
			this.def = def;
		}
		
		public Component getTableCellRendererComponent (JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
			
			UIDefaults uidef = UIManager.getDefaults ();
			
			Color fgColor = uidef.getColor ("Table.foreground");
			Color bgColor = uidef.getColor ("Table.background");
			
			if (isSelected) {
				fgColor = uidef.getColor ("Table.selectionForeground");
				bgColor = uidef.getColor ("Table.selectionBackground");
			} 
			// Look-and-feels that lack these keys fall back to black on light gray.
			if (fgColor == null) fgColor = Color.black;
			if (bgColor == null) bgColor = Color.lightGray;
			
			Component comp = def.getTableCellRendererComponent (table, value, isSelected, hasFocus, row, column);
			comp.setEnabled (true);
			
			if (dialog.tableModel != null) {
				// Editability is asked of the model row, because the renderer receives view rows.
				int mrow = dialog.tableSorter.modelIndex (row);
				DeviceTableModel tableModel = dialog.tableModel;
				if (column >= DeviceTableModel.REF_COL && !dialog.tableModel.isCellEditable (mrow, column)) {
					bgColor = (Color) uidef.getColor ("CheckBox.disabledText");
					if (bgColor == null) bgColor = Color.darkGray;
					fgColor = bgColor;
					comp.setEnabled (false);
				}
			}
			
			comp.setForeground (fgColor);
			comp.setBackground (bgColor);
			
			return comp;
		}
	}
	
	/**
	 * Copies colours from the wrapped renderer. While a row's blink count is odd, it swaps the
	 * colours in the blink column and shows the wink text in the status column.
	 */
	public static class BlinkingRenderer extends DefaultTableCellRenderer {
		TableCellRenderer def;

		private final SmiLookupDialog dialog;
		public BlinkingRenderer (SmiLookupDialog dialog, TableCellRenderer def) {
      this.dialog = dialog;
			this. def = def;
		}
		
		public Component getTableCellRendererComponent (JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {

			Component comp = super.getTableCellRendererComponent (table, value, isSelected, hasFocus, row, column);
			Component defComp = def.getTableCellRendererComponent (table, value, isSelected, hasFocus, row, column);
			comp.setForeground (defComp.getForeground ());
			comp.setBackground (defComp.getBackground ());
			
			if (dialog.tableModel != null) {
				// Blink state is stored per model row, so the sorted view row is mapped first.
				int mrow = dialog.tableSorter.modelIndex (row);
				int blinkStatus = dialog.tableModel.getBlinkStatus (mrow);
				if (blinkStatus % 2 == 1) {
					DeviceTableModel tableModel = dialog.tableModel;
					if (column == DeviceTableModel.BLINK_COL) {
						comp.setForeground (defComp.getBackground ());
						comp.setBackground (defComp.getForeground ());
					} else {
						DeviceTableModel tableModel1 = dialog.tableModel;
						if (column == DeviceTableModel.STATUS_COL && comp instanceof JLabel) {
							((JLabel) comp).setText (dialog.rsc.getString ("lbWinkBlink"));
						}
					}
				}
			}
			
			return comp;
		}
	}
	
	/**
	 * Columns are: address index, type, slave ID, name, status, then one Boolean column per group
	 * from REF_COL on, 5+16 = 21 in all. smiDevices and blinkStatus stay parallel, row by row.
	 */
	static class DeviceTableModel extends DefaultTableModel {
		public final static int  BLINK_COL     = 0;
		public final static int  NAME_COL      = 3;
		public final static int  STATUS_COL    = 4;
		public final static int  REF_COL       = 5;
		
		Vector smiDevices;
		Vector blinkStatus;
		
		/**
		 * Number of group columns, which is also the valid range of group bits in setValueAt.
		 */
		int laCount;
		
		String[] titles;
		
		private final SmiLookupDialog dialog;
		public DeviceTableModel (SmiLookupDialog dialog) {
      this.dialog = dialog;
			// set number of LA slots
			laCount = 16;
			// Runs while smiDevices is still null, so no delete event fires and both vectors start
			// empty.
			clearSmiDevices ();

			// create title
			titles = new String [5 + laCount];
			
			String[] rscTitles = StringUtils.split (dialog.rsc.getString ("deviceTable-titles"), ",");
			// Titles come from the "deviceTable-titles" list. Entries beyond the array are
			// ignored.
			for (int i = 0; i < rscTitles.length && i < titles.length; ++i) titles [i] = rscTitles [i];
			
			MessageFormat msg = new MessageFormat (dialog.rsc.getString ("deviceTable-ref"));
			int i = REF_COL;
			// Group column titles start at REF_COL and are numbered from 0.
			for (int d = 0; d < laCount; ++d) titles [i++] = msg.format (new Object [] {
				new Integer (d)
			});
		}

		/**
		 * Returns the number of rows in the model. A
		 * <code>JTable</code> uses this method to determine how many rows it
		 * should display.  This method should be quick, as it
		 * is called by <code>JTable</code> quite frequently.
		 *
		 * @return                  the number of rows in the model
		 * @see #getColumnCount
		 */
		public synchronized int getRowCount () {
			if (smiDevices == null) return 0;
			return smiDevices.size ();
		}

		public String getColumnName (int col) {
			return titles [col];
		}
		
		/**
		 * Integer for the index, String up to the status column, and Boolean for groups. Boolean
		 * columns get the CheckRenderer and checkbox editing.
		 */
		public Class getColumnClass (int columnIndex) {
			if (columnIndex == 0) return Integer.class;
			if (columnIndex < REF_COL) return String.class;
			return Boolean.class;
		}
		
		/**
		 * Returns the number of columns in the model. A
		 * <code>JTable</code> uses this method to determine how many columns it
		 * should create and display by default.
		 *
		 * @return                  the number of columns in the model
		 * @see #getRowCount
		 */
		public int getColumnCount () {
			return titles.length;
		}

		/**
		 * Returns true for the name column and the group columns.
		 *
		 * @param   row             the row being queried
		 * @param   col             the column being queried
		 * @return                  true if the cell is editable
		 * @see #setValueAt
		 */
		public boolean isCellEditable (int row, int col) {
			// The name and all group columns are editable; the rest are read-only.
			if (col == NAME_COL) return true;
			if (col >= REF_COL) return true;
			return false;
		}

		/**
		 * Returns a value for the cell at <code>column</code>
		 * and <code>row</code>.
		 *
		 * @param   row             the row whose value is to be queried
		 * @param   col             the column whose value is to be queried
		 * @return                  the value Object at the specified cell
		 */
		public synchronized Object getValueAt(int row, int col) {
			Object result = null;
			// Rows past the end return null instead of throwing.
			if (row < smiDevices.size ()) {
				SmiDevice dev = (SmiDevice) smiDevices.get (row);
				switch (col) {
					case 0:
						result = new Integer (dev.getAddressValue ());
						break;
					case 1:
						result = dev.getTypeString ();
						break;
					case 2:
						if (dev.getConfig () != null) {
							// The slave ID is shown as hex filled to eight characters with '0',
							// and only after a config load; before that it shows "?".
							result ="0x" + StringUtils.fill (Integer.toString (dev.getSlaveID(), 16), 8, '0');
						} else result = "?";
						break;
					case 3:
						result = dev.getName ();
						break;
					case 4:
						result = dev.getStatusMessage ();
						break;
					default:
						if (col >= REF_COL)  {
							// Group column c maps to group bit c-5, so column 7 shows group 2.
							int group = col - REF_COL;
							result = new Boolean (dev.getGroups ().get (group));
						}
				}
			}
			return result;
		}

		/**
		 * Sets the value in the cell at <code>col</code> and
		 * <code>row</code> to <code>aValue</code>.
		 *
		 * @param   aValue          the new value
		 * @param   row             the row whose value is to be changed
		 * @param   col             the column whose value is to be changed
		 * @see #getValueAt
		 * @see #isCellEditable
		 */
		public synchronized void setValueAt(Object aValue, int row, int col) {
			// A group edit updates the device's bits, refreshes the row and stores the mask
			// through SetGroupProcess. A name edit sets the device name and the unformatted name
			// data point.
			SmiDevice dev = (SmiDevice) smiDevices.get (row);
			if (col >= REF_COL) {
				int group = col - REF_COL;
				if (group < laCount && aValue instanceof Boolean)  {
					boolean rel = ((Boolean) aValue).booleanValue ();
					BitSet groupSet = dev.getGroups ();
					synchronized (groupSet) {
						// With singleGroup, ticking group 4 on a device in group 1 leaves only
						// group 4 set. Unticking leaves no group set.
						if (dialog.singleGroup) groupSet.clear ();
						groupSet.set (group, rel);
					}
					fireTableRowsUpdated (row, row);
					// write data
					new Thread (dialog.new SetGroupProcess (dev)).start ();
				}
			} else if (col == NAME_COL) {
				dev.setName (aValue.toString ());
				int index = dev.getDbIndex ();
				if (dialog.smiNames.size () > index && dialog.dataServer != null) {
					DataPointInterface cp = (DataPointInterface) dialog.smiNames.get (index);
					cp.setRawValue (dialog.dataServer.unformat (cp, aValue.toString ()));
				}
			}
		}
		
		/**
		 * A device equal to one already present is skipped, so a repeated scan does not duplicate
		 * rows.
		 */
		public synchronized void addSmiDevice (SmiDevice smi) {
			int index = smiDevices.size ();
			if (!smiDevices.contains (smi)) {
				smiDevices.add (smi);
				blinkStatus.add (new Integer (0));
				fireTableRowsInserted (index, index);
			}
		}

		/**
		 * Removes the same index from both vectors to keep them parallel.
		 */
		public synchronized void removeSmiDevice (SmiDevice smi) {
			int index = smiDevices.indexOf (smi);
			if (index >= 0) {
				smiDevices.removeElementAt (index);
				blinkStatus.removeElementAt (index);
				fireTableRowsDeleted (index, index);
			}
		}
		
		/**
		 * Rows out of range are ignored on set and read as 0.
		 */
		public synchronized void setBlinkStatus (int row, int status) {
			if (blinkStatus != null && blinkStatus.size () > row)
				blinkStatus.setElementAt (new Integer (status), row);
		}

		public synchronized int getBlinkStatus (int row) {
			if (blinkStatus != null && blinkStatus.size () > row)
				return ((Integer) blinkStatus.get (row)).intValue ();
			return 0;
		}
		
		/**
		 * Replaces both vectors with empty ones. A delete event fires only when rows existed, and
		 * it covers all of them.
		 */
		public synchronized void clearSmiDevices () {
			int oldSize = 0;
			if (smiDevices != null) oldSize = smiDevices.size ();
			smiDevices = new Vector ();
			blinkStatus = new Vector ();
			if (oldSize > 0) fireTableRowsDeleted (0, oldSize - 1);
		}
	}
}
