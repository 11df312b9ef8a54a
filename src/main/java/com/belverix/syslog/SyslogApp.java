/*
 * Runs a syslog listener inside a Swing window and shows the received messages in a table, newest
 * first. The constructor builds the widgets, then complete() replaces their texts from resources,
 * wires every control to actionPerformed, restores the saved window and settings, and installs
 * DataModel as the table model. Start creates a Server that chains a SimpleSyslog to an optional
 * FileReceiver and to a GrepFilter feeding DataModel, then runs it on its own thread. DataModel
 * moves each incoming record onto the event thread and caps the list at the buffer limit. Closing
 * the window stops the server and writes bounds, settings and column widths to Preferences.
 */
package com.belverix.syslog;

import com.belverix.gui.CssResourceMan;
import com.belverix.gui.CssResourcePane;
import com.belverix.util.Debug;
import com.belverix.util.NumberUtils;
import com.belverix.util.StringUtils;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Every button, check box and text field sends its events to this one listener, and
 * actionPerformed tells them apart by comparing the event source.
 */
public class SyslogApp extends JFrame implements ActionListener {

    /**
     * Supplies the localized strings, icon and integer sizes for this class, looked up by key.
     */
    CssResourceMan rsc;
    /**
     * Per-class preferences node that keeps window bounds, field values and column widths between
     * runs.
     */
    Preferences prefs;
    DataModel dataModel;
    /**
     * Null whenever no listener is running; several actions check this to decide whether a restart
     * notice is needed.
     */
    Server server;
    /**
     * When true, closing the window ends the JVM; otherwise only the listener is stopped and state
     * saved.
     */
    boolean standalone;

    private JButton btClear;
    private JButton btFilterSet;
    private JToggleButton btFreeze;
    private JButton btMonitorSave;
    private JButton btStart;
    private JButton btStop;
    private JButton btToFile;
    private JCheckBox cbMatchCase;
    private JCheckBox cbToFile;
    private JPanel controlPanel;
    private JPanel filePanel;
    private JPanel filterPanel;
    private JLabel lbBuffer;
    private JLabel lbFillMonitor;
    private JLabel lbSearch;
    private JScrollPane logScroll;
    private JTable logTable;
    private JPanel monitorPanel;
    private JTextField tfBuffer;
    private JTextField tfFilter;
    private JTextField tfToFile;

    /**
     * rsc and prefs must be set before complete(), which reads both, and initComponents() must
     * come first because complete() sets texts on the widgets it creates.
     */
    public SyslogApp(boolean aStandalone) {
        rsc = new CssResourceMan(getClass().getName());
        prefs = CssResourceMan.getPreferencesFor(getClass());
        standalone = aStandalone;
        initComponents();
        complete();
    }

    /** Creates new form SyslogApp */
    public SyslogApp() {
        // The no-argument form is the standalone case used by main, so closing the window exits
        // the process.
        this(true);
    }

