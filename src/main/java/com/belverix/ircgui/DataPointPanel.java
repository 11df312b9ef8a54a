/*
 * A Swing panel that lists data points in a table with name, actual-value and editable new-value
 * columns (model columns 0, 1 and 2), plus a toolbar and a matching popup menu of actions. After
 * init stores the database and object, fillData builds a DataPointModel, installs the dirty-value
 * renderer and stored column widths, and may start a one-shot poll. Reads and writes to the device
 * run on background threads that call the model's synchronized request and update methods, and
 * errors go into one shared ErrorTracker. Disabling the panel commits any edit, halts polling,
 * closes the model's connection and saves column widths under a key derived from the first data
 * point.
 */
package com.belverix.ircgui;

import com.belverix.event.EditListener;
import com.belverix.gui.BlockHeadDialog;
import com.belverix.gui.CssResourceAction;
import com.belverix.gui.CssResourceMan;
import com.belverix.gui.CssResourcePane;
import com.belverix.gui.ErrorTracker;
import com.belverix.gui.PopupAdapter;
import com.belverix.gui.WrapText;
import com.belverix.irc.DataPointDirection;
import com.belverix.irc.DataPointInterface;
import com.belverix.irc.DataServer;
import com.belverix.irc.DatabaseInterface;
import com.belverix.irc.DeviceInterface;
import com.belverix.irc.GuiConfigInterface;
import com.belverix.irc.ObjectInterface;
import com.belverix.util.Debug;
import com.belverix.util.NumberUtils;
import com.belverix.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * DataPoint-Tab of device view
 */
public class DataPointPanel extends JPanel {

    /**
     * Resource lookup keyed by this class name; it supplies the tooltip margin, default column
     * widths, column titles and the dirty color read below.
     */
    CssResourceMan      rsc;
    /**
     * Per-class preference store; column widths are saved here under keys that include
     * getTypeHash, so each kind of device object keeps its own layout.
     */
    Preferences         prefs;

    private JScrollPane dataScroll;
    /**
     * Its model is a placeholder until fillData runs; the actions cast getModel() to
     * DataPointModel, so they expect fillData to have been called.
     */
    protected JTable    dataTable;
    private JToolBar    dataToolbar;

    /**
     * Null until init; code that uses it checks for null first and then behaves as if offline.
     */
    DatabaseInterface   database;
    GuiConfigInterface  guiConfig;
    ObjectInterface     object;
    /**
     * Holds only the looping monitor started by ActionMonitor; the one-shot monitor from fillData
     * is never stored here.
     */
    PollMonitor         pollMonitor;
    /**
     * These initial buttons are replaced in initActions by buttons bound to their actions.
     */
    JToggleButton       btPoll      = new JToggleButton();
    JToggleButton       btExpert    = new JToggleButton();

    /**
     * Shared by the poll thread, the update threads and the model; refreshConnection reconnects
     * only when it holds errors.
     */
    ErrorTracker        errorTracker = new ErrorTracker(this);
    /**
     * Lower bound for the tooltip wrap width; complete can only raise it.
     */
    int                 tooltipMargin = 20;

    CssResourceAction aDpRequest;
    CssResourceAction aDpUpdate;
    CssResourceAction aInspect;
    CssResourceAction aMonitor;
    CssResourceAction aExpert;

    /**
     * The order matters: initActions adds to the toolbar made in initComponents, and complete
     * builds the popup from the action fields, which initActions sets.
     */
    public DataPointPanel() {
        rsc         = new CssResourceMan(getClass().getName());
        prefs       = CssResourceMan.getPreferencesFor(getClass());
        initComponents();
        initActions();
        complete();
    }

    private void initComponents() {
        dataToolbar = new JToolBar();
        dataScroll = new JScrollPane();
        dataTable = new ToolTipTable(this);

        setLayout(new BorderLayout());

        add(dataToolbar, BorderLayout.NORTH);

        // One-cell placeholder model, shown until fillData installs a DataPointModel.
        dataTable.setModel(new DefaultTableModel(
            new Object [][] {
                {null},
            },
            new String [] {
                "Title 1"
            }
        ));
        dataScroll.setViewportView(dataTable);

        add(dataScroll, BorderLayout.CENTER);
    }

    private void complete() {
        // Built after initActions because the popup menu reads the action fields.
        dataTable.addMouseListener(new DpPopupListener(this, dataTable));
        // With auto-resize off, columns keep the preferred widths loaded from preferences, and the
        // scroll pane scrolls sideways instead of squeezing them.
        dataTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Only a larger resource value is taken: 15 leaves the margin at 20, while 60 makes it 60.
        int margin = rsc.getInt("tooltip-margin");
        if (margin > tooltipMargin) {
            tooltipMargin = margin;
        }
    }

