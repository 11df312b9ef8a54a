/*
 * A Swing plugin view that inspects and drives DALI lighting ballasts through a connector built
 * from the view's client properties. It has three tabs. Broadcast sends an arc level, min, max or
 * off to the broadcast address. Group gives sixteen rows, each with on, off, send-level and query
 * controls. Short scans a range of short addresses on a background thread and lists the ballasts
 * it finds in a table, and edits in that table go to the ballasts at once. The connector is
 * created lazily by init, which every listener reaches through checkInit. Levels stay in percent
 * in the UI and become the 0..254 DALI range only through percentToRaw and rawToPercent.
 */
package com.belverix.daligw;

import com.belverix.gui.CssResourceMan;
import com.belverix.gui.CssResourcePane;
import com.belverix.gui.ErrorTracker;
import com.belverix.irc.DataPointInterface;
import com.belverix.irc.DataServer;
import com.belverix.irc.DatabaseInterface;
import com.belverix.irc.DeviceInterface;
import com.belverix.irc.ObjectInterface;
import com.belverix.irc.PluginCommand;
import com.belverix.irc.PluginViewInterface;
import com.belverix.util.Debug;
import com.belverix.util.NumberUtils;
import com.belverix.util.StringUtils;

import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.BitSet;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ProgressMonitor;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EtchedBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

/**
 * Panel registered as a plugin view. The host must set the client properties "database", "object"
 * or "device", "input", "output" and "connector" before the first action, because init reads them
 * from here.
 */
public class DaliInspector extends JPanel implements PluginViewInterface
{
    /**
     * Resource manager keyed on this class's name. Every visible label, tab title, table header,
     * column width and message text comes from it.
     */
    CssResourceMan rsc;


    /**
     * The order matters here. initComponents must create every component first, because complete
     * relabels those components, installs the spinner and table models, and wires the listeners
     * onto them.
     */
    public DaliInspector()
    {
        rsc = new CssResourceMan(getClass().getName());

        initComponents();

        complete();
    }


