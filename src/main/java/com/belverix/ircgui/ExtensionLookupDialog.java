/*
 * Shows the database devices of the selected subbus in a table and gives each one its IRC index
 * and NeuronID, set by hand in the NID column, by scanning the IRC node list, or by a lookup run.
 * Start creates a LookupProcess thread that connects the command connector and, for each
 * unresolved device, prepares its predecessor, sends an add-node request and waits on a lock until
 * a ResponseWatchdog thread has read a parsable response. The watchdog and the ScanIrc scan both
 * pass index, NeuronID and program ID arrays to appendDevice. appendDevice updates a matching
 * device or, when Append is checked, adds one from a template. DeviceModel holds the filtered
 * device list that the lookup loop, the toolbar actions and the table share, and without a
 * database set a lookup stops after an offline message.
 */
package com.belverix.ircgui;

import com.belverix.event.EditListener;
import com.belverix.gui.CssResourceAction;
import com.belverix.gui.CssResourceMan;
import com.belverix.gui.CssResourcePane;
import com.belverix.gui.WrapText;
import com.belverix.irc.CommandConnectorInterface;
import com.belverix.irc.DatabaseInterface;
import com.belverix.irc.DatabaseUtils;
import com.belverix.irc.DeviceInterface;
import com.belverix.irc.DeviceTemplateInterface;
import com.belverix.irc.IrcListNodes;
import com.belverix.irc.SubbusID;
import com.belverix.irc.TcpipCommandConnector;
import com.belverix.util.Debug;
import com.belverix.util.NumberUtils;
import com.belverix.util.StringUtils;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Dialog for orphaned devices or devices with invalid address.
 *
 */
public class ExtensionLookupDialog extends javax.swing.JDialog implements ActionListener {

  /**
   * Resource manager keyed by this class name; it supplies every label, tooltip, message, column
   * title and width, and the dialog size.
   */
  CssResourceMan rsc;
  private javax.swing.JButton btClose;
  private javax.swing.JButton btStart;
  private javax.swing.JButton btStop;
  private javax.swing.JCheckBox cbAppendDevices;
  private javax.swing.JPanel controlPanel;
  private javax.swing.JTable deviceTable;
  private javax.swing.JPanel statusPanel;
  private javax.swing.JScrollPane tableScroll;
  private javax.swing.JTextField tfLog;
  private javax.swing.JToolBar toolBar;

  /**
   * CHST_DELAY is passed to Thread.sleep, so it is the pause in milliseconds after each device
   * state change sent to the IRC.
   */
  static final int SECOND = 1000;
  int CHST_DELAY = 300;

  DatabaseInterface database;

  DatabaseUtils dbUtils;

  /**
   * Only devices whose subbus id is identical to this value are listed, looked up and matched
   * against templates; RS485 is also the only subbus on which activatePnP does anything.
   */
  SubbusID extensionSubbus = SubbusID.RS485;

  DeviceModel deviceModel;

  /**
   * Current lookup thread; it is replaced by a new one on each start, because a finished Thread
   * cannot be started again.
   */
  LookupProcess process=null;

  /**
   * Non-modal wait message created by the lookup thread; the watchdog thread hides it as soon as a
   * response is parsed.
   */
  JDialog infoDialog;

  /**
   * Column width passed to WrapText.prepareLongTooltip; complete() can only raise it above 40.
   */
  int tooltipMargin = 40;

  /**
   * Length every NeuronID typed into the table is cut or filled to.
   */
  int NID_LENGTH = 12;

  CssResourceAction aExtensionSelector;

  CssResourceAction aIrcDevices;

  CssResourceAction aScanIrc;

  CssResourceAction aSetUnresolved;

  public ExtensionLookupDialog(java.awt.Frame parent, boolean modal) {
    super(parent, modal);
    rsc = new com.belverix.gui.CssResourceMan(getClass().getName());
    initComponents();
    initActions();
    complete();
  }