    /**
     * Starts from true; the "autoUpdate" property must equal exactly "true" (case-sensitive, so
     * "TRUE" turns it off), and the result is then ANDed with the database's online state. With
     * neither config nor database set, it returns true.
     */
    public boolean isAutoUpdate() {
        boolean autoUpdate = true;
        if (guiConfig != null) {
            autoUpdate = guiConfig.getProperty("autoUpdate", ""+autoUpdate)
                .equals("true");
        }
        if (database != null) {
            autoUpdate &= database.isOnline();
        }
        return autoUpdate;
    }

    /**
     * Call before fillData: the DataPointModel constructor reads database to create its
     * DataServer. A null database keeps any earlier guiConfig.
     */
    public void init(DatabaseInterface database, ObjectInterface object) {
        this.database = database;
        this.object   = object;
        if (database != null) {
            guiConfig = database.getGuiConfig();
        }
    }

    /**
     * Only disabling has side effects. Pending edits are committed first, so a value typed into
     * the cell reaches the model before the connection is closed; widths are saved last so they
     * survive the panel being hidden.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (!enabled) {
            stopEditing();
            // A halted monitor stops at its next loop check; the one-shot monitor also ends there,
            // because its loop tests isEnabled().
            if ((pollMonitor != null) && (pollMonitor.isRunning())) {
                pollMonitor.halt();
            }
            TableModel model = dataTable.getModel();
            if (model instanceof DataPointModel) {
                ((DataPointModel)model).closeConnection();
            }
            savePreferredWidths(dataTable, "dataTab-table");
        }
    }

    /**
     * Commits the cell being edited through whatever editor the table gives for that cell, which
     * may be the shared enum combo editor.
     */
    public void stopEditing() {
        if (dataTable.isEditing()) {
            int row = dataTable.getEditingRow();
            int col = dataTable.getEditingColumn();
            TableCellEditor editor = dataTable.getCellEditor(row, col);
            if (editor != null) {
                editor.stopCellEditing();
            }
        }
    }

    /**
     * Same lookup as stopEditing, but the typed value is discarded instead of written to the
     * model.
     */
    public void cancelEditing() {
        if (dataTable.isEditing()) {
            int row = dataTable.getEditingRow();
            int col = dataTable.getEditingColumn();
            TableCellEditor editor = dataTable.getCellEditor(row, col);
            if (editor != null) {
                editor.cancelCellEditing();
            }
        }
    }

    /**
     * Shows the "OfflineMessage" resource text and returns false when there is no database or it
     * is offline; callers skip network work on false.
     */
    public boolean checkOnline() {
        if ((database == null) || !database.isOnline()) {
            CssResourcePane.showMessage(this, "OfflineMessage", new Object[0]);
            return false;
        }
        return true;
    }

    /**
     * The list is passed to the model without copying. Widths are applied after the new model is
     * set because getTypeHash reads that model's first point.
     */
    public void fillData(List dpList) {
        DataPointModel model = new DataPointModel(this, dpList);
        dataTable.setModel(model);
        // Every column reports String.class, so this renderer paints all cells, not only the edit
        // column.
        dataTable.setDefaultRenderer(String.class, new NewValueRenderer(this, model));
        setPreferredWidths(dataTable, "dataTab-table");
        // Same rule as isAutoUpdate, but using the "autoRequest" property: exact "true" and
        // online.
        boolean autoRequest = true;
        if (guiConfig != null) {
            autoRequest = guiConfig.getProperty("autoRequest", ""+autoRequest)
                .equals("true");
        }
        if (database != null) {
            autoRequest &= database.isOnline();
        }
        if (autoRequest) {
            // One-shot monitor: it waits one poll interval, requests every row once, then stops;
            // it is not kept in pollMonitor.
            new Thread(new PollMonitor(false)).start();
        }
    }

    /**
     * Centers the dialog and shifts it down-right by 20 pixels per index to cascade several
     * dialogs. On a 1920x1080 screen a 400x300 dialog with index 2 lands at x=(1920-400)/2+40=800,
     * y=(1080-300)/2+40=430.
     */
    public void centerBounds(JDialog dialog, int index) {
        Toolkit toolkit =  Toolkit.getDefaultToolkit ();
        Dimension screen =  toolkit.getScreenSize();
        int width  = dialog.getWidth();
        int height = dialog.getHeight();
        int offset = 20 * index;
        dialog.setBounds(
            (screen.width  - width) / 2 + offset,
            (screen.height - height) / 2 + offset,
            width,
            height);
    }

    public String prepareLongTooltip(String text) {
        return WrapText.prepareLongTooltip(text, tooltipMargin);
    }

    /**
     * The key is built from the first row only: the device program ID passed through
     * StringUtils.omitChars with ":", then "#", the object's LM type and the point's direction. It
     * falls back to "model" for the placeholder model, an empty list, or a point without parent
     * object or device.
     */
    public String getTypeHash(TableModel model) {
        String type = "model";
        if (model instanceof DataPointModel) {
            DataPointModel dataModel = (DataPointModel) model;
            if (dataModel.points.size() > 0) {
                DataPointInterface dp = 
                    (DataPointInterface) dataModel.points.get(0);
                ObjectInterface obj = dp.getParent();
                if (obj != null) {
                    DeviceInterface dev = obj.getParent();
                    if (dev != null) {
                        type = StringUtils.omitChars(dev.getProgramID(), ":");
                        type += "#"+obj.getLmType();
                        type += dp.getDirection();
                    }
                }
            }
        }
        return type;
    }