    /**
     * Builds the raw layout with placeholder texts. complete later overwrites the texts, the
     * spinner models and the table model, so changes to visible strings belong in the resources.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        tabPanel = new JTabbedPane();
        tabBroadcast = new JPanel();
        lbArc = new JLabel();
        spArc = new JSpinner();
        btArc = new JButton();
        extremeControl = new JPanel();
        btOff = new JButton();
        btMin = new JButton();
        btMax = new JButton();
        blank1 = new JLabel();
        lbVfill1 = new JLabel();
        tabGroup = new JPanel();
        tabShort = new JPanel();
        toolbarShort = new JToolBar();
        lbSearch = new JLabel();
        spFrom = new JSpinner();
        lbTo = new JLabel();
        spTo = new JSpinner();
        btSearch = new JButton();
        scrollShortTable = new JScrollPane();
        shortTable = new JTable();

        setLayout(new java.awt.BorderLayout());

        tabBroadcast.setLayout(new java.awt.GridBagLayout());

        lbArc.setText("Arc");
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(2, 2, 0, 0);
        tabBroadcast.add(lbArc, gridBagConstraints1);

        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.insets = new java.awt.Insets(2, 2, 0, 0);
        tabBroadcast.add(spArc, gridBagConstraints2);

        btArc.setText("Send");
        // GridBagLayout copies the constraints when a component is added, so a new object is
        // created here only to reset every field to its default before the next cell.
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(2, 2, 0, 2);
        tabBroadcast.add(btArc, gridBagConstraints1);

        extremeControl.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 2, 2));

        extremeControl.setBorder(new EtchedBorder());
        btOff.setText("Off");
        extremeControl.add(btOff);

        btMin.setText("Min");
        extremeControl.add(btMin);

        btMax.setText("Max");
        extremeControl.add(btMax);

        // The Off/Min/Max box spans the two columns under the Arc label and spinner, which keeps
        // it aligned with the row above.
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridwidth = 2;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new java.awt.Insets(2, 2, 2, 0);
        tabBroadcast.add(extremeControl, gridBagConstraints1);

        // An empty label with REMAINDER closes the second row, so the next component starts a new
        // row.
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridwidth = GridBagConstraints.REMAINDER;
        tabBroadcast.add(blank1, gridBagConstraints1);

        // This empty label takes all spare vertical space (weighty 1), which pushes the controls
        // to the top of the tab.
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.fill = GridBagConstraints.BOTH;
        gridBagConstraints1.weighty = 1.0;
        tabBroadcast.add(lbVfill1, gridBagConstraints1);

        tabPanel.addTab("Broadcast", tabBroadcast);

        tabGroup.setLayout(new java.awt.GridBagLayout());

        tabPanel.addTab("Group", tabGroup);

        tabShort.setLayout(new java.awt.BorderLayout());

        toolbarShort.setFloatable(false);
        lbSearch.setText("Search");
        toolbarShort.add(lbSearch);

        toolbarShort.add(spFrom);

        lbTo.setText("to");
        toolbarShort.add(lbTo);

        toolbarShort.add(spTo);

        btSearch.setText("Search");
        toolbarShort.add(btSearch);

        tabShort.add(toolbarShort, java.awt.BorderLayout.NORTH);

        // This one-column model is only a placeholder. complete replaces it with a
        // ShortTableModel.
        shortTable.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null}
            },
            new String [] {
                "Title 1"
            }
        ));
        scrollShortTable.setViewportView(shortTable);

        tabShort.add(scrollShortTable, java.awt.BorderLayout.CENTER);

        tabPanel.addTab("Short", tabShort);

        add(tabPanel, java.awt.BorderLayout.CENTER);

    }//GEN-END:initComponents


    private JPanel extremeControl;
    private JButton btSearch;
    private JTable shortTable;
    private JPanel tabBroadcast;
    private JSpinner spArc;
    private JLabel lbArc;
    private JButton btArc;
    private JLabel lbVfill1;
    private JToolBar toolbarShort;
    private JScrollPane scrollShortTable;
    private JSpinner spTo;
    private JButton btMin;
    private JLabel lbSearch;
    private JPanel tabShort;
    private JLabel lbTo;
    private JButton btMax;
    private JSpinner spFrom;
    private JButton btOff;
    private JLabel blank1;
    private JTabbedPane tabPanel;
    private JPanel tabGroup;




    /**
     * Finishes the UI after initComponents. It localises the tab titles and texts, lets a single
     * BroadcastListener serve all four broadcast buttons, builds the Group tab rows and installs
     * the Short table model.
     */
    private void complete()
    {
        setTabTitle(tabBroadcast, "tabBroadcast-title");
        setTabTitle(tabGroup, "tabGroup-title");
        setTabTitle(tabShort, "tabShort-title");


        lbArc.setText(rsc.getString("lbArc-text"));
        btArc.setText(rsc.getString("btArc-text"));
        btMin.setText(rsc.getString("btMin-text"));
        btMax.setText(rsc.getString("btMax-text"));
        btOff.setText(rsc.getString("btOff-text"));

        BroadcastListener blist = new BroadcastListener();
        btArc.addActionListener(blist);
        btMin.addActionListener(blist);
        btMax.addActionListener(blist);
        btOff.addActionListener(blist);

        // The broadcast level is entered in percent, 0..100 in steps of 10 and starting at 100.
        // The listener converts it to the raw DALI value only when sending.
        spArc.setModel(new SpinnerNumberModel(100, 0, 100, 10));


        // Runs after rsc exists, because fillGroupTab reads its button and header texts from the
        // resources.
        fillGroupTab();


        lbSearch.setText(rsc.getString("lbSearch-text"));
        lbTo.setText(rsc.getString("lbTo-text"));
        btSearch.setText(rsc.getString("btSearch-text"));
        btSearch.addActionListener(new ShortListener());

        // The scan range spinners allow 0..64. SearchProcess treats "to" as exclusive, so the
        // defaults 0 and 64 probe short addresses 0 through 63.
        spFrom.setModel(new SpinnerNumberModel(0, 0, 64, 1));
        spTo.setModel(new SpinnerNumberModel(64, 0, 64, 1));

        // initColumns runs after setModel because JTable rebuilds its column model from the new
        // model when the model is set. Widths applied earlier would be lost.
        shortModel = new ShortTableModel(this);
        shortTable.setModel(shortModel);
        shortModel.initColumns(shortTable);
    }


//-- Communication ---------------------------------------------------------