  /**
   * Builds the Swing layout with placeholder texts; complete() replaces the texts with resource
   * strings and the table model with a DeviceModel.
   */
  private void initComponents() {//GEN-BEGIN:initComponents
    controlPanel = new javax.swing.JPanel();
    toolBar = new javax.swing.JToolBar();
    cbAppendDevices = new javax.swing.JCheckBox();
    btStart = new javax.swing.JButton();
    btStop = new javax.swing.JButton();
    tableScroll = new javax.swing.JScrollPane();
    deviceTable = new javax.swing.JTable();
    statusPanel = new javax.swing.JPanel();
    tfLog = new javax.swing.JTextField();
    btClose = new javax.swing.JButton();

      // The frame close button does nothing by itself, so every close goes through windowClosing
      // and stops a running lookup first.
      setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
      addWindowListener(new java.awt.event.WindowAdapter() {
          public void windowClosing(java.awt.event.WindowEvent evt) {
              ExtensionLookupDialog.this.windowClosing(evt);
          }
      });

      controlPanel.setLayout(new java.awt.GridBagLayout());

      java.awt.GridBagConstraints gridBagConstraints1;

      toolBar.setFloatable(false);

      gridBagConstraints1 = new java.awt.GridBagConstraints();
      gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
      gridBagConstraints1.weightx = 1.0;
      controlPanel.add(toolBar, gridBagConstraints1);

      cbAppendDevices.setText("Append");
      gridBagConstraints1 = new java.awt.GridBagConstraints();
      gridBagConstraints1.anchor = java.awt.GridBagConstraints.EAST;
      gridBagConstraints1.insets = new java.awt.Insets(0, 2, 2, 2);
      controlPanel.add(cbAppendDevices, gridBagConstraints1);

      btStart.setText("start");
      gridBagConstraints1 = new java.awt.GridBagConstraints();
      gridBagConstraints1.anchor = java.awt.GridBagConstraints.EAST;
      gridBagConstraints1.insets = new java.awt.Insets(2, 2, 0, 2);
      controlPanel.add(btStart, gridBagConstraints1);

      btStop.setText("stop");
      gridBagConstraints1 = new java.awt.GridBagConstraints();
      gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
      gridBagConstraints1.insets = new java.awt.Insets(2, 2, 0, 2);
      controlPanel.add(btStop, gridBagConstraints1);

      getContentPane().add(controlPanel, java.awt.BorderLayout.NORTH);

      // Placeholder model with four read-only String columns; it is used only until complete()
      // installs the DeviceModel.
      deviceTable.setModel(new javax.swing.table.DefaultTableModel(
          new Object [][] {

          },
          new String [] {
              "Idx", "NID", "PID", "Name"
          }
      ) {
          Class[] types = new Class [] {
              java.lang.String.class, java.lang.String.class, java.lang.String.class, java.lang.String.class
          };
          boolean[] canEdit = new boolean [] {
              false, false, false, false
          };

          public Class getColumnClass(int columnIndex) {
              return types [columnIndex];
          }

          public boolean isCellEditable(int rowIndex, int columnIndex) {
              return canEdit [columnIndex];
          }
      }
      );
      tableScroll.setViewportView(deviceTable);

      getContentPane().add(tableScroll, java.awt.BorderLayout.CENTER);

      statusPanel.setLayout(new java.awt.GridBagLayout());

      tfLog.setEditable(false);
      gridBagConstraints1 = new java.awt.GridBagConstraints();
      gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
      gridBagConstraints1.weightx = 1.0;
      gridBagConstraints1.insets = new java.awt.Insets(2, 2, 2, 2);
      statusPanel.add(tfLog, gridBagConstraints1);

      btClose.setText("save");
      gridBagConstraints1 = new java.awt.GridBagConstraints();
      gridBagConstraints1.insets = new java.awt.Insets(2, 2, 2, 2);
      statusPanel.add(btClose, gridBagConstraints1);

      getContentPane().add(statusPanel, java.awt.BorderLayout.SOUTH);

      pack();
  }//GEN-END:initComponents

  /** Stop a running lookup and close the dialog. */
  final void windowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_windowClosing
    // Stops the lookup before dispose() so its threads are not left talking to the IRC for a
    // closed dialog.
    cmStop();
    dispose();
  }//GEN-LAST:event_windowClosing

  /**
   * Must run after initComponents, because it relabels the existing components, registers this
   * dialog as listener of the three buttons and installs the DeviceModel.
   */
  private void complete() {
    refreshTitle();
    cbAppendDevices.setText(rsc.getString("cbAppendDevices-text"));
    cbAppendDevices.setToolTipText(rsc.getString("cbAppendDevices-tip"));
    tfLog.setText(rsc.getString("lbStatus-text"));
    btStart.setText(rsc.getString("btStart-text"));
    btStop.setText(rsc.getString("btStop-text"));
    btClose.setText(rsc.getString("btClose-text"));
    btStart.setToolTipText(rsc.getString("btStart-tip"));
    btStop.setToolTipText(rsc.getString("btStop-tip"));
    // Listeners
    btStart.addActionListener(this);
    btStop.addActionListener(this);
    btClose.addActionListener(this);
    // Table model, renderers...
    deviceModel = new DeviceModel(this);
    // The DeviceModel takes its column count and titles from the deviceTable-titles resource, so
    // widths are applied after it is installed.
    deviceTable.setModel(deviceModel);
    // Auto-resize is off so the widths from the resource stay as set and the table scrolls
    // horizontally instead.
    deviceTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    setPreferredWidths(deviceTable, "deviceTable");
    setSize(rsc.getInt("width"), rsc.getInt("height"));
    startEnabled(true);
    int margin=rsc.getInt("tooltip-margin");
    // The margin is only ever raised: a resource value of 30 leaves it at 40, while 60 makes it
    // 60.
    if (margin>tooltipMargin) tooltipMargin = margin;
  }


