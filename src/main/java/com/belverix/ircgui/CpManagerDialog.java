package com.belverix.ircgui;

import com.belverix.event.EditListener;
import com.belverix.gui.CssResourceMan;
import com.belverix.gui.CssResourcePane;
import com.belverix.gui.ErrorTracker;
import com.belverix.gui.TableSorter;
import com.belverix.gui.WrapText;
import com.belverix.irc.DataServer;
import com.belverix.irc.DatabaseInterface;
import com.belverix.irc.DatabaseUtils;
import com.belverix.irc.DeviceInterface;
import com.belverix.irc.SubbusID;
import com.belverix.util.Debug;
import com.belverix.util.StringUtils;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Implements a dialog that reads or writes the CP files of the devices
 * of a database. For each device an operation (read, write, skip) can
 * be chosen in the table.
 */
public class CpManagerDialog extends javax.swing.JDialog implements ActionListener {

    /** Resources for this component */
    CssResourceMan rsc;

    /** May be null */
    Frame parent;
    
    /** Table in the center that shows all devices */
    private javax.swing.JTable table;

    /**
     * An object wrapping a string that represents an operation (or a null object).
     * The string is read from the resource.
     */
    class Operation {
        /** Description of this operation */
        String name;

        /**
         * Constructs a new operation
         * @param ref reference used to fetch a resource string
         */
        protected Operation(String ref) {
            name = rsc.getString("op-" + ref);
            if (name == null) {
                name = ref;
            }
        }

        public String toString() { return name; }
    } // Operation

    /** The database whose devices are processed */
    DatabaseInterface database;

    /** Access to the devices we call */
    DataServer dataServer;

    /**
     * Inner table model for the device table. Lists all
     * devices and shows the operation chosen for each device.
     */
    static class DeviceModel extends DefaultTableModel {

        /**
         * Table titles, initialized from resources
         */
        String[] titles;

        /**
         * Devices defined in the latest loaded subbus.
         */
        Vector devices;

        /**
         * List containing {@link Operation}s for each device.
         */
        Vector ops;

        /**
         * The edit column in the table model
         */
        static final int EDIT_COL = 2;
        private final CpManagerDialog dialog;

        /**
         * Constructs the device model for the device table.
         * @param dialog the owning dialog, used for resources and operations
         */
        public DeviceModel(CpManagerDialog dialog) {
            this.dialog = dialog;
            devices = new Vector();
            ops = new Vector();
            titles = StringUtils.split(dialog.rsc.getString("deviceTable-titles"), ",");
        }

        /**
         * Loads the tables content. Devices with a dirty CP file are
         * preset to WRITE, all others to SKIP.
         * @param sid if <b>null</b> , all devices not matter which subbus,
         * else only devices with the particular subbus ID
         */
        public void load(SubbusID sid) {
            // With no database the old rows stay in place and no event fires, so calling load
            // before setDatabase leaves the table empty.
            if (dialog.database != null) {
                devices.clear();
                ops.clear();
                // devices and ops are filled in step, so row i of one always belongs to row i of
                // the other; every accessor relies on this.
                Iterator i = dialog.database.getDeviceList().iterator();
                while (i.hasNext()) {
                    DeviceInterface dev = (DeviceInterface)i.next();
                    // The subbus match uses identity (==), so sid has to be the same SubbusID
                    // object the device returns; an equal but separate instance selects no device.
                    if (sid == null || dev.getSubbusId() == sid) {
                        devices.add(dev);
                        // A device whose CP file is flagged dirty starts as WRITE so that pending
                        // local changes are sent unless the user changes it; every other device
                        // starts as SKIP.
                        if (DatabaseUtils.hasCpDirty(dev)) {
                            ops.add(dialog.WRITE);
                        } else {
                            ops.add(dialog.SKIP);
                        }
                    }
                }
                // A full data-changed event is needed because the row count may have changed; a
                // row-level event would leave the view with stale row indices.
                fireTableDataChanged();
            }
        }