    DatabaseInterface database;
    ObjectInterface object;
    /**
     * Stays null until init finds a database, an object and the input data point. Every action
     * checks it and silently does nothing while it is null.
     */
    DaliConnector daliConnector;

    public void processCommand(PluginCommand cmd) {}

    /**
     * Resolves the database and target object from client properties and, when both are present,
     * builds the DALI connector on a DataServer over the database's command connector. A failure
     * only logs a debug message and leaves daliConnector null, so a later checkInit will try
     * again.
     */
    public void init()
    {
        Object obj = getClientProperty("database");
        if(obj instanceof DatabaseInterface) database = (DatabaseInterface)obj;
        obj = getClientProperty("object");
        if(obj instanceof ObjectInterface) object = (ObjectInterface)obj;

        // Without an explicit object, the first object of the device's object list is used. A null
        // or empty list leaves object null.
        if(object == null)
        {
            obj = getClientProperty("device");
            if(obj instanceof DeviceInterface)
            {
                DeviceInterface dev = (DeviceInterface)obj;
                List objList = dev.getObjectList();
                if(objList != null) if(objList.size() > 0)
                    object = (ObjectInterface)objList.get(0);
            }
        }

        // Both the database and the object are required. Otherwise the values found are only
        // logged.
        if(database!= null && object != null)
        {
            DataServer ds = new DataServer(database.getCommandConnector());

            // The data point names come from the "input" and "output" properties. String
            // concatenation turns an absent property into the text "null" rather than a Java null.
            DataPointInterface nviDali = object.getDataPoint("" + getClientProperty("input"));
            DataPointInterface nvoDali = object.getDataPoint("" + getClientProperty("output"));

            // Only the input data point is required. nvoDali is passed on even when it was not
            // found.
            if(nviDali != null)
            {
                String spec = "" + getClientProperty("connector");
                // The connector type is chosen by suffix, without regard to case. A spec such as
                // "daliEx" or "EX" selects DaliConnectorEx, and anything else, including an absent
                // property ("null"), selects the standard DaliConnector.
                if(spec.toLowerCase().endsWith("ex"))
                {
                    daliConnector = new DaliConnectorEx(ds, nviDali, nvoDali);
                    Debug.message(this, "using extended DALI connector");
                }
                else
                {
                    daliConnector = new DaliConnector(ds, nviDali, nvoDali);
                    Debug.message(this, "using standard DALI connector");
                }
            }
            else Debug.message(this, "nviDali DP not found!");
        }
        else
        {
            Debug.message(this, "DB:  " + database);
            Debug.message(this, "Obj: " + object);
        }
    }


    /**
     * Lazy entry point used by all listeners. It repeats init on every action until a connector
     * exists, so properties set late still take effect.
     */
    public void checkInit()
    {
        if(daliConnector == null) init();
    }


    /** Closes the DALI connector if one was created. */
    public void dispose()
    {
        // Closing errors are only logged, so closing the view never fails on them.
        if(daliConnector != null)
        {
            try { daliConnector.close(); }
            catch(IOException ioe) { Debug.error(ioe); }
        }
    }

//-- Interfaces	---------------------------------------------------------------

    /** Get an view icon for the title bar.  */
    public Image getIconImage()
    {
        return rsc.getIconImage("icon");
    }

    /** Get a title text for the view.
    */
    public String getTitle()
    {
        // The title may be requested before any action, so init is forced here to resolve the
        // object for the name.
        if(object == null) init();

        String patt  = rsc.getString("title");
        // When the object has a parent, the name becomes "parent / object". The combined string
        // fills argument {0} of the "title" resource pattern.
        String name = "" + object;
        if(object != null) if(object.getParent() != null)
            name = object.getParent().getName() + " / " + name;

        Object par[] = { name };
        return MessageFormat.format(patt, par);
    }


    /** Disposes the connector; the view can always be closed.
        @return always true.
    */
    public boolean canClose() { dispose(); return true; }