    /**
     * Reads a comma-separated width list, first from preferences for this type, else the resource
     * default "<prefix>-widths". For "120,x,90" on three columns, column 0 gets 120, column 1
     * keeps its width because the bad token is skipped, and column 2 gets 90.
     */
    public void setPreferredWidths(JTable parent, String specPrefix) {
        TableColumnModel model = parent.getColumnModel();
        int count = model.getColumnCount();
        String type = getTypeHash(parent.getModel());
        String widths = prefs.get(specPrefix+"-"+type+"-widths", null);
        if (widths == null) {
            widths = rsc.getString(specPrefix+"-widths");
        }
        // StringTokenizer drops empty tokens, so "120,,90" gives only two widths, and 90 goes to
        // column 1.
        StringTokenizer lex = new StringTokenizer(widths, ",");
        // Stops at whichever runs out first; extra widths are ignored and columns without a width
        // keep their current one.
        for (int i=0; (i<count) && (lex.hasMoreTokens()); i++) {
            TableColumn column = model.getColumn(i);
            try {
                int width = Integer.parseInt(lex.nextToken());
                column.setPreferredWidth(width);
            }  catch (NumberFormatException ex) {
                // ignore illegal value
            }
        }
    }

    /**
     * Writes widths in column-model (view) order, e.g. "120,80,200"; setPreferredWidths reads them
     * back in the same order, so the two stay consistent.
     */
    public void savePreferredWidths(JTable parent, String specPrefix) {
        TableColumnModel model = parent.getColumnModel();
        int count = model.getColumnCount();
        String type = getTypeHash(parent.getModel());
        StringBuffer buf = new StringBuffer();
        for (int i=0; i<count; i++) {
            TableColumn column = model.getColumn(i);
            buf.append(column.getPreferredWidth());
            if (i+1 < count) {
                buf.append(',');
            }
        }
        prefs.put(specPrefix+"-"+type+"-widths", buf.toString());
    }


    ///////////////////////////////////////////////////////////
    // Actions

    private void initActions() {

        // These action objects are shared by the toolbar and the popup menu, so both invoke the
        // same instances and their toggle state.
        aDpRequest = new ActionDpRequest(this);
        aDpUpdate  = new ActionDpUpdate (this);
        aInspect   = new ActionInspect  (this);
        aMonitor   = new ActionMonitor  (this);
        aExpert    = new ActionExpertView(this);

        dataToolbar.add(aDpRequest);
        dataToolbar.add(aDpUpdate);
        dataToolbar.add(aInspect);
        dataToolbar.addSeparator();
        // Clearing the text taken from the action leaves these toggle buttons without a label next
        // to any icon.
        btPoll = new JToggleButton(aMonitor);
        btPoll.setText(null);
        btExpert = new JToggleButton(aExpert);
        btExpert.setText(null);
        dataToolbar.add(btPoll);
        dataToolbar.add(btExpert);
    }

    /**
     * Popup menu on the table that offers the same five actions as the toolbar, in the same order
     * and with the same separator.
     */
    static class DpPopupListener
        extends PopupAdapter
    {

        private final DataPointPanel panel;

        public DpPopupListener(DataPointPanel panel, JTable table) {
            super(table);
            this.panel = panel;

            popup.add(makeItem(panel.aDpRequest));
            popup.add(makeItem(panel.aDpUpdate));
            popup.add(makeItem(panel.aInspect));
            popup.addSeparator();
            popup.add(makeItem(panel.aMonitor));
            popup.add(makeItem(panel.aExpert));
        }
    }

    /**
     * Writes an inspector's value into the edit column of its row. The model is fetched when the
     * event fires, and going through setValueAt marks the row dirty and may send the value at
     * once.
     */
    public class InspectorListener
    implements ActionListener
    {
        DataPointInspector inspector;
        int index;
        public InspectorListener(DataPointInspector inspector, int index) {
            this.inspector = inspector;
            this.index = index;
        }
        public void actionPerformed(ActionEvent e) {
            DataPointModel data = (DataPointModel) dataTable.getModel();
            data.setValueAt(inspector.getValue(), index, 2);
        }
    }

    /**
     * Toggles the name column between normal and expert text. Its active flag lives in this action
     * and is mirrored on btExpert.
     */
    public static class ActionExpertView
    extends CssResourceAction
    {
        boolean active;
        
        private final DataPointPanel panel;

        public ActionExpertView(DataPointPanel panel) {
            this.panel = panel;
            active = false; // init only
        }
        public void actionPerformed(ActionEvent e) {
            panel.stopEditing();
            active = !active;
            panel.btExpert.setSelected(active);

            // setMode fires a data-changed event, which clears the table selection, so the
            // selected rows are saved first.
            int[] selection = panel.dataTable.getSelectedRows();
            DataPointModel data =
                (DataPointModel) panel.dataTable.getModel();
            if (active) {
                data.setMode(DataPointModel.MODE_EXPERT);
            } else {
                data.setMode(DataPointModel.MODE_NORMAL);
            }
            ListSelectionModel selModel = panel.dataTable.getSelectionModel();
            // Rows keep their indexes because only column 0's text changes, so the saved selection
            // is restored row by row.
            for (int i=0; i<selection.length; i++) {
                selModel.addSelectionInterval(selection[i], selection[i]);
            }
        }
    }

