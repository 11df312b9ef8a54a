/*
 * Provides a Swing dialog for commissioning the DALI devices behind one gateway of a configuration
 * database. It scans or recovers the bus and shows one table row per short address. From there the
 * user can wink, query, replace, delete and regroup devices, or switch a group on and off.
 * setDatabase and setSubbus lead to init, which finds the gateway data points, opens a
 * DaliConnectorEx and rebuilds the table from the stored CP arrays. Each bus operation runs as a
 * Runnable on its own thread and shows a wait cursor and a blocking dialog until setDefaultCursor.
 * Edits land in CP data points first, and closing offers to recompute the group adaptation tables
 * and write the dirty CP files before the connector is closed.
 */
package com.belverix.ircgui;

import com.belverix.daligw.DaliAddress;
import com.belverix.daligw.DaliConnectorEx;
import com.belverix.daligw.DaliDevice;
import com.belverix.daligw.DaliDeviceType;
import com.belverix.daligw.DaliStatus;
import com.belverix.daligw.DaliStatusBallast;
import com.belverix.daligw.DaliStatusError;
import com.belverix.daligw.DaliStatusMultisensor;
import com.belverix.daligw.DaliWinkType;
import com.belverix.event.EditListener;
import com.belverix.gui.BlockHeadDialog;
import com.belverix.gui.CssResourceAction;
import com.belverix.gui.CssResourceMan;
import com.belverix.gui.CssResourcePane;
import com.belverix.gui.PopupAdapter;
import com.belverix.gui.TableSorter;
import com.belverix.irc.CommandConnectorInterface;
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
import com.belverix.smi.SmiExceptionParser;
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
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Worker threads started by the cm methods share these fields with the event thread. Many bus
 * calls take the daliConnector monitor, and row data goes through the synchronized methods of
 * DeviceTableModel.
 */
public class DaliLookupDialog extends JDialog {
    
    Frame parent;
    CssResourceMan rsc;
    
    private JTable deviceTable;
    private JPanel statusBar;
    private JProgressBar statusProgress;
    private JScrollPane tableScroll;
    private JToolBar toolBar;
    private BlockHeadDialog blockHead;
    
    static final int SECOND = 1000;
    
    /**
     * cbAddress and dtAddress are parallel. Entry n of the combo box is labelled for the
     * DaliAddress at index n of dtAddress, and CommandAction uses that index to pick the target.
     */
    JPanel commandBar = new JPanel();
    JComboBox cbAddress = new JComboBox();
    Vector dtAddress = new Vector();
    
    JButton btOn = new JButton();
    JButton btOff = new JButton();
    
    DatabaseInterface database;
    SubbusID subbusId;
    DataServerInterface dataServer;
    DeviceInterface daliGateway;
    DeviceInterface multisensorGateway;
    DaliConnectorEx daliConnector;
    DeviceTableModel tableModel;
    TableSorter tableSorter;
    /**
     * Holds the running scan or recovery thread, if any. setDatabase, setSubbus, cmStart and
     * cmRecover all leave it alone while isRunning() is true.
     */
    LookupProcess process = null;
    
    /**
     * When true, ticking a group column first clears every other group bit, so a device is in at
     * most one group. init reloads the flag from the dali.singleGroup GUI property.
     */
    boolean singleGroup = true;
    
    String DEFAULT_DEVICE_NAME = "no name";
    String UCPT_DEVICE_NAME = "UCPTdaliDeviceName";
    String UCPT_DALI_GROUPS = "UCPTdaliGroups";
    String UCPT_ADAPT_TABLE = "UCPTadaptationTable";
    String UCPT_MULTI_ID = "UCPTdeviceID";
    
    /**
     * Name and group CP data points of the gateway object, in data point list order. Index n
     * serves as the slot for short address n and also for model row n.
     */
    Vector daliNames = new Vector();
    Vector daliGroups = new Vector();
    /**
     * Holds one adaptation table data point per group, taken from the gateway's objects in object
     * order. updateAdaptationTable indexes it by group number and skips groups beyond its size.
     */
    Vector laAdaptTables = new Vector();
    /**
     * Device ID data points of the multisensor gateway. Slot n backs reference column n for
     * multisensor rows and holds the short address of the device assigned to it, encoded by
     * encodeSnvtCount.
     */
    Vector multiDeviceIDs = new Vector();
    
    CssResourceAction aDaliClear;
    CssResourceAction aDaliRemove;
    CssResourceAction aDaliReplace;
    CssResourceAction aDaliRecover;
    CssResourceAction aDaliScan;
    CssResourceAction aDaliWink;
    CssResourceAction aDaliGetStatus;
    CssResourceAction aRecalcATable;
    
    /** Creates new form DaliLookupDialog */
    public DaliLookupDialog(Frame parent, boolean modal) {
        // initActions must run before complete, because the popup listener created in complete
        // builds its menu items from the action fields. The table keeps the placeholder model
        // until both a database and a subbus are supplied.
        super(parent, modal);
        this.parent = parent;
        rsc = new CssResourceMan(getClass().getName());
        initComponents();
        initActions();
        complete();
    }
    