//-------------------------------------------------------------
  /** Set preferred column widths for table columns. */
  protected void setPreferredWidths(JTable parent, String specPrefix) {
    // Widths come from the "<prefix>-widths" resource as a comma list applied in column order;
    // with "40,120,x,200" on four columns, columns 0, 1 and 3 get 40, 120 and 200 and column 2
    // keeps its width.
    TableColumnModel model = parent.getColumnModel();
    int count = model.getColumnCount();
    int width;
    String widths = rsc.getString(specPrefix+"-widths");
    StringTokenizer lex = new StringTokenizer(widths, ",");
    int i=0;
    // Stops at whichever runs out first, columns or tokens, so extra tokens are ignored and
    // missing ones leave the last columns unchanged.
    while (i < count && lex.hasMoreTokens()) {
      TableColumn column = model.getColumn(i);
      try {
        width = Integer.parseInt(lex.nextToken());
        column.setPreferredWidth(width);
      }
      catch (NumberFormatException ex) {
      }
      // The counter advances even after a bad token, so later numbers still land on their own
      // column.
      i++;
    }
  }

//-------------------------------------------------------------
  /** Set the database and enable start if no lookup is running. */
  public void setDatabase(DatabaseInterface database) {
    // Replaces the shared DatabaseUtils too, so the lookup and the actions always work on the
    // database set last.
    this.database = database;
    dbUtils = new DatabaseUtils(database);
    deviceModel.refresh();
    // Start stays disabled while a lookup runs, so a new database cannot start a second thread
    // next to it.
    if (process==null || !process.isRunning())
      startEnabled(true);
  }

//-------------------------------------------------------------
  /** Update title if another subbus is selected. */
  public void setSubbus(SubbusID sid) {
    // Refreshing refilters the table to the new subbus; the title shows the subbus name.
    extensionSubbus = sid;
    deviceModel.refresh();
    refreshTitle();
  }

//-------------------------------------------------------------
  public boolean checkOnline() {
    // Used as the gate for the lookup, the node list and the scan; when it fails the user sees the
    // OfflineMessage error and nothing is started.
    boolean check = database != null && database.isOnline();
    if (!check) CssResourcePane.showError(this, "OfflineMessage", new Object[0]);
    return check;
  }

//-------------------------------------------------------------
  public void logRsc(String msgRef) {
    // Looks up "msg-" plus the reference, so "noUnresolved" reads key "msg-noUnresolved"; if the
    // resource returns null the reference itself is logged.
    String msg = rsc.getString("msg-"+msgRef);
    if (msg != null)
      log(msg);
    else
      log(msgRef);
  }

//-------------------------------------------------------------
  public void log(String msg) {
    // The status field shows only the latest message; the Debug log keeps them all.
    tfLog.setText(msg);
    Debug.message(msg);
  }

//-------------------------------------------------------------
  public void debug(String quote, String msg) {
    // Splits a multi-line IRC response at CR and LF and logs each non-empty line with the prefix,
    // so "> " marks received text.
    StringTokenizer lex = new StringTokenizer(msg, "\r\n");
    while (lex.hasMoreTokens()) {
      Debug.message(quote+lex.nextToken());
    }
  }


//-------------------------------------------------------------
  /** Update title if another subbus is selected. */
  protected void refreshTitle() {
    // The title resource is a MessageFormat pattern whose first argument is the subbus name.
    setTitle(java.text.MessageFormat.format(rsc.getString("title"),
        new Object[] {extensionSubbus.getName()}));
  }

  /**
   * Update or add a device from lookup data.
   * The data holds the index at 0, the NeuronID at 1 and the program ID at 2.
   */
  protected DeviceInterface appendDevice(String[] data) {
    // Returns null when data is null, when no device matches and none is added, or when adding
    // fails.
    DeviceInterface dev = null;
    if (data != null) {
      // Looks for an existing device from the index and program ID strings of the response; the
      // NeuronID is not used for matching.
      dev = dbUtils.lookForDevice(data[0], data[2]);
      if (dev != null) {
        // [RE]set device index and NeuronID
        int newIndex = NumberUtils.parseInt(data[0], -1);
        String newNid = data[1];
        // The change is computed before the setters run, so the database is marked as edited only
        // when index or NeuronID really differ; for an unchanged device only the table row is
        // repainted.
        boolean change = (newIndex != dev.getIndex() || (!newNid.equals(dev.getNeuronID())));
        dev.setIndex(newIndex);
        dev.setNeuronID(newNid);

        if (change && database instanceof EditListener)
          ((EditListener)database).editPerformed(this);

        deviceModel.fireDeviceUpdated(dev);
      }
      else { // try to find template and add device
        // Without Append checked an unknown device is ignored and null is returned.
        if (cbAppendDevices.isSelected()) {
          DeviceTemplateInterface template = dbUtils.lookForDeviceTemplate(extensionSubbus,data[2]);
          if (template != null) {
            log(rsc.getString("msg-newDevice") + ": " + template.getName()+" ("+template.getDescription()+")");
            // addDeviceToDatabase enforces the template's maximum count and returns null when it
            // is reached, in which case nothing below runs.
            dev = addDeviceToDatabase(template);
            if (dev != null) {
              dev.setIndex(NumberUtils.parseInt(data[0], -1));
              dev.setNeuronID(data[1]);
              if (database instanceof EditListener)
                ((EditListener)database).editPerformed(this);

              // A full refresh is needed instead of a row update, because the new device adds a
              // row to the filtered list.
              deviceModel.refresh();
            }
          }
          else { // no template for selected subbus but somewhere else
            // A second search without the subbus only decides the log message: a template on
            // another subbus logs wrongSubbus, none at all logs nothing.
            template = dbUtils.lookForDeviceTemplate(data[2]);
            if (template != null) {
              logRsc("wrongSubbus");
            }
          }
        }
      }
    }
    return dev;
  }