    /**
     * Builds four rows in the content pane: file output, filter, monitor with the log table, and
     * start/stop buttons. The texts set here are placeholders that complete() overwrites from
     * resources.
     */
    private void initComponents() {
        filePanel = new JPanel();
        cbToFile = new JCheckBox();
        tfToFile = new JTextField();
        btToFile = new JButton();
        filterPanel = new JPanel();
        lbSearch = new JLabel();
        tfFilter = new JTextField();
        cbMatchCase = new JCheckBox();
        btFilterSet = new JButton();
        monitorPanel = new JPanel();
        lbBuffer = new JLabel();
        tfBuffer = new JTextField();
        btFreeze = new JToggleButton();
        btClear = new JButton();
        lbFillMonitor = new JLabel();
        btMonitorSave = new JButton();
        logScroll = new JScrollPane();
        logTable = new JTable();
        controlPanel = new JPanel();
        btStart = new JButton();
        btStop = new JButton();
        GridBagConstraints gridBagConstraints;

        getContentPane().setLayout(new GridBagLayout());

        // Routing the close through exitForm ensures the listener is halted and state saved before
        // the window goes away.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                exitForm(evt);
            }
        });

        filePanel.setLayout(new GridBagLayout());

        cbToFile.setText("To");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        filePanel.add(cbToFile, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 0, 2, 2);
        filePanel.add(tfToFile, gridBagConstraints);

        btToFile.setText("...");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(2, 0, 2, 2);
        filePanel.add(btToFile, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        // REMAINDER ends the grid row, so each panel gets a row of its own in the content pane.
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        getContentPane().add(filePanel, gridBagConstraints);

        filterPanel.setLayout(new GridBagLayout());

        lbSearch.setText("S:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(2, 2, 2, 0);
        filterPanel.add(lbSearch, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        gridBagConstraints.weightx = 1.0;
        filterPanel.add(tfFilter, gridBagConstraints);

        cbMatchCase.setText("To");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        filterPanel.add(cbMatchCase, gridBagConstraints);

        btFilterSet.setText("!");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(2, 0, 2, 2);
        filterPanel.add(btFilterSet, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        getContentPane().add(filterPanel, gridBagConstraints);

        monitorPanel.setLayout(new GridBagLayout());

        lbBuffer.setText("B:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(2, 2, 2, 0);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        monitorPanel.add(lbBuffer, gridBagConstraints);

        tfBuffer.setColumns(5);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        gridBagConstraints.weightx = 0.3;
        monitorPanel.add(tfBuffer, gridBagConstraints);

        btFreeze.setText("!");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(2, 5, 2, 5);
        monitorPanel.add(btFreeze, gridBagConstraints);

        btClear.setText("X");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        monitorPanel.add(btClear, gridBagConstraints);

        // This blank label takes all spare width (weightx 1), which pushes the Save button to the
        // right edge of its row.
        lbFillMonitor.setText(" ");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        monitorPanel.add(lbFillMonitor, gridBagConstraints);

        btMonitorSave.setText("Save");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = new Insets(2, 0, 2, 2);
        monitorPanel.add(btMonitorSave, gridBagConstraints);

        // Placeholder one-column model; complete() swaps in DataModel, whose columns come from the
        // resource titles.
        logTable.setModel(new DefaultTableModel(
                new Object[][]{
                    {null}
                },
                new String[]{
                    "Title 1"
                }
                ));
        logScroll.setViewportView(logTable);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        monitorPanel.add(logScroll, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        // Only the monitor panel, and the log scroll inside it, carry weighty 1, so all extra
        // height when the window is resized goes to the log table.
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        getContentPane().add(monitorPanel, gridBagConstraints);

        btStart.setText("OK");
        controlPanel.add(btStart);

        btStop.setText("Cancel");
        controlPanel.add(btStop);

        getContentPane().add(controlPanel, new GridBagConstraints());

        // The packed size is later replaced by loadBounds() in complete().
        pack();
    }

    /** Exit the Application */
    final void exitForm(WindowEvent evt) {
        // The server is stopped first so its log file is closed before the preferences are
        // written; only a standalone run then exits the JVM.
        cmStop();
        saveBounds();
        savePrefences();
        savePreferredWidths(logTable, "logTable");
        if (standalone) {
            System.exit(0);
        }
    }

    /** Main entry of the class. */
    public static void main(String args[]) {
        new SyslogApp().show();
    }

    /**
     * setSelected in loadPreferences fires no ActionEvent, which is why loadPreferences calls
     * setToFileEnabled itself instead of relying on the listeners added here.
     */
    private void complete() {
        setTitle(rsc.getString("title"));
        setIconImage(rsc.getIconImage("icon"));

        setPanelTitle(filePanel, "filePanel-title");
        setPanelTitle(filterPanel, "filterPanel-title");
        setPanelTitle(monitorPanel, "monitorPanel-title");

        btFilterSet.setText(rsc.getString("btFilterSet-text"));
        btFreeze.setText(rsc.getString("btFreeze-text"));
        btClear.setText(rsc.getString("btClear-text"));
        btMonitorSave.setText(rsc.getString("btMonitorSave-text"));
        btStart.setText(rsc.getString("btStart-text"));
        btStop.setText(rsc.getString("btStop-text"));
        btToFile.setText(rsc.getString("btToFile-text"));
        cbMatchCase.setText(rsc.getString("cbMatchCase-text"));
        cbToFile.setText(rsc.getString("cbToFile-text"));
        lbBuffer.setText(rsc.getString("lbBuffer-text"));
        lbSearch.setText(rsc.getString("lbSearch-text"));

        btFilterSet.addActionListener(this);
        btFreeze.addActionListener(this);
        btClear.addActionListener(this);
        btMonitorSave.addActionListener(this);
        btStart.addActionListener(this);
        btStop.addActionListener(this);
        btToFile.addActionListener(this);
        cbToFile.addActionListener(this);
        tfBuffer.addActionListener(this);
        tfFilter.addActionListener(this);
        cbMatchCase.addActionListener(this);

        loadBounds();
        loadPreferences();
        // DataModel reads rsc in its constructor, so it is created only after rsc is set.
        dataModel = new DataModel(this);
        logTable.setModel(dataModel);
        // With auto-resize off the stored column widths are applied exactly and a wide table
        // scrolls sideways instead of squeezing columns.
        logTable.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
        // Widths are applied after the DataModel is installed, because they are matched by
        // position to the columns that model defines.
        setPreferredWidths(logTable, "logTable");
        // No server exists yet, so Start is enabled and Stop disabled.
        setStartEnabled(true);
    }

    protected void setPanelTitle(JPanel panel, String key) {
        panel.setBorder(new TitledBorder(rsc.getString(key)));
    }

    /**
     * A missing "left" key marks the first run, and the window is centered using the resource
     * size. Example: screen 1920x1080 with width 800 and height 600 gives x = 560, y = 240. Later
     * runs use the saved values, falling back to the resource size for a missing width or height.
     */
    public void loadBounds() {
        int width = rsc.getInt("width");
        int height = rsc.getInt("height");
        if (prefs.get("left", null) == null) { // first run
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            setBounds((screen.width - width) / 2, (screen.height - height) / 2, width, height);
        } else {
            int x = prefs.getInt("left", 0);
            int y = prefs.getInt("top", 0);
            int w = prefs.getInt("width", width);
            int h = prefs.getInt("height", height);
            setBounds(x, y, w, h);
        }
    }

    /**
     * Called from exitForm; writes the keys that loadBounds reads on the next start.
     */
    public void saveBounds() {
        Rectangle bounds = getBounds();
        prefs.putInt("left", bounds.x);
        prefs.putInt("top", bounds.y);
        prefs.putInt("width", bounds.width);
        prefs.putInt("height", bounds.height);
    }

    /**
     * Defaults on first run: file logging off, empty path and filter, match case off, buffer text
     * "100".
     */
    public void loadPreferences() {
        cbToFile.setSelected(prefs.getBoolean("toFile-active", false));
        tfToFile.setText(prefs.get("toFile-path", ""));
        setToFileEnabled(cbToFile.isSelected());

        tfFilter.setText(prefs.get("filter", ""));
        cbMatchCase.setSelected(prefs.getBoolean("matchCase", false));
        tfBuffer.setText(prefs.get("buffer", "100"));
    }

    /**
     * Field texts are stored exactly as typed; the buffer text is parsed only later by
     * refreshBufferLimit.
     */
    public void savePrefences() {
        prefs.putBoolean("toFile-active", cbToFile.isSelected());
        prefs.put("toFile-path", tfToFile.getText());
        prefs.put("filter", tfFilter.getText());
        prefs.putBoolean("matchCase", cbMatchCase.isSelected());
        prefs.put("buffer", tfBuffer.getText());
    }

    /**
     * Reads a comma list from prefs, or from the resource if none was saved, and assigns widths by
     * column position. Extra tokens are ignored and columns without a token keep their width. A
     * non-numeric token is skipped but still consumes its column: "120,abc,400" sets column 0 to
     * 120, leaves column 1, and sets column 2 to 400. StringTokenizer drops empty tokens, so
     * "120,,400" gives column 1 the 400.
     */
    public void setPreferredWidths(JTable parent, String specPrefix) {
        TableColumnModel model = parent.getColumnModel();
        int count = model.getColumnCount();
        String widths = prefs.get(specPrefix + "-widths", null);
        if (widths == null) {
            widths = rsc.getString(specPrefix + "-widths");
        }
        StringTokenizer lex = new StringTokenizer(widths, ",");
        for (int i = 0; i < count && lex.hasMoreTokens(); ++i) {
            TableColumn column = model.getColumn(i);
            try {
                int width = Integer.parseInt(lex.nextToken());
                column.setPreferredWidth(width);
            } catch (NumberFormatException ignore) {
            }
        }
    }

    /**
     * Writes the format that setPreferredWidths reads: widths 120, 150 and 400 become
     * "120,150,400", with no trailing comma.
     */
    public void savePreferredWidths(JTable parent, String specPrefix) {
        TableColumnModel model = parent.getColumnModel();
        int count = model.getColumnCount();
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < count; ++i) {
            TableColumn column = model.getColumn(i);
            buf.append(column.getPreferredWidth());
            if (i + 1 < count) {
                buf.append(',');
            }
        }
        prefs.put(specPrefix + "-widths", buf.toString());
    }

    /**
     * The path field and browse button are usable only while file logging is ticked.
     */
    public void setToFileEnabled(boolean enable) {
        tfToFile.setEnabled(enable);
        btToFile.setEnabled(enable);
    }

    /**
     * Start and Stop are always set to opposite states.
     */
    public void setStartEnabled(boolean enable) {
        btStart.setEnabled(enable);
        btStop.setEnabled(!enable);
    }

    /**
     * Blank or whitespace-only text is returned as null rather than as the text, both for new
     * filters and for live updates.
     */
    public String getFilterPattern() {
        String pattern = tfFilter.getText();
        if (pattern != null) {
            if (pattern.trim().length() == 0) {
                pattern = null;
            }
        }
        return pattern;
    }

    /**
     * The chooser opens in the working directory with the given path preselected; on cancel the
     * given path is returned unchanged, which lets the btToFile branch detect a real change by
     * comparison.
     */
    public String browseFilePath(String path) {
        JFileChooser chooser = new JFileChooser(".");
        chooser.setDialogTitle(rsc.getString("fileChooser-title"));
        chooser.setApproveButtonText(rsc.getString("fileChooser-approve"));
        File start = new File(path);
        chooser.setSelectedFile(start);
        int ret = chooser.showOpenDialog(this);
        if (ret == JFileChooser.APPROVE_OPTION) {
            return chooser.getSelectedFile().getAbsolutePath();
        } else {
            return path;
        }
    }

    /**
     * Any earlier server is halted before being replaced, so at most one listener is held here;
     * freeze is cleared so new records show at once.
     */
    public void cmStart() {
        setStartEnabled(false);
        btFreeze.setSelected(false);
        if (server != null) {
            server.halt();
        }
        server = new Server();
        // run() calls syslog.server() on this new thread and re-enables Start once that call
        // returns.
        new Thread(server).start();
    }

    /**
     * Dropping the reference makes the later server != null checks treat the listener as stopped.
     */
    public void cmStop() {
        if (server != null) {
            server.halt();
            server = null;
        }
        setStartEnabled(true);
    }

    public void cmSaveMonitor() {
        // Defaults to the last path used for saving the monitor, or to the log file path if none
        // was stored.
        String path = prefs.get("saveMonitor-path", tfToFile.getText());
        path = browseFilePath(path);
        dataModel.saveRecords(path);
        prefs.put("saveMonitor-path", path);
    }

    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        // File output is bound to the FileReceiver made in the Server constructor, so changing it
        // while running only shows a restart notice.
        if (src == cbToFile) {
            setToFileEnabled(cbToFile.isSelected());
            if (server != null) {
                CssResourcePane.showMessage(this, "SyslogRestartNeeded", new Object[0]);
            }
        } else if (src == btStart) {
            cmStart();
        } else if (src == btStop) {
            cmStop();
        } else if (src == tfFilter || src == cbMatchCase || src == btFilterSet) {
            if (server != null) {
                server.filter.setPattern(getFilterPattern(), cbMatchCase.isSelected());
            }
        } else if (src == tfBuffer) {
            // Pressing Enter in the buffer field re-parses the limit; existing rows are not
            // trimmed here.
            dataModel.refreshBufferLimit();
        } else if (src == tfToFile) {
            if (server != null) {
                CssResourcePane.showMessage(this, "SyslogRestartNeeded", new Object[0]);
            }
        } else if (src == btToFile) {
            String path = tfToFile.getText();
            tfToFile.setText(browseFilePath(path));
            // The old path is compared with the chooser result so the notice appears only when the
            // path really changed.
            if (server != null && !path.equals(tfToFile.getText())) {
                CssResourcePane.showMessage(this, "SyslogRestartNeeded", new Object[0]);
            }
        } else if (src == btMonitorSave) {
            cmSaveMonitor();
        } else if (src == btClear) {
            dataModel.clear();
        }
    }

    /**
     * Table model and message receiver in one. records holds the rows newest first at index 0, and
     * bufferLimit caps its size, with zero or a negative value meaning no cap. Rows are changed
     * only on the event thread, under this object's lock.
     */
    static class DataModel extends DefaultTableModel implements SimpleReceiverInterface {

        /**
         * Column titles come from the comma list in the resource, and their number sets the column
         * count.
         */
        String[] titles;
        Vector records;
        int bufferLimit;
        SimpleDateFormat timeFormat;

        public DataModel(SyslogApp app) {
            this.app = app;
            // Starting limit and list capacity; replaced by the buffer field value when a server
            // starts or Enter is pressed there.
            bufferLimit = 100;
            titles = StringUtils.split(app.rsc.getString("logTable-titles"), ",");
            records = new Vector(bufferLimit);
            timeFormat = new SimpleDateFormat(app.rsc.getString("logTable-time"));
        }

        public void refreshBufferLimit() {
            // The current limit is passed as the fallback to the parse, used for text that is not
            // a number. Lowering the limit does not shrink the list: once the list is full,
            // addRecord drops one row per new row, so the size stays the same.
            bufferLimit = NumberUtils.parseInt(app.tfBuffer.getText(), bufferLimit);
        }

        public int getRowCount() {
            if (records == null) {
                return 0;
            }
            return records.size();
        }

        public boolean isCellEditable(int row, int col) {
            return false;
        }

        /**
         * Column 0 is the formatted time, 1 the sender and 2 the message text; any other column
         * yields null.
         */
        public Object getValueAt(int row, int col) {
            Object result = null;
            if (records != null) {
                Record rec = (Record) records.get(row);
                switch (col) {
                    case 0:
                        result = timeFormat.format(rec.timestamp);
                        break;
                    case 1:
                        result = rec.from;
                        break;
                    case 2:
                        result = rec.message;
                        break;
                }
            }
            return result;
        }

        public void setValueAt(Object aValue, int row, int col) {
            // table is read-only
        }

        public String getColumnName(int col) {
            return titles[col];
        }

        public Class getColumnClass(int columnIndex) {
            // Every column reports String; the class is looked up once and cached in the static
            // stringClass.
            return stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass;
        }

        public int getColumnCount() {
            return titles.length;
        }

        public void addRecord(final Record rec) {
            // Calls from other threads are re-posted to the event thread and return at once, so
            // the list and the table events change only there.
            if (!SwingUtilities.isEventDispatchThread()) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        addRecord(rec);
                    }
                });
                return;
            }
            if (records != null) {
                // While Freeze is pressed new records are dropped, not queued for later.
                if (!app.btFreeze.isSelected()) {
                    // Locking the model guards the size check and the insert against clear() and
                    // the copy in saveRecords(), which take the same lock. Receive calls from the
                    // server thread are handed to the event thread before they reach this point.
                    synchronized (this) {
                        int size = records.size();
                        // Full buffer: with limit 3 and rows [c, b, a], a new d removes a and
                        // gives [d, c, b]. Every row's content shifts, so all rows are reported as
                        // updated rather than one as inserted.
                        if (bufferLimit > 0 && records.size() >= bufferLimit) {
                            records.remove(records.size() - 1);
                            records.add(0, rec);
                            fireTableRowsUpdated(0, records.size() - 1);
                        } else {
                            // Below the limit the new row only appears at the top, so a single
                            // insert of row 0 is reported.
                            records.add(0, rec);
                            fireTableRowsInserted(0, 0);
                        }
                    }
                }
            }
        }

        public synchronized void clear() {
            if (records != null) {
                records.clear();
                fireTableDataChanged();
            }
        }

        /**
         * The rows are copied under the lock and written from the copy, so file output does not
         * hold the lock that addRecord and clear need. Rows are written newest first, and a
         * failure shows an error dialog.
         */
        public void saveRecords(String path) {
            try {
                FileReceiver fileRec = new FileReceiver(path);
                Vector list = null;
                synchronized (this) {
                    list = new Vector(records);
                }
                for (Iterator i = list.iterator(); i.hasNext();) {
                    Record rec = (Record) i.next();
                    // A null sender marks a local status message, which is written with message()
                    // instead of receive().
                    if (rec.from != null) {
                        fileRec.receive(rec.timestamp, rec.from, rec.message);
                    } else {
                        fileRec.message(rec.message);
                    }
                }
                fileRec.close();
            } catch (IOException ioe) {
                CssResourcePane.showError(app, "IOException", new Object[]{ioe.getMessage()});
            }
        }

        public void message(String msg) {
            // Local status messages get the current time and a null sender.
            addRecord(app.new Record(new Date(), null, msg));
        }

        public void receive(Date timestamp, InetAddress from, String msg) {
            // Entry point for syslog messages that pass the GrepFilter of the running server.
            addRecord(app.new Record(timestamp, from, msg));
        }
        SyslogApp app;
    }
    static Class stringClass;

    static Class classForName(String className) {
        // loads the named class, turning a missing class into an error
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * One listening session. The constructor reads the window's current file, filter and buffer
     * settings, so later edits reach it only through filter.setPattern or a restart.
     */
    class Server implements Runnable {

        public Server() {
            String fileLog = tfToFile.getText();
            // File logging is set up only when ticked and the path is non-blank; if opening fails
            // an error is shown and the server still starts, without file output.
            if (cbToFile.isSelected() && fileLog != null && fileLog.trim().length() > 0) {
                try {
                    fileRec = new FileReceiver(fileLog);
                    syslog.addReceiver(fileRec);
                } catch (IOException ioe) {
                    CssResourcePane.showError(SyslogApp.this, "IOException", new Object[]{ioe.getMessage()});
                }
            }
            filter = new GrepFilter(getFilterPattern(), cbMatchCase.isSelected());
            // The file receiver is attached to syslog directly, while the table is fed only
            // through the filter.
            syslog.addReceiver(filter);
            if (dataModel != null) {
                dataModel.refreshBufferLimit();
                filter.addReceiver(dataModel);
            } else {
                Debug.message(this, "Warning: null dataModel");
            }
        }

        public void run() {
            try {
                // Returns when the listener stops or fails; a BindException, such as a port
                // already in use, gets its own message.
                syslog.server();
            } catch (BindException bex) {
                CssResourcePane.showError(SyslogApp.this, "SyslogBindException", new Object[]{bex.getMessage()});
            } catch (IOException ioe) {
                CssResourcePane.showError(SyslogApp.this, "IOException", new Object[]{ioe.getMessage()});
            }
            setStartEnabled(true);
        }

        public void halt() {
            // The file receiver is detached and closed before the socket is stopped; errors are
            // only logged, so halt always goes on to stop the syslog.
            if (fileRec != null) {
                syslog.removeReceiver(fileRec);
                try {
                    fileRec.close();
                } catch (IOException ioe) {
                    Debug.error(ioe);
                }
            }
            try {
                syslog.stop();
            } catch (IOException ioe) {
                Debug.error(ioe);
            }
        }
        /**
         * Each Server owns a fresh SimpleSyslog, so a restart never shares listener state with the
         * previous run.
         */
        public SimpleSyslog syslog = new SimpleSyslog();
        public FileReceiver fileRec;
        public GrepFilter filter;
    }

    /**
     * Inner, not static, so DataModel creates records through its app reference with app.new
     * Record.
     */
    class Record {

        public Record(Date timestamp, InetAddress from, String message) {
            this.timestamp = timestamp;
            this.from = from;
            this.message = message;
        }
        public Date timestamp;
        /**
         * Null for local status messages; saveRecords writes those rows through message() instead
         * of receive().
         */
        public InetAddress from;
        public String message;
    }
}