    /**
     * Toggles continuous polling. Switching on starts a new looping monitor only if none is
     * running and the database is online; switching off halts the current monitor, which stops
     * after its current sleep.
     */
    public static class ActionMonitor
    extends CssResourceAction
    {
        boolean active;
        
        private final DataPointPanel panel;

        public ActionMonitor(DataPointPanel panel) {
            this.panel = panel;
            active = false; // init only
        }
        public void actionPerformed(ActionEvent e) {
            panel.stopEditing();
            active = !active;
            panel.btPoll.setSelected(active);
            if (active) {
                if ((panel.pollMonitor == null)
                    || !panel.pollMonitor.isRunning())
                {
                    // When offline, the flag and the button are reset so the toggle does not show
                    // polling that never started.
                    if (panel.checkOnline()) {
                        DataPointModel data =
                            (DataPointModel) panel.dataTable.getModel();
                        // Rebuilds the DataServer only when earlier errors were recorded, so a
                        // broken connection is replaced before polling begins.
                        data.refreshConnection();
                        panel.pollMonitor = panel.new PollMonitor(true);
                        new Thread(panel.pollMonitor).start();
                    } else {
                        active = false;
                        panel.btPoll.setSelected(active);
                    }
                }
            } else {
                if (panel.pollMonitor != null) {
                    panel.pollMonitor.halt();
                }
            }
        }
    }

    /**
     * Opens one inspector per selected row, each cascaded by its position in the selection. If the
     * panel has no JFrame ancestor, a new JFrame is used as owner.
     */
    public static class ActionInspect
    extends CssResourceAction
    {
        
        private final DataPointPanel panel;

        public ActionInspect(DataPointPanel panel) {
            this.panel = panel;
        }
        public void actionPerformed(ActionEvent e) {
            panel.stopEditing();
            JFrame frame = (JFrame) SwingUtilities.getAncestorOfClass(
                        JFrame.class, panel);
            if (frame == null) {
                frame = new JFrame();
            }
            DataPointModel data = (DataPointModel) panel.dataTable.getModel();
            int[] selection = panel.dataTable.getSelectedRows();
            for (int i=0; i<selection.length; i++) {
                DataPointInspector inspector =
                    new DataPointInspector(frame, false);
                DataPointInterface dp = (DataPointInterface) data.points.get(
                    selection[i]);
                inspector.setDataPoint(dp);
                // Apply is off only for NVO points; for every other direction the inspector can
                // write back.
                inspector.setApplyEnabled(dp.getDirection() != DataPointDirection.NVO);
                panel.centerBounds(inspector, i);
                // Bound to the selected row's index, so the inspector's Apply writes into that row
                // of the table's model.
                InspectorListener listener = 
                    panel.new InspectorListener(inspector, selection[i]);
                inspector.addActionListener(listener);
                inspector.show();
            }
        }
    }

    /**
     * Sends the new values of the selected rows to the device on a background thread; the online
     * check runs before the thread starts.
     */
    public static class ActionDpUpdate
    extends CssResourceAction
    implements Runnable
    {
        
        private final DataPointPanel panel;

        public ActionDpUpdate(DataPointPanel panel) {
            this.panel = panel;
        }
        public void actionPerformed(ActionEvent e) {
            panel.stopEditing();
            if (panel.checkOnline()) {
                new Thread(this).start();
            }
        }
        public void run() {
            ErrorTracker track    = new ErrorTracker(panel.dataTable);
            BlockHeadDialog block = BlockHeadDialog.createDialogFor(panel);
            DataPointModel data = (DataPointModel) panel.dataTable.getModel();
            int[] selection = panel.dataTable.getSelectedRows();
            // The wait cursor and the blocking dialog appear only when rows are selected, but
            // dispose and the cursor reset always run.
            if (selection.length > 0) {
                track.setWaitCursor();
                block.showAsync();
                block.startFocusBooster();
            }
            for (int i=0; i<selection.length; i++) {
                // Each call locks the model, so polling cannot interleave inside a single row's
                // update.
                data.updateValueAt(selection[i]);
            }
            block.dispose();
            track.setDefaultCursor();
        }
    }