//-------------------------------------------------------------
  /**
   * Add a device for the template unless its maximum count is reached.
   * @return The new device or null.
   */
  protected DeviceInterface addDeviceToDatabase(DeviceTemplateInterface temp) {
    DeviceInterface result=null;
    try {
      DatabaseUtils utils = new DatabaseUtils(database);
      // A new device is added only while the count is below the maximum; with a maximum of 2 and 2
      // devices present, the DeviceCountExceeded error names the template and "2" and null is
      // returned.
      int count = utils.countDevices(temp);
      if (count < temp.getMaxCount()) {
        result = database.addDevice(temp);
      }
      else {
        CssResourcePane.showError(this, "DeviceCountExceeded",
            new Object[] {temp.getName(), ""+temp.getMaxCount()});
      }
    } catch (java.io.IOException e) {
      // An IOException from the database is only logged, and the caller gets null as if nothing
      // had been added.
      Debug.error(e);
    }
    return result;
  }

  /**
   * Handle actions issued by components.
   */
  public void actionPerformed(ActionEvent e) {
    if (e.getSource()==btStart)
      cmStart();
    else if (e.getSource()==btStop)
      cmStop();
    else if (e.getSource()==btClose) {
      // The Close button also stops a running lookup, but startEnabled keeps it disabled while one
      // runs.
      cmStop();
      dispose();
    }
  }

//-------------------------------------------------------------
  /**
   * Start lookup process.
   * Enabled, if process is not running.
   */
  public void cmStart() {
    // Buttons are switched first, so a second click on start cannot arrive while the thread is
    // being created.
    startEnabled(false);
    // A new thread is created only when no lookup thread is alive; a thread that has been halted
    // but has not left run() yet is left alone.
    if (process==null || !process.isAlive()) {
      process = new LookupProcess(this);
      process.start();
    }
  }

//-------------------------------------------------------------
  /**
   * Stop operation of lookup.
   */
  public void cmStop() {
    // Clearing the flag ends the lookup loop, and the interrupt wakes the thread from lock.wait or
    // from the one-minute wait in closeConnector.
    if (process!=null && process.isRunning()) {
      process.halt();
      process.interrupt();
    }
    // Buttons are re-enabled even when no lookup was running.
    startEnabled(true);
  }

