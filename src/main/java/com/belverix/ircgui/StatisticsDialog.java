/*
 * Fetches runtime statistics from a device over TCP/IP or a serial port and shows them as
 * key/value rows in a table. Pressing Load or Enter in the host field starts a thread that calls
 * load(). load() parses the address text in connect(url), opens a connector, tests it, reads the
 * statistics and passes them to StatisticsModel on the Swing thread, then always closes the
 * connector. The model maps each row to a statistics key and reformats some values by key prefix.
 * With a database set, it turns DLL program IDs into template names. ToolTipTable asks the model
 * for a per-cell tooltip, which the dialog wraps at a configurable margin.
 */
package com.belverix.ircgui;

import com.belverix.gui.CssResourceMan;
import com.belverix.gui.CssResourcePane;
import com.belverix.gui.WrapText;
import com.belverix.irc.CommandConnectorInterface;
import com.belverix.irc.DatabaseInterface;
import com.belverix.irc.DatabaseUtils;
import com.belverix.irc.DeviceTemplateInterface;
import com.belverix.irc.IpConfig;
import com.belverix.irc.IrcConfigInterface;
import com.belverix.irc.SerialMultiConnector;
import com.belverix.irc.Statistics;
import com.belverix.irc.SubbusID;
import com.belverix.irc.TcpipCommandConnector;
import com.belverix.lon.ProgramID;
import com.belverix.util.Debug;
import com.belverix.util.NumberUtils;
import com.belverix.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class StatisticsDialog extends javax.swing.JDialog implements ActionListener {

    CssResourceMan rsc;

    /** Creates new form StatisticsDialog */
    public StatisticsDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents ();
        // rsc must exist before complete(), which reads all texts, sizes, column widths and table
        // titles through it.
        rsc = new CssResourceMan(getClass().getName());

        initComponents ();
        complete();
    }

    /**
     * Builds a host row (label, stretching text field, Load button) above a table that takes all
     * the spare space, with Close in the south panel. The two-column placeholder model is replaced
     * in complete().
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        java.awt.GridBagConstraints gridBagConstraints;

        mainPanel = new javax.swing.JPanel();
        lbHost = new javax.swing.JLabel();
        tfHost = new javax.swing.JTextField();
        btLoad = new javax.swing.JButton();
        tableScroll = new javax.swing.JScrollPane();
        // The table gets this dialog so that its tooltips can be wrapped by prepareLongTooltip.
        table = new ToolTipTable(this);
        controlPanel = new javax.swing.JPanel();
        btClose = new javax.swing.JButton();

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

        table.setModel(new javax.swing.table.DefaultTableModel(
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

        btClose.setText("Close");
        controlPanel.add(btClose);

        getContentPane().add(controlPanel, BorderLayout.SOUTH);

    }//GEN-END:initComponents

    public static void main(String args[]) {
        // Show statistics dialog
        CssResourceMan rsc = new CssResourceMan("com.belverix.ircgui.MainConfigApp");
        javax.swing.JFrame frame = new JFrame();
        frame.setIconImage(rsc.getIconImage("icon"));
        StatisticsDialog dialog = new StatisticsDialog(frame, true);
        if( args.length >= 2) {
            dialog.setAddress( args[0], NumberUtils.parseInt( args[1], IpConfig.DEFAULT_PORT));
            dialog.load();
        }
        else if( args.length == 1) {
            dialog.setAddress( args[0]);
            dialog.load();
        }
        dialog.show();
        System.exit(0);
    }

    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.JTextField tfHost;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JButton btLoad;
    private javax.swing.JButton btClose;
    private javax.swing.JTable table;
    private javax.swing.JLabel lbHost;
    private javax.swing.JScrollPane tableScroll;
    private javax.swing.JPanel controlPanel;
    // End of variables declaration//GEN-END:variables

    DatabaseInterface database = null;
    /**
     * Created only by setDatabase; while it is null, translateDlls returns an empty string.
     */
    DatabaseUtils dbUtils = null;
    IrcConfigInterface ircConfig = null;
    /**
     * Assigned by connect and cleared by close; load reads it through a local copy.
     */
    CommandConnectorInterface connector;
    /** Each load runs on a thread of its own; this keeps loads from sharing the connector. */
    private final Object connectorLock = new Object();
    StatisticsModel model;
    /**
     * Lower bound for tooltip wrapping; the resource value can only raise it.
     */
    int tooltipMargin = 80;

    private void complete() {
        setTitle( rsc.getString("title"));
        lbHost.setText( rsc.getString("lbHost-text"));
        btLoad.setText( rsc.getString("btLoad-text"));
        btLoad.setToolTipText( rsc.getString("btLoad-tip"));
        btClose.setText( rsc.getString("btClose-text"));
        btClose.setMnemonic( rsc.getString("btClose-mnemonic").charAt(0));

        btClose.addActionListener( this);
        // Enter in the host field starts a load in the same way as the Load button.
        tfHost.addActionListener( this);
        btLoad.addActionListener( this);

        // The model starts on an empty Statistics so that row names and count exist before any
        // load.
        model = new StatisticsModel( this, new Statistics());
        table.setModel( model);
        // Auto-resize is off so that the preferred widths from the resources are kept and the
        // table scrolls sideways instead of squeezing columns.
        table.setAutoResizeMode( JTable.AUTO_RESIZE_OFF);
        setPreferredWidths( table, "table");
        setSize( rsc.getInt("width"),rsc.getInt("height"));
        // Example: a resource margin of 60 keeps 80, while 120 replaces it.
        int margin = rsc.getInt("tooltip-margin");
        if( margin > this.tooltipMargin) {
            this.tooltipMargin = margin;
        }
    }

    /**
     * Example: "plc" and 4001 give "plc:4001", which connect(url) later splits at the colon.
     */
    public void setAddress( String host, int port ) {
        tfHost.setText( host + ":" + port);
    }

    public void setAddress( String url) {
        tfHost.setText( url);
    }

    /**
     * A serial config is written as "serial:" plus the port name, which is the prefix that
     * connect(url) tests for; any other config is written as host:port.
     */
    public void setConfig( IrcConfigInterface config) {
        this.ircConfig = config;
        if( config != null) {
            if( config.isSerialPortEnabled()) {
                setAddress( "serial:" + config.getSerialPortName());
            }
            else {
                setAddress( config.getAddressHost(), config.getAddressPort());
            }
        }
    }

    /**
     * Besides enabling DLL translation, this also fills the host field from the database's IRC
     * configuration.
     */
    public void setDatabase(DatabaseInterface db) {
        this.database = db;
        if( database != null) {
            dbUtils = new DatabaseUtils( db);
            setConfig( db.getIrcConfig());
        }
    }

    /**
     * Reads a comma list from "<prefix>-widths" and stops at whichever runs out first, columns or
     * tokens. A non-numeric token still uses up its column, so "120,x,300" sets column 0 to 120,
     * leaves column 1 at its default and sets column 2 to 300.
     */
    public void setPreferredWidths(JTable parent, String specPrefix) {
        TableColumnModel model = parent.getColumnModel();
        int count = model.getColumnCount();
        String widths = rsc.getString(specPrefix + "-widths");
        StringTokenizer lex = new StringTokenizer(widths, ",");

        for (int i = 0; i < count && lex.hasMoreTokens(); i++) {
            TableColumn column = model.getColumn(i);
            try {
                int width = Integer.parseInt(lex.nextToken());
                column.setPreferredWidth(width);
            } catch (NumberFormatException ex) {
                // ignore, keep default width
            }
        }
    }

    public String prepareLongTooltip( String text) {
        return WrapText.prepareLongTooltip( text, tooltipMargin);
    }

    /**
     * Only stores the new connector in the shared field; load does the first I/O through
     * testConnection.
     */
    protected void connect( String host, int port ) {
        Debug.message(this, "Connecting: " + host +":"+port);
        this.connector = new TcpipCommandConnector( host, port);
    }

    /**
     * The port name is everything after the first colon, so "serial:ttyS0" gives "ttyS0". On
     * failure the error is shown and the field is not assigned; since each load ends by closing
     * it, load then finds it null and returns.
     */
    protected void connectSerialPort( String serial ) {
        String portName = serial.substring(serial.indexOf(':')+1);
        Debug.message(this, "Connecting serial port: " + serial);
        try {
            SerialMultiConnector serialPort = new SerialMultiConnector( portName);
            connector = new TcpipCommandConnector( serialPort);
        }
        catch( Exception ex) {
            CssResourcePane.showError( this, "IOException", new Object[]{ex.toString()});
        }
    }

    /**
     * Examples: "plc:4001" gives host "plc" and port 4001; "plc" keeps IpConfig.DEFAULT_PORT;
     * "plc:abc" keeps it too through the parseInt fallback.
     */
    public void connect(String url) {
        if( url.startsWith( "serial:")) {
            connectSerialPort( url);
        }
        else {
            String host = url;
            int port = IpConfig.DEFAULT_PORT;
            int index = url.indexOf(':');
            if( index >= 0) {
                host = url.substring(0,index);
                port = NumberUtils.parseInt( url.substring(index+1), port);
            }
            connect( host, port);
        }
    }

    /**
     * A failing close is ignored, and the field is nulled in every case, so the next load always
     * builds a fresh connector.
     */
    public void close() {
        if( connector != null) {
            try {
                connector.close();
            }
            catch( IOException e) {}
        }
        connector = null;
    }

    /**
     * The lock makes loads from repeated clicks run one after another. The table is cleared first
     * so that rows from an earlier host do not stay on screen while the new request runs or after
     * it fails.
     */
    public void load() {
        synchronized( connectorLock) {
            setCursor( java.awt.Cursor.getPredefinedCursor( java.awt.Cursor.WAIT_CURSOR));
            try {
                setModelData( new Statistics());
                connect( tfHost.getText());
                // A close from dispose may clear the field while this runs, so a copy is used.
                CommandConnectorInterface con = connector;
                // The early return skips the cursor reset at the end of the method, so it resets
                // the cursor itself; finally still closes.
                if( con == null) {
                    setCursor( java.awt.Cursor.getDefaultCursor());
                    return;
                }
                // The connection is tested before the statistics request, so an unreachable device
                // fails here with an IOException.
                con.testConnection();
                Debug.message( this, "Getting statistics");
                Statistics stat = con.stat();
                setModelData( stat);
            }
            catch( IOException ioe) {
                // The cursor is restored before the error dialog opens, so the dialog does not
                // appear under a wait cursor.
                setCursor( java.awt.Cursor.getDefaultCursor());
                CssResourcePane.showError( this, "IOException", new Object[]{ioe.getMessage()});
            }
            finally {
                // Runs on success, failure and early return alike, so no connection outlives a
                // single load.
                close();
            }
            setCursor( java.awt.Cursor.getDefaultCursor());
        }
    }

    /**
     * load runs on a worker thread, so the model change and its table event are handed to the
     * Swing event thread; stat is final so that the Runnable can capture it.
     */
    private void setModelData( final Statistics stat) {
        SwingUtilities.invokeLater( new Runnable() {
            public void run() {
                model.setData( stat);
            }
        });
    }

    /**
     * Loading is done on a new thread so that the dialog stays responsive during network or serial
     * I/O; Close only disposes.
     */
    public void actionPerformed(ActionEvent e) {
        if( e.getSource() == tfHost || e.getSource() == btLoad) {
            new Thread(
                new Runnable() {
                    public void run() {
                        load();
                    }
                }
            ).start();
        }
        else if( e.getSource() == btClose) {
            dispose();
        }
    }

    /**
     * Closing the window in any way also releases a connector that is still open.
     */
    public void dispose() {
        super.dispose();
        close();
    }

    /**
     * Each program ID is looked up first among the INTERNAL subbus templates and then among all
     * templates by its hex form; an ID with no match is shown as given. Example: ["A","B"] where
     * only A matches template "Pump" gives "Pump, B".
     */
    public String translateDlls( String[] dlls) {
        StringBuffer buf = new StringBuffer();
        if( dbUtils != null) {
            for(int i = 0; i < dlls.length; i++) {
                ProgramID pid = new ProgramID( dlls[i]);
                DeviceTemplateInterface tpl = dbUtils.lookForDeviceTemplate( SubbusID.INTERNAL, pid.toHexString());
                if( tpl == null) {
                    tpl = dbUtils.lookForDeviceTemplate( pid.toHexString());
                }
                if( tpl != null) {
                    buf.append( tpl.getName());
                }
                else {
                    buf.append(dlls[i]);
                }
                if( i+1 < dlls.length) {
                    buf.append(", ");
                }
            }
        }
        return buf.toString();
    }

    //
    // table
    //

    static class StatisticsModel extends DefaultTableModel {

        /**
         * Column headers from the "table-titles" resource; their count sets the column count.
         */
        String[] titles;
        /**
         * Row keys in the order that Statistics gives them; row n shows names[n].
         */
        String[] names;
        Statistics stat;
        private final StatisticsDialog dialog;

        /**
         * dialog.rsc must already be set, which complete() ensures by running after rsc is
         * created.
         */
        public StatisticsModel( StatisticsDialog dialog, Statistics stat) {
            this.dialog = dialog;
            this.titles = StringUtils.split( dialog.rsc.getString("table-titles"), ",");
            setData( stat);
        }

        /**
         * The names array is rebuilt for each new Statistics, and the loop is bounded by both the
         * key count and the iterator.
         */
        public void setData( Statistics stat) {
            this.stat = stat;
            this.names = new String[stat.getKeyCount()];
            Iterator i = stat.getKeyOrder();
            for (int n = 0; n < names.length && i.hasNext(); n++) {
                names[n] = i.next().toString();
            }
            fireTableDataChanged();
        }

        public int getRowCount() {
            // stat stays null until the constructor's setData has run, so the count falls back to
            // zero.
            if( stat != null) {
                return stat.getKeyCount();
            }
            return 0;
        }

        /**
         * Value cells accept an editor, but setValueAt drops every edit, so the data never
         * changes.
         */
        public boolean isCellEditable( int row, int col) {
            return col > 0;
        }

        /**
         * Column 0 gives the plain key without the character count. For PREFIX_SD values, a space
         * is added after each separator so that the text can wrap, for example "a,b;c" becomes "a,
         * b; c".
         */
        public String getToolTipText( int row, int col) {
            String result = "";
            String key = "";

            // rowAtPoint returns -1 outside any row, so out-of-range rows use an empty key instead
            // of indexing the array.
            if( 0 <= row && row < names.length) {
                key = names[row];
            }
            if( col == 0) {
                result = key;
            }
            else {
                result = "" + getValueAt(row,col);
                if( key.startsWith(Statistics.PREFIX_SD)) {
                    result = StringUtils.replace( result, ',', ", ");
                    result = StringUtils.replace( result, ';', "; ");
                }
            }
            return dialog.prepareLongTooltip( result);
        }

        /**
         * For PREFIX_SD keys, column 0 adds the unquoted value's length, for example "sd1 (12
         * chars)". Column 1 is reformatted by prefix: DLL lists are translated only when a
         * database is set, SD values are unquoted, subbus rows show the support object, and ORION
         * values are mapped through "orionState-<value>" when that resource exists.
         */
        public Object getValueAt(int row, int col) {
            Object result = null;
            String key = "";

            if( 0 <= row && row < names.length) {
                key = names[row];
            }
            if( col == 0) {
                result = key;
                if( key.startsWith(Statistics.PREFIX_SD)) {
                    String buf = StringUtils.unquote( stat.getProperty(key));
                    result = key + " ("+buf.length()+" chars)";
                }
            }
            else {
                result = stat.getProperty(key);
                if( getRowClass(row) == classBoolean) {
                    result = new Boolean( "1".equals(result));
                }
                if( key.startsWith(Statistics.PREFIX_DLL)) {
                    if( dialog.database != null) {
                        result = dialog.translateDlls( stat.getDllArray());
                    }
                }
                else if( key.startsWith( Statistics.PREFIX_SD)) {
                    result = StringUtils.unquote( (String) result);
                }
                else if( key.startsWith( Statistics.PREFIX_SUBBUS)) {
                    result = stat.getSubbusSuppport().toString();
                }
                else if( key.startsWith( Statistics.PREFIX_ORION)) {
                    // A missing resource returns null here, so unknown states keep their raw
                    // value.
                    String msg =  dialog.rsc.getString("orionState-" + result);
                    if( msg != null) {
                        result = msg;
                    }
                }
            }
            return result;
        }

        /**
         * Edits are dropped on purpose; the table only displays what the device reported.
         */
        public void setValueAt(Object aValue, int row, int col) {
        }

        public String getColumnName( int col) {
            return titles[col];
        }

        public Class getColumnClass( int columnIndex) {
            return classString;
        }

        public Class getRowClass( int rowIndex) {
            Class result = classString;
            return result;
        }

        public int getColumnCount() {
            return titles.length;
        }
    }

    /**
     * Resolved once at class load; classForName turns the checked exception into an Error.
     */
    private static Class classBoolean = classForName( "java.lang.Boolean");
    private static Class classString = classForName( "java.lang.String");

    private static Class classForName( String className) {
        try { return Class.forName( className); } catch( ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    } 

    /**
     * Gives each cell its own tooltip from StatisticsModel and uses JTable's default only when no
     * tip results.
     */
    static class ToolTipTable extends JTable {
        private final StatisticsDialog dialog;
        
        ToolTipTable( StatisticsDialog dialog) {
            this.dialog = dialog;
        }
        
        public String getToolTipText(MouseEvent e) {
            String tip = null;
            java.awt.Point p = e.getPoint();
            int rowIndex = rowAtPoint(p);
            int colIndex = columnAtPoint(p);
            // Converting the view column to the model column keeps tooltips correct after the user
            // drags columns into another order.
            int realColumnIndex = convertColumnIndexToModel(colIndex);

            TableModel model = getModel();
            if (model instanceof StatisticsModel) {
                StatisticsModel dpModel = (StatisticsModel) model;
                tip = dpModel.getToolTipText( rowIndex, realColumnIndex);
            }

            if (tip == null) {
                tip = super.getToolTipText(e);
            }
            return tip;
        }
    }

}