    /**
     * Re-reads the selected rows on a background thread. There is no online check: without a
     * DataServer the model shows each point's stored value.
     */
    public static class ActionDpRequest
    extends CssResourceAction
    implements Runnable
    {

        private final DataPointPanel panel;

        public ActionDpRequest(DataPointPanel panel) {
            this.panel = panel;
        }
        public void actionPerformed(ActionEvent e) {
            panel.stopEditing();
            new Thread(this).start();
        }
        public void run() {
            ErrorTracker track    = new ErrorTracker(panel.dataTable);
            DataPointModel data   = (DataPointModel) panel.dataTable.getModel();
            int[] selection = panel.dataTable.getSelectedRows();
            if (selection.length > 0) {
                track.setWaitCursor();
            }
            for (int i=0; i<selection.length; i++) {
                data.requestValueAt(selection[i]);
            }
            track.setDefaultCursor();
        }
    }

    /**
     * Sends one edited value right away when auto update is on. It runs inside the model's lock,
     * the same lock as requestValueAt and updateValueAt, so a poll cannot overwrite the row
     * mid-write.
     */
    class SimpleUpdater
    implements Runnable
    {
        DataPointInterface dp;
        String value;

        public SimpleUpdater(DataPointInterface dp, String value) {
            this.dp = dp;
            this.value = value;
        }

        public void run() {
            if (database != null) {
                ErrorTracker track = new ErrorTracker(dataTable);
                track.setWaitCursor();
                try {
                    DataPointModel data = (DataPointModel) dataTable.getModel();
                    synchronized (data) {
                        data.dataServer.updateValue(dp, value);
                        // Looked up by identity in the current model; -1 when the model has since
                        // been replaced, and then only the device write happens.
                        int row = data.points.indexOf(dp);
                        if (row >= 0) {
                            data.dirtyFlags.clear();
                            data.setInternalValueAt(data.actualValues, row, value);
                            data.fireTableRowsUpdated(row, row);
                            if (database instanceof EditListener) {
                                ((EditListener)database).editPerformed(null);
                            }
                        }
                    }
                } catch (IOException ioe) {
                    Debug.error(ioe);
                    // The recorded error makes the next ActionMonitor start rebuild the DataServer
                    // through refreshConnection.
                    errorTracker.addError(ioe);
                }
                track.setDefaultCursor();
            }
        }
    }

    /**
     * Polls every row of the model in a loop, or once. The first pass comes only after one full
     * interval.
     */
    class PollMonitor
    implements Runnable
    {
        /**
         * True from construction, so isRunning is already true before the thread starts; this
         * keeps ActionMonitor from starting a second monitor.
         */
        boolean running = true;
        boolean loop;
        
        public PollMonitor(boolean loop) {
            this.loop = loop;
        }
        public PollMonitor() {
            this(false);
        }
        /**
         * Both accessors are synchronized so a halt issued on the event thread is seen by the poll
         * thread.
         */
        synchronized public boolean isRunning() {
            return running;
        }
        synchronized public void halt() {
            running = false;
        }
        public void run() {
            // Interval in milliseconds, taken from the "pollInterval" property with 1000 passed as
            // the fallback. A value of 0 skips polling: the loop condition fails after the first
            // wait.
            int pollInterval = 1000;
            if (guiConfig != null) {
                pollInterval = NumberUtils.parseInt(
                    guiConfig.getProperty("pollInterval"), pollInterval);
            }
            try {
                Thread.sleep(pollInterval);
            } catch (InterruptedException e) {
            }
            if (database != null) {
                // Fetched once, so a running monitor keeps polling the model that was current when
                // it began, even after fillData installs another.
                DataPointModel data =
                    (DataPointModel) dataTable.getModel();
                while (isEnabled() && isRunning()  &&  (pollInterval > 0)) {
                    try {
                        // Errors are cleared at the start of each pass, so the tracker holds only
                        // the latest pass's failures.
                        errorTracker.clearErrors();
                        // Each row is locked separately, so user writes can slip in between rows.
                        for (int i=0; i<data.getRowCount(); i++) {
                            data.requestValueAt(i);
                        }
                        // A halt takes effect only after this sleep, up to one interval later.
                        Thread.sleep(pollInterval);
                    } catch (InterruptedException e) {
                    }
                    // A one-shot monitor halts itself after its single pass.
                    if (!loop) {
                        halt();
                    }
                }
            }
            // Also reached when there is no database, so isRunning turns false whenever the thread
            // ends and a new monitor can be started.
            halt();
        }
    }

    /**
     * Paints the edit column in the dirty color while a row holds a value that has not been sent.
     */
    public static class NewValueRenderer extends DefaultTableCellRenderer {
        Color defaultColor;
        Color dirtyColor;
        DataPointModel model;

        private final DataPointPanel panel;