//-------------------------------------------------------------
  /** Switch enabled state of "start" and "stop" button. */
  protected void startEnabled(boolean enable) {
    btStart.setEnabled(enable);
    btStop.setEnabled(!enable);
    // Close is tied to start, so while a lookup runs the dialog can be left only through the
    // window close, which stops the lookup.
    btClose.setEnabled(enable);
  }

  /**
   * Table model backed by its own Vector of the database devices on the owner's subbus; it
   * overrides the DefaultTableModel data methods, so the inherited row storage is never used.
   */
  static class DeviceModel extends DefaultTableModel {

    String[] titles;

    /**
     * Shared with LookupProcess and ActionSetUnresolved, which read it directly; table row i is
     * devices element i.
     */
    Vector devices;

    static final int EDIT_COL=1;

    private final ExtensionLookupDialog owner;

    public DeviceModel(ExtensionLookupDialog owner) {
      super();
      this.owner = owner;
      devices = new Vector();
      titles = StringUtils.split(
          owner.rsc.getString("deviceTable-titles"), ",");
    }

    /**
     * Rebuilds the list from the database in database order, keeping only devices of the current
     * subbus; with no database set the old rows stay.
     */
    public void refresh() {
      if (owner.database!=null) {
        devices.clear();
        Iterator i = owner.database.getDeviceList().iterator();
        while (i.hasNext()) {
          DeviceInterface dev = (DeviceInterface)i.next();
          if (dev.getSubbusId()==owner.extensionSubbus)
            devices.add(dev);
        }
        fireTableDataChanged();
      }
    }

    public void fireDeviceUpdated(DeviceInterface device) {
      // Only a device contained in the current list is repainted; an unknown device is ignored.
      int row = devices.indexOf(device);
      if (row>=0) // must be included, if not -1 is returned
        fireTableRowsUpdated(row, row);
    }

    //---------------------------------------------------------
    // implements javax.swing.table.TableModel
    public int getRowCount() {
      // Returns 0 while devices has not been assigned yet.
      if (devices == null) return 0;
      return devices.size();
    }
    //---------------------------------------------------------
    public boolean isCellEditable(int row, int col) {
      // Only the NeuronID column can be edited; setValueAt normalises what is typed there.
      if (col==EDIT_COL)
        return true;
      else
        return false;
    }
    //---------------------------------------------------------
    public String getToolTipText(int row, int col) {
      String result=null;
      DeviceInterface dev = (DeviceInterface)devices.get(row);
      // Index and NeuronID cells show the subbus name, the PID cell the template reference, the
      // name cell nothing.
      switch (col) {
        case 0: case EDIT_COL:
          result = dev.getSubbusId().getName();
          break;
        case 2:
          result = dev.getTemplateRef();
          break;
        default: // data cannot be displayed as string
          break;
      }
      result = WrapText.prepareLongTooltip(result, owner.tooltipMargin);
      return result;
    }

    //---------------------------------------------------------
    public Object getValueAt(int row, int col) {
      Object result=null;
      DeviceInterface dev = (DeviceInterface)devices.get(row);
      // Columns are 0 index, 1 NeuronID, 2 program ID and 3 location or name; any further title
      // column stays empty.
      switch (col) {
        case 0: {
          int idx = dev.getIndex();
          // A negative index, as set for unresolved devices, yields null and an empty cell instead
          // of a number.
          if (idx>=0)
            result = new Integer(idx);
          break;
        }
        case 1:
          result = dev.getNeuronID();
          break;
        case 2:
          result = dev.getProgramID();
          break;
        case 3: {
          String loc = dev.getLocation();
          // The location is shown only when it contains more than whitespace: "  " falls back to
          // the device name.
          if (loc != null && loc.trim().length()>0)
            result = loc;
          else
            result = dev.getName();
          break;
        }
        default: // data cannot be displayed
          break;
      }
      return result;
    }
    //---------------------------------------------------------
    public void setValueAt(Object aValue, int row, int col) {
      // A null value is ignored without repainting.
      if (aValue==null) return;
      String newValue;
      String oldValue;
      String strValue = aValue.toString();
      DeviceInterface dev = (DeviceInterface)devices.get(row);
      switch (col) {
        case EDIT_COL: { // NeuronID
          oldValue = dev.getNeuronID();
          // Input is upper-cased and forced to NID_LENGTH characters: "ab12" is filled with '0' by
          // StringUtils.fill to 12 characters, and a 14 character value keeps only its first 12.
          newValue = strValue.toUpperCase();
          if (newValue.length()<owner.NID_LENGTH)
            newValue = StringUtils.fill(newValue, owner.NID_LENGTH, '0');
          else if (newValue.length()>owner.NID_LENGTH)
            newValue = newValue.substring(0, owner.NID_LENGTH);
          // The database is marked as edited only when the normalised value differs from the
          // stored NeuronID.
          if (!newValue.equals(oldValue)) {
            dev.setNeuronID(newValue);
            if (owner.database instanceof EditListener)
              ((EditListener)owner.database).editPerformed(this);
          }
          // The row is repainted in any case, so the cell shows the normalised value even when it
          // matched the old one.
          fireTableRowsUpdated(row, row);
          break;
        }
        default: // only NID can be considered here...
          break;
      }
    }

    //---------------------------------------------------------
    public String getColumnName(int col) {
      // Titles come from the deviceTable-titles resource, so that comma list decides the number
      // and names of columns.
      return titles[col];
    }
    /** Return column class for proper renderer. */
    public Class getColumnClass(int columnIndex) {
      // Column 0 is reported as Integer to match the Integer values of getValueAt; all other
      // columns are String.
      if (columnIndex == 0)
        return Integer.class;
      else
        return String.class;
    }
    //---------------------------------------------------------
    public int getColumnCount() {
      return titles.length;
    }
  }

  /**
   * Lookup process to be run in a thread.
   * Connects to the IRC, activates plug and play for each unresolved device
   * and assigns the responses to the devices in question.
   * Fires property changes to notify listeners of the process state.
   */
  static class LookupProcess extends Thread {
    /**
     * Taken from the database when the thread is created; it stays null without a database, and
     * run() then skips the lookup.
     */
    CommandConnectorInterface connector;
    /**
     * Guarded by this object's monitor; cmStop clears it from the event thread while run() polls
     * it.
     */
    boolean running;
    /**
     * Set only on an IOException of the lookup; run() reports success only when it is still null.
     */
    Exception exception;
    private final ExtensionLookupDialog owner;

    public LookupProcess(ExtensionLookupDialog owner) {
      this.owner = owner;
      running=false;
      exception = null;
      if (owner.database!=null) {
        connector = owner.database.getCommandConnector();
        // A TCP/IP connector gets a timeout of 60000, so long waits for a device response are not
        // cut short.
        if (connector instanceof TcpipCommandConnector)
          ((TcpipCommandConnector)connector).setTimeout(60000);
      }
      else {
        Debug.message("Error: Lookup for null database!");
      }
    }

    public synchronized boolean isRunning() {
      return running;
    }

    public synchronized void halt() {
      running=false;
    }

    public synchronized void begin() {
      running=true;
    }

    /**
     * Fires "process" property changes from running to success, error or stopped; an offline
     * database halts the thread before any connection is made.
     */
    public void run() {
      if (owner.checkOnline()) {
        begin();
        owner.firePropertyChange("process", "new", "running");
      }
      else halt();
      if (connector!=null && isRunning()) {
        try {
          // The list is read from the model; in Append mode it is refetched after each round
          // because appendDevice may have replaced it.
          List devices = owner.deviceModel.devices;
          // check if there are unresolved devices or devices should be appended
          if ((owner.dbUtils.hasUnresolved(devices) || owner.cbAppendDevices.isSelected()) && isRunning()) {
            owner.logRsc("checkingOrion");
            connector.connect();
            connector.startOrion();
          }
          else {
            owner.logRsc("noUnresolved");
          }
          // ... and show message
          owner.infoDialog = CssResourcePane.createInfoDialog(owner, "WaitForSpin", new Object[0]);
          owner.infoDialog.setModal(false);
          // Without Append the loop ends when no device is unresolved; with Append it runs until
          // stop is pressed or an IOException occurs.
          while ((owner.dbUtils.hasUnresolved(devices) || owner.cbAppendDevices.isSelected()) && isRunning()) {
            // The first unresolved device in list order is handled each round, and its index is
            // passed to activatePnP and to the add-node request.
            int i = owner.dbUtils.indexOfFirstUnresolved(devices);
            owner.log(owner.rsc.getString("msg-lookingDevice") + " #"+i);
            activatePnP(i, owner.CHST_DELAY);
            // On FT10 the add-node request is sent without an index; on other subbuses it carries
            // the index found above.
            if (owner.extensionSubbus==SubbusID.FT10)
              connector.lonAddNode(owner.extensionSubbus);
            else
              connector.lonAddNode(owner.extensionSubbus, i);
            // set Watchdog for response
            Object lock = new Object();
            // The watchdog gets the same lock object and notifies it after clearing its running
            // flag.
            ResponseWatchdog watchdog = new ResponseWatchdog(owner, connector, lock);
            // ResponseWatchdog.start sets its flag before the thread runs, so the wait loop below
            // cannot see it as stopped before it has begun.
            watchdog.start();
            // show message dialog, but not before watchdog is running
            owner.infoDialog.show();
            // wait for watchdog to stop, which will release lock or fails
            synchronized (lock) {
              try {
                // The flag is checked while the lock is held, so a notify sent before this point
                // is not lost: the loop sees the cleared flag and does not wait.
                while (watchdog.isRunning()) {
                  lock.wait();
                }
              }
              catch (InterruptedException e) {
                // An interrupt comes from cmStop, which has already halted this process, so after
                // the connector is closed the loop condition ends the lookup.
                watchdog.halt(); // this is not clean at all...
                watchdog.interrupt();
                closeConnector();
              }
            }
            if (owner.cbAppendDevices.isSelected()) {
              owner.deviceModel.refresh();
              devices = owner.deviceModel.devices;
            }
          }
          // close info dialog after successfully finishing the loop
          owner.infoDialog.dispose();
          owner.log("Closing connection");
        }
        catch (java.io.IOException ioe) {
          // Holding this object's monitor keeps cmStop from clearing the flag between the check
          // and the error report.
          synchronized (this) {
            exception = ioe;
            // Be sure not to mix the stopped and error state:
            if (isRunning()) {
              owner.firePropertyChange("process", "running", "error");
              CssResourcePane.showError(owner, "IOException", new Object[] {ioe.getMessage()});
            }
          }
        }
        finally {
          // The connector is closed on every path, including after the one-minute wait used in
          // Append mode.
          closeConnector();
        }
      } // if (connector!=null && isRunning())
      // Success means the thread was not halted and no IOException occurred; the owner dialog is
      // then closed after the message.
      if (isRunning() && exception==null) {
        owner.firePropertyChange("process", "running", "success");
        CssResourcePane.showMessage(owner, "OperationFinished", new Object[] {owner.getTitle()});
        owner.dispose();
      }
      halt(); // whatsoever, when process is finished, it changes from running state to stopped
      owner.startEnabled(true);
      owner.firePropertyChange("process", "running", "stopped");
    }

    /**
     * On RS485, put the predecessor of the given device online unless its
     * node state is 3 or 4, waiting after each state change.
     */
    protected void activatePnP(int index, int delay) {
      // Only RS485 devices with an index above 0 have a predecessor to prepare; index 0 and
      // negative indexes are skipped.
      if (owner.extensionSubbus==SubbusID.RS485 && index>0) {
        int prede = index-1; // predecessor index
        owner.logRsc("activatePnP");
        try {
          com.belverix.lon.QueryStatusResponse status = new com.belverix.lon.QueryStatusResponse();
          status.readFrom(connector.getDeviceStatus(owner.extensionSubbus, prede));
          // The predecessor's state is read first, and the two state changes are sent only when
          // node_state is neither 4 nor 3.
          if (status.node_state != 4
          && status.node_state != 3) {
            Debug.message(this, "change device "+owner.extensionSubbus+"#"+prede
              +" state to online");
            // put device online!
            connector.changeDeviceState(owner.extensionSubbus, prede, com.belverix.irc.DeviceState.CHST_CNFG_ONLINE);
            // The pause lets the IRC apply each state change before the next command; an interrupt
            // only shortens the pause.
            try { Thread.sleep(delay); } catch (InterruptedException e) {}
            connector.changeDeviceState(owner.extensionSubbus, prede, com.belverix.irc.DeviceState.APPL_ONLINE);
            try { Thread.sleep(delay); } catch (InterruptedException e) {}
          }
        }
        catch (java.io.IOException ioe) {
          // A failure here is only logged; the add-node request for the device is still sent.
          owner.logRsc("activatePnPfailed");
          owner.log(ioe.getMessage());
        }
      }
    }

    /** Wait a minute when devices are appended, then close the connector. */
    protected void closeConnector() {
      // In Append mode the connection stays open for a further 60 seconds; an interrupt from
      // cmStop ends that wait and the connector is closed at once.
      if (owner.cbAppendDevices.isSelected()) {
        try { Thread.sleep(60000); }
        catch (InterruptedException iex) {
          Debug.message(this, "Interrupted closing connection");
        }
      }
      try { connector.close(); }
      catch (IOException x) {
        Debug.error(x);
      }
    }


  }

  /**
   * Response handler to run in an extra thread.
   */
  static class ResponseWatchdog extends Thread {
    boolean running;
    CommandConnectorInterface connector;
    Object lock;
    private final ExtensionLookupDialog owner;

    public ResponseWatchdog(ExtensionLookupDialog owner, CommandConnectorInterface connector, Object lock) {
      this.owner = owner;
      running=false;
      this.connector = connector;
      this.lock = lock;
    }

    /**
     * The flag is set before the thread starts, so the waiting LookupProcess sees it as running
     * from the first check on.
     */
    public synchronized void start() {
      running=true;
      super.start();
    }

    public synchronized void halt() {
      running=false;
    }

    public synchronized boolean isRunning() {
      return running;
    }

    /** Long running process - better not synchronized */
    public void run() {
      try {
        String resp;
        // Reads responses until one parses as an add-node response; responses that do not parse
        // are logged via debug and skipped.
        while(isRunning()) {
          resp = connector.waitResponse();
          owner.debug("> ", resp);
          String buf[] = connector.parseLonAddNodeResponse(resp);
          if (buf!=null) {
            // Any parsed response ends the watchdog, whether or not appendDevice found or added a
            // device.
            DeviceInterface dev = owner.appendDevice(buf);
            if (owner.infoDialog!=null)
              owner.infoDialog.hide();
            if (dev != null) {
              owner.log(owner.rsc.getString("msg-addingDevice")
                  + ": " + dev);
              owner.log("  IRC IDX:"+dev.getIndex()+" NID:"+dev.getNeuronID()+" PID:"+buf[2]);
              owner.logRsc("configDevice");
              // Change state unconfigured and wait...
              connector.changeDeviceState(dev.getSubbusId(), dev.getIndex(), com.belverix.irc.DeviceState.CHST_APPL_UNCNFG);
              try { Thread.sleep(owner.CHST_DELAY); } catch (InterruptedException e) {}
              connector.configDevice(dev.getSubbusId(), dev.getIndex());
            }
            else {
              if (buf != null && buf.length>=3) {
                owner.logRsc("unrecognizedDevice");
                owner.log("  IRC IDX:"+buf[0]+" NID:"+buf[1]+" PID:"+buf[2]);
                // An unrecognised device is set to CHST_APPL_UNCNFG at the index it reported; an
                // index that does not parse becomes 0.
                connector.changeDeviceState(owner.extensionSubbus, NumberUtils.parseInt(buf[0], 0), com.belverix.irc.DeviceState.CHST_APPL_UNCNFG);
              }
            }
            halt(); // success
          }
        }
      }
      catch (java.io.IOException ioe) {
        // The error is shown only while the watchdog is still running, so a halt from
        // LookupProcess is not reported as a failure.
        synchronized(this) {
          // Be sure not to mix the stopped and error state:
          if (isRunning()) {
            CssResourcePane.showError(owner, "IOException", new Object[] {ioe.getMessage()});
          }
        }
      }
      // The flag is cleared before the notify, so the waiting loop in LookupProcess sees it as
      // stopped when it wakes.
      halt(); // whatsoever, when process is finished, it changes from running state to stopped
      synchronized (lock) {
        lock.notifyAll(); // notify anybody that the process has finished
      }
    }

  }

  /** This starts a new extra thread, because it may take some time to read from database. */
  class ScanIrc implements Runnable {
    /**
     * Inner class, so it reads the dialog's database, subbus and Append box directly;
     * ActionScanIrc runs it on a separate thread to keep the event thread free.
     */
    public void run() {
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      // do some credibility checks and scan connected IRC
      if (database!=null && database.isOnline()) {
        IrcListNodes listNodes = new IrcListNodes(database);
        try {
          logRsc("checkDevices");
          listNodes.loadDeviceList();
          Iterator i = listNodes.getDeviceList().iterator();
          while (i.hasNext()) {
              IrcListNodes.ListNode node=(IrcListNodes.ListNode)i.next();
              // Each listed node of the current subbus goes through appendDevice as {index,
              // NeuronID, program ID}, the same array the watchdog parses, so scanned nodes update
              // or add devices by the same rules.
              if (node.getSubbusId()==extensionSubbus) {
                String data[] = new String[3];
                data[0] = ""+node.getIndex();
                data[1] = node.getNeuronID();
                data[2] = node.getProgramID();
                appendDevice(data);
              }
          }
        }
        catch(IOException ioe) {
          // A read error is shown once and the rest of the node list is skipped.
          CssResourcePane.showError(ExtensionLookupDialog.this, "IOException", new Object[] {ioe.getMessage()});
        }
      }
      setCursor(Cursor.getDefaultCursor());
    }
  }

  /**
   * Each action keeps its owner, and the toolbar shows them in the order added, with a separator
   * after the first two.
   */
  private void initActions() {
    aExtensionSelector = new ActionExtensionSelector(this);
    aIrcDevices = new ActionIrcDevices(this);
    aScanIrc = new ActionScanIrc(this);
    aSetUnresolved = new ActionSetUnresolved(this);

    toolBar.add(aExtensionSelector);
    toolBar.add(aIrcDevices);
    toolBar.addSeparator();
    toolBar.add(aScanIrc);
    toolBar.add(aSetUnresolved);
  }

