/*
 * Shows one object in a Swing panel with four tabs: an info form, the object's non-CP data points,
 * its CP data points, and a table of the bindings that include it. init stores the database and
 * object, passes both to the two DataPointPanels, builds the binding table model, splits the data
 * points by direction, rebuilds the info form, and then restores a saved panel size keyed on the
 * device's program ID and the object's type. A property change whose new value is an
 * ObjectInterface runs init again for that object. Column widths and panel size are written to
 * Preferences whenever setEnabled is called, which canClose does.
 */
package com.belverix.ircgui;

import com.belverix.gui.CssResourceMan;
import com.belverix.irc.BindingInterface;
import com.belverix.irc.DataPointDirection;
import com.belverix.irc.DataPointInterface;
import com.belverix.irc.DatabaseInterface;
import com.belverix.irc.DeviceInterface;
import com.belverix.irc.GuiConfigInterface;
import com.belverix.irc.ObjectInterface;
import com.belverix.irc.PluginCommand;
import com.belverix.irc.PluginViewInterface;
import com.belverix.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * PluginView implementation that delivers a tabbed layout for an object.
 */
public class DefaultObjectView extends javax.swing.JPanel implements PluginViewInterface, PropertyChangeListener {
    /**
     * Resources found by this class's name; they supply the tab titles, labels, icon, default size
     * and the default column width lists.
     */
    CssResourceMan rsc = new CssResourceMan(getClass().getName());
    /**
     * Preferences node holding saved widths under "<prefix>-widths" and sizes under "<type
     * key>-width" and "<type key>-height".
     */
    Preferences prefs = CssResourceMan.getPreferencesFor(getClass());
 
    DatabaseInterface database;
    GuiConfigInterface guiConfig;
    ObjectInterface object;
    
    /**
     * gbcLabel places the label cell, gbcValue ends the row with REMAINDER and stretches the field
     * horizontally, and gbcFill also takes vertical weight so spare height gathers below the last
     * row.
     */
    GridBagConstraints gbcLabel, gbcValue, gbcFill;
    Image iconImage;
    /**
     * Maps each info label key to its text field; it is cleared on every fillInfoTab, and a
     * repeated key replaces the earlier field.
     */
    Hashtable infoValues;
    
    /**
     * nvPanel receives every data point whose direction is not CP, cpPanel only the CP ones.
     */
    DataPointPanel nvPanel, cpPanel;