        public NewValueRenderer(DataPointPanel panel, DataPointModel model) {
            this.panel = panel;
            defaultColor = super.getForeground();
            // Color taken from the "dirty-color" resource.
            dirtyColor = panel.rsc.getColor("dirty-color");
            this.model = model;
        }
        public Component getTableCellRendererComponent(javax.swing.JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column) {
            Component comp =
                super.getTableCellRendererComponent(table, value,
                                                    isSelected, hasFocus,
                                                    row, column);
            // The same component paints every cell, so its foreground is reset on each call;
            // otherwise the dirty color would carry over to later cells.
            if (isSelected) {
                comp.setForeground(table.getSelectionForeground());
            } else {
                comp.setForeground(table.getForeground());
            }
            DataPointModel model = ((DataPointModel) this.model);
            // Dirty when the row's flag is set (edited and not yet sent), or for a CP point whose
            // own dirty state is set. A clean NVI row keeps the normal color.
            if (column == DataPointModel.EDIT_COL) {
                DataPointInterface dp =
                    (DataPointInterface) this.model.points.get(row);
                if (this.model.dirtyFlags.get(row)
                    || ((dp.getDirection() == DataPointDirection.CP)
                        && dp.isDirty())) {
                    comp.setForeground(dirtyColor);
                }
            }
            return comp;
        }
    }

    /**
     * JTable that asks the DataPointModel for cell tooltips and enum editors, and falls back to
     * the standard behavior otherwise.
     */
    static class ToolTipTable extends JTable {
        
        private final DataPointPanel panel;

        ToolTipTable(DataPointPanel panel) {
            this.panel = panel;
        }

        public String getToolTipText(MouseEvent e) {
            String tip = null;
            Point p = e.getPoint();
            int rowIndex = rowAtPoint(p);
            int colIndex = columnAtPoint(p);
            // The model works in model column order, so the view column under the mouse is
            // converted first.
            int realColumnIndex = convertColumnIndexToModel(colIndex);
            TableModel model = getModel();
            if (model instanceof DataPointModel) {
                DataPointModel dpModel = (DataPointModel) model;
                tip = dpModel.getToolTipText(rowIndex, realColumnIndex);
            }
            // Falls back to the default JTable tooltip when the model gives null.
            if (tip == null) {
                tip = super.getToolTipText(e);
            }
            return tip;
        }

        /**
         * Returns the shared combo editor for points with an enum list. The row is grown to fit
         * the combo: for a standard row height of 16 and a combo preferred height of 22, that row
         * becomes 22 high.
         */
        public TableCellEditor getCellEditor(int row, int column) {
            TableModel model = getModel();
            if (model instanceof DataPointModel) {
                DataPointModel dpModel = (DataPointModel) model;
                TableCellEditor editor = dpModel.getEnumEditor(row, column);
                if (editor != null) {
                    if (editor instanceof DefaultCellEditor) {
                        Component comp =
                            ((DefaultCellEditor)editor).getComponent();
                        Dimension dim = comp.getPreferredSize();
                        if (dim.height > getRowHeight()) {
                            setRowHeight(row, dim.height);
                        }
                    }
                    return editor;
                }
            }
            return super.getCellEditor(row, column);
        }

        /**
         * Puts the selected row back to the table's standard height after it was grown for the
         * combo editor; the table here is the same one as panel.dataTable.
         */
        public void normalizeRowHeight() {
            int row = getSelectedRow();
            if ((row >= 0) && panel.dataTable.getRowHeight(row) !=
                panel.dataTable.getRowHeight())
            {
                panel.dataTable.setRowHeight(row, panel.dataTable.getRowHeight());
            }
        }
    } // endof class ToolTipTable