//------------------------------------------------------------
  public static class ActionExtensionSelector extends CssResourceAction {
    /** Tree state of the selector, kept between invocations. */
    String treeSnapShot;
    private final ExtensionLookupDialog owner;

    public ActionExtensionSelector(ExtensionLookupDialog owner) {
      this.owner = owner;
      // Empty at first; after each selector dialog closes it holds that dialog's tree state, which
      // the next dialog restores.
      treeSnapShot = "";
    }



    public void actionPerformed(ActionEvent e) {
      // show device selector
      Frame frame = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, owner);
      // The selector is modal, so show() returns only after it is closed and its tree state can be
      // read back.
      ExtensionSelectorDialog dialog = new ExtensionSelectorDialog(frame, true);
      dialog.setDatabase(owner.database);
      // center the ExtensionSelector
      MainConfigApp.centerBounds(dialog);
      dialog.selector.setTreeSnap(treeSnapShot);
      dialog.show();
      treeSnapShot = dialog.selector.getTreeSnap();
      // When the database was changed in the selector, the selector's device order is applied and
      // the table is rebuilt from the database.
      if (owner.database.isModified()) {
        // Let the deviceModel know that the order may have changed
        dialog.selector.synchronizeDeviceOrder();
        owner.deviceModel.refresh();
      }
    }

  }