    private void initComponents() {
        toolBar = new JToolBar();
        tableScroll = new JScrollPane();
        deviceTable = new JTable();
        statusBar = new JPanel();
        statusProgress = new JProgressBar();
        
        
        // The frame's close button does nothing by itself. windowClosing decides, so the
        // confirmation prompts in dispose always run on a user close.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                DaliLookupDialog.this.windowClosing(evt);
            }
        });
        
        toolBar.setFloatable(false);
        getContentPane().add(toolBar, BorderLayout.NORTH);
        
        // Placeholder model only. init replaces it with a TableSorter over DeviceTableModel once a
        // gateway is found.
        deviceTable.setModel(new DefaultTableModel(
            new Object[][] {},
            new String[] { "Idx", "NID", "PID", "Name" }) {
        });
        deviceTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        tableScroll.setViewportView(deviceTable);
        
        getContentPane().add(tableScroll, BorderLayout.CENTER);
        
        statusBar.setLayout(new java.awt.CardLayout());
        statusBar.add(statusProgress, "progress");
        getContentPane().add(statusBar, BorderLayout.SOUTH);
        
        pack();
    }
    
    /**
     * Close requests are ignored while the blocking dialog is showing, that is between
     * setWaitCursor(true) and the next setDefaultCursor. This keeps the window open while a bus
     * operation reports into it.
     */
    final void windowClosing(WindowEvent evt) {
        if (blockHead == null || !blockHead.isShowing())
            dispose();
    }
    
    /**
     * Standalone entry point. The first argument names the storage base for an XmlDatabase, and
     * the optional second one is parsed by SubbusID.getID, with DALI_0 used when it is absent or
     * unknown. The dialog is modal, so show blocks until it closes; only then is a modified
     * database saved and the VM exited.
     */
    public static void main(String[] args) {
        if (Debug.active)
        try {
            SaveOutput.start("dali.debug");
        } catch (IOException ioe) {
            System.err.println("Cannot open debug log file.");
        }
        
        CssResourceMan rsc = new CssResourceMan("com.belverix.ircgui.MainConfigApp");
        JFrame frame = new JFrame();
        frame.setIconImage(rsc.getIconImage("icon"));
        
        DaliLookupDialog dialog = new DaliLookupDialog(frame, true);
        XmlDatabase database = null;
        if (args.length > 0) {
            String base = args[0];
            
            System.out.println("Initializing storage: " + base);
            FileStorage storage = new FileStorage(base);
            database = new XmlDatabase(storage);
            SubbusID sid = SubbusID.DALI_0;
            if (args.length > 1) {
                SubbusID temp = SubbusID.getID(args[1]);
                if (temp != null)
                    sid = temp;
            }
            System.out.println("Subbus: " + sid);
            
            try {
                database.loadDevices();
                // init runs on both calls, but only the second one, with database and subbus both
                // set, finds the gateways and builds the table.
                dialog.setDatabase(database);
                dialog.setSubbus(sid);
                // The connection state is watched from the start, as the configuration app does.
                database.getOnlineMonitor();
            } catch (IOException ioe) {
                System.err.println(ioe);
            }
        }
        
        dialog.show();
        
        // Reached after the modal dialog has closed, so the CP data points edited during the
        // session are written to storage here.
        if (database != null && database.isModified()) {
            try {
                System.out.println("Database modified -- saving.");
                database.saveAll();
            } catch (IOException ioe) {
                System.err.println(ioe);
            }
        }

        SaveOutput.stop();
        System.exit(0);
    }
    
    /**
     * Builds the address combo box. Index 0 is broadcast and indices 1 to 16 are groups 0 to 15,
     * so the fourth entry, index 3, targets group 2. Both buttons share one CommandAction, which
     * tells them apart by event source.
     */
    private void complete() {
        setupTitle();
        startEnabled(true);
        setSize(rsc.getInt("width"), rsc.getInt("height"));
        
        commandBar.setLayout(new FlowLayout(FlowLayout.RIGHT, 2, 2));
        
        cbAddress.addItem(rsc.getString("cbAddress-broadcast"));
        dtAddress.add(DaliAddress.BROADCAST);
        MessageFormat pattern = new MessageFormat(rsc.getString("cbAddress-group"));
        for (int i=0; i<16; i++) {
            cbAddress.addItem(pattern.format(new Object[] { new Integer(i) }));
            dtAddress.add(DaliAddress.createGroup(i));
        }
        
        btOn.setText(rsc.getString("btOn-text"));
        btOff.setText(rsc.getString("btOff-text"));
        
        CommandAction listener = new CommandAction();
        btOn.addActionListener(listener);
        btOff.addActionListener(listener);
        
        commandBar.add(cbAddress);
        commandBar.add(btOn);
        commandBar.add(btOff);
        
        deviceTable.addMouseListener(new DpPopupListener(deviceTable));
        deviceTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        
        // Created once and reused: setWaitCursor(true) shows it and setDefaultCursor disposes it
        // after each operation.
        blockHead = new BlockHeadDialog(this);

    }

    /** Closes the dialog */
    public void dispose() {
        // The prompts apply only while the window is showing. If the recalculation action is
        // enabled (it is turned on after group edits or a scan): Yes runs the recalculation on a
        // new thread, with a CpFinisher that may write and then close; Cancel keeps the dialog
        // open; No goes on to the next check. Then, if a gateway CP is dirty and the database is
        // online, Yes starts the write with forceDispose, and that task closes the dialog itself
        // when done.
        if (isShowing() && aRecalcATable.isEnabled()) {
            int response = CssResourcePane.showYesNoCancel(this, "RecalcAdaptTablesConfirm", new Object[0]);
            if (response == JOptionPane.YES_OPTION) {
                new Thread(new RecalcAdaptationTableProcess(new CpFinisher(true))).start();
                return;
            } else if (response == JOptionPane.CANCEL_OPTION) {
                return;
            }
        }
        if (isShowing() && hasDirtyCp() && database != null &&
                database.isOnline()) {
            int response = CssResourcePane.showYesNo(this, "WriteAdaptTablesConfirm", new Object[0]);
            if (response == JOptionPane.YES_OPTION) {
                cmWriteCpFile(true);
                return;
            }
        }
        // Final close. It stops any lookup, then closes the connector on a separate thread, so the
        // close and the wink-stop broadcast run off the event thread.
        Debug.message(this, "Disposing...");
        super.dispose();
        cmStop();
        Debug.message(this, "Disconnecting...");
        new Thread(new DisconnectProcess()).start();
    }
    
    /**
     * True when either known gateway has CP data points that DatabaseUtils reports as dirty.
     */
    protected boolean hasDirtyCp() {
        return (daliGateway != null && DatabaseUtils.hasCpDirty(daliGateway)) ||
                (multisensorGateway != null && DatabaseUtils.hasCpDirty(multisensorGateway));
    }
    
    /**
     * Ignored while a lookup is running, so the gateway and the table are not swapped under the
     * scanning thread.
     */
    public void setDatabase(DatabaseInterface database) {
        if (process == null || !process.isRunning()) {
            this.database = database;
            init();
        }
    }
    
    public void setSubbus(SubbusID sid) {
        if (process == null || !process.isRunning()) {
            subbusId = sid;
            init();
        }
    }
    
    /**
     * Does nothing until both database and subbus are set. It then stops the blinkers of the old
     * table and reads the single-group flag: any value starting with "true" in any case sets it,
     * and a missing property keeps the current value. It locates both gateways and, when a DALI
     * gateway is known, builds a fresh model from the stored CP arrays and installs it with
     * renderers, column widths and a sort header.
     */
    public void init() {
        if (database != null && subbusId != null) {
            // The blinkers of the table that is replaced below are stopped first.
            stopWinking();
            GuiConfigInterface guiConfig = database.getGuiConfig();
            if (guiConfig != null) {
                String prop = guiConfig.getProperty("dali.singleGroup", singleGroup+"");
                singleGroup = prop.toLowerCase().startsWith("true");
            }
            findDaliGateway();
            findMultisensorGateway();
            
            if (daliGateway != null) {
                tableModel = new DeviceTableModel(this);
                tableSorter = new TableSorter(tableModel);
                fillModelFromDb();
                deviceTable.setModel(tableSorter);
                // Each renderer wraps the renderer registered for its class before the call and
                // asks that one for the base colours, so look-and-feel colours still apply.
                deviceTable.setDefaultRenderer(String.class, new BlinkingRenderer(this, deviceTable.getDefaultRenderer(String.class)));
                deviceTable.setDefaultRenderer(Boolean.class, new CheckRenderer(this, deviceTable.getDefaultRenderer(Boolean.class)));
                startEnabled(true);
                setupTitle();
                // Widths are applied after setModel because installing the sorter recreates the
                // table's columns from the new model. Widths set earlier would only reach the
                // placeholder columns.
                setPreferredWidths(deviceTable, "deviceTable");
                tableSorter.setTableHeader(deviceTable.getTableHeader());
            }
        }
    }
    
    /**
     * Takes the first device of the subbus category that has an object with both nviDaliEx and
     * nvoDali. It opens the connector on those two points, collects that object's name and group
     * CPs, and collects the adaptation tables of all the device's objects. If nothing matches, the
     * fields keep their earlier values and only a warning is logged.
     */
    protected void findDaliGateway() {
        final String nviDaliExName = "nviDaliEx";
        final String nvoDaliName = "nvoDali";
        List deviceList = database.getDeviceList(subbusId.getCategory());
        Iterator i = deviceList.iterator();
        while (i.hasNext()) {
            DeviceInterface dev = (DeviceInterface) i.next();
            Iterator o = dev.getObjectList().iterator();
            while (o.hasNext()) {
                ObjectInterface obj = (ObjectInterface) o.next();
                DataPointInterface nviDaliEx = obj.getDataPoint(nviDaliExName);
                DataPointInterface nvoDali = obj.getDataPoint(nvoDaliName);
                if (nviDaliEx != null && nvoDali != null) {
                    Debug.message(this, "DALI gateway found: " + dev);
                    daliGateway = dev;
                    daliConnect(nviDaliEx, nvoDali);
                    findCpArrays(obj);
                    findAdaptationTables(dev);
                    return;
                }
            }
        }
        Debug.message(this, "Warning: DALI gateway not found for subbus: " + subbusId);
    }
    
    /**
     * Takes the first object, on any device of the subbus category, that has a UCPTdeviceID point,
     * and collects every data point of that name from it, in list order, as the multisensor slots.
     * If nothing is found, multisensorGateway is left unchanged.
     */
    protected void findMultisensorGateway() {
        List deviceList = database.getDeviceList(subbusId.getCategory());
        Iterator i = deviceList.iterator();
        while (i.hasNext()) {
            DeviceInterface dev = (DeviceInterface) i.next();
            Iterator o = dev.getObjectList().iterator();
            while (o.hasNext()) {
                ObjectInterface obj = (ObjectInterface) o.next();
                DataPointInterface multiID = obj.getDataPoint(UCPT_MULTI_ID);
                if (multiID != null) {
                    Debug.message(this, "Multisensor gateway found: " + dev);
                    multisensorGateway = dev;
                    // Cleared only on a match, so an earlier slot list survives a failed search
                    // together with the earlier gateway.
                    multiDeviceIDs.clear();
                    Iterator p = obj.getDataPointList().iterator();
                    while (p.hasNext()) {
                        DataPointInterface dp = (DataPointInterface) p.next();
                        if (UCPT_MULTI_ID.equals(dp.getName())) {
                            multiDeviceIDs.add(dp);
                        }
                    }
                    return;
                }
            }
        }
        Debug.message(this, "Warning: Multisensor gateway not found for subbus: " + subbusId);
    }
    
    /**
     * Each call builds a fresh DataServer on the database's command connector. An earlier
     * daliConnector is not closed here.
     */
    protected void daliConnect(DataPointInterface nviDaliEx, DataPointInterface nvoDali) {
        dataServer = new DataServer(database.getCommandConnector());
        daliConnector = new DaliConnectorEx(dataServer, nviDaliEx, nvoDali);
    }
    
    /**
     * Called after a read error. Under the connector monitor, so no other task sends meanwhile, it
     * closes the old DataServer's connector (ignoring any error) and rebinds the same
     * DaliConnectorEx to a new DataServer. Existing references to daliConnector therefore stay
     * valid.
     */
    protected void daliReconnect() {
        if (database != null && daliConnector != null) synchronized (daliConnector) {
            Debug.message(this, "DALI reconnect");
            try { dataServer.getConnector().close(); } catch(Exception e) { }
            dataServer = new DataServer(database.getCommandConnector());
            daliConnector.reconnect(dataServer);
        }
    }
    
    /**
     * Resets both lists and refills them from one gateway object. A point's position in its list
     * becomes the short address it is used for, so the object's data point order matters.
     */
    protected void findCpArrays(ObjectInterface obj) {
        daliNames.clear();
        daliGroups.clear();
        List dpList = obj.getDataPointList();
        Iterator i = dpList.iterator();
        while (i.hasNext()) {
            DataPointInterface dp = (DataPointInterface) i.next();
            if (UCPT_DEVICE_NAME.equals(dp.getName())) {
                daliNames.add(dp);
            } else if (UCPT_DALI_GROUPS.equals(dp.getName())) {
                daliGroups.add(dp);
            }
        }
        if (daliNames.size() == 0)
            Debug.message(this, "Warning: no " + UCPT_DEVICE_NAME + " found.");
        if (daliGroups.size() == 0)
            Debug.message(this, "Warning: no " + UCPT_DALI_GROUPS + " found.");
    }
    
    protected void findAdaptationTables(DeviceInterface dev) {
        laAdaptTables.clear();
        Iterator o = dev.getObjectList().iterator();
        while (o.hasNext()) {
            ObjectInterface obj = (ObjectInterface) o.next();
            DataPointInterface at = obj.getDataPoint(UCPT_ADAPT_TABLE);
            if (at != null)
                laAdaptTables.add(at);
        }
        if (laAdaptTables.size() == 0)
            Debug.message(this, "Warning: no " + UCPT_ADAPT_TABLE + " found.");
    }
    
    /**
     * Appends a row for each stored name. It walks name slots from 0 upward and stops at the first
     * slot whose first byte is zero, the end-of-list mark that LookupProcess and ClearProcess
     * write. Names in slots 0 to 4 followed by a zero-led slot 5 give five rows. The recalculation
     * action is then disabled because the rows match the stored data.
     */
    protected void fillModelFromDb() {
        if (daliNames != null) {
            for (int i=0; i<64; i++) {
                DataPointInterface cp = (DataPointInterface) daliNames.get(i);
                byte[] data = cp.getRawValue();
                if (data[0] == (byte) 0x00)
                    break;
                appendDevice(i);
            }
        }
        aRecalcATable.setEnabled(false);
    }
    
    /**
     * Reads the slot value as an unsigned long from a Neuron byte stream and returns -1 if the
     * read fails. No short address from 0 to 63 equals -1, so an unreadable slot never matches a
     * device.
     */
    protected int decodeSnvtCount(byte[] data) {
        NeuronInputStream nis = new NeuronInputStream(data);
        try {
            Number num = (Number) nis.readUnsignedLong();
            return num.intValue();
        } catch (IOException e) {
            return -1;
        }
    }
    
    /**
     * Inverse of decodeSnvtCount; it encodes a multisensor's short address for storing in a slot.
     * If the write fails it returns the bytes parsed from the hex text FFFF.
     */
    protected byte[] encodeSnvtCount(int val) {
        NeuronOutputStream nos = new NeuronOutputStream();
        try {
            nos.writeUnsignedLong(new Integer(val));
            return nos.toByteArray();
        } catch (IOException e) {
            return NumberUtils.parseHexBytes("FFFF");
        }
    }
    
    /**
     * Fills the title pattern with the line number for a DALI subbus, with the subbus text for any
     * other subbus, and with ? before a subbus is set.
     */
    public void setupTitle() {
        String line = "?";
        if (subbusId != null) {
            if (subbusId.isDali()) {
                line = subbusId.getLine()+"";
            } else {
                line = subbusId.toString();
            }
        }
        MessageFormat msg = new MessageFormat(rsc.getString("title"));
        setTitle(msg.format(new String[] {line}));
    }
    
    /**
     * Reads a comma-separated list from the resource named prefix-widths and applies it column by
     * column. Once the list runs out the last width repeats, and 20 is used before any token. With
     * four columns, "40,60" gives 40, 60, 60, 60. The previous width is passed to
     * NumberUtils.parseInt as its fallback for each token.
     */
    public void setPreferredWidths(JTable parent, String specPrefix) {
        TableColumnModel model = parent.getColumnModel();
        int count = model.getColumnCount();
        String widths = rsc.getString(specPrefix+"-widths");
        StringTokenizer lex = new StringTokenizer(widths, ",");
        int lastWidth = 20;
        for (int i=0; i<count; i++) {
            TableColumn column = model.getColumn(i);
            if (lex.hasMoreTokens())
                lastWidth = NumberUtils.parseInt(lex.nextToken(), lastWidth);
            column.setPreferredWidth(lastWidth);
        }
    }
    
    /**
     * First looks up errmsg-0x plus the hex of the whole reply. If that gives no text and the
     * reply has a second byte, it looks up errmsg-0x plus the first byte plus __ and appends a
     * name for the second byte. For first byte 0x11 that name is a percentage, so 0x11 0x32 reads
     * "progress 50 %"; otherwise it is the SMI code name. A null reply gives null.
     */
    public String explainErrorCode(byte[] response) {
        String msg = null;
        if (response != null) {
            String key = NumberUtils.byteArrayToHexString(response);
            msg = rsc.getString("errmsg-0x"+key);
            if ((msg == null || msg.length() == 0) && response.length > 1) {
                msg = rsc.getString("errmsg-0x"+NumberUtils.byteToHexString(response[0])+"__");
                
                String codeName = "?";
                if (response[0] == 0x11)
                    codeName = "progress "+NumberUtils.unsignedByteToInt(response[1])+" %";
                else
                    codeName = SmiExceptionParser.getCodeName(NumberUtils.unsignedByteToInt(response[1]));
                
                if (msg == null || msg.length() == 0)
                    msg = codeName;
                else
                    msg = msg + ": " + codeName;
            }
        }
        return msg;
    }
    
    /**
     * Appends an explanation to a connector error text. If the text contains '>', up to four hex
     * digits after the first 0x following the last '>' are parsed as reply bytes and explained by
     * explainErrorCode; "> 0x1A2B3C" yields bytes 1A 2B. Without '>', a Timeout text whose 0x
     * value starts with CT_NULL gets the errmsg-0xFF__ text added. Any other text comes back
     * unchanged.
     */
    public String explainErrorMessage(String msg) {
        String result = msg;
        if (msg != null) {
            int ridx = msg.lastIndexOf('>');
            if (ridx >= 0) {
                String resp = msg.substring(ridx);
                int hidx = resp.indexOf("0x");
                if (hidx >= 0) {
                    resp = resp.substring(hidx + 2);
                    if (resp.length() > 4)
                        resp = resp.substring(0,4);
                    byte[] data = NumberUtils.parseHexBytes(resp);
                    String expl = explainErrorCode(data);
                    if (expl != null)
                        result = result + "\n" + expl;
                }
            } else if (msg.indexOf("Timeout") >= 0) {
                int hidx = msg.indexOf("0x");
                if (hidx >= 0) {
                    String resp = msg.substring(hidx + 2);
                    byte[] data = NumberUtils.parseHexBytes(resp);
                    if (data != null && data.length > 0 && data[0] == DaliConnectorEx.CT_NULL) {
                        result = result + "\n" + rsc.getString("errmsg-0xFF__");
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Always sets the wait cursor. With showBlock, it also centres the blocking dialog over this
     * one and shows it without waiting, which makes windowClosing ignore close requests until
     * setDefaultCursor.
     */
    public void setWaitCursor(boolean showBlock) {
        setCursor(java.awt.Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        if (showBlock) {
            blockHead.centerBounds(this);
            blockHead.showAsync();
        }
    }
    
    public void setWaitCursor() {
        setWaitCursor(true);
    }
    
    /**
     * Counterpart of both setWaitCursor forms. It disposes the blocking dialog even when only the
     * cursor was set, so one call ends either form.
     */
    public void setDefaultCursor() {
        blockHead.dispose();
        setCursor(Cursor.getDefaultCursor());
    }
    
    public void log(String msg) {
        Debug.message(msg);
    }
    
    /**
     * Logs a multi-line text one line at a time, each line prefixed with quote. Empty lines are
     * dropped, because the tokenizer skips runs of CR and LF.
     */
    public void log(String quote, String msg) {
        StringTokenizer lex = new StringTokenizer(msg, "\r\n");
        while (lex.hasMoreTokens())
            log(quote + lex.nextToken());
    }
    
    /**
     * Builds the row for short address n with type and status still unknown; later queries fill
     * them in. The name is the formatted name CP when one exists for n and a DataServer is open,
     * otherwise "Dev #n". The group mask comes from group CP n.
     */
    protected DaliDevice appendDevice(int shortAddr) {
        DaliAddress addr = DaliAddress.createShort(shortAddr);
        DaliDeviceType type = null;
        DaliStatus status = null;
        String name = "Dev #"+shortAddr;
        if (daliNames != null && daliNames.size() > shortAddr && dataServer != null) {
            DataPointInterface cp = (DataPointInterface) daliNames.get(shortAddr);
            name = dataServer.format(cp, cp.getRawValue());
        }
        DaliDevice dali = new DaliDevice(addr, type, name, status);
        if (daliGroups != null && daliGroups.size() > shortAddr) {
            DataPointInterface cp = (DataPointInterface) daliGroups.get(shortAddr);
            dali.setGroupMask(cp.getRawValue());
        }
        if (tableModel != null)
            tableModel.addDaliDevice(dali);
        return dali;
    }
    
    /**
     * Stops winking first, so no blinker keeps updating a row index that is about to disappear.
     */
    protected void clearDevices() {
        stopWinking();
        if (tableModel != null)
            tableModel.clearDaliDevices();
    }
    
    /**
     * Handles one group in three passes and returns true only if the table bytes changed. The
     * first pass finds the highest physical minimum level among member rows, counting 0 or 255 as
     * 126; if the group has no members the result stays 0 and the method returns false. The second
     * pass rewrites the group's 21-entry table when its first entry or its last entry (0xfe)
     * differs. The third sends that level as the minimum level to each member whose cached level
     * differs.
     */
    public boolean updateAdaptationTable(int groupNr) {
        boolean change = false;
        int max_physicalMinLevel = 0; // highest physical min level of the group's devices
        for (int row=0; row<tableModel.getRowCount(); row++) {
            DaliDevice dev = ((DaliDevice) tableModel.daliDevices.get(row));
            BitSet grp = dev.getGroups();
            if (grp.get(groupNr)) {
                int minLevel = NumberUtils.unsignedByteToInt(dev.getPhysicalMinLevel());
                if (minLevel == 0 || minLevel > 254)
                    minLevel = 126;
                if (max_physicalMinLevel < minLevel)
                    max_physicalMinLevel = minLevel;
            }
        }
        if (max_physicalMinLevel == 0)
            return false;
        
        if (groupNr < laAdaptTables.size()) {
            DataPointInterface adTable = (DataPointInterface) laAdaptTables.get(groupNr);
            byte[] data = adTable.getRawValue();
                if (NumberUtils.unsignedByteToInt(data[0]) != max_physicalMinLevel ||
                    NumberUtils.unsignedByteToInt(data[20]) != 0xfe) {
                    // Fixed-point ramp with 8 fraction bits. For a highest level of 126, delta is
                    // (254-126)*256/20 = 1638 and buf starts at 32256, so entry 1 is 33894>>8 =
                    // 132 and entry 19 is 63378>>8 = 247. Entry 20 is set to 254 directly, because
                    // twenty steps of 1638 would only reach 253.
                    int delta = 0xfe-max_physicalMinLevel;
                    delta <<= 8;
                    delta /= 20;
                    int buf = max_physicalMinLevel << 8;
                    data[0] = NumberUtils.intToUnsignedByte(buf >> 8);
                    for (int i=1; i<20; i++) {
                        buf += delta;
                        data[i] = NumberUtils.intToUnsignedByte(buf >> 8);
                    }
                    data[20] = NumberUtils.intToUnsignedByte(0xfe);
                    adTable.setRawValue(data);
                    Debug.message(this, "#"+groupNr+" adTable:" +NumberUtils.byteArrayToHexString(data));
                    change = true;                       
                }
        }
        
        // A failed send is logged and that device keeps its cached level, so a later run tries it
        // again; the remaining members are still updated.
        for (int row=0; row<tableModel.getRowCount(); row++) {
            DaliDevice dev = ((DaliDevice) tableModel.daliDevices.get(row));
            BitSet grp = dev.getGroups();
            if (grp.get(groupNr)) {
                int minLevel = NumberUtils.unsignedByteToInt(dev.getMinLevel());
                if (minLevel != max_physicalMinLevel) {
                    try {
                        Debug.message(this, "#"+row+" new minLevel = " + max_physicalMinLevel);
                        byte newLevel = NumberUtils.intToUnsignedByte(max_physicalMinLevel);
                        daliConnector.daliDevMinLevelSet(dev.getAddress(), newLevel);
                        dev.setMinLevel(newLevel);
                    } catch (IOException ioe) {
                        Debug.error(ioe);
                    }
                }
            }
        }
        
        return change;
    }
    
    /* Command handling */
    
    public void cmStart() {
        // Sets the wait cursor even when a lookup is already running; LookupProcess restores the
        // normal cursor when it ends.
        startEnabled(false);
        if (process == null || !process.isRunning()) {
            process = new LookupProcess(this);
            process.start();
        }
    }
    
    /**
     * Same as cmStart, except that the lookup runs the gateway's recover operation instead of a
     * fresh scan.
     */
    public void cmRecover() {
        startEnabled(false);
        if (process == null || !process.isRunning()) {
            process = new LookupProcess(this, true);
            process.start();
        }
    }
    
    /**
     * halt makes LookupProcess's device loop stop before the next device, and interrupt cuts short
     * a sleep in progress. The cursor is reset at once, even though the thread may still be
     * finishing.
     */
    public void cmStop() {
        if (process != null && process.isRunning()) {
            process.halt();
            process.interrupt();
        }
        startEnabled(true);
    }
    
    /**
     * Wink, status, recalculation, deletion, replacement and clearing each start their task on a
     * new thread and return at once. Each task checks that the gateway is online and that no
     * gateway operation is pending.
     */
    public void cmWink() {
        new Thread(new WinkProcess()).start();
    }
    
    public void cmGetStatus() {
        new Thread(new GetStatusProcess()).start();
    }
    
    public void cmRecalcAdaptTable() {
        new Thread(new RecalcAdaptationTableProcess()).start();
    }
    
    /**
     * Chains the writes: when the multisensor CP is dirty, its task becomes nextTask of the DALI
     * task. The DALI gateway is therefore written first and the multisensor gateway second, on one
     * thread, and only the last task in the chain acts on forceDispose.
     */
    public void cmWriteCpFile(boolean forceDispose) {
        Runnable task = null;
        if (multisensorGateway != null && DatabaseUtils.hasCpDirty(multisensorGateway))
            task = new WriteCpFileProcess(multisensorGateway, forceDispose);
        if (daliGateway != null && DatabaseUtils.hasCpDirty(daliGateway))
            task = new WriteCpFileProcess(daliGateway, task, forceDispose);
        new Thread(task).start();
    }
    
    public void cmDevDel() {
        new Thread(new DevDelProcess()).start();
    }
    
    public void cmDevReplace() {
        new Thread(new DevReplaceProcess()).start();
    }
    
    public void cmClear() {
        new Thread(new ClearProcess()).start();
    }
    
    /* Transmitter methods */
    
    /* Checks if the gateway is reachable and shows an error if not. */
    public boolean daliIsOnline() {
        // On failure it also clears the wait cursor and the blocking dialog, so callers can simply
        // skip their work. No message is shown while the dialog is hidden, for example during
        // disposal.
        boolean check = daliGateway != null && database != null && database.isOnline();
        if (!check) {
            setDefaultCursor();
            if (isShowing())
            if (daliGateway == null)
                CssResourcePane.showError(this, "DaliGatewayNotFound", new Object[0]);
            else
                CssResourcePane.showError(this, "OfflineMessage", new Object[0]);
        }
        return check;
    }
    
    /**
     * Reads the gateway's pending reply under the connector monitor, showing only a wait cursor. A
     * read failure triggers daliReconnect and is rethrown. If the reply's first byte is 0x11, the
     * user sees its hex and is asked whether to start anyway; No makes this return true, which
     * every caller here treats as "do not proceed".
     */
    public boolean daliOperationRunning() throws IOException {
        boolean check = false;
        byte[] data = null;
        setWaitCursor(false);
        try {
            synchronized (daliConnector) {
                data = daliConnector.readResponse();
            }
        } catch (IOException ioe) {
            daliReconnect();
            throw ioe;
        } finally {
            setDefaultCursor();
        }

        if (data != null && data.length > 0 &&
            data[0] == 0x11) {
            Object[] param = new Object[1];
            param[0] = "0x" + NumberUtils.byteArrayToHexString(data);

            int response = CssResourcePane.showYesNo(this, "OperationStartConfirm", param);
            if (response == JOptionPane.NO_OPTION)
                check = true;
        }
        return check;
    }
    
    /* Main class stuff */
    
    protected void startEnabled(boolean enable) {
        // Only switches the dialog's cursor; no component is enabled or disabled.
        if (enable) {
            this.setCursor(Cursor.getDefaultCursor());
        } else {
            this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
    }
    
    /**
     * Halts every running blinker and empties every blinker slot. If at least one was running and
     * the gateway is online, one broadcast STOPALL is sent rather than one stop per device.
     */
    public void stopWinking() {
        boolean sendBroadcast = false;
        if (tableModel != null)
        for (int i=0; i < tableModel.blinkers.size(); i++) {
            WinkBlinker blinker = tableModel.getBlinker(i);
            if (blinker != null && blinker.isRunning()) {
                blinker.halt();
                sendBroadcast = true;
            }
            tableModel.setBlinker(i, null);
        }
        if (sendBroadcast && daliIsOnline())
        try {
            daliConnector.daliDevWink(DaliAddress.BROADCAST, DaliWinkType.STOPALL);
        } catch(IOException ioe) {
            Debug.error(ioe);
        }
    }
    
    /**
     * The recalculation action starts disabled. SetGroupProcess and LookupProcess enable it after
     * group data changes, fillModelFromDb and the recalculation disable it again, and dispose
     * reads it to decide whether to offer recalculation.
     */
    private void initActions() {
        aDaliClear = new ActionDaliClear(this);
        aDaliRemove = new ActionDaliRemove(this);
        aDaliReplace = new ActionDaliReplace(this);
        aDaliRecover = new ActionDaliRecover(this);
        aDaliScan = new ActionDaliScan(this);
        aDaliWink = new ActionDaliWink(this);
        aDaliGetStatus = new ActionDaliGetStatus(this);
        
        aRecalcATable = new ActionRecalcAdaptationTable(this);
        aRecalcATable.setEnabled(false);
        
        toolBar.add(aDaliClear);
        toolBar.add(aDaliRecover);
        toolBar.add(aDaliScan);
        toolBar.addSeparator();
        toolBar.add(aDaliWink);
        toolBar.add(aDaliGetStatus);
        toolBar.add(aDaliReplace);
        toolBar.add(aDaliRemove);
        toolBar.addSeparator();
        toolBar.add(aRecalcATable);
        toolBar.addSeparator();
        toolBar.add(commandBar);
    }
    
    private void setupButton(JButton button, CssResourceAction action) {
        button.setAction(action);
        button.setText(null);
    }
    
    /* Command handling */
    
    class Progress implements PropertyChangeListener {
        /**
         * Feeds property change events into a ProgressMonitor that runs from 0 to 100. Any event
         * whose new value is a Number sets the progress, whatever the property name, and owners
         * must close monitor when they are done.
         */
        public ProgressMonitor monitor;
        
        public Progress(Component parent, String message, String note) {
            monitor = new ProgressMonitor(parent, message, note, 0, 100);
        }

        public void propertyChange(PropertyChangeEvent evt) {
            Object value = evt.getNewValue();
            if (value instanceof Number)
                monitor.setProgress(((Number) value).intValue());
        }
    }
    
    /* Popups */
    
    class DpPopupListener extends PopupAdapter {
        /**
         * Right-click menu for the device table, built from the same action objects the toolbar
         * uses.
         */
        public DpPopupListener(JTable table) {
            super(table);
                        
            popup.add(makeItem(aDaliWink));
            popup.add(makeItem(aDaliGetStatus));
            popup.add(makeItem(aDaliReplace));
            popup.add(makeItem(aDaliRemove));
        }
    }
    
    /* Components */
    
    class CommandProcess implements Runnable {
        /**
         * Switches the chosen address either to its maximum level or off, depending on which
         * button fired. No selection means a null address, and nothing is sent. The bus call runs
         * under the connector monitor, so it waits for any task holding it.
         */
        DaliAddress address;
        Object source;
        
        public CommandProcess(DaliAddress address, Object source) {
            this.address = address;
            this.source = source;
        }
        
        public void run() {
            if (address != null && daliConnector != null && daliIsOnline()) {
                setWaitCursor(false);
                try {
                    synchronized (daliConnector) {
                        if (source == btOn)
                            daliConnector.arcRecallMaxLevel(address);
                        else if (source == btOff)
                            daliConnector.arcOff(address);
                    }
                } catch (IOException ioe) {
                    CssResourcePane.showError(
                    DaliLookupDialog.this,
                    "IOException",
                    new Object[] { ioe.getMessage() });
                }
                setDefaultCursor();
            }
        }
    }
    
    /**
     * Runs on the event thread and only maps the combo box index to its DaliAddress; the bus call
     * is handed to a new thread.
     */
    class CommandAction implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            int sel = cbAddress.getSelectedIndex();
            DaliAddress address = null;
            if (sel >= 0)
                address = (DaliAddress) dtAddress.get(sel);
            new Thread(new CommandProcess(address, e.getSource())).start();
        }
    }
    
    /**
     * Clearing is confirmed first, because ClearProcess resets the whole line together with the
     * stored names and groups.
     */
    public static class ActionDaliClear extends CssResourceAction {
        private final DaliLookupDialog dialog;
        
        public ActionDaliClear(DaliLookupDialog dialog) {
            this.dialog = dialog;
        }
        
        public void actionPerformed(ActionEvent e) {
            int response = CssResourcePane.showYesNo(dialog, "ClearStartConfirm", new Object[0]);
            if (response == JOptionPane.YES_OPTION)
                dialog.cmClear();
        }
    }
    
    /**
     * Removal is confirmed once for the whole selection before DevDelProcess runs; replace,
     * recover, scan, wink, status and recalculation start without a prompt.
     */
    public static class ActionDaliRemove extends CssResourceAction {
        private final DaliLookupDialog dialog;
        
        public ActionDaliRemove(DaliLookupDialog dialog) {
            this.dialog = dialog;
        }
        
        public void actionPerformed(ActionEvent e) {
            int response = CssResourcePane.showYesNo(dialog, "RemoveDaliDeviceConfirm", new Object[0]);
            if (response == JOptionPane.YES_OPTION)
                dialog.cmDevDel();
        }
    }
    
    public static class ActionDaliReplace extends CssResourceAction {
        private final DaliLookupDialog dialog;
        
        public ActionDaliReplace(DaliLookupDialog dialog) {
            this.dialog = dialog;
        }
        
        public void actionPerformed(ActionEvent evt) {
            dialog.cmDevReplace();
        }
    }
    
    /**
     * Recover and scan both go through LookupProcess; they differ only in the recover flag.
     */
    public static class ActionDaliRecover extends CssResourceAction {
        private final DaliLookupDialog dialog;
        
        public ActionDaliRecover(DaliLookupDialog dialog) {
            this.dialog = dialog;
        }
        
        public void actionPerformed(ActionEvent evt) {
            dialog.cmRecover();
        }
    }
    
    public static class ActionDaliScan extends CssResourceAction {
        private final DaliLookupDialog dialog;
        
        public ActionDaliScan(DaliLookupDialog dialog) {
            this.dialog = dialog;
        }
        
        public void actionPerformed(ActionEvent e) {
            dialog.cmStart();
        }
    }
    
    public static class ActionDaliWink extends CssResourceAction {
        private final DaliLookupDialog dialog;
        
        public ActionDaliWink(DaliLookupDialog dialog) {
            this.dialog = dialog;
        }
        
        public void actionPerformed(ActionEvent e) {
            dialog.cmWink();
        }
    }
    
    public static class ActionDaliGetStatus extends CssResourceAction {
        private final DaliLookupDialog dialog;
        
        public ActionDaliGetStatus(DaliLookupDialog dialog) {
            this.dialog = dialog;
        }
        
        public void actionPerformed(ActionEvent e) {
            dialog.cmGetStatus();
        }
    }
    
    public static class ActionRecalcAdaptationTable extends CssResourceAction {
        private final DaliLookupDialog dialog;
        
        public ActionRecalcAdaptationTable(DaliLookupDialog dialog) {
            this.dialog = dialog;
        }
        
        public void actionPerformed(ActionEvent e) {
            dialog.cmRecalcAdaptTable();
        }
    }
    
    /* Tasks */
    
    class DisconnectProcess implements Runnable {
        /**
         * Stops the blinkers while the connector is still open, so the STOPALL broadcast can go
         * out. It then closes the connector and drops it under its monitor; if the close fails,
         * the error is logged and the field keeps the connector.
         */
        public void run() {
            stopWinking();
            if (daliConnector != null) synchronized (daliConnector) {
                try {
                    daliConnector.close();
                    daliConnector = null;
                } catch (IOException ioe) {
                    Debug.error(ioe);
                }
            }
            Debug.message(this, "disconnected");
        }
    }
    
    /**
     * Writes one device's CP file through the database's command connector, with a ProgressMonitor
     * fed by DataServer's property events. It then runs nextTask on the same thread whether or not
     * the write succeeded. The last task of a chain closes the dialog when forceDispose is set.
     */
    class WriteCpFileProcess implements Runnable {
        DeviceInterface deviceToWrite;
        Runnable nextTask;
        boolean forceDispose;
        
        public WriteCpFileProcess(DeviceInterface dev, Runnable nextTask, boolean forceDispose) {
            deviceToWrite = dev;
            this.nextTask = nextTask;
            this.forceDispose = forceDispose;
        }
        
        public WriteCpFileProcess(DeviceInterface dev, Runnable nextTask) {
            this(dev, nextTask, false);
        }
        
        public WriteCpFileProcess(DeviceInterface dev) {
            this(dev, (Runnable) null);
        }
        
        public WriteCpFileProcess(DeviceInterface dev, boolean forceDispose) {
            this(dev, null, forceDispose);
        }

        public void run() {
            Progress progress = new Progress(DaliLookupDialog.this,
                rsc.getString("writeCpFile-text"),
                rsc.getString("writeCpFile-note"));
            try {
                if (daliIsOnline()) {
                    setWaitCursor();
                    CommandConnectorInterface connector = database.getCommandConnector();
                    if (connector != null) {
                        try {
                            // The connector is connected here and closed in the finally block, so
                            // each write task opens and releases its own session even when
                            // writeCpFile throws.
                            connector.connect();
                            DataServer dsrv = new DataServer(connector);
                            dsrv.addPropertyChangeListener(progress);
                            dsrv.writeCpFile(deviceToWrite, true);
                            if (database instanceof EditListener)
                                ((EditListener)database).editPerformed(null);
                        } finally {
                            setDefaultCursor();
                            progress.monitor.close();
                            connector.close();
                        }
                    }
                }
            } catch(IOException ioe) {
                setDefaultCursor();
                CssResourcePane.showError(DaliLookupDialog.this, "IOException",
                    new Object[] { StringUtils.replace(ioe.getMessage(), "\r\n", "<BR>") });
                progress.monitor.close();
            }
            if (nextTask != null)
                nextTask.run();
            else {
                setDefaultCursor();
                if (forceDispose) {
                    // Calls JDialog.dispose directly, skipping the prompts of the overridden
                    // dispose, because the user has already confirmed the write. The stop and the
                    // disconnect then repeat the rest of that method's shutdown.
                    DaliLookupDialog.super.dispose();
                    cmStop();
                    new Thread(new DisconnectProcess()).start();
                }
            }
        }
    }
    
    /**
     * Runs after a recalculation to offer writing the changed CPs. With forceDispose, a confirmed
     * write also closes the dialog.
     */
    class CpFinisher implements Runnable {
        boolean forceDispose;
        
        public CpFinisher(boolean forceDispose) {
            this.forceDispose = forceDispose;
        }
        
        public CpFinisher() { this(false); }

        public void run() {
            if (hasDirtyCp() && database != null && database.isOnline()) {
                int response = CssResourcePane.showYesNo(DaliLookupDialog.this, "WriteAdaptTablesConfirm", new Object[0]);
                if (response == JOptionPane.YES_OPTION)
                    cmWriteCpFile(forceDispose);
            }
        }
    }
    
    /**
     * First fills in missing physical minimum levels, then rebuilds the adaptation tables of
     * groups 0 to 15 and disables its action. With no adaptation tables it logs and returns before
     * anything else, finisher included. Otherwise the finisher runs last, even after a cancel or
     * an error.
     */
    class RecalcAdaptationTableProcess implements Runnable {
        Runnable finisher = null;
        
        public RecalcAdaptationTableProcess(Runnable finisher) {
            this.finisher = finisher;
        }
        
        public RecalcAdaptationTableProcess() { this(null); }
        
        public void run() {
            if (laAdaptTables.size() == 0) {
                Debug.message(this, "No adaptation tables.");
                return;
            }
            
            Progress progress = new Progress(DaliLookupDialog.this,
                rsc.getString("writeCpFile-text"),
                rsc.getString("writeCpFile-note"));
            
            boolean canceled = false;
            try {
                if (daliIsOnline() && !daliOperationRunning()) {
                    setWaitCursor();
                    for (int row=0; row<tableModel.getRowCount() && !canceled; row++) {
                        DaliDevice dev = ((DaliDevice) tableModel.daliDevices.get(row));
                        try {
                            // The test is on a signed byte, so levels from 128 to 255 read as
                            // negative and are fetched from the device on every run.
                            if (dev.getPhysicalMinLevel() < 0)
                                dev.setPhysicalMinLevel(daliConnector.daliDevPhysicalMinLevelGet(dev.getAddress()));
                            Debug.message(this, "#"+row+" phyMinLev = " + NumberUtils.unsignedByteToInt(dev.getPhysicalMinLevel()));
                        } catch(IOException ioe) {
                            Debug.error(ioe);
                            setDefaultCursor();
                            int response = CssResourcePane.showYesNo(DaliLookupDialog.this, "MinLevelIOExceptionConfirm",
                                new Object[] { "#"+row+" "+dev.getName(), ioe.getMessage() });
                            setWaitCursor();
                            // No ends the device loop; the group tables are then left as they
                            // were.
                            canceled = (response == JOptionPane.NO_OPTION);
                        }
                    }
                    if (!canceled) {
                        boolean change = false;
                        for (int g=0; g<16; g++)
                            change |= updateAdaptationTable(g);
                        aRecalcATable.setEnabled(false);
                    }
                }
                setDefaultCursor();
            } catch(IOException ioe) {
                setDefaultCursor();
                CssResourcePane.showError(DaliLookupDialog.this, "IOException",
                    new Object[] { StringUtils.replace(ioe.getMessage(), "\r\n", "<BR>") });
                progress.monitor.close();
            }
            if (finisher != null)
                finisher.run();
        }
    }

    /**
     * Sends one device's group column change, already applied in memory by setValueAt, to the bus
     * and the CPs. Multisensors record assignments in the multisensor slots; other devices have
     * their group mask sent and stored. Without a connector only the CP is updated. A bus error
     * restores the mask from the stored CP and refreshes the row, which undoes the tick.
     */
    class SetGroupProcess implements Runnable {
        DaliDevice dali;
        
        public SetGroupProcess(DaliDevice dali) {
            this.dali = dali;
        }
        
        public void run() {
            try {
                byte[] mask = null;
                // The mask is copied under the BitSet's lock, the same lock setValueAt holds while
                // changing it, so a half-applied single-group change is never read.
                synchronized (dali.getGroups()) {
                    mask = dali.getGroupMask();
                }
                int index = dali.getShortAddress();

                if (daliConnector != null) {
                    if (daliIsOnline() && !daliOperationRunning()) {
                        setWaitCursor();
                        // The type is fetched once when unknown, because it decides between the
                        // multisensor slots and the group mask.
                        if (dali.getType() == null) {
                            Debug.message(this, "Requesting type of #" + dali.getAddress());
                            dali.setType(DaliDeviceType.get(daliConnector.daliDevTypeGet(dali.getAddress())));
                        }
                        if (dali.getType() == DaliDeviceType.MULTISENSOR) {
                            byte[] bufAddress = encodeSnvtCount(dali.getShortAddress());
                            synchronized (dali.getGroups()) {
                                // Every set bit that has a slot gets this device's address written
                                // there, which takes the slot from whichever device held it.
                                for (int bit = dali.getGroups().nextSetBit(0); bit >= 0 && bit < multiDeviceIDs.size(); bit = dali.getGroups().nextSetBit(bit+1)) {
                                    DataPointInterface cp = (DataPointInterface) multiDeviceIDs.get(bit);
                                    cp.setRawValue(bufAddress);
                                }
                                // A clear bit releases its slot only if the slot still holds this
                                // device's address; the slot is then reset to the template CP
                                // file's default.
                                for (int bit = dali.getGroups().nextClearBit(0); bit >= 0 && bit < multiDeviceIDs.size(); bit = dali.getGroups().nextClearBit(bit+1)) {
                                    DataPointInterface cp = (DataPointInterface) multiDeviceIDs.get(bit);
                                    int address = decodeSnvtCount(cp.getRawValue());
                                    if (address == dali.getShortAddress()) {
                                        CpFileInterface cpDefaults = multisensorGateway.getTemplateCpFile();
                                        cp.setRawValue(cpDefaults.getRawData(cp));
                                    }
                                }
                            }
                            // All rows are refreshed, because a taken slot changes the tick shown
                            // in another multisensor's row.
                            tableModel.fireTableRowsUpdated(0, tableModel.getRowCount());
                        } else {
                            daliConnector.daliDevGroupSet(dali.getAddress(), mask);
                            if (daliGroups != null && daliGroups.size() > index) {
                                DataPointInterface cp = (DataPointInterface) daliGroups.get(index);
                                cp.setRawValue(mask);
                            }
                            // Group membership changed, so the adaptation tables may need
                            // recomputing; enabling the action also makes dispose offer it.
                            aRecalcATable.setEnabled(true);
                        }
                    }
                } else {
                    if (daliGroups != null && daliGroups.size() > index) {
                        DataPointInterface cp = (DataPointInterface) daliGroups.get(index);
                        cp.setRawValue(mask);
                    }
                }
                setDefaultCursor();
            } catch (IOException ioe) {
                setDefaultCursor();
                CssResourcePane.showError(
                DaliLookupDialog.this,
                "IOException",
                new Object[] { ioe.getMessage() });
                // The short address doubles as the row index here. appendDevice adds rows with
                // addresses counted up from 0, so the two match.
                int index = dali.getShortAddress();
                if (daliGroups != null && daliGroups.size() > index) {
                    DataPointInterface cp = (DataPointInterface) daliGroups.get(index);
                    byte[] mask = cp.getRawValue();
                    synchronized (dali.getGroups()) {
                        dali.setGroupMask(mask);
                    }
                    tableModel.fireTableRowsUpdated(index, index);
                }
            }
        }
    }
    
    /**
     * Replaces exactly one selected device through the gateway. Any other selection count is
     * reported as a replace problem showing the count. The view row is mapped through the sorter
     * to the model row first.
     */
    class DevReplaceProcess implements Runnable {
        public void run() {
            int[] sel = deviceTable.getSelectedRows();
            if (sel != null && tableModel != null && daliConnector != null)
            try {
                if (daliIsOnline() && !daliOperationRunning()) {
                    setWaitCursor();
                    if (sel.length == 1) {
                        int index = tableSorter.modelIndex(sel[0]);
                        DaliDevice dali = (DaliDevice) tableModel.daliDevices.get(index);
                        try {
                            daliConnector.daliDevReplace(dali.getAddress());
                        } catch (IOException ioe) {
                            Debug.error(ioe);
                            setDefaultCursor();
                            CssResourcePane.showError(DaliLookupDialog.this, "ReplaceDaliDeviceProblem",
                                new Object[] { explainErrorMessage(ioe.getMessage()) });
                        }
                    } else {
                        setDefaultCursor();
                        CssResourcePane.showError(DaliLookupDialog.this, "ReplaceDaliDeviceProblem",
                            new Object[] { "Selected: " + sel.length });
                    }
                }
                setDefaultCursor();
            } catch (IOException ioe) {
                setDefaultCursor();
                CssResourcePane.showError(
                DaliLookupDialog.this,
                "IOException",
                new Object[] { ioe.getMessage() });
            }
        }
    }
    
    /**
     * View rows are converted to model rows before the first bus call. For each device the gateway
     * is told to delete it. Its name and group CPs, and any multisensor slots holding its address,
     * are then reset to template defaults, and its status is cleared. A failure on one device is
     * logged and the loop moves on.
     */
    class DevDelProcess implements Runnable {
        public void run() {
            int[] sel = deviceTable.getSelectedRows();
            if (sel != null && tableModel != null && daliConnector != null) {
                int[] selModel = new int[sel.length];
                for (int i=0; i<sel.length; i++)
                    selModel[i] = tableSorter.modelIndex(sel[i]);
                try {
                    if (daliIsOnline() && !daliOperationRunning()) {
                        setWaitCursor();
                        for (int i=0; i<selModel.length; i++) {
                            int index = selModel[i];
                            DaliDevice dali = (DaliDevice) tableModel.daliDevices.get(index);
                            try {
                                daliConnector.daliDevDel(dali.getAddress());
                                CpFileInterface defaultCpf = daliGateway.getTemplateCpFile();
                                if (daliNames != null && daliNames.size() > index) {
                                    DataPointInterface cp = (DataPointInterface) daliNames.get(index);
                                    byte[] data = (byte[]) defaultCpf.getRawData(cp);
                                    // A default name with a zero first byte would mark the end of
                                    // the name list and hide every later row on the next
                                    // fillModelFromDb, so it is replaced with ?.
                                    if (data[0] == (byte) 0x00)
                                        data[0] = (byte) '?';
                                    cp.setRawValue(data);
                                    dali.setName(dataServer.format(cp, data));
                                }
                                if (daliGroups != null && daliGroups.size() > index) {
                                    DataPointInterface cp = (DataPointInterface) daliGroups.get(index);
                                    byte[] data = (byte[]) defaultCpf.getRawData(cp);
                                    cp.setRawValue(data);
                                    dali.setGroupMask(data);
                                }
                                if (multisensorGateway != null) {
                                    CpFileInterface defaultIds = multisensorGateway.getTemplateCpFile();
                                    int address = dali.getShortAddress();
                                    Iterator m = multiDeviceIDs.iterator();
                                    while (m.hasNext()) {
                                        DataPointInterface cp = (DataPointInterface) m.next();
                                        int ref = decodeSnvtCount(cp.getRawValue());
                                        if (ref == address)
                                            cp.setRawValue((byte[]) defaultIds.getRawData(cp));
                                    }
                                }
                                dali.setStatus(null);
                            } catch (IOException ioe) {
                                Debug.error(ioe);
                            }
                            tableModel.fireTableRowsUpdated(index, index);
                        }
                    }
                    setDefaultCursor();
                } catch (IOException ioe) {
                    setDefaultCursor();
                    CssResourcePane.showError(DaliLookupDialog.this, "IOException",
                        new Object[] { ioe.getMessage() });
                }
            }
        }
    }
    
    /**
     * Type and status are cleared and the row refreshed before the queries, so old values do not
     * show while the bus is asked. A multisensor type makes the status byte a
     * DaliStatusMultisensor; any other type, unknown included, makes it a DaliStatusBallast. A
     * failed status query stores DaliStatusError. lastException keeps the later of the two
     * failures.
     */
    class GetStatusProcess implements Runnable {
        public void run() {
            int[] sel = deviceTable.getSelectedRows();
            if (sel != null && tableModel != null && daliConnector != null) {
                int[] selModel = new int[sel.length];
                for (int i=0; i<sel.length; i++)
                    selModel[i] = tableSorter.modelIndex(sel[i]);
                try {
                    if (daliIsOnline() && !daliOperationRunning()) {
                        setWaitCursor();
                        for (int i=0; i<selModel.length; i++) {
                            int row = selModel[i];
                            DaliDevice dev = (DaliDevice) tableModel.daliDevices.get(row);
                            IOException lastException = null;
                            dev.setType(null);
                            dev.setStatus(null);
                            tableModel.fireTableRowsUpdated(row, row);
                            try {
                                dev.setType(DaliDeviceType.get(daliConnector.daliDevTypeGet(dev.getAddress())));
                                tableModel.fireTableRowsUpdated(row, row);
                            } catch (IOException ioe) {
                                Debug.message(this, "#"+row+" Type get error: "+ioe.getMessage());
                                lastException = ioe;
                            }
                            try {
                                byte ret = daliConnector.daliDevStatusGet(dev.getAddress());
                                if (dev.getType() == DaliDeviceType.MULTISENSOR)
                                    dev.setStatus(new DaliStatusMultisensor(ret));
                                else
                                    dev.setStatus(new DaliStatusBallast(ret));
                                tableModel.fireTableRowsUpdated(row, row);
                            } catch (IOException ioe) {
                                Debug.message(this, "#"+row+" Status get error: "+ioe.getMessage());
                                lastException = ioe;
                                dev.setStatus(new DaliStatusError());
                            }
                            synchronized (tableModel) {
                                tableModel.fireTableRowsUpdated(row, row);
                            }
                            if (lastException != null) {
                                setDefaultCursor();
                                // While rows remain, the user may stop; No moves i past the end.
                                // On the last row only an error is shown.
                                if (i+1 < selModel.length) {
                                    int resp = CssResourcePane.showYesNo(
                                        DaliLookupDialog.this,
                                        "IOExceptionContinue",
                                        new Object[] { explainErrorMessage(lastException.getMessage()) });
                                    if (resp == JOptionPane.NO_OPTION)
                                        i = selModel.length;
                                    else
                                        setWaitCursor();
                                } else {
                                    CssResourcePane.showError(DaliLookupDialog.this, "IOException",
                                        new Object[] { explainErrorMessage(lastException.getMessage()) });
                                }
                            }
                        }
                    }
                    setDefaultCursor();
                } catch (IOException ioe) {
                    setDefaultCursor();
                    CssResourcePane.showError(DaliLookupDialog.this, "IOException",
                        new Object[] { ioe.getMessage() });
                }
            }
        }
    }
    
    /**
     * Resets the whole line. The table is emptied first, then the gateway is nulled and reset and
     * given up to 10000 ms to finish. A two-byte reply led by 0x10 counts as success: every name,
     * group and multisensor slot CP is set to its template default, and the table stays empty. Any
     * other reply or an I/O error is shown, and the rows are reloaded from the unchanged CPs.
     */
    class ClearProcess implements Runnable {
        public void run() {
            if (daliIsOnline() && tableModel != null)
            try {
                if (daliIsOnline() && !daliOperationRunning()) {
                    try {
                        setWaitCursor();
                        
                        clearDevices();
                        
                        daliConnector.daliNullAndWait();
                        
                        daliConnector.daliNetReset();
                        
                        byte[] data = daliConnector.waitForOperationFinished(10000);
                        if (data != null && data.length == 2 && data[0] == 0x10) {
                            CpFileInterface defaultCpf = daliGateway.getTemplateCpFile();
                            if (daliNames != null && daliNames.size() > 0) {
                                Iterator i = daliNames.iterator();
                                while (i.hasNext()) {
                                    DataPointInterface cp = (DataPointInterface) i.next();
                                    cp.setRawValue((byte[]) defaultCpf.getRawData(cp));
                                }
                                DataPointInterface cp = (DataPointInterface) daliNames.get(0);
                                byte[] buf = cp.getRawValue();
                                // The zero first byte in name slot 0 makes fillModelFromDb stop at
                                // once, so the stored device list is empty.
                                buf[0] = 0x00;
                                cp.setRawValue(buf);
                            }
                            if (daliGroups != null) {
                                Iterator i = daliGroups.iterator();
                                while (i.hasNext()) {
                                    DataPointInterface cp = (DataPointInterface) i.next();
                                    cp.setRawValue((byte[]) defaultCpf.getRawData(cp));
                                }
                            }
                            if (multisensorGateway != null) {
                                CpFileInterface defaultIds = multisensorGateway.getTemplateCpFile();
                                Iterator i = multiDeviceIDs.iterator();
                                while (i.hasNext()) {
                                    DataPointInterface cp = (DataPointInterface) i.next();
                                    cp.setRawValue((byte[]) defaultIds.getRawData(cp));
                                }
                            }
                        } else {
                            setDefaultCursor();
                            CssResourcePane.showError(DaliLookupDialog.this, "OperationFailed",
                                new Object[] { "0x" + NumberUtils.byteArrayToHexString(data), explainErrorCode(data) });
                            fillModelFromDb();
                        }
                    } catch (IOException ioe) {
                        setDefaultCursor();
                        CssResourcePane.showError(DaliLookupDialog.this, "IOException",
                            new Object[] { ioe.getMessage() });
                        fillModelFromDb();
                    }
                }
                setDefaultCursor();
            } catch (IOException ioe) {
                setDefaultCursor();
                CssResourcePane.showError(DaliLookupDialog.this, "IOException",
                    new Object[] { ioe.getMessage() });
            }
        }
    }
    
    /**
     * Animates one model row while its device winks. Every 500 ms it increments the row's blink
     * counter and refreshes the row, and BlinkingRenderer highlights odd counts, so the row flips
     * twice a second. halt ends the loop.
     */
    class WinkBlinker implements Runnable {
        boolean running = true;
        int row;
        
        public WinkBlinker(int row) {
            this.row = row;
        }
        
        public synchronized boolean isRunning() { return running; }
        
        public synchronized void halt() { running = false; }
        
        public void run() {
            while (isRunning()) {
                if (tableModel != null) {
                    tableModel.setBlinkStatus(row, tableModel.getBlinkStatus(row) + 1);
                    
                    tableModel.fireTableRowsUpdated(row, row);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) { }
                }
            }
            // After halt the counter returns to 0, so the renderer shows the row normally again.
            tableModel.setBlinkStatus(row, 0);
            tableModel.fireTableRowsUpdated(row, row);
        }
    }
    
    /**
     * Toggles winking for each selected row. A running blinker is stopped on the bus and halted, a
     * finished one is just cleared, and a row without one gets a wink start and a new blinker
     * thread. A failure lets the user stop the remaining rows.
     */
    class WinkProcess implements Runnable {
        public void run() {
            int[] sel = deviceTable.getSelectedRows();
            if (sel != null && tableModel != null && daliConnector != null) {
                int[] selModel = new int[sel.length];
                for (int i=0; i<sel.length; i++)
                    selModel[i] = tableSorter.modelIndex(sel[i]);
                try {
                    if (daliIsOnline() && !daliOperationRunning()) {
                        for (int i=0; i<sel.length; i++) {
                            int row = selModel[i];
                            DaliDevice dev = (DaliDevice) tableModel.daliDevices.get(row);
                            WinkBlinker blinker = tableModel.getBlinker(row);
                            try {
                                if (blinker != null) {
                                    if (blinker.isRunning()) {
                                        daliConnector.daliDevWink(dev.getAddress(), DaliWinkType.STOP);
                                        blinker.halt();
                                    }
                                    tableModel.setBlinker(row, null);
                                } else {
                                    daliConnector.daliDevWink(dev.getAddress(), DaliWinkType.START);
                                    blinker = new WinkBlinker(row);
                                    tableModel.setBlinker(row, blinker);
                                    new Thread(blinker).start();
                                }
                                try {
                                    // Spaces consecutive wink commands by the connector's
                                    // QUERY_DELAY in milliseconds.
                                    Thread.sleep(daliConnector.QUERY_DELAY);
                                } catch (InterruptedException e) { }
                            } catch (IOException ioe) {
                                if (i+1 < sel.length) {
                                    int resp = CssResourcePane.showYesNo(DaliLookupDialog.this, "IOExceptionContinue",
                                        new Object[] { explainErrorMessage(ioe.getMessage()) });
                                    if (resp == JOptionPane.NO_OPTION)
                                        i = sel.length;
                                    else
                                        setWaitCursor();
                                } else {
                                    CssResourcePane.showError(DaliLookupDialog.this, "IOException",
                                        new Object[] { explainErrorMessage(ioe.getMessage()) });
                                }
                            }
                        }
                        setDefaultCursor();
                    }
                } catch (IOException ioe) {
                    // Only the pending-operation check can throw to here; the error is logged
                    // without a message.
                    Debug.error(ioe);
                }
            }
        }
    }

    /**
     * Runs a scan or a recovery on its own thread. Under the connector monitor it calls
     * daliNullAndWait, starts the operation and waits for the device count, appending one row per
     * device; if the start is refused or fails, the rows come from the stored CPs instead. It then
     * queries type, status and groups for each row, writes the groups back to the CPs and marks
     * the end of the name list. It fires "process" changes from new to running, from running to
     * success after a clean finish, and always from running to stopped.
     */
    static class LookupProcess extends Thread {
        boolean recover = false;
        boolean running = false;
        Exception exception = null;
        /**
         * Timeout in milliseconds. The dali.scanTimeout GUI property gives it in seconds, so 90
         * means 90000, with 60 seconds passed as the fallback.
         */
        long scanTimeout = 60000;
        
        private final DaliLookupDialog dialog;

        public LookupProcess(DaliLookupDialog dialog, boolean recover) {
            this.dialog = dialog;
            this.recover = recover;
            if (dialog.database != null) {
                GuiConfigInterface guiConf = dialog.database.getGuiConfig();
                if (guiConf != null)
                    scanTimeout = 1000*NumberUtils.parseInt(guiConf.getProperty("dali.scanTimeout"), (int)(scanTimeout/1000));
            } else {
                Debug.message("Error: Lookup for null database!");
            }
        }
        
        public LookupProcess(DaliLookupDialog dialog) { this(dialog, false); }
        
        public synchronized boolean isRunning() { return running; }
        
        public synchronized void begin() { running = true; }
        
        public synchronized void halt() { running = false; }
        
        public void run() {
            // An offline gateway ends the thread before begin, so running stays false and no
            // process events fire; daliIsOnline has already reset the cursor.
            if (!dialog.daliIsOnline()) return;
            
            begin();
            dialog.firePropertyChange("process", "new", "running");
            dialog.clearDevices();
            
            if (dialog.daliConnector != null) {
                dialog.statusProgress.setValue(0);
                try {
                    synchronized (dialog.daliConnector) {
                        if (dialog.daliIsOnline() && !dialog.daliOperationRunning()) {
                            dialog.setWaitCursor();
                            dialog.daliConnector.daliNullAndWait();
                            if (recover){
                                Debug.message(this, "Recover start");
                                dialog.daliConnector.daliNetRecover();
                            } else {
                                Debug.message(this, "Scan start");
                                dialog.daliConnector.daliNetScan();
                            }
                            waitForScan(scanTimeout);
                        } else {
                            // Declining to interrupt a pending operation halts this process, so
                            // the device loop below is skipped for the reloaded rows.
                            halt();
                            dialog.fillModelFromDb();
                        }
                    }
                } catch (IOException ioe) {
                    dialog.setDefaultCursor();
                    CssResourcePane.showError(dialog, "IOException",
                        new Object[] { ioe.getMessage() });
                    dialog.setWaitCursor();
                    // The recorded error keeps the recalculation action disabled and suppresses
                    // the success message.
                    exception = ioe;
                    dialog.clearDevices();
                    dialog.fillModelFromDb();
                }
            }
            
            dialog.statusProgress.setValue(0);
            int count = dialog.tableModel.getRowCount();
            for (int i=0; i<count && isRunning(); i++) {
                if (dialog.daliConnector != null && dialog.tableModel != null) {
                    DaliDevice dev = (DaliDevice) dialog.tableModel.daliDevices.get(i);
                    if (dialog.daliNames != null) {
                        DataPointInterface cp = (DataPointInterface) dialog.daliNames.get(i);
                        byte[] data = cp.getRawValue();
                        // A name slot with a zero first byte would end the list on reload, so such
                        // a device gets ? as the first character of its stored name.
                        if (data[0] == (byte) 0x00) {
                            data[0] = (byte) '?';
                            cp.setRawValue(data);
                            if (dialog.dataServer != null)
                                dev.setName(dialog.dataServer.format(cp, data));
                        }
                    }
                    IOException firstException = null;
                    try {
                        dev.setType(DaliDeviceType.get(dialog.daliConnector.daliDevTypeGet(dev.getAddress())));
                    } catch (IOException ioe) {
                        Debug.message(this, "#"+i+" Type get error: "+ioe.getMessage());
                        firstException = ioe;
                    }
                    try {
                        byte ret = dialog.daliConnector.daliDevStatusGet(dev.getAddress());
                        if (dev.getType() == DaliDeviceType.MULTISENSOR)
                            dev.setStatus(new DaliStatusMultisensor(ret));
                        else
                            dev.setStatus(new DaliStatusBallast(ret));
                    } catch (IOException ioe) {
                        dev.setStatus(new DaliStatusError());
                        Debug.message(this, "#"+i+" Status get error: "+ioe.getMessage());
                        if (firstException == null)
                            firstException = ioe;
                    }
                    try {
                        // Multisensors are not asked for their groups. They get a two-byte
                        // all-clear mask, since getValueAt reads their columns from the
                        // multisensor slots.
                        byte[] groupMask = new byte[2];
                        if (dev.getType() != DaliDeviceType.MULTISENSOR)
                            groupMask = dialog.daliConnector.daliDevGroupsGet(dev.getAddress());
                        dev.setGroupMask(groupMask);
                        if (dialog.daliGroups != null) {
                            DataPointInterface cp = (DataPointInterface) dialog.daliGroups.get(i);
                            cp.setRawValue(groupMask);
                        }
                    } catch (IOException ioe) {
                        dev.setStatus(new DaliStatusError());
                        Debug.message(this, "#"+i+" Group get error: "+ioe.getMessage());
                        if (firstException == null)
                            firstException = ioe;
                    }
                    // The first row read without a recorded error enables recalculation, since the
                    // stored groups may now differ from the tables.
                    synchronized (dialog.tableModel) {                        
                        dialog.tableModel.fireTableRowsUpdated(i, i);
                        if (exception == null)
                            dialog.aRecalcATable.setEnabled(true);
                    }
                    if (firstException != null) {
                        dialog.setDefaultCursor();
                        if (i+1 < count) {
                            int resp = CssResourcePane.showYesNo(
                                dialog,
                                "IOExceptionContinue",
                                new Object[] { dialog.explainErrorMessage(firstException.getMessage()) });
                            if (resp == JOptionPane.NO_OPTION)
                                halt();
                            else
                                dialog.setWaitCursor();
                        } else
                            CssResourcePane.showError(dialog, "IOException",
                                new Object[] { dialog.explainErrorMessage(firstException.getMessage()) });
                    }
                }
                // Percentage of rows done: with three rows the bar shows 33, 66 and 100.
                dialog.statusProgress.setValue((100*(i+1))/count);
            }
            
            dialog.statusProgress.setValue(100);
            // Index count is the first slot after the found devices, so its zero byte stops
            // fillModelFromDb there.
            if (count < 63 && dialog.daliNames != null) {
                DataPointInterface cp = (DataPointInterface) dialog.daliNames.get(count);
                byte[] data = cp.getRawValue();
                data[0] = (byte) 0x00; // change last name to list end
                cp.setRawValue(data);
            }
            if (dialog.database instanceof EditListener)
                ((EditListener)dialog.database).editPerformed(this);
                
            dialog.setDefaultCursor();
            // Counts as success only if no one halted the run and no scan or I/O error was
            // recorded.
            if (isRunning() && exception == null) {
                dialog.firePropertyChange("process", "running", "success");
                CssResourcePane.showMessage(dialog, "OperationFinished",
                    new Object[] { dialog.getTitle() });
            }
            
            halt();
            dialog.startEnabled(true);
            dialog.firePropertyChange("process", "running", "stopped");
        }
        
        public void waitForReset(long timeout) throws IOException {
            Debug.message(this, "waitForReset");
            dialog.daliConnector.waitForResponse(timeout, new byte[] { 0x10, 0 } );
        }
        
        /**
         * Polls every QUERY_DELAY ms, reading under the connector monitor. Each two-byte reply
         * sets the progress bar from its second byte, and polling stops at the first two-byte
         * reply not led by 0x11 or CT_NULL; a timeout of 0 means no limit. A final two-byte reply
         * led by 0x10 gives the count, capped at 64, and rows 0 to count-1 are appended, so 0x10
         * 0x05 yields five rows. Any other reply, including the last one before a timeout, is
         * reported and recorded as a failed scan or recovery.
         */
        public int waitForScan(long timeout) throws IOException {
            Debug.message(this, "waitForScan timeout = " + timeout + " [ms]");
            int count = 0;
            byte[] data = new byte[2];
            long startTime = new Date().getTime();
            while ((timeout == 0 || ((new Date().getTime()-startTime) < timeout))) {
                try {
                    Thread.sleep(dialog.daliConnector.QUERY_DELAY);
                } catch (InterruptedException e) { }
                synchronized (dialog.daliConnector) {
                    data = dialog.daliConnector.readResponse();
                    if (data.length == 2) {
                        dialog.statusProgress.setValue((int) NumberUtils.unsignedByteToInt(data[1]));
                        // keep polling while the scan is in progress or not answered yet
                        if (!(data[0] == 0x11 || data[0] == DaliConnectorEx.CT_NULL))
                            break;
                    }
                }
            }

            if (data != null && data.length == 2 && data[0] == 0x10) {
                count = (int) NumberUtils.unsignedByteToInt(data[1]);
                dialog.log("Devices found: " + count + ((count > 64) ? " (?!)":""));
                count = Math.min(count, 64);
                for(int i=0; i<count; i++)
                    dialog.appendDevice(i);
            } else {
                dialog.log("Device scan failed with response: 0x"+NumberUtils.byteArrayToHexString(data));
                dialog.setDefaultCursor();
                CssResourcePane.showError(dialog, "OperationFailed",
                    new Object[] { "0x" + NumberUtils.byteArrayToHexString(data), dialog.explainErrorCode(data) });
                dialog.setWaitCursor();
                exception = new IOException((recover ? "Recover" : "Scan") + " failed");
                dialog.fillModelFromDb();
            }
            return count;
        }
    }
    
    /* Renderers */
    
    public static class CheckRenderer extends DefaultTableCellRenderer {
        /**
         * Renders the Boolean reference columns, with colours from the look-and-feel table keys
         * and black and light grey fallbacks. A reference cell the model will not edit, such as a
         * multisensor column past the last slot, is drawn disabled, with the foreground set to the
         * background colour so the check box blends in.
         */
        TableCellRenderer def;
        
        private final DaliLookupDialog dialog;
        
        public CheckRenderer(DaliLookupDialog dialog, TableCellRenderer def) {
            super();
            this.dialog = dialog;
            this.def = def;
        }
        
        public Component getTableCellRendererComponent(
            JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column
        ) {
            UIDefaults uidef = UIManager.getDefaults();
            Color fgColor = uidef.getColor("Table.foreground");
            Color bgColor = uidef.getColor("Table.background");
            if (isSelected) {
                fgColor = uidef.getColor("Table.selectionForeground");
                bgColor = uidef.getColor("Table.selectionBackground");
            }
            if (fgColor == null)
                fgColor = Color.black;
            if (bgColor == null)
                bgColor = Color.lightGray;

            Component comp = def.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            comp.setEnabled(true);
            if (dialog.tableModel != null) {
                // The row passed in is a view row; modelIndex maps it through the sorter before
                // the model is asked.
                int mrow = dialog.tableSorter.modelIndex(row);
                if (column >= DeviceTableModel.REF_COL && !dialog.tableModel.isCellEditable(mrow, column)) {
                    bgColor = uidef.getColor("CheckBox.disabledText");
                    if (bgColor == null)
                        bgColor = Color.darkGray;
                    fgColor = bgColor;
                    comp.setEnabled(false);                    
                }
            }
            comp.setForeground(fgColor);
            comp.setBackground(bgColor);
            return comp;
        }
    }
    
    /**
     * Wraps the previously registered String renderer and copies its colours onto its own label.
     * While a row's blink counter is odd, column 0 swaps foreground and background and the status
     * column shows the lbWinkBlink text, so a winking row flashes in step with its WinkBlinker.
     */
    public static class BlinkingRenderer extends DefaultTableCellRenderer {
        TableCellRenderer def;
        
        private final DaliLookupDialog dialog;
        
        public BlinkingRenderer(DaliLookupDialog dialog, TableCellRenderer def) {
            super();
            this.dialog = dialog;
            this.def = def;
        }
        
        public Component getTableCellRendererComponent(
            JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column
        ) {
            Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            Component defComp = def.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            comp.setForeground(defComp.getForeground());
            comp.setBackground(defComp.getBackground());
            if (dialog.tableModel != null) {
                int mrow = dialog.tableSorter.modelIndex(row);
                int blinkStatus = dialog.tableModel.getBlinkStatus(mrow);
                if (blinkStatus%2 == 1) {
                    if (column == DeviceTableModel.BLINK_COL) {
                        comp.setForeground(defComp.getBackground());
                        comp.setBackground(defComp.getForeground());
                    } else if (column == DeviceTableModel.STATUS_COL && comp instanceof JLabel) {
                        ((JLabel)comp).setText(dialog.rsc.getString("lbWinkBlink"));
                    }
                }
            }
            return comp;
        }
    }
    
    /**
     * Column 0 shows the short address, 1 the type, 2 the name, 3 the status, and columns 4 to 19
     * are reference columns for groups or multisensor slots 0 to 15. Rows live in three parallel
     * vectors indexed by model row: devices, blink counters and blinker threads. addDaliDevice and
     * clearDaliDevices keep the three the same length.
     */
    static class DeviceTableModel extends DefaultTableModel {
        public final static int BLINK_COL = 0;
        public final static int NAME_COL = 2;
        public final static int STATUS_COL = 3;
        public final static int REF_COL = 4;
        
        Vector daliDevices;
        Vector blinkStatus;
        Vector blinkers;
        
        int laCount;
        String[] titles;
        
        private final DaliLookupDialog dialog;

        public DeviceTableModel(DaliLookupDialog dialog) {
            super();
            this.dialog = dialog;
            laCount = 16;
            // Called before the titles exist. With no previous rows it fires no event, so nothing
            // asks for column names yet.
            clearDaliDevices();
            titles = new String[4+laCount];
            // Resource titles fill the columns from the left. The reference columns are then
            // titled from the deviceTable-ref pattern with their group number, replacing any extra
            // resource titles.
            String[] rscTitles = StringUtils.split(dialog.rsc.getString("deviceTable-titles"), ",");
            for(int i=0; i<rscTitles.length && i<titles.length; i++)
                titles[i] = rscTitles[i];
            MessageFormat msg = new MessageFormat(dialog.rsc.getString("deviceTable-ref"));
            for(int i=REF_COL, d=0; i<titles.length; i++, d++)
                titles[i] = msg.format(new Object[] { new Integer(d) });
        }
        
        public synchronized int getRowCount() {
            if (daliDevices == null)
                return 0;
            return daliDevices.size();
        }
        
        public String getColumnName(int col) {
            return titles[col];
        }
        
        public Class getColumnClass(int columnIndex) {
            if (columnIndex == BLINK_COL)
                return Integer.class;
            else if (columnIndex < REF_COL) {
                return String.class;
            }
            return Boolean.class;
        }
        
        public int getColumnCount() {
            return titles.length;
        }
        
        /**
         * Names are always editable. Reference columns are editable for every device not known to
         * be a multisensor, unknown types included, and for a multisensor only where a slot
         * exists. Address, type and status are read-only.
         */
        public boolean isCellEditable(int row, int col) {
            if (col == NAME_COL) {
                return true;
            } else if (col >= REF_COL && row < daliDevices.size()) {
                DaliDevice dali = (DaliDevice) daliDevices.get(row);
                if (dali.getType() != DaliDeviceType.MULTISENSOR)
                    return true;
                int group = (col-REF_COL);
                if (group < dialog.multiDeviceIDs.size())
                    return true;
            }
            return false;
        }
        
        /**
         * A reference cell of a multisensor, or of a device with unknown type and no groups, is
         * ticked when the column's slot decodes to this device's address. Other devices show their
         * group bit. A row past the end gives null.
         */
        public synchronized Object getValueAt(int row, int col) {
            Object result = null;
            if (row < daliDevices.size()) {
                DaliDevice dali = (DaliDevice) daliDevices.get(row);
                switch (col) {
                    case 0: result = new Integer(dali.getShortAddress()); break;
                    case 1: result = dali.getTypeString(); break;
                    case 2: result = dali.getName(); break;
                    case 3: result = dali.getStatusMessage(); break;
                    default: if (col >= REF_COL) {
                        int group = (col-REF_COL);
                        if (dali.getType() == DaliDeviceType.MULTISENSOR || (dali.getType() == null && dali.getGroups().isEmpty())) {
                            if (group < dialog.multiDeviceIDs.size()) {
                                DataPointInterface cp = (DataPointInterface) dialog.multiDeviceIDs.get(group);
                                result = new Boolean(dali.getShortAddress() == dialog.decodeSnvtCount(cp.getRawValue()));
                            } else
                                result = Boolean.FALSE;
                        } else
                            result = new Boolean(dali.getGroups().get(group));
                    }
                }
            }
            return result;
        }
        
        /**
         * A tick changes the groups in memory under the BitSet's lock, refreshes the row and hands
         * the change to SetGroupProcess. With singleGroup, ticking group 3 on a device in group 1
         * leaves only group 3, and unticking leaves no group. A name edit updates the device and
         * writes the unformatted text to its name CP.
         */
        public synchronized void setValueAt(Object aValue, int row, int col) {
            DaliDevice dali = (DaliDevice) daliDevices.get(row);
            if (col >= REF_COL) {
                int group = (col-REF_COL);
                if (group < laCount && aValue instanceof Boolean) {
                    boolean rel = ((Boolean) aValue).booleanValue();
                    BitSet groupSet = dali.getGroups();
                    synchronized (groupSet) {
                        if (dialog.singleGroup)
                            groupSet.clear();
                        groupSet.set(group, rel);
                    }
                    fireTableRowsUpdated(row, row);
                    new Thread(dialog.new SetGroupProcess(dali)).start();
                }
            } else if (col == NAME_COL) {
                dali.setName(aValue.toString());
                if (dialog.daliNames.size() > row && dialog.dataServer != null) {
                    DataPointInterface cp = (DataPointInterface) dialog.daliNames.get(row);
                    cp.setRawValue(dialog.dataServer.unformat(cp, aValue.toString()));
                }
            }
        }
        
        public synchronized void addDaliDevice(DaliDevice dali) {
            int index = daliDevices.size();
            // A device already present by equals is not added again, and no event is fired for it.
            if (!daliDevices.contains(dali)) {
                daliDevices.add(dali);
                blinkStatus.add(new Integer(0));
                blinkers.add((WinkBlinker) null);
                fireTableRowsInserted(index, index);
            }
        }
        
        /**
         * Rows out of range are ignored here and read as 0 in getBlinkStatus, so a blinker whose
         * row was cleared does not fail.
         */
        public synchronized void setBlinkStatus(int row, int status) {
            if (blinkStatus != null && (blinkStatus.size() > row)) {
                blinkStatus.setElementAt(new Integer(status), row);
            }
        }
        
        public synchronized int getBlinkStatus(int row) {
            if (blinkStatus != null && (blinkStatus.size() > row)) {
                return ((Integer) blinkStatus.get(row)).intValue();
            }
            return 0;
        }
        
        public synchronized WinkBlinker getBlinker(int row) {
            if (blinkers != null && 0 <= row && row < blinkers.size()) {
                return (WinkBlinker) blinkers.get(row);
            }
            return null;
        }
        
        public synchronized void setBlinker(int row, WinkBlinker b) {
            if (blinkers != null && 0 <= row && row < blinkers.size()) {
                blinkers.set(row, b);
            }
        }
        
        /**
         * Replaces the vectors rather than emptying them and reports the removed range; five
         * devices give a deletion of rows 0 to 4.
         */
        public synchronized void clearDaliDevices() {
            int oldSize = 0;
            if (daliDevices != null)
                oldSize = daliDevices.size();
            daliDevices = new Vector();
            blinkStatus = new Vector();
            blinkers = new Vector();
            if (oldSize > 0)
                fireTableRowsDeleted(0, oldSize-1);
        }
    }
}