    /**
     * Table model over a list of data points. Row i uses points[i], actualValues[i] (column 1),
     * newValues[i] (column 2) and dirtyFlags bit i, which is set while an edited value has not
     * been sent. dataServer is null when there is no database, and the reads then use stored
     * values.
     */
    static class DataPointModel
    extends DefaultTableModel
    {
        /**
         * Split from the "dataTab-table-titles" resource; its length sets the column count.
         */
        String[] titles;
        List         points;
        Vector       actualValues;
        Vector       newValues;
        BitSet       dirtyFlags;
        DataServer   dataServer;
        /**
         * One combo and editor serve every row; getEnumEditor refills the combo before each edit.
         */
        JComboBox    enumCombo;
        DefaultCellEditor enumEditor;

        static final int EDIT_COL = 2;
        static final int MODE_NORMAL = 0;
        static final int MODE_EXPERT = 1;

        /**
         * MODE_NORMAL or MODE_EXPERT; it changes only column 0's text.
         */
        int mode;

        private final DataPointPanel panel;

        /**
         * The list is kept by reference. The vectors are sized once to the list size, so rows
         * added later read "?" and ignore writes.
         */
        public DataPointModel(DataPointPanel panel, List dpList) {
            this.panel = panel;
            enumCombo = new JComboBox();
            enumEditor = new DefaultCellEditor(enumCombo);
            mode = MODE_NORMAL;
            titles = StringUtils.split(
                    panel.rsc.getString("dataTab-table-titles"),
                    ",");
            points = dpList;
            int size  = points.size();
            actualValues = new Vector(size);
            // setSize fills the vectors with nulls, so set(i, ...) below has valid indexes.
            actualValues.setSize(size);
            newValues = new Vector(size);
            newValues.setSize(size);
            dirtyFlags = new BitSet(size);
            dirtyFlags.clear();
            if (panel.database != null) {
                dataServer = new DataServer(panel.database.getCommandConnector());
            }
            resetDefaultValues();
        }
        public void setMode(int mode) {
            this.mode = mode;
            fireTableDataChanged();
        }
        /**
         * CP rows show their stored value, formatted from the raw value when a DataServer exists,
         * in both columns. Other rows show "?" as actual and "" as new, except NVO rows, whose new
         * value stays null.
         */
        public void resetDefaultValues() {
            for (int i=0; i<points.size(); i++) {
                String value = "?";
                String newValue = "";
                DataPointInterface dp = (DataPointInterface) points.get(i);
                if (dp.getDirection() == DataPointDirection.CP) {
                    if (dataServer == null) {
                        value = dp.getValue();
                    } else {
                        value = dataServer.format(dp, dp.getRawValue());
                    }
                    newValue = value;
                }
                actualValues.set(i, value);
                if (dp.getDirection() != DataPointDirection.NVO) {
                    newValues.set(i, newValue);
                }
            }
        }
        public int getRowCount() {
            if (points == null) {
                return 0;
            }
            return points.size();
        }
        /**
         * Only the edit column is editable, and only for NVI and CP points; for other points
         * getValueAt returns null there, so the cell is blank.
         */
        @Override
        public boolean isCellEditable(int row, int col) {
            if (col == EDIT_COL) {
                DataPointInterface dp = (DataPointInterface) points.get(row);
                return (dp.getDirection() == DataPointDirection.NVI) ||
                       (dp.getDirection() == DataPointDirection.CP);
            }
            return false;
        }
        /**
         * Returns null when not in the edit column or when the point's resource has no enum list,
         * so the table uses its default editor. The combo is preselected with the current cell
         * value.
         */
        public TableCellEditor getEnumEditor(int row, int col) {
            TableCellEditor editor = null;
            if (col == EDIT_COL) {
                DataPointInterface dp = (DataPointInterface) points.get(row);
                List enumList = dataServer.extractEnumListFromResource(dp);
                if (enumList != null) {
                    enumCombo.removeAllItems();
                    Iterator i = enumList.iterator();
                    while (i.hasNext()) {
                        enumCombo.addItem(i.next());
                    }
                    enumCombo.setSelectedItem(getValueAt(row, col));
                    editor = enumEditor;
                }
            }
            return editor;
        }
        /**
         * Column 0 shows the resource comment. Columns 1 and 2 show the unit in brackets, e.g.
         * unit "V" gives "[V]", and otherwise the type spec. Any other column passes null to the
         * wrapper.
         */
        public String getToolTipText(int row, int col) {
            String result = null;
            DataPointInterface dp = (DataPointInterface) points.get(row);
            switch (col) {
                case 0:
                    result = dataServer.extractCommentFromResource(dp);
                    break;
                case 1:
                case EDIT_COL:
                    result = dataServer.extractUnitFromResource(dp);
                    if (result == null) {
                        result = dp.getTypeSpec();
                    } else {
                        result = "["+result+"]";
                    }
                    break;
            }
            return panel.prepareLongTooltip(result);
        }
        /**
         * Column 0 text in expert mode: the type spec for CP points, else "name (typespec)". In
         * normal mode: the resource name for CP points, else the name, plus " [unit]" when a unit
         * exists. Both modes add the array index suffix.
         */
        public Object getValueAt(int row, int col) {
            Object result = null;
            DataPointInterface dp = (DataPointInterface)points.get(row);
            switch (col) {
                case 0:
                    if (mode == MODE_EXPERT) {
                        if (dp.getDirection() == DataPointDirection.CP) {
                            result = dp.getTypeSpec();
                        } else {
                            result = dp.getName()+" ("+dp.getTypeSpec()+")";
                        }
                    } else { // mode == MODE_NORMAL
                        if (dp.getDirection() == DataPointDirection.CP) {
                            result = dataServer.extractNameFromResource(dp);
                        } else {
                            result = dp.getName();
                        }
                        String unit = dataServer.extractUnitFromResource(dp);
                        if (unit != null) {
                            result += " ["+unit+"]";
                        }
                    }
                    result += detectDpArray(row);
                    break;
                case 1:
                    result = getInternalValueAt(actualValues, row);
                    break;
                case EDIT_COL:
                    if (isCellEditable(row, col)) {
                        result = getInternalValueAt(newValues, row);
                    }
                    break;
            }
            return result;
        }
        /**
         * Null values are ignored and only the edit column is written. Offline, only the text is
         * stored, with no dirty flag. With a DataServer, the text is converted to raw bytes on the
         * point, the row is marked dirty, and with auto update a SimpleUpdater sends it at once.
         */
        public void setValueAt(Object aValue, int row, int col) {
            if (aValue == null) {
                return;
            }
            String strValue = aValue.toString();
            DataPointInterface dp = (DataPointInterface)points.get(row);
            if (col == EDIT_COL) {
                setInternalValueAt(newValues, row, strValue);
                if (dataServer != null) {
                    byte[] rawData = dataServer.unformat(dp, strValue);
                    dp.setRawValue(rawData);
                    dirtyFlags.set(row);
                    if (panel.isAutoUpdate()) {
                        new Thread(
                            panel.new SimpleUpdater(dp, strValue)).start();
                    }
                }
                fireTableRowsUpdated(row, row);
            }
        }
        /**
         * Reads the device value. For non-CP points the raw value is stored on the point and its
         * dirty state cleared; CP points keep their local raw value. The actual column is always
         * refreshed, but the new column only when the row is not dirty, so a pending edit is not
         * overwritten. On IOException the row keeps its old values.
         */
        synchronized public void requestValueAt(int row) {
            DataPointInterface dp = (DataPointInterface)points.get(row);
            try {
                String val = "";
                if (dataServer != null) {
                    byte[] rawData = dataServer.requestRawData(dp);
                    if (dp.getDirection() != DataPointDirection.CP) {
                        dp.setRawValue(rawData);
                        dp.setDirty(false);
                    }
                    val = dataServer.format(dp, rawData);
                } else {
                    val = dp.getValue();
                }
                setInternalValueAt(actualValues, row, val);
                if (!dirtyFlags.get(row)) {
                    setInternalValueAt(newValues, row, val);
                }
                fireTableRowsUpdated(row, row);
            } catch (IOException ioe) {
                Debug.error(ioe);
                panel.errorTracker.addError(ioe);
            }
        }
        /**
         * Sends the row's new value when it is set and a DataServer exists, then clears the row's
         * dirty flag and shows that value as actual. A null new value (NVO rows) writes null into
         * the actual column, which displays as "?". Listeners on the database are told of the
         * edit.
         */
        synchronized public void updateValueAt(int row) {
            DataPointInterface dp =
                (DataPointInterface)points.get(row);
            try {
                Object newVal = newValues.get(row);
                String val = (newVal == null) ? null : newVal.toString();
                if ((dataServer != null)  &&  (val != null)) {
                    dataServer.updateValue(dp, val);
                }
                dirtyFlags.clear(row);
                setInternalValueAt(actualValues, row, val);
                fireTableRowsUpdated(row, row);
                if (panel.database instanceof EditListener) {
                    ((EditListener)panel.database).editPerformed(null);
                }
            } catch (IOException ioe) {
                Debug.error(ioe);
                panel.errorTracker.addError(ioe);
            }
        }
        /**
         * Reconnects only when errors have been recorded since the last clear; otherwise the
         * current DataServer is kept.
         */
        synchronized public void refreshConnection() {
            if (panel.errorTracker.isError()) {
                closeConnection();
                if (panel.database != null) {
                    dataServer = new DataServer(panel.database.getCommandConnector());
                }
                panel.errorTracker.clearErrors();
            }
        }
        /**
         * Errors from closing are logged and not thrown, so setEnabled still goes on to save the
         * widths.
         */
        synchronized public void closeConnection() {
            if (dataServer != null) {
                try {
                    dataServer.getConnector().close();
                } catch (Exception ex) {
                    Debug.error(ex);
                }
            }
        }
        /**
         * Gives "?" for a missing vector, a row past the vector size, or a null entry.
         */
        public String getInternalValueAt(Vector vector, int row) {
            if (vector != null  &&  row < vector.size()) {
                Object val = vector.get(row);
                if (val != null) {
                    return val.toString();
                }
            }
            return "?";
        }
        /**
         * Writes past the vector size are ignored.
         */
        public void setInternalValueAt(Vector vector, int row, String value) {
            if (vector != null  &&  row < vector.size()) {
                vector.set(row, value);
            }
        }
        public String getColumnName(int col) {
            return titles[col]; 
        }
        /**
         * All columns report String, which routes every cell to NewValueRenderer.
         */
        public Class getColumnClass(int columnIndex) {
            return String.class;
        }
        public int getColumnCount() {
            return titles.length;
        }
        /**
         * An array is a run of consecutive rows with the same point name; the suffix is the row's
         * position within the run. For names A,B,B,B,C, row 1 gets " [0]" and row 3 gets " [2]",
         * while a single B row gets "".
         */
        public String detectDpArray(int row) {
            String result = "";
            DataPointInterface ref =
                (DataPointInterface) points.get(row);
            String refName = ref.getName();
            // look for start of array
            int min = row;
            // iterate over rows above current row
            for (int i=row-1; i >= 0; i--) {
                DataPointInterface dp =
                    (DataPointInterface) points.get(i);
                if (refName.equals(dp.getName())) {
                    min = i;
                } else {
                    // other dp above --> array starts here
                    break;
                }
            }
            // check next DP 
            int max = row;
            // Only the next row is checked, which is enough to tell whether the first element of a
            // run starts an array.
            if (row+1 < points.size()) {
                DataPointInterface dp =
                    (DataPointInterface) points.get(row+1);
                if (refName.equals(dp.getName())) {
                    max = row+1;
                }
            }
            // min<max only when a same-named row lies directly above or below, so a lone point
            // gets no suffix.
            if (min < max) {
                result = " ["+(row-min)+"]";
            }
            return result;
        }
    } // end of class DataPointModel

}