        /**
         * Signals that this device was updated (status change)
         * @param device to notify
         */
        public void fireDeviceUpdated(DeviceInterface device) {
            int row = devices.indexOf(device);
            if (row >= 0) {
                fireTableRowsUpdated(row, row);
            }
        }

        /**
         * Setzt für ALLE geladenen Geräte (bis auf die ohne CP-Datei) den
         * Vorgang auf die angegebene Aktion
         * @param op neue Aktion
         */
        public void setAllOperations(Operation op) {
            // Geräte ohne CP-Datei werden direkt auf SKIP gesetzt
            for (int i = 0 ; i < ops.size() && i < devices.size() ; i++) {
                DeviceInterface dev = getDevice(i);
                // A device without a CP file is forced to SKIP whatever op is asked for, so
                // selectReadAll or selectWriteAll never queue a transfer for it.
                if (dev != null && dev.getCpFile() != null) {
                    // No table event fires here, so the view shows the new values only when
                    // something else repaints it.
                    ops.set(i, op);
                } else {
                    ops.set(i, dialog.SKIP);
                }
            }
        }

        /**
         * Liefert die Anzahl von Geräten, deren Operation nicht SKIP ist
         * @return Anzahl von Geräten
         */
        public int getMandatoryCount() {
            int count = 0;
            for (int i = 0 ; i < ops.size() ; i++) {
                Operation op = (Operation)ops.get(i);
                // Null entries and SKIP both count as nothing to do; the result is the maximum of
                // the main progress bar, so with 3 READ, 1 WRITE and 5 SKIP rows the bar runs 0 to
                // 4.
                if (op != null && op != dialog.SKIP) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Liefert das dedizierte Gerät
         * @param row Gerät in welcher Reihe?
         * @return Gerät
         */
        public DeviceInterface getDevice(int row) {
            return (DeviceInterface)devices.get(row);
        }

        /**
         * Liefert die Spezifikation für das Gerät (= Ort oder Name)
         * @param dev Gerät
         * @return Ort oder Name
         */
        public String getDeviceSpec(DeviceInterface dev) {
            String loc = dev.getLocation();
            // A location that is only whitespace counts as missing, so "  " falls back to the
            // device name.
            if (loc == null || loc.trim().length() == 0) {
                loc = dev.getName();
            }
            return loc;
        }

        /**
         * Liefert die durchzuführende Operation für das Gerät
         * @param row Gerät
         * @return Operation
         */
        public Operation getOperation(int row) {
            return (Operation)ops.get(row);
        }

        /**
         * Implementation of the TableModel interface
         */
        public int getRowCount() {
            if (devices == null) {
                return 0;
            }
            return devices.size();
        }

        /**
         * Implementation of the TableModel interface
         */
        public boolean isCellEditable(int row, int col) {
            if (col == EDIT_COL) {
                // The operation column can be edited only while no process is running, so the
                // choices cannot change under the worker thread halfway through a run.
                return dialog.process == null || ! dialog.process.isRunning();
            } else {
                return false;
            }
        }

        /**
         * Liefert den Tooltip für die angegebene Zelle
         */
        public String getToolTipText(int row, int col) {
            String result = null;

            DeviceInterface dev = (DeviceInterface)devices.get(row);
            switch (col) {
                case 0 :
                    result = dev.getHandle() ;
                    break;
                case 1 :
                    result = dev.getDescription();
                    break;
                case EDIT_COL :
                    result = dialog.rsc.getString("op-tip");
                    break;
            }
            // The tooltip text is wrapped to tooltipMargin characters; a column outside 0 to 2
            // passes null on.
            return WrapText.prepareLongTooltip(result, dialog.tooltipMargin);
        }

        /**
         * Implementation of the TableModel interface
         */
        public Object getValueAt(int row, int col) {
            Object result = null;

            DeviceInterface dev = (DeviceInterface)devices.get(row);
            Operation op = (Operation)ops.get(row);

            switch (col) {
                // Column 0 shows the subbus ID as text, while its tooltip shows the handle.
                case 0 : result = dev.getSubbusId() + "" ; break;
                case 1 : result = getDeviceSpec(dev); break;
                // Concatenating with "" turns a null operation into the text "null" rather than
                // throwing.
                case EDIT_COL : result = op + ""; break;
            }
            return result;
        }

        /**
         * Implementation of the TableModel interface
         */
        public void setValueAt(Object aValue, int row, int col) {
            // A null from the editor is ignored, so the old operation stays.
            if (aValue == null) return;
            if (col == EDIT_COL) {
                if (aValue instanceof Operation) {
                    ops.set(row, aValue);
                } else {
                    String strValue = aValue.toString();
                    // Text that matches no operation name becomes SKIP through findOperation, so a
                    // bad value never turns into a read or write.
                    ops.set(row, dialog.findOperation(strValue));
                }
                fireTableRowsUpdated(row, row);
            }
        }

        /**
         * Implementation of the TableModel interface
         */
        public String getColumnName(int col) {return titles[col];}

        public Class getColumnClass(int columnIndex) {
            // The class objects are looked up once and cached in static fields; the Operation
            // class must match the one given to setDefaultEditor, or the combo box editor is not
            // used for that column.
            if (columnIndex == EDIT_COL) return operationClass != null ?
                            operationClass :
                            (operationClass = classForName("com.belverix.ircgui.CpManagerDialog$Operation"));
            else
                    return stringClass != null ?
                            stringClass :
                            (stringClass = classForName("java.lang.String"));
        }

        /**
         * Implementation of the TableModel interface
         */
        public int getColumnCount() {return titles.length;}
    } // DeviceModel

    DeviceModel deviceModel;

    /** Main progress bar */
    private javax.swing.JProgressBar progressMain;
    /** Subprogress bar within a step of the main progress */
    private javax.swing.JProgressBar progressDevice;

    private javax.swing.JScrollPane scrollTable;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JButton btStart;
    private javax.swing.JButton btStop;
    private javax.swing.JPanel controlPanel;

    /**
     * Klasse, die sich auf die Verarbeitung des Vorgangs (Prozess) bezieht.
     * Diese Klasse erbt von {@link Thread} und führt für jedes Gerät die
     * gewählte Operation (Lesen oder Schreiben der CP-Datei) aus.
     * Die Klasse wird von dem Dialog-Objekt über das Feld <I>process</I>
     * erzeugt, über {@link #start()} gestartet und über {@link #halt()}
     * gestoppt. Nur die Methode {@link #run} darf nicht nach außen hin
     * verwendet werden.
     * <p>
     * Terminiert der Lauf erfolgreich, so wird der Dialog geschlossen.
     */
    static class ConnectProcess extends Thread {
        /** Error tracker */
        ErrorTracker tracker;

        /**
         * Volatile so the loop in run sees a halt from the event thread without holding the lock.
         */
        volatile boolean running;

        private final CpManagerDialog dialog;

        /**
         * Erzeugt einen neuen Prozess für den übergebenen Dialog
         * @param dialog Dialog, dessen Prozess erzeugt wird
         */
        public ConnectProcess(CpManagerDialog dialog) {
            this.dialog = dialog;
            this.running = false;
            // The tracker collects errors from the run; run checks isError to tell success from
            // failure.
            this.tracker = new ErrorTracker(this.dialog);
        }

        public synchronized boolean isRunning() { return this.running; }

        public synchronized void begin() {
            this.running = true;
        }

        /**
         * Stoppt den Vorgang<br>
         * Diese Methode kann von einem anderen Thread genutzt werden, um
         * den Vorgang zu unterbrechen (z.B. das Dialog-Objekt)
         */
        public synchronized void halt() {
            this.running = false;
            tracker.setDefaultCursor();
        }

        /**
         *
         * Methode, die von dem entsprechenden Thread-Objekt ausgeführt wird.
         */
        public void run() {

            // The flag is set inside run, not when the thread is created, so until the thread is
            // scheduled isRunning is still false.
            begin();
            dialog.firePropertyChange("process", "new", "running");

            // Balkenlänge für die Hauptoperation (Geräte, die nicht übersprungen werden)

            int steps = dialog.deviceModel.getMandatoryCount();
            // With nothing to do, the transfer block is skipped and the run goes straight to the
            // success path.
            if (steps > 0) {

                // Setze Progress-Bars vor Beginn des Vorgangs

                dialog.progressMain.setValue(0);
                dialog.progressMain.setString(null);
                dialog.progressMain.setMaximum(steps);
                dialog.progressDevice.setValue(0);
                dialog.progressDevice.setString(null);

                long startTime = new Date().getTime();
                // Without a dataServer nothing is transferred, but the success message is still
                // shown as long as no error was recorded.
                DataServer server = dialog.dataServer;
                if (server != null) {

                    try {

                        tracker.setWaitCursor();

                        // Registrierung des Fortschritts

                        Progress progressListener = dialog.new Progress();
                        // The listener is attached for the whole loop and sends per-device
                        // progress into progressDevice; on an IOException the remove below is
                        // skipped and the listener stays attached.
                        server.addPropertyChangeListener(progressListener);

                        // Durchlaufe alle Anlagen-Geräte

                        for (int i = 0 ; i < dialog.deviceModel.getRowCount() && isRunning() ; i++) {
                            // Selecting the row shows which device is being processed; these Swing
                            // calls run on the worker thread.
                            dialog.table.getSelectionModel().setSelectionInterval(i, i);
                            DeviceInterface dev = dialog.deviceModel.getDevice(i);
                            Operation op = dialog.deviceModel.getOperation(i);

                            // Hauptoperation (Lesen oder Schreiben der CP-Datei)

                            if (op == dialog.READ) {

                                // Read the CP file from the device

                                progressListener.incrementMainProgress(dialog.deviceModel.getDeviceSpec(dev));
                                // After a read the database changed, so its EditListener is told;
                                // this process is passed as the source.
                                server.readCpFile(dev);

                                if (dialog.database instanceof EditListener) {
                                    ((EditListener)dialog.database).editPerformed(this);
                                }

                            } else if (op == dialog.WRITE) {

                                // Write the CP file to the device

                                progressListener.incrementMainProgress(dialog.deviceModel.getDeviceSpec(dev));
                                // The true argument is passed to writeCpFile unchanged; its
                                // meaning lies inside DataServer.
                                server.writeCpFile(dev, true);

                                if (dialog.database instanceof EditListener) {
                                    ((EditListener)dialog.database).editPerformed(null);
                                }

                            }
                        }
                        server.removePropertyChangeListener(progressListener);

                    } catch (IOException ioe) {
                        tracker.addError(ioe);
                        // The lock stops a concurrent halt from running between the check and the
                        // dialog, so a user-stopped run never reports its I/O error.
                        synchronized (this) {
                            if (isRunning()) {
                                dialog.firePropertyChange("process", "running", "error");
                                CssResourcePane.showError(dialog,
                                            "IOException",
                                            new Object[] {ioe.getMessage()});
                            }
                        }
                    } finally {
                        // Schließe die Verbindung des DataServers

                        try {
                            // The connector is closed after every run, whether it ended in
                            // success, error or halt; closeEnabled closes it again later.
                            server.getConnector().close();
                        } catch (IOException ioe) {
                            Debug.error(ioe);
                        }
                        tracker.setDefaultCursor();

                        // Ausgabe der benötigten Zeit für den Vorgang

                        long endTime = new Date().getTime();
                        // Integer division, so 2999 ms is logged as 2 s.
                        Debug.message(this, "Time elapsed [s]: " + ((endTime - startTime) / 1000));
                    }
                }
            }
            // Only a run that was not halted and recorded no error counts as success; that path
            // shows the message and disposes the dialog.
            if (isRunning() && ! tracker.isError()) {

                // Setze den Balken auf Maximalwert

                dialog.progressMain.setString(null);
                // Both bars are forced to full, even if the server reported less than 100 on the
                // last device.
                dialog.progressMain.setValue(dialog.progressMain.getMaximum());
                dialog.progressDevice.setValue(dialog.progressDevice.getMaximum());
                dialog.firePropertyChange("process", "running", "success");
                CssResourcePane.showMessage(dialog,
                    "OperationFinished",
                    new Object[] {dialog.getTitle()});

                // dispose calls cmStop, but the running flag is still true here, so halt and
                // interrupt run on this thread itself before halt below.
                dialog.dispose();

            }
            halt(); // Auf default cursor setzen

            // closeEnabled changes buttons, so it is queued onto the event thread instead of being
            // called from this worker.
            SwingUtilities.invokeLater(dialog.new CloseEnabled());
            dialog.firePropertyChange("process", "running", "stopped");
        }

    }

    //
    // Instanzvariablen
    //

    /**
     * Prozess, der den eigentlichen Vorgang ausführt
     */
    ConnectProcess process = null;

    /**
     * Listener, ob wir OffLine gehen
     */
    OnlineListener onlineListener = null;

    /**
     * Button, um dieses Fenster zu schließen
     */
    JButton btClose = new JButton();

    /**
     * Verzögerung für Statusänderungen
     */
    int stateChangeDelay = 500;

    /** Maximum margin for tooltips */
    int tooltipMargin = 40;

    /** Read command. Knows about the local name. */
    Operation READ;

    /** Write command. Knows about the local name. */
    Operation WRITE;

    /** Skip command. Knows about the local name. */
    Operation SKIP;

    /**
     * Holds the order of the combo box entries and is the search list for findOperation.
     */
    Operation[] OP_LIST;

    /**
     * Creates new form for CpManagerDialog
     * @param parent Parent frame
     */
    public CpManagerDialog(Frame parent, boolean modal) {
        super(parent, modal);
        this.parent = parent;
        // Resources are keyed by this class's name, so every rsc lookup in the dialog depends on
        // it.
        this.rsc = new CssResourceMan(getClass().getName());

        initComponents();
        // Must run after initComponents, since it replaces the placeholder model and attaches
        // listeners to the buttons made there.
        complete();
    }

    private void initComponents() {//GEN-BEGIN:initComponents
        mainPanel = new javax.swing.JPanel();
        scrollTable = new javax.swing.JScrollPane();
        table = new javax.swing.JTable();
        progressMain = new javax.swing.JProgressBar();
        progressDevice = new javax.swing.JProgressBar();
        controlPanel = new javax.swing.JPanel();
        btStart = new javax.swing.JButton();
        btStop = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        mainPanel.setLayout(new java.awt.GridBagLayout());

        table.setModel(new javax.swing.table.DefaultTableModel(new Object[][] {
            {null}
        }
        , new String [] {
            "Title 1"
        }
        ));
        scrollTable.setViewportView(table);

        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.weighty = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(2, 2, 2, 2);
        mainPanel.add(scrollTable, gridBagConstraints1);

        progressMain.setStringPainted(true);
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(2, 5, 2, 5);
        mainPanel.add(progressMain, gridBagConstraints1);

        progressDevice.setStringPainted(true);
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(2, 5, 2, 5);
        mainPanel.add(progressDevice, gridBagConstraints1);

        getContentPane().add(mainPanel, java.awt.BorderLayout.CENTER);

        btStart.setText("Start");
        controlPanel.add(btStart);

        btStop.setText("Stop");
        controlPanel.add(btStop);

        getContentPane().add(controlPanel, java.awt.BorderLayout.SOUTH);

    }//GEN-END:initComponents

    private void complete() {
        // Laden der Resourcen für den Dialog
        setTitle(rsc.getString("title"));
        btStart.setText(rsc.getString("btStart-text"));
        btStop.setText(rsc.getString("btStop-text"));
        btClose.setText(rsc.getString("btClose-text"));

        // Eventlistener für die verschiedenen Buttons setzen

        btStart.addActionListener(this);
        btStop.addActionListener(this);
        btClose.addActionListener(this);
        // Close stays hidden until closeEnabled swaps it in for Start and Stop.
        btClose.setVisible(false);
        controlPanel.add(btClose);

        // Install the table model (with a sorter)

        deviceModel = new DeviceModel(this);
        // The table shows the sorter, so view row indices can differ from model rows.
        TableSorter sorter = new TableSorter(deviceModel);
        table.setModel(sorter);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Widths are applied after the real model is installed, so they fit its columns, not the
        // single placeholder column.
        setPreferredWidths(table, "deviceTable");
        sorter.setTableHeader(table.getTableHeader());

        // Must follow the model creation: the operation objects use rsc, and load fills rows with
        // WRITE and SKIP, which would be null earlier.
        initOperations();

        // Bestimme die Tooltip-Margin-Parameter

        int margin = rsc.getInt("tooltip-margin");
        // The resource value can only raise the margin above the default 40, never lower it; a
        // smaller or missing value keeps 40.
        if (margin > tooltipMargin) {
            tooltipMargin = margin;
        }

        startEnabled(true);

        // Setzen der benötigten Dialogeigenschaften

        setSize(rsc.getInt("width"), rsc.getInt("height"));
    }

    /**
     * Initializes the operations and installs a combo box editor for them.
     */
    private void initOperations() {
        READ = new Operation("read");
        WRITE = new Operation("write");
        SKIP = new Operation("skip");
        OP_LIST = new Operation[] {READ, WRITE, SKIP};

        // Die Combobox für die Auswahl der Operation hinzufügen

        JComboBox enumCombo = new JComboBox(OP_LIST);
        DefaultCellEditor enumEditor = new DefaultCellEditor(enumCombo);
        // The combo box editor is tied to the Operation column class, which getColumnClass reports
        // for EDIT_COL.
        table.setDefaultEditor(operationClass == null ?
            (operationClass = classForName("com.belverix.ircgui.CpManagerDialog$Operation")) :
            operationClass, enumEditor);
    }

    /**
     * Looks up an operation by name. If the name does not match any operation,
     * {@link #SKIP} will be returned!
     * @param name Operation name to look for
     * @return a matching operation
     */
    public Operation findOperation(String name) {
        for (int i = 0 ; i < OP_LIST.length ; i++) {
            // Matches the localized display name, the same text getValueAt returns, so a round
            // trip through the editor gives back the same object.
            if (OP_LIST[i].name.equals(name)) {
                return OP_LIST[i];
            }
        }
        return SKIP;
    }

    /**
     * Markiert alle geladenen Geräte als WRITE
     */
    public void selectWriteAll() {
        deviceModel.setAllOperations(WRITE);
    }

    /**
     * Markiert alle geladenen Geräte als READ
     */
    public void selectReadAll() {
        deviceModel.setAllOperations(READ);
    }

    /**
     * Unmarkiert alle geladenen Geräte
     */
    public void selectSkipAll() {
        deviceModel.setAllOperations(SKIP);
    }

    /**
     * Dient dazu, bei den entsprechenden Tabellen die Spalten jeweils korrekt zu
     * bestimmten. Liegt eine Tabelle vor (z.B. Geräte-Tabelle), dann werden entsprechende
     * Werte in den Ressourcedateien anhand des <code>specPrefix</code> gesucht, um die
     * Spaltenbreite zu dimensionieren.
     * @param parent die Tabelle, deren Spaltenbreiten gesetzt werden
     * @param specPrefix das Spezifikationspräfix, welches von den Ressourcen zusammen mit
     * dem String &quot;-widths&quot; benötigt wird. Hieran wird die Spezifikation unterschieden,
     * wenn mehr als eine Tabelle in einem Dialog vorhanden ist.
     */
    protected void setPreferredWidths(JTable parent, String specPrefix) {
        TableColumnModel model = parent.getColumnModel();
        int count = model.getColumnCount();
        // The resource holds comma-separated widths like "60,200,80"; extra tokens are ignored and
        // a non-numeric token leaves that column's width unchanged.
        String widths = rsc.getString(specPrefix + "-widths");
        StringTokenizer lex = new StringTokenizer(widths, ",");
        for (int i = 0 ; i < count && lex.hasMoreTokens() ; i++) {
            TableColumn column = model.getColumn(i);
            try {
                int width = Integer.parseInt(lex.nextToken());
                column.setPreferredWidth(width);
            } catch (NumberFormatException ex) {}
        }
    }

    public void dispose() {
        // The window is released first; cmStop then halts any run and closes the connector, so
        // closing the window also stops the transfer.
        super.dispose();
        cmStop();
    }

    /**
     * Nimmt die aktuelle Datenbank auf. Falls diese gesetzt wurde,
     * wird der Server angelegt, der den Verkehr mit den Geräten über einen
     * Connector organisiert. Außerdem werden alle Geräte in das DeviceModel geladen.
     *
     * @param database neue Datenbank mit den Geräten
     */
    public void setDatabase(DatabaseInterface database) {
        this.database = database;
        if (database != null) {
            // Every new database gets a new DataServer on its command connector; the devices of
            // all subbuses are loaded.
            dataServer = new DataServer(database.getCommandConnector());
                deviceModel.load(null);
        }
    }

    /**
     * Lädt die Geräte des übergebenen Subbus in das Model
     * @param sid gewählter Subbus, der die Geräte zur Anzeige bringen soll
     */
    public void setSubbus(SubbusID sid) {
        deviceModel.load(sid);
    }

    /**
     * Überprüft, ob die Datenbasis online erreichbar ist. Falls nicht,
     * wird ein Fehlermeldungsfenster aufgemacht.
     */
    public boolean checkOnline() {
        boolean check = (database != null && database.isOnline());
        if (! check) {
            CssResourcePane.showError(this,
                "OfflineMessage", new Object[0]);
        }
        return check;
    }

    //
    // Aktionen für die GUI
    //

    /**
     * Schaltet den Start-Button bzw. den Stop-Button frei
     * @param enable Falls <b>true</b>, dann startbar, sonst nicht
     */
    protected void startEnabled(boolean enable) {
        btStart.setEnabled(enable);
        btStop.setEnabled(! enable);
    }

    /**
     * Blendet Start- und Stop-Button aus, so daß nur noch der Close-Button
     * zur Verfügung steht, und schließt die Verbindung des DataServers.
     */
    protected void closeEnabled() {
        btStart.setVisible(false);
        btStop.setVisible(false);
        btClose.setVisible(true);
        invalidate();
        repaint();
        if (dataServer != null) {
            try {
                dataServer.getConnector().close();
            } catch (IOException ioe) {
                Debug.error(ioe);
            }
            dataServer = null;
        }
    }

    /**
     * ActionListener für die Buttons des Dialogs
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == btStart) {
            cmStart();
        } else if (e.getSource() == btStop) {
            cmStop();
        } else if (e.getSource() == btClose) {
            dispose();
        }
    }

    /**
     * Kommando "Beginne den Vorgang"
     */
    public void cmStart() {
        // Sends an editingStopped event to the table first, so a choice still open in the combo
        // box is written to the model before the run counts operations.
        table.editingStopped(new ChangeEvent(this));
        if (checkOnline()) {
            startEnabled(false);
            // A second Start while a run is active starts no new thread or listener; the buttons
            // are still switched.
            if (process == null || ! process.isRunning()) {
                process = new ConnectProcess(this);
                process.start();

                onlineListener = new OnlineListener();
                // database is not null here, since checkOnline returned true.
                database.getOnlineMonitor().addPropertyChangeListener(onlineListener);
            }
        }
    }

    /**
     * Kommando "Stoppe den Vorgang"
     */
    public void cmStop() {
        if (process != null && process.isRunning()) {
            process.halt();
            // interrupt can break a blocking wait inside the device call; halt alone only stops
            // the loop before the next device.
            process.interrupt();
        }
        if (onlineListener != null) {
            // The field is not cleared, so a later cmStop removes the same listener again.
            database.getOnlineMonitor().removePropertyChangeListener(onlineListener);
        }
        // Every stop, including one when no process ran, hides Start and Stop and drops the
        // DataServer, so the dialog cannot be started again.
        closeEnabled();
    }

    /**
     * Loggt einen String über {@link Debug}
     * @param msg String, der geloggt werden soll
     */
    public void log(String msg) {
        Debug.message(msg);
    }

    /**
     * Loggt einen mehrzeiligen String zeilenweise über {@link Debug}
     * @param quote String, der jeder Zeile voranzustellen ist
     * @param msg String, der geloggt werden soll
     */
    public void log(String quote, String msg) {
        // Both CR and LF are delimiters, so blank lines are dropped and CRLF does not yield empty
        // entries.
        StringTokenizer lex = new StringTokenizer(msg, "\r\n");
        while (lex.hasMoreTokens()) {
            log(quote + lex.nextToken());
        }
    }

    /** Cached class object of {@link Operation} */
    static Class operationClass;

    /** Cached class object of {@link String} */
    static Class stringClass;

    /**
     * Wrapper for the checked version of {@link Class#forName}.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            // A missing class becomes an Error, which callers do not have to catch.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * Horcht auf Änderungen des Online-Status und bietet bei
     * Kommunikationsproblemen den Abbruch des Vorgangs an
     */
    public class OnlineListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent evt) {
            String name = evt.getPropertyName();
            Object value = evt.getNewValue();
            Debug.message(this, name + ": " + value);
            // Any new value other than "online", including null, counts as a communication
            // problem.
            boolean isConnectorOnline = "online".equals(value);
            if (! isConnectorOnline) {
                int response = CssResourcePane.showYesNo(
                    CpManagerDialog.this,
                    "CommunicationProblems", new Object[0]);
                // 0 is taken as the yes answer; any other answer lets the run go on.
                if (response == 0) {
                    cmStop();
                }
            }
        }
    }

    /**
     * Ruft {@link #closeEnabled()} im AWT-Thread auf
     */
    class CloseEnabled implements Runnable {
        public void run() { closeEnabled(); }
    } // CloseEnabled

    /**
     * Hört auf den Fortschritt und zeigt ihn zumindest auf dem Device-Progress an
     */
    class Progress implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent evt) {
            String name = evt.getPropertyName();
            Object value = evt.getNewValue();
            if (name.equals("progress") && (value instanceof Number)) {
                int progress = ((Number)value).intValue();
                // A negative value switches the device bar to indeterminate until a value of zero
                // or more arrives.
                if (progress < 0) {
                    progressDevice.setIndeterminate(true);
                } else {
                    if (progressDevice.isIndeterminate()) {
                        progressDevice.setIndeterminate(false);
                    }
                    progressDevice.setValue(progress);
                }
            }
        }

        /**
         * Increments the main bar and leave the text blank.
         */
        public void incrementMainProgress() { incrementMainProgress(null); }
        public void incrementMainProgress(String msg) {
            progressMain.setString(msg);
            // Steps one unit for each READ or WRITE device; the bar's maximum equals
            // getMandatoryCount.
            progressMain.setValue(progressMain.getValue()+1);
        }

    } // Progress



}