    /**
     * Only the Search button is toggled. ShortListener disables it before a scan, and
     * SearchProcess re-enables it when the thread ends.
     */
    protected void startEnabled(boolean enable)
    {
        btSearch.setEnabled(enable);
    }


//-------------------------------------------------------------------

    private void setTabTitle(JPanel tab, String key)
    {
        // indexOfComponent returns -1 for a panel that is not a tab, and then the title is left
        // unchanged.
        int index = tabPanel.indexOfComponent(tab);
        if(index >= 0) tabPanel.setTitleAt(index, rsc.getString(key));
    }

//-----------------------------------------------------------------------

   // Auto update: table edits are sent to the ballasts immediately
   public boolean isAutoUpdate() { return true; }

//-----------------------------------------------------------------------

    class BroadcastListener implements ActionListener
    {
        /**
         * One listener serves all four broadcast buttons and tells them apart by event source. Any
         * IOException from the connector is shown in an "IOException" dialog with the exception
         * message as its argument.
         */
        public void actionPerformed(ActionEvent e)
        {
            checkInit();
            if(daliConnector != null) try
            {
                if(e.getSource() == btArc)
                {
                    // The spinner value is in percent and is scaled before sending. For example,
                    // 70 becomes round(70 * 2.54) = 178.
                    int level = NumberUtils.parseInt(spArc.getValue().toString(), 0);
                    level = percentToRaw(level);
                    daliConnector.arcControl(DaliAddress.BROADCAST, level);
                }
                else
                if(e.getSource() == btMin) daliConnector.arcRecallMinLevel(DaliAddress.BROADCAST);

                else
                if(e.getSource() == btMax) daliConnector.arcRecallMaxLevel(DaliAddress.BROADCAST);

                else
                if(e.getSource() == btOff) daliConnector.arcOff(DaliAddress.BROADCAST);
            }
            catch(IOException ioe) { CssResourcePane.showError(DaliInspector.this, "IOException", new Object[] { ioe.getMessage() }); }
        }
    }

//-----------------------------------------------------------------------

    GroupListener groupListener = new GroupListener();
    /**
     * These vectors run in parallel and are indexed by group number. Entry i of each list belongs
     * to the row built by addGroupLine(i), which is how GroupListener turns a clicked button back
     * into its group.
     */
    Vector spArcList = new Vector();
    Vector btOnList  = new Vector();
    Vector btOffList = new Vector();
    Vector btSendList  = new Vector();
    Vector btQueryList = new Vector();

    /**
     * Builds the Group tab grid. The grid is a header row, a separator, sixteen group rows and a
     * filler, and each row ends with a gbcNewln cell.
     */
    private void fillGroupTab()
    {
        gbcLabel = new GridBagConstraints();
        gbcLabel.insets = new java.awt.Insets(1, 2, 0, 0);
        gbcLabel.anchor = GridBagConstraints.WEST;

        gbcNewln = new GridBagConstraints();
        gbcNewln.gridwidth = GridBagConstraints.REMAINDER;
        gbcNewln.fill = GridBagConstraints.HORIZONTAL;
        gbcNewln.weightx = 1.0;
        gbcNewln.insets = new java.awt.Insets(1, 2, 0, 0);

        gbcValue = new GridBagConstraints();
        gbcValue.fill = GridBagConstraints.HORIZONTAL;
        gbcValue.weightx = 1.0;
        gbcValue.insets = new java.awt.Insets(1, 2, 0, 2);
        gbcValue.anchor = GridBagConstraints.WEST;

        // The filler copies the value constraints but stretches in both directions with weighty 1,
        // so the group rows stay packed at the top.
        gbcFill = (GridBagConstraints)gbcValue.clone();
        gbcFill.weighty = 1.0;
        gbcFill.fill = GridBagConstraints.BOTH;

        // The header row repeats the cell pattern of addGroupLine (label, two buttons, value, two
        // buttons). This places the Arc caption over the spinner column.
        tabGroup.add(new JLabel(), gbcLabel);   // Zeilennummer
        tabGroup.add(new JLabel(), gbcLabel);
        tabGroup.add(new JLabel(), gbcLabel);
        tabGroup.add(new JLabel(rsc.getString("lbArc-text")), gbcValue);
        tabGroup.add(new JLabel(), gbcLabel);
        tabGroup.add(new JLabel(), gbcNewln);
        // The separator uses REMAINDER, so it spans the whole row between the header and the group
        // lines.
        tabGroup.add(new JSeparator(), gbcNewln);

        // Sixteen rows are built, and their indices 0..15 become the group numbers passed to
        // DaliAddress.createGroup.
        for(int i = 0; i < 16; i++) addGroupLine(i);
        tabGroup.add(new JLabel(), gbcFill);
    }