//------------------------------------------------------------
  public static class ActionIrcDevices extends CssResourceAction {
    private final ExtensionLookupDialog owner;

    public ActionIrcDevices(ExtensionLookupDialog owner) {
      this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {
      if (owner.checkOnline()) {
        // show list of nodes
        owner.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // The node list dialog is non-modal; the wait cursor covers only creating the dialog and
        // loading its data.
        ListNodesDialog dialog = new ListNodesDialog(owner, false);
        dialog.setDatabase(owner.database);
        MainConfigApp.centerBounds(dialog);
        owner.setCursor(Cursor.getDefaultCursor());
        dialog.show();
      }
    }

  }
//------------------------------------------------------------
  public static class ActionScanIrc extends CssResourceAction {
    private final ExtensionLookupDialog owner;

    public ActionScanIrc(ExtensionLookupDialog owner) {
      this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {
      if (owner.checkOnline()) {
        // scan in a separate thread
        new Thread(owner.new ScanIrc()).start();
      }
    }

  }
//------------------------------------------------------------
  public static class ActionSetUnresolved extends CssResourceAction {
    private final ExtensionLookupDialog owner;

    public ActionSetUnresolved(ExtensionLookupDialog owner) {
      this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {
      // clear unresolved devices
      Vector list = new Vector(); // list of (selected) devices to be erased
      ListSelectionModel selection = owner.deviceTable.getSelectionModel();
      for (int i=0; i<owner.deviceModel.devices.size(); i++) {
        if (selection.isSelectedIndex(i))
          list.add(owner.deviceModel.devices.get(i));
      }
      // Nothing happens without a database set or without a selected row; the confirm dialog shows
      // how many devices are affected.
      if (owner.dbUtils!=null && list.size()>0) {
        int response = CssResourcePane.showYesNo(owner,
            "SetUnresolvedConfirm", new Object[] {new Integer(list.size())});
        // Only the first answer, 0, clears NeuronIDs and indexes; the table is then repainted in
        // full since several rows change.
        if (response == 0) {
          owner.dbUtils.clearDeviceNids(list);
          owner.dbUtils.clearDeviceIndexes(list);
          if (owner.database instanceof EditListener)
            ((EditListener)owner.database).editPerformed(this);
          owner.deviceModel.fireTableDataChanged();
        }
      }
    }

  }
}