    /** Creates new form DefaultObjectView */
    public DefaultObjectView() {
        // initComponents must run first, because complete sets titles on the tabs it creates and
        // adds the panels into them.
        initComponents();
        complete();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        tabPanel = new javax.swing.JTabbedPane();
        infoTab = new javax.swing.JPanel();
        nvTab = new javax.swing.JPanel();
        cpTab = new javax.swing.JPanel();
        bindTab = new javax.swing.JPanel();
        bindScroll = new javax.swing.JScrollPane();
        bindTable = new javax.swing.JTable();
        
        setLayout(new java.awt.BorderLayout());
        
        infoTab.setLayout(new java.awt.GridBagLayout());
        
        tabPanel.addTab("Info", infoTab);
        
        nvTab.setLayout(new java.awt.BorderLayout());
        
        tabPanel.addTab("Data", nvTab);
        
        cpTab.setLayout(new java.awt.BorderLayout());
        
        tabPanel.addTab("Data", cpTab);
        
        bindTab.setLayout(new java.awt.BorderLayout());
        
        // One-column placeholder model; fillBindings swaps in a BindingModel each time init runs.
        bindTable.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null}
            },
            new String [] {
                "Title 1"
            }
        ));
        bindScroll.setViewportView(bindTable);
        
        bindTab.add(bindScroll, java.awt.BorderLayout.CENTER);
        
        tabPanel.addTab("Bindings", bindTab);
        
        add(tabPanel, java.awt.BorderLayout.CENTER);
        
    }
    
    private void complete() {
        // this class handles new ObjectInterface instances itself
        addPropertyChangeListener(this);
        
        // set tab titles
        setTabTitle(infoTab, "infoTab-title");
        // setTabTitle looks tabs up by component, so the titles from the resources replace the
        // literal titles given in initComponents.
        setTabTitle(nvTab, "nvTab-title");
        setTabTitle(cpTab, "cpTab-title");
        setTabTitle(bindTab, "bindTab-title");

        // configure layout manager for info tab
        gbcLabel = new GridBagConstraints();
        // The label gets no right inset; the gap before the value comes from the value's left
        // inset.
        gbcLabel.insets = new Insets(2, 2, 0, 0);
        gbcLabel.anchor = GridBagConstraints.WEST;
        gbcValue = new GridBagConstraints();
        gbcValue.gridwidth = GridBagConstraints.REMAINDER;
        gbcValue.fill = GridBagConstraints.HORIZONTAL;
        gbcValue.weightx = 1.;
        gbcValue.insets = new Insets(2, 2, 0, 2);
        gbcValue.anchor = GridBagConstraints.WEST;
        // The clone keeps gbcValue's REMAINDER width, insets and horizontal weight; the changes
        // below add vertical weight and BOTH fill, so the trailing blank label takes the spare
        // height and keeps the rows at the top.
        gbcFill = (GridBagConstraints) gbcValue.clone();
        gbcFill.weighty = 1.;
        gbcFill.fill = GridBagConstraints.BOTH;
        
        // miscellaneous initializations
        iconImage = rsc.getIconImage("icon");
        infoValues = new Hashtable();
        nvPanel = new DataPointPanel();
        nvTab.add(nvPanel, BorderLayout.CENTER);
        cpPanel = new DataPointPanel();
        cpTab.add(cpPanel, BorderLayout.CENTER);
        // With auto-resize off, columns keep the widths restored from preferences instead of being
        // stretched to fit, and the scroll pane scrolls horizontally when they are wider.
        bindTable.setAutoResizeMode(bindTable.AUTO_RESIZE_OFF);
        // initialize size
        setPreferredSize(new Dimension(rsc.getInt("width"), rsc.getInt("height")));
    }
    
    /**
     * A tab that is not in tabPanel gives index -1 and is skipped instead of raising an exception.
     */
    private void setTabTitle(JPanel tab, String key) {
        int index = tabPanel.indexOfComponent(tab);
        if (index >= 0) {
            tabPanel.setTitleAt(index, rsc.getString(key));
        }
    }
    
    // Plugin data
    
    public String getName() {
        return rsc.getString("name");
    }
    
    /**
     * The pattern gets {0} = the object's location, or its name when the location is null or
     * blank, and {1} = the same choice for the parent device; "?" remains when the object or
     * parent is absent. Example: location "  " and name "Lamp1" under a device located at "Hall"
     * give Lamp1 and Hall.
     */
    public String getTitle() {
        String patt = rsc.getString("title");
        String name = "?";
        String parent = "?";
        if (object != null) {
            name = object.getLocation();
            if (name == null || name.trim().length() == 0) {
                name = object.getName();
            }
            DeviceInterface dev = object.getParent();
            if (dev != null) {
                parent = dev.getLocation();
                if (parent == null || parent.trim().length() == 0) {
                    parent = dev.getName();
                }
            }
        }
        Object[] par = new Object[]{name, parent};
        return MessageFormat.format(patt, par);
    }
    
    public Image getIconImage() {
        return iconImage;
    }
    
    /**
     * Defaults to true, and also when the property is unset; any stored value other than exactly
     * "true", such as "TRUE", gives false.
     */
    public boolean isAutoUpdate() {
        boolean autoUpdate = true;
        if (guiConfig != null) {
            autoUpdate = guiConfig.getProperty("autoUpdate", "" + autoUpdate).equals("true");
        }
        return autoUpdate;
    }
    
    /**
     * Always allows closing; the setEnabled(false) call is there for its side effect of storing
     * the widths and the size.
     */
    public boolean canClose() {
        // disable and save layout settings before closing
        setEnabled(false);
        return true;
    }
    
    /**
     * Every call, whether it enables or disables, also writes the binding column widths and the
     * current on-screen size to preferences.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        nvPanel.setEnabled(enabled);
        cpPanel.setEnabled(enabled);
        savePreferredWidths(bindTable, "bindTab-table");
        savePreferredSize();
    }
    
    /**
     * Commands other than the four listed leave the selected tab as it is, but every command
     * replaces the icon with "icon-<command>" from the DefaultViewIcons resources.
     */
    public void processCommand(PluginCommand cmd) {
        if (cmd == PluginCommand.INFO) {
            tabPanel.setSelectedComponent(infoTab);
        } else
        if (cmd == PluginCommand.BROWSE) {
            tabPanel.setSelectedComponent(nvTab);
        } else
        if (cmd == PluginCommand.CONFIGURE) {
            tabPanel.setSelectedComponent(cpTab);
        } else
        if (cmd == PluginCommand.BINDING) {
            tabPanel.setSelectedComponent(bindTab);
        }
        CssResourceMan def = new CssResourceMan("DefaultViewIcons");
        iconImage = def.getIconImage("icon-" + cmd.getCommand());
    }
    
    /**
     * The order matters: the database must be set before fillBindings, because BindingModel reads
     * view.database; fillBindings must come before fillInfoTab, which reads the table's row count;
     * the size is restored last, since its key depends on the object. A null database keeps the
     * guiConfig from an earlier call.
     */
    public void init(DatabaseInterface database, ObjectInterface object) {
        this.database = database;
        this.object = object;
        if (database != null) {
            guiConfig = database.getGuiConfig();
        }
        nvPanel.init(database, object);
        cpPanel.init(database, object);
        fillBindings();
        fillData();
        fillInfoTab();
        setPreferredSize();
    }
    
    // PropertyChangeListener
    
    public void propertyChange(PropertyChangeEvent evt) {
        // Events whose new value is not an ObjectInterface are ignored; the object's parent must
        // be non-null, because its database is taken from there.
        Object value = evt.getNewValue();
        if (value instanceof ObjectInterface) {
            ObjectInterface obj = (ObjectInterface) value;
            init(obj.getParent().getDatabase(), obj);
        }
    }
    
    // private members
    
    private void fillInfoTab() {
        // Clearing first keeps a repeated init from stacking a second set of rows under the first.
        infoTab.removeAll();
        infoValues.clear();
        // String concatenation turns a missing parent into the text "null" instead of failing.
        addInfoLine("lbParentDevice", "" + object.getParent());
        addInfoLine("lbHandle", object.getHandle());
        addInfoLine("lbName", object.getName());
        addInfoLine("lbDescription", object.getDescription());
        addInfoLine("lbLocation", object.getLocation());
        addInfoLine("lbNviCount", "" + object.getInputVariableList().size());
        addInfoLine("lbNvoCount", "" + object.getOutputVariableList().size());
        addInfoLine("lbCpCount", "" + object.getConfigPropertyList().size());
        // Rows of the BindingModel that fillBindings installed earlier in init.
        addInfoLine("lbBindings", "" + bindTable.getRowCount());
        endInfoTab();
        // Components changed after the panel may already be visible, so the layout is redone and
        // the tab repainted.
        infoTab.revalidate();
        infoTab.repaint();
    }
    
    /**
     * Read-only form; subclasses can pass true to the three-argument overload for an editable
     * field.
     */
    protected void addInfoLine(String key, String value) {
        addInfoLine(key, value, false);
    }
    
    /**
     * Each call appends a label and a field to infoTab; fillInfoTab clears the tab first, so calling
     * init a second time replaces the earlier lines.
     */
    protected void addInfoLine(String key, String value, boolean editable) {
        infoTab.add(new JLabel(rsc.getString(key)), gbcLabel);
        JTextField tf = new JTextField(value);
        tf.setEditable(editable);
        infoValues.put(key, tf);
        infoTab.add(tf, gbcValue);
    }

    /**
     * Must follow the last addInfoLine, since GridBagLayout lays components out in the order they
     * are added.
     */
    protected void endInfoTab() {
        // add invisible component with greatest yweight
        infoTab.add(new JLabel(), gbcFill);
    }

    /**
     * Inputs and outputs both end up in nvList; a null object gives both panels empty lists, so
     * stale rows from an earlier object are replaced.
     */
    private void fillData() {
        Vector nvList = new Vector();
        Vector cpList = new Vector();
        if (object != null) {
            Iterator i = object.getDataPointList().iterator();
            while (i.hasNext()) {
                DataPointInterface dp = (DataPointInterface) i.next();
                if (dp.getDirection() == DataPointDirection.CP) {
                    cpList.add(dp);
                } else {
                    nvList.add(dp);
                }
            }
        }
        nvPanel.fillData(nvList);
        cpPanel.fillData(cpList);
    }
    
    private void fillBindings() {
        // setModel rebuilds the table columns at default widths, which is why the saved widths are
        // applied again straight after.
        bindTable.setModel(new BindingModel(this, object));
        setPreferredWidths(bindTable, "bindTab-table");
    }

    /**
     * A saved preference wins over the resource default. Tokens are applied by position until
     * either the columns or the tokens run out, and a non-numeric token skips its column. Example:
     * "200,abc,80" on four columns sets column 0 to 200, leaves column 1, sets column 2 to 80 and
     * leaves column 3.
     */
    public void setPreferredWidths(JTable parent, String specPrefix) {
        TableColumnModel model = parent.getColumnModel();
        int count = model.getColumnCount();
        String widths = prefs.get(specPrefix + "-widths", null);
        if (widths == null) {
            widths = rsc.getString(specPrefix + "-widths");
        }
        StringTokenizer lex = new StringTokenizer(widths, ",");
        for (int i=0; i<count && lex.hasMoreTokens(); i++) {
            TableColumn column = model.getColumn(i);
            try {
                int width = Integer.parseInt(lex.nextToken());
                column.setPreferredWidth(width);
            } catch (NumberFormatException ex) {}
        }
    }

    /**
     * Writes the widths in column order, joined by commas with no trailing comma, e.g.
     * "200,100,80,150", so that setPreferredWidths can read them back; a table with no columns
     * stores an empty string.
     */
    public void savePreferredWidths(JTable parent, String specPrefix) {
        TableColumnModel model = parent.getColumnModel();
        int count = model.getColumnCount();
        StringBuffer buf = new StringBuffer();
        for (int i=0; i<count; i++) {
            TableColumn column = model.getColumn(i);
            buf.append(column.getPreferredWidth());
            if (i+1 < count) {
                buf.append(',');
            }
        }
        prefs.put(specPrefix + "-widths", buf.toString());
    }
    
    /**
     * Builds the size key from the program ID without colons plus "#" and the object's type, e.g.
     * "AB:CD" and 3 give "ABCD#3"; without an object or parent the key is empty, so all such views
     * share "-width" and "-height".
     */
    public String getTypeHash() {
        String type = "";
        if (object != null) {
            DeviceInterface dev = object.getParent();
            if (dev != null) {
                type = StringUtils.omitChars(dev.getProgramID(), ":");
                type = type + "#" + object.getLmType();
            }
        }
        return type;
    }
    
    /**
     * Starts from the current preferred size, which complete set from the resources, and replaces
     * each dimension only where a value is saved for this type.
     */
    public void setPreferredSize() {
        String type = getTypeHash();
        Dimension current = getPreferredSize();
        current.width = prefs.getInt(type + "-width", current.width);
        current.height = prefs.getInt(type + "-height", current.height);
        setPreferredSize(current);
    }
    
    /**
     * Stores the actual size rather than the preferred one, so a panel the user resized comes back
     * at that size for the same type.
     */
    public void savePreferredSize() {
        String type = getTypeHash();
        Dimension current = getSize();
        prefs.putInt(type + "-width", current.width);
        prefs.putInt(type + "-height", current.height);
    }
    
    // model class for bindTable
    static class BindingModel extends DefaultTableModel {
        /**
         * Parsed from a comma list in the resources; its length fixes the column count.
         */
        String[] titles;
        /**
         * Only the bindings that list this view's object; filled once in the constructor.
         */
        List binds;
        private final DefaultObjectView view;
        
        /**
         * Keeps only bindings whose object list contains obj; view.database is set by init before
         * fillBindings, and a null database gives no rows.
         */
        public BindingModel(DefaultObjectView view, ObjectInterface obj) {
            this.view = view;
            titles = StringUtils.split(view.rsc.getString("bindTab-table-titles"), ",");
            binds = new Vector();
            List list = view.database != null ? view.database.getBindingList() : new Vector();
            Iterator i = list.iterator();
            while (i.hasNext()) {
                BindingInterface item = (BindingInterface) i.next();
                // contains compares with equals, so the passed object must be equal to one in the
                // binding's own list.
                if (item.getObjectList().contains(obj)) {
                    binds.add(item);
                }
            }
        }
        
        /**
         * binds is still unassigned while the superclass constructor runs, so any call made then
         * gets 0 instead of a NullPointerException.
         */
        public int getRowCount() {
            if (binds == null) return 0;
            return binds.size();
        }
        
        public boolean isCellEditable(int row, int col) {
            return false;
        }
        
        /**
         * Columns 0 to 3 show description, category, function and the template's description;
         * higher columns give null, and column 3 needs a non-null template.
         */
        public Object getValueAt(int row, int col) {
            Object result = null;
            BindingInterface bi = (BindingInterface) binds.get(row);
            switch (col) {
                case 0:
                    result = bi.getDescription();
                    break;
                case 1:
                    result = bi.getCategory();
                    break;
                case 2:
                    result = bi.getFunction();
                    break;
                case 3:
                    result = bi.getTemplate().getDescription();
                    break;
                default:
            }
            return result;
        }
        
        /**
         * Edits are discarded; isCellEditable already keeps the table from starting any.
         */
        public void setValueAt(Object aValue, int row, int col) {
        }
        
        /**
         * The title array is indexed directly, so the title list must have at least as many
         * entries as the table asks for.
         */
        public String getColumnName(int col) {
            return titles[col];
        }
        
        /**
         * Every column is reported as String; the class is resolved on first use and kept in the
         * static field.
         */
        public Class getColumnClass(int columnIndex) {
            return stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass;
        }
        
        public int getColumnCount() {
            return titles.length;
        }
    }
    
    static Class stringClass;
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Turns the checked lookup failure into an Error so callers need not handle it.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    // Variables declaration
    private javax.swing.JScrollPane bindScroll;
    private javax.swing.JPanel bindTab;
    private javax.swing.JTable bindTable;
    private javax.swing.JPanel cpTab;
    private javax.swing.JPanel infoTab;
    private javax.swing.JPanel nvTab;
    /**
     * Holds the four tabs in the order info, data, configuration data and bindings; processCommand
     * selects among them by component.
     */
    private javax.swing.JTabbedPane tabPanel;
    // End of variables declaration
    
}