    /**
     * These are set by fillGroupTab and must exist before addGroupLine uses them.
     */
    GridBagConstraints gbcLabel, gbcValue, gbcNewln, gbcFill;

    /**
     * Adds one group row in the column order of the header. It appends the row's buttons and
     * spinner to the parallel vectors, so it must be called with i in ascending order starting at
     * 0.
     */
    private void addGroupLine(int i)
    {
        String num = "#" + StringUtils.fill("" + i, 2, '0');

        JButton btOn   = createGroupButton("btOn-text", btOnList);
        JButton btOff  = createGroupButton("btOff-text", btOffList);
        JButton btSend = createGroupButton("btSend-text", btSendList);
        JButton btQuery = createGroupButton("btQuery-text", btQueryList);

        // This local spinner hides the broadcast field spArc. Each group row gets its own percent
        // spinner, 0..100 in steps of 10.
        JSpinner spArc = new JSpinner();
        spArc.setModel(new SpinnerNumberModel(100, 0, 100, 10));
        spArcList.add(spArc);

        tabGroup.add(new JLabel(num), gbcLabel);
        tabGroup.add(btOn, gbcLabel);
        tabGroup.add(btOff, gbcLabel);
        tabGroup.add(spArc, gbcValue);
        tabGroup.add(btSend, gbcLabel);
        tabGroup.add(btQuery, gbcNewln);
    }

    /**
     * Creates a localised button that uses the shared group listener and records it in the given
     * list, at the index of the row being built.
     */
    private JButton createGroupButton(String rscRef, Vector list)
    {
        JButton bt = new JButton(rsc.getString(rscRef));
        bt.addActionListener(groupListener);
        list.add(bt);
        return bt;
    }

    class GroupListener implements ActionListener
    {
        /**
         * Finds the group by searching each button list in turn for the event source. The first
         * list that holds it decides the command: On recalls the max level, Off switches off, Send
         * sends the row's spinner level, and Query reads the level back into that spinner.
         */
        public void actionPerformed(ActionEvent e)
        {
            checkInit();
            if(daliConnector != null) try
        {
            Object source = e.getSource();
            int index = btOnList.indexOf(source);
            if(index >= 0)
            {
                daliConnector.arcRecallMaxLevel(DaliAddress.createGroup(index));
                return;
            }
            index = btOffList.indexOf(source);
            if(index >= 0)
            {
                daliConnector.arcOff(DaliAddress.createGroup(index));
                return;
            }
            index = btSendList.indexOf(source);
            if(index >= 0)
            {
                JSpinner sp = (JSpinner)spArcList.get(index);
                int level = NumberUtils.parseInt(sp.getValue().toString(), 0);
                level = percentToRaw(level);
                DaliAddress address = DaliAddress.createGroup(index);
                daliConnector.arcControl(address, level);
                return;
            }

            // A source that is in none of the lists is ignored.
            index = btQueryList.indexOf(source);
            if(index < 0) return;
            DaliAddress address = DaliAddress.createGroup(index);
            // The actual level is read as a byte, turned into an int and scaled to percent. For
            // example, 127 gives round(127 / 2.54) = 50, and that value is written into the same
            // row's spinner.
            byte buf = daliConnector.queryActualLevel(address);
            int level = NumberUtils.unsignedByteToInt(buf);
            level = rawToPercent(level);
            JSpinner sp = (JSpinner)spArcList.get(index);
            sp.setValue(new Integer(level));
        }
        catch(IOException ioe) { CssResourcePane.showError(DaliInspector.this, "IOException", new Object[] { ioe.getMessage() }); }
        }
    }

//-----------------------------------------------------------------------
 // Short

    ShortTableModel shortModel;

    /**
     * Clears the table and disables Search before starting a scan. A new thread is created only
     * when no earlier SearchProcess is still running.
     */
    class ShortListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            checkInit();
            if(daliConnector != null && e.getSource() == btSearch)
            {
                shortModel.clear();
                startEnabled(false);
                if(searchProcess == null || !searchProcess.isRunning())
                {
                    searchProcess = new SearchProcess(DaliInspector.this);
                    searchProcess.start();
                }
            }
        }
    }
    SearchProcess searchProcess;


    /**
     * One table row: the ballast address, its level in percent, and bits 0..15 for membership in
     * groups 0 to 15. It is an inner class, so the static model creates it through inspector.new.
     */
    class ShortBallast
    {
        public DaliAddress address;
        public Integer value = new Integer(0);
        public BitSet groups = new BitSet(16);

        public ShortBallast(DaliAddress addr) { address = addr; }

    }

    /**
     * Table model for the Short tab. Column 0 shows the short address in hex, column 1 the level
     * in percent, and columns 2..17 the sixteen group memberships. The column count comes from the
     * title resource. Rows live in points rather than in DefaultTableModel's own data.
     */
    static class ShortTableModel extends DefaultTableModel
    {
        String titles[];
        Vector points;
        int GROUP_COL;

        private final DaliInspector inspector;

        public ShortTableModel(DaliInspector inspector)
        {
            super();
            this.inspector = inspector;
            points = new Vector();
            GROUP_COL = 2;
            // The titles come from a comma-separated resource. Their count fixes getColumnCount,
            // so this resource must list 18 titles for every group column to appear.
            titles = StringUtils.split(inspector.rsc.getString("tabShort-table-titles"), ",");
        }

        /**
         * Applies the comma-separated widths from the resources. Only columns that have both a
         * model column and a width entry are set, and the rest keep the default width.
         */
        public void initColumns(JTable table)
        {
            TableColumnModel columnModel = table.getColumnModel();
            int colCount = getColumnCount();
            String colw[] = StringUtils.split(inspector.rsc.getString("tabShort-table-widths"), ",");
            for(int i = 0; i < colCount && i < colw.length; i++)
            {
                columnModel.getColumn(i).setPreferredWidth(NumberUtils.parseInt(colw[i], 50));
            }
        }

        public void clear()
        {
            // The size is taken before clearing, because it is needed for the delete event after
            // the list is emptied.
            int size = points.size();
            points.clear();
            fireTableRowsDeleted(0, size);
        }

        public void add(DaliAddress addr)
        {
            // Appends the row, announces the insert, and then queries the ballast at once, so the
            // level and groups appear as soon as the address is found during a scan.
            ShortBallast bal = inspector.new ShortBallast(addr);
            points.add(bal);
            int index = points.indexOf(bal);
            fireTableRowsInserted(index, index);
            requestValueAt(index);
        }

        @Override
        public int getRowCount()
        {
            // DefaultTableModel's constructor asks for the row count before points is assigned, so
            // null must give zero rows.
            if(points == null) return 0;

            return points.size();
        }

        @Override
        public boolean isCellEditable(int row, int col)
        {
            // The address column is read-only. The level column and every column from GROUP_COL on
            // can be edited.
            if(col == 1 || col >= GROUP_COL) return true;
            else return false;
        }

        @Override
        public Object getValueAt(int row, int col)
        {
            Object result = null;
            ShortBallast bal = (ShortBallast)points.get(row);
            switch(col)
            {
              case 0:
                    // The short address is shown in hex with a "0x" prefix.
                    result = "0x" + NumberUtils.byteToHexString(bal.address.getShortAddress());
                    break;
              case 1:
                    result = bal.value;
                    break;
              default:
                    // Group columns map to bits. Column 2 is group 0 and column 17 is group 15,
                    // and any column outside that range shows null.
                    if(col >= GROUP_COL && col < GROUP_COL + 16)
                    {
                        result = new Boolean(bal.groups.get(col - GROUP_COL));
                        break;
                    }
                    break;
            }

            return result;
        }

        @Override
        public void setValueAt(Object aValue, int row, int col)
        {
            aValue.toString();

            ShortBallast bal = (ShortBallast)points.get(row);


            try
            {
                if(col == 1)
                {
                    bal.value = (Integer)aValue;
                    if(inspector.daliConnector != null) if(inspector.isAutoUpdate())
                    {
                        inspector.daliConnector.arcControl(bal.address, percentToRaw(bal.value));
                    }
                }

                // For example, a click in column 5 gives group 3.
                if(col >= GROUP_COL)
                {
                    int group = col - GROUP_COL;
                    if(0 <= group && group < 16)
                    {
                        // The bit is flipped rather than set from aValue. Each edit therefore
                        // toggles membership, and the new state decides whether the add or the
                        // remove command is sent.
                        bal.groups.flip(group);
                        if(inspector.daliConnector != null) if(inspector.isAutoUpdate())
                        {
                            if(bal.groups.get(group))
                                inspector.daliConnector.cmdAddToGroup(bal.address, group);
                            else inspector.daliConnector.cmdRemoveFromGroup(bal.address, group);
                        }
                    }
                }
            }
            catch(IOException ioe) { Debug.error(ioe); }
        }

        /**
         * Reads the live state of one ballast into its row: the actual level in percent and the
         * group bits. The update event fires even without a connector, so the row still repaints.
         */
        public void requestValueAt(int row)
        {
            ShortBallast bal = (ShortBallast)points.get(row);
            try
            {
                if(inspector.daliConnector != null)
                {
                    int level = NumberUtils.unsignedByteToInt(inspector.daliConnector.queryActualLevel(bal.address));
                    bal.value = new Integer(rawToPercent(level));

                    // The two query bytes hold groups 0..7 and 8..15. The loop copies bit i of the
                    // low byte to group i and bit i of the high byte to group i + 8.
                    BitSet low  = NumberUtils.unsignedByteToBitSet(inspector.daliConnector.queryGroupsLow(bal.address));
                    BitSet high = NumberUtils.unsignedByteToBitSet(inspector.daliConnector.queryGroupsHigh(bal.address));
                    bal.groups.clear();
                    for(int i = 0; i < 8; i++)
                    {
                        bal.groups.set(i,   low.get(i));
                        bal.groups.set(i+8, high.get(i));
                    }
                }
                fireTableRowsUpdated(row, row);
            }
            catch(IOException ioe) { Debug.error(ioe); }
        }

        /**
         * Sends the row's stored state to the ballast. It sends the level and then an explicit add
         * or remove for each of the sixteen groups, so the ballast ends up with exactly the
         * memberships shown.
         */
        public void updateValueAt(int row)
        {
            ShortBallast bal = (ShortBallast)points.get(row);
            try
            {
                if(inspector.daliConnector != null)
                {
                    int level = percentToRaw(bal.value);
                    inspector.daliConnector.arcControl(bal.address, level);

                    for(int i = 0; i < 16; i++)
                    {
                        if(bal.groups.get(i))
                            inspector.daliConnector.cmdAddToGroup(bal.address, i);
                        else
                            inspector.daliConnector.cmdRemoveFromGroup(bal.address, i);
                    }
                }
            }
            catch(IOException ioe) { Debug.error(ioe); }
        }

        @Override  public String getColumnName(int col)
        {
            return titles[col];
        }


        /**
         * Column classes are looked up once, on first use, and cached. A Boolean class makes
         * JTable render the group cells as checkboxes, and an Integer class makes the level cells
         * numeric.
         */
        static Class integerClass;
        static Class booleanClass;
        static Class stringClass;


        @Override
        public Class getColumnClass(int col)
        {
            // Column 1 is Integer, every column from GROUP_COL on is Boolean, and column 0 falls
            // through to String.
            if(col == 1)
                return integerClass == null ? ( integerClass = classForName("java.lang.Integer")) : integerClass;

            if(col >= GROUP_COL)
                return booleanClass == null ? ( booleanClass = classForName("java.lang.Boolean")) : booleanClass;

            return stringClass == null ? ( stringClass = classForName("java.lang.String")) : stringClass;
        }

        @Override
        public int getColumnCount()
        {
            return titles.length;
        }
    }


    /**
     * Loads a core class by name. A ClassNotFoundException is rethrown as NoClassDefFoundError, so
     * callers need no checked handling.
     */
    static Class classForName(String name)
    {
        try { return Class.forName(name); }
        catch(ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
    }


//-----------------------------------------------------------------------

    static class SearchProcess extends Thread
    {
        /**
         * The loop condition checks this flag. halt, cancelling the progress monitor, or the end
         * of run clears it, and the I/O error path reads it to decide whether to report.
         */
        boolean running;
        ProgressMonitor monitor;
        ErrorTracker tracker;

        private final DaliInspector inspector;

        public SearchProcess(DaliInspector inspector)
        {
            super();
            this.inspector = inspector;
            running = false;
            tracker = new ErrorTracker(this.inspector);

            if(inspector.daliConnector == null) Debug.message(this, "Error: No connection to DALI!");
        }


        public synchronized boolean isRunning() { return running; }

        /**
         * Stops the scan after the current address and restores the cursor at once.
         */
        public synchronized void halt()
        {
            running = false;
            tracker.setDefaultCursor();
        }


        /**
         * Scans the chosen address range and adds every address that answers to the table.
         * Listeners on the "process" property see new→running, then possibly running→error or
         * running→success, and always running→stopped at the end.
         */
        public void run()
        {
            running = true;
            inspector.firePropertyChange("process", "new", "running");

            // The spinner values are read as text and parsed. The progress monitor spans from..to,
            // with from as its minimum and to as its maximum.
            int from = NumberUtils.parseInt(inspector.spFrom.getValue() + "", 0);
            int to   = NumberUtils.parseInt(inspector.spTo.getValue() + "", 64);
            monitor = new ProgressMonitor(inspector, inspector.rsc.getString("searchProgress-msg"),
                inspector.rsc.getString("searchProgress-note"), from, to);

            if(inspector.daliConnector != null) try
            {
                tracker.setWaitCursor();

                // The upper bound is exclusive. With from 3 and to 6, addresses 3, 4 and 5 are
                // probed.
                for(int shortAddr = from; shortAddr < to && running; shortAddr++)
                {
                    DaliAddress addr = DaliAddress.createShort(shortAddr);
                    if(inspector.daliConnector.queryBallast(addr))
                    {
                        inspector.shortModel.add(addr);
                    }
                    monitor.setProgress(shortAddr);
                    // Cancelling the monitor clears running. The loop then stops, and the success
                    // message below is skipped.
                    if(monitor.isCanceled()) running = false;
                }
            }
            catch(IOException ioe)
            {
                tracker.addError(ioe);
                // The error is tracked in every case. The event and the dialog appear only if the
                // scan was not halted or cancelled before the failure.
                synchronized(this)
                {
                    if(running)
                    {
                        inspector.firePropertyChange("process", "running", "error");
                        CssResourcePane.showError(inspector, "IOException", new Object[] { ioe.getMessage() });
                    }
                }
            }
            finally
            {
                tracker.setDefaultCursor();
                monitor.close();
            }

            // Success is reported only for a scan that was neither stopped nor failed.
            if(running && !tracker.isError())
            {
                inspector.firePropertyChange("process", "running", "success");

                CssResourcePane.showMessage(inspector, "OperationFinished",
                    new Object[] { inspector.rsc.getString("searchProgress-finish") });
            }
            // This runs on every path, so the Search button is always re-enabled and the final
            // "stopped" event always fires.
            running = false;
            inspector.startEnabled(true);
            inspector.firePropertyChange("process", "running", "stopped");
        }
    }


//-----------------------------------------------------------------------

    /** Conversion from percent value to DALI value: 100% -> 254, 0% -> 0 */

    protected static int percentToRaw(int level)
    {
        // Scales 0..100 percent to 0..254, rounded to the nearest step. For example, 50 gives 127
        // and 10 gives round(25.4) = 25.
        return (int)Math.round(level * 254./100.);
    }


    /** back-conversion of DALI values into percent level. */

    protected static int rawToPercent(int level)
    {
        // Inverse scaling with rounding. For example, 25 gives round(9.84) = 10, so the step
        // values of the spinners survive a round trip, and 254 gives 100.
        return (int)Math.round(level * 100./254.);
    }


//-----------------------------------------------------------------------
}
