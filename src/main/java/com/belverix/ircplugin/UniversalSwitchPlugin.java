/*
 * Provides a Swing editor that assigns functions and icons to the buttons and LEDs of a switch
 * device, plus per-button scene numbers and occupancy values, and writes the result back to the
 * device's objects. init reads the database, device and object from client properties and fills
 * the name combo box with switch, scene and occupancy objects. It then loads an SVG button layout,
 * SVG icon sets and an INI file of function patterns from database storage. Edits are held in bit
 * sets and int arrays on this panel, changed by drag and drop between the icon menus and the
 * layout or by the scene number box, and are copied to the objects only by cmApply. The mode comes
 * from comparing the current object with the scene and occupancy objects; it picks the menu card,
 * how icons are drawn and where drops are stored.
 */
package com.belverix.ircplugin;

import com.belverix.gui.BlockHeadDialog;
import com.belverix.gui.CssResourceMan;
import com.belverix.gui.CssResourcePane;
import com.belverix.gui.PropertyProgressMonitor;
import com.belverix.irc.CommandConnectorInterface;
import com.belverix.irc.DataServer;
import com.belverix.irc.DatabaseInterface;
import com.belverix.irc.DeviceInterface;
import com.belverix.irc.GuiConfigInterface;
import com.belverix.irc.ObjectInterface;
import com.belverix.irc.PluginCommand;
import com.belverix.irc.PluginViewInterface;
import com.belverix.svg.JSvgPanel;
import com.belverix.svg.SvgElement;
import com.belverix.svg.SvgRoot;
import com.belverix.svg.SvgText;
import com.belverix.util.Debug;
import com.belverix.util.IniFile;
import com.belverix.util.NumberUtils;
import com.belverix.util.StringUtils;
import com.belverix.xml.Loader;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.BitSet;
import java.util.EventObject;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Serves as the plugin view and as the single ActionListener for both combo boxes, both buttons,
 * the scene number box and the SVG layout panel; actionPerformed tells them apart by event source.
 */
public class UniversalSwitchPlugin extends javax.swing.JPanel implements PluginViewInterface, ActionListener {
    /**
     * Resource lookup keyed by this class's name; it supplies labels, colours, sizes, help texts
     * and the MessageFormat patterns used for titles and info text.
     */
    CssResourceMan rsc;
    
    /**
     * Default LM type of switch objects, used when the "switchLmType" client property is missing
     * or not a number.
     */
    public static final int SWITCH_LMTYPE = 3200;
    /**
     * Default LM type of the scene object, used when the "sceneLmType" client property is missing
     * or not a number.
     */
    public static final int SCENE_LMTYPE = 3250;
    
    /** Creates new form plugin */
    public UniversalSwitchPlugin() {
        // The resource manager must exist before initComponents and complete, because complete
        // reads every label and colour from it.
        rsc = new CssResourceMan(this.getClass().getName());
        initComponents();
        // Finishes the generated layout with resource texts, listeners, the three menu cards and
        // drag and drop; this has to follow initComponents because it uses the components created
        // there.
        complete();
    }
    
    // <editor-fold defaultstate="collapsed" desc=" Generated Code ">//GEN-BEGIN:initComponents
    // This method is called from within the constructor to
    // initialize the form.
    private void initComponents() {//GEN-BEGIN:initComponents
        java.awt.GridBagConstraints gridBagConstraints;

        // ButtonPanel is the SVG view of the device's physical buttons and LEDs; later code casts
        // panelSvgLayout back to ButtonPanel and JSvgPanel, so this field must keep holding a
        // ButtonPanel.
        panelSvgLayout = new ButtonPanel();
        panelControl = new javax.swing.JPanel();
        lbObjectName = new javax.swing.JLabel();
        cbObjectName = new javax.swing.JComboBox<>();
        lbFunction = new javax.swing.JLabel();
        cbFunction = new javax.swing.JComboBox<>();
        panelSvgMenu = new javax.swing.JPanel();
        btHelp = new javax.swing.JButton();
        btApply = new javax.swing.JButton();
        scrollInfo = new javax.swing.JScrollPane();
        infoText = new javax.swing.JTextPane();

        // The outer grid has the SVG layout on the left and the control column on the right, which
        // takes all spare width and height.
        setLayout(new java.awt.GridBagLayout());

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        add(panelSvgLayout, gridBagConstraints);

        panelControl.setLayout(new java.awt.GridBagLayout());

        lbObjectName.setText("Name");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 0, 2);
        panelControl.add(lbObjectName, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(2, 0, 0, 2);
        panelControl.add(cbObjectName, gridBagConstraints);

        lbFunction.setText("Function");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 0, 2);
        panelControl.add(lbFunction, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(2, 0, 0, 2);
        panelControl.add(cbFunction, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        // The menu panel gets its CardLayout in complete, not here.
        panelControl.add(panelSvgMenu, gridBagConstraints);

        btHelp.setText("?");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panelControl.add(btHelp, gridBagConstraints);

        btApply.setText("Apply");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panelControl.add(btApply, gridBagConstraints);

        // The info pane is read-only; its HTML content is replaced by cmShowHelp and cmShowInfo.
        infoText.setEditable(false);
        scrollInfo.setViewportView(infoText);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 2, 2, 2);
        panelControl.add(scrollInfo, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHEAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        // No gridx is set, so GridBagLayout places the control column next to the layout panel in
        // the same row.
        add(panelControl, gridBagConstraints);

    }//GEN-END:initComponents
    
    // Variables declaration
    private JButton btApply;
    private JButton btHelp;
    /**
     * Holds SwitchFunctionItem entries from the functions file, in section order; its selection
     * decides which icon set the switch menu shows.
     */
    private JComboBox cbFunction;
    /**
     * Holds switch items first, then the scene and occupancy items, in the order init loads them.
     */
    private JComboBox cbObjectName;
    private JTextPane infoText;
    private JLabel lbFunction;
    private JLabel lbObjectName;
    private JPanel panelControl;
    private JPanel panelSvgLayout;
    private JPanel panelSvgMenu;
    private JScrollPane scrollInfo;
    // End of variables declaration
    
    BitSet buttonMapFirstEvent = new BitSet();
    /**
     * Bit i set means button i has the second-event flag; together with the first-event map it
     * forms a 2-bit icon index per button (see buttonMapToIconIndex).
     */
    BitSet buttonMapSecondEvent = new BitSet();
    /**
     * Edit buffer for LED usage; a double click on an LED flips its bit, and cmApply saves it to
     * the switch object.
     */
    BitSet ledMap = new BitSet();
    /**
     * Per-button scene numbers being edited in scene mode, copied from the scene object by
     * showSceneObject and written back by cmApply; -1 and positive values up to 255 are stored.
     */
    int sceneNumbers[] = new int[0];
    /**
     * Per-button occupancy values being edited in occupancy mode; -2 is written when an icon is
     * dragged off a button.
     */
    int occupancyValues[] = new int[0];
    /**
     * Set by any edit that has not been applied; checked before switching objects and in canClose
     * so the user can apply or discard.
     */
    boolean dirtyFlag = false;
    /**
     * While false, actionPerformed ignores every event, so combo box changes made by code do not
     * count as user edits.
     */
    boolean initFlag = false;
    
    /**
     * Wires the generated components: sets resource texts, registers this panel as listener,
     * builds the switch, occupancy and scene menu cards, and enables drag and drop between the
     * icon menus and the layout.
     */
    private void complete() {
        btHelp.setText(rsc.getString("btHelp-text"));
        btHelp.addActionListener(this);
        btApply.setText(rsc.getString("btApply-text"));
        btApply.addActionListener(this);
        // Only the first character of the mnemonic resource is used; a missing or empty value
        // leaves the button without a mnemonic.
        String mnemo = rsc.getString("btApply-mnemonic");
        if (mnemo != null && mnemo.length() > 0) {
            btApply.setMnemonic(mnemo.charAt(0));
        }
        lbObjectName.setText(rsc.getString("lbObjectName-text"));
        cbObjectName.addActionListener(this);
        lbFunction.setText(rsc.getString("lbFunction-text"));
        cbFunction.addActionListener(this);
        // create SVG menu cards
        panelSvgMenu.setBorder(new javax.swing.border.TitledBorder(rsc.getString("panelSvgMenu-title")));
        svgMenuCards = new CardLayout();
        // The card keys "switch", "occ" and "scene" added below are the names switchMode passes to
        // switchSvgMenu.
        panelSvgMenu.setLayout(svgMenuCards);
        switchMenuPanel = new IconPanel();
        occMenuPanel = new IconPanel();
        sceneMenuPanel = createSceneMenu();
        switchMenuPanel.setSelectColor(rsc.getColor("selectColor"));
        occMenuPanel.setSelectColor(rsc.getColor("selectColor"));
        panelSvgMenu.add(switchMenuPanel, "switch");
        panelSvgMenu.add(occMenuPanel, "occ");
        panelSvgMenu.add(sceneMenuPanel,  "scene");
        // register layout listener
        ((ButtonPanel)panelSvgLayout).setSelectColor(rsc.getColor("selectColor"));
        ((ButtonPanel)panelSvgLayout).addActionListener(this);
        // HTML content type is needed because the help and info resources are shown as markup, and
        // the IOException text is turned into <BR> line breaks.
        infoText.setContentType("text/html");
        // init Drag and Drop
        registerDragGestureListener(switchMenuPanel, new GestureListener());
        registerDropTargetListener (switchMenuPanel, new DropListener(switchMenuPanel));
        registerDragGestureListener(occMenuPanel, new GestureListener());
        registerDropTargetListener (occMenuPanel, new DropListener(occMenuPanel));
        registerDragGestureListener(panelSvgLayout, new GestureListener());
        registerDropTargetListener (panelSvgLayout, new DropListener(panelSvgLayout));
    }
    
    /**
     * Editable scene number box in the scene card; its events go to sceneEditPerformed.
     */
    JComboBox cbSceneNumber;
    
    /**
     * Builds the scene card with a combo box holding 1 through the "cbSceneNumber-max" resource
     * value; for a maximum of 3 it lists 1, 2, 3, and being editable it also takes typed text.
     */
    private JPanel createSceneMenu() {
        JPanel panel = new JPanel();
        panel.setLayout(new FlowLayout(FlowLayout.LEFT));
        cbSceneNumber = new JComboBox<>();
        int numberMax = rsc.getInt("cbSceneNumber-max");
        for (int i = 1; i <= numberMax; i++) {
            cbSceneNumber.addItem(new Integer(i));
        }
        cbSceneNumber.setEditable(true);
        cbSceneNumber.addActionListener(this);
        panel.add(cbSceneNumber);
        return panel;
    }
    
    public void processCommand(PluginCommand cmd) {
    }
    
    /**
     * The fields below are filled by init and the load methods; object is the item being edited,
     * and changing it changes the mode reported by isModeScene and isModeOccupancy.
     */
    DatabaseInterface database;
    ObjectInterface object;
    CardLayout svgMenuCards;
    IconPanel switchMenuPanel;
    IconPanel occMenuPanel;
    JPanel sceneMenuPanel;
    /**
     * Function last shown in the switch menu; a new selection in cbFunction that differs from it
     * marks the view dirty.
     */
    SwitchFunctionItem lastFnItem;
    /**
     * Last button or LED event shown in the info pane; sceneEditPerformed writes the scene number
     * to this button, and cmApply uses it to refresh the info.
     */
    ButtonEvent lastBtEvent;
    DeviceInterface device;
    /**
     * All SwitchObjectItem entries from the first consecutive run of switch objects;
     * computeMapUnion and cmShowInfo read every one of them, not just the current object.
     */
    Vector switchObjectItems;
    SceneObjectItem sceneObject;
    OccupancyObjectItem occupancyObject;
    /**
     * The device's first object with LM type 0, whose UCPTapplicationUnit byte
     * applyApplicationUnit may change.
     */
    AbstractObjectItem nodeObject;
    
    /** Initializes the view from the client properties */
    public void init() {
        // Events fired while the combo boxes are refilled are ignored until the end of init.
        initFlag = false;
        // get initial object
        Object obj = getClientProperty("database");
        if (obj instanceof DatabaseInterface) {
            database = (DatabaseInterface) obj;
        }
        obj = getClientProperty("device");
        if (obj instanceof DeviceInterface) {
            device = (DeviceInterface) obj;
        }
        // An explicit object wins over the "device" property, because the device is then taken
        // from the object's parent.
        obj = getClientProperty("object");
        if (obj instanceof ObjectInterface) {
            object = (ObjectInterface) obj;
            device = object.getParent();
        }
        if (database != null) {
            cbObjectName.removeAllItems();
            // Order matters: switch items are added before the scene and occupancy items, the
            // layout must exist before the preferred height is computed, and functions and icons
            // must be loaded before any menu is shown.
            loadNodeObject();
            loadSwitchObjects();
            loadOtherObjects();
            loadLayout();
            loadFunctions();
            loadIcons();
            if (cbFunction.getItemCount() > 0) {
                // Shows the first function's icons so the switch menu is not empty even when the
                // selected object is not a switch.
                showFunctionMenu((SwitchFunctionItem) cbFunction.getItemAt(0));
            }
            setPreferredSize(new Dimension(
                rsc.getInt("width"),
                Math.max(rsc.getInt("height"), panelSvgLayout.getPreferredSize().height+4)
            ));
            // Picks the menu card and enables or disables the function box according to the object
            // selected by the load methods.
            switchMode();
            Object objItem = cbObjectName.getSelectedItem();
            if (objItem instanceof SwitchObjectItem) {
                showSwitchObject((SwitchObjectItem) objItem);   // initial selection
                // showSwitchObject may select a best-matching function, but with initFlag false
                // the combo event is ignored, so the menu is refreshed here explicitly.
                showFunctionMenu((SwitchFunctionItem) cbFunction.getSelectedItem());
                showButtonIcons();
            } else if (objItem instanceof SceneObjectItem) {
                showSceneObject((SceneObjectItem) objItem);   // initial selection
            } else if (objItem instanceof OccupancyObjectItem) {
                showOccupancyObject((OccupancyObjectItem) objItem);   // initial selection
            }
            updateButtonUsage();
        } else {
            // Without a database nothing is loaded; only the missing references are logged.
            Debug.message(this, "DB:  " + database);
            Debug.message(this, "Obj: " + object);
        }
        cmShowHelp();
        initFlag = true;
    }
    
    /** Lade Switch objects */
    protected void loadSwitchObjects() {
        switchObjectItems = new Vector();
        if (device != null) {
            // extract the first consecutive run of switch objects
            boolean smooth = false;
            // Concatenating with "" turns a missing property into the text "null", which parseInt
            // is expected to reject so the default type is used.
            int lmType = NumberUtils.parseInt("" + getClientProperty("switchLmType"), SWITCH_LMTYPE);
            Iterator i = device.getObjectList().iterator();
            while (i.hasNext()) {
                ObjectInterface child = (ObjectInterface) i.next();
                if (child.getLmType() ==  lmType) {
                    switchObjectItems.add(new SwitchObjectItem(child));
                    smooth = true;
                } else if (smooth) {
                    break;
                }
            }
            // If no object was given, the first switch object becomes the one being edited.
            if (object == null && switchObjectItems.size() > 0) {
                object = ((SwitchObjectItem) switchObjectItems.get(0)).getObject();
            }
        }
        if (switchObjectItems.size() > 0) {
            int selectIndex = -1;
            for (int i = 0; i < switchObjectItems.size(); i++) {
                SwitchObjectItem item = (SwitchObjectItem) switchObjectItems.get(i);
                cbObjectName.addItem(item);
                // Compares by reference, so the selection works only when the item wraps the same
                // object instance as the client property.
                if (item.getObject() == object) {
                    selectIndex = i;
                }
            }
            if (selectIndex >= 0) {
                cbObjectName.setSelectedIndex(selectIndex);
            } else {
                Debug.message(this, "No object to select?!");
            }
        } else if (object != null) {
            // This added item is not put in switchObjectItems, so computeMapUnion and cmShowInfo
            // do not see it.
            cbObjectName.addItem(new SwitchObjectItem(object));
        }
    }
    
    /** Lade Common object */
    protected void loadNodeObject() {
        nodeObject = null;
        if (device != null) {
            Iterator i = device.getObjectList().iterator();
            while (i.hasNext()) {
                ObjectInterface child = (ObjectInterface) i.next();
                if (child.getLmType() ==  0) {
                    nodeObject = new AbstractObjectItem(child);
                    break;
                }
            }
        }
    }
    
    /** Lade scene object and the occupancy object following it */
    protected void loadOtherObjects() {
        sceneObject = null;
        occupancyObject = null;
        if (device != null) {
            int lmType = NumberUtils.parseInt("" + getClientProperty("sceneLmType"), SCENE_LMTYPE);
            Iterator i = device.getObjectList().iterator();
            while (i.hasNext()) {
                ObjectInterface child = (ObjectInterface) i.next();
                if (child.getLmType() ==  lmType) {
                    sceneObject = new SceneObjectItem(child);
                    break;
                }
            }
            // If no scene object was found the loop has used up the iterator, so hasNext is false
            // and the occupancy object stays null.
            if (i.hasNext()) {
                ObjectInterface child = (ObjectInterface) i.next();
                occupancyObject = new OccupancyObjectItem(child);
            }
        }
        if (sceneObject != null) {
            cbObjectName.addItem(sceneObject);
            // Selecting here overrides the selection loadSwitchObjects made when the current
            // object is the scene object.
            if (sceneObject.getObject() == object) {
                cbObjectName.setSelectedItem(sceneObject);
            }
        } else {
            Debug.message(this, "Scene object not found");
        }
        if (occupancyObject != null) {
            cbObjectName.addItem(occupancyObject);
            if (occupancyObject.getObject() == object) {
                cbObjectName.setSelectedItem(occupancyObject);
            }
        } else {
            Debug.message(this, "Occupancy object not found");
        }
    }
    
    /** Lade Button Layout */
    protected void loadLayout() {
        Object layoutPath = getClientProperty("layout");
        if (layoutPath != null) {
            try {
                Loader loader= new Loader();
                // The property value is converted to a string and used as a storage path.
                InputStream is = database.getStorage().getInputStream("" + layoutPath);
                Document svgDoc = loader.load(is, null);
                // The stream is closed only on success; if load throws, the exception path skips
                // this close.
                is.close();
                SvgRoot svgLayout = new SvgRoot(svgDoc.getDocumentElement());
                ((JSvgPanel) panelSvgLayout).setSvgRoot(svgLayout);
            } catch (IOException ioe) {
                Debug.error(ioe);
            } catch (SAXException sax) {
                Debug.error(sax);
            }
        }
    }
    
    /** Lade Icon-Sets */
    protected void loadIcons() {
        Object layoutPath = getClientProperty("icons");
        if (layoutPath != null) {
            try {
                Loader loader= new Loader();
                InputStream is = database.getStorage().getInputStream("" + layoutPath);
                Document svgDoc = loader.load(is, null);
                is.close();
                SvgRoot svgLayout = new SvgRoot(svgDoc.getDocumentElement());
                // The switch menu shows no icons until showFunctionMenu sets the items of the
                // selected function.
                switchMenuPanel.setSvgRoot(svgLayout);
            } catch (IOException ioe) {
                Debug.error(ioe);
            } catch (SAXException sax) {
                Debug.error(sax);
            }
        }
        layoutPath = getClientProperty("occupancy");
        if (layoutPath != null) {
            try {
                Loader loader= new Loader();
                InputStream is = database.getStorage().getInputStream("" + layoutPath);
                Document svgDoc = loader.load(is, null);
                is.close();
                SvgRoot svgLayout = new SvgRoot(svgDoc.getDocumentElement());
                occMenuPanel.setSvgRoot(svgLayout);
                // The occupancy menu does not depend on a function, so all of its icons are shown
                // right away.
                occMenuPanel.showAllItems();
            } catch (IOException ioe) {
                Debug.error(ioe);
            } catch (SAXException sax) {
                Debug.error(sax);
            }
        }
    }
    
    /** Load (known) function patterns using comboBox */
    protected void loadFunctions() {
        cbFunction.removeAllItems();
        Object functionPath = getClientProperty("functions");
        if (functionPath != null) {
            try {
                InputStream is = database.getStorage().getInputStream("" + functionPath);
                IniFile ini = new IniFile();
                ini.parse(is);
                is.close();
                Iterator i = ini.getSections().iterator();
                while (i.hasNext()) {
                    SwitchFunctionItem func = new SwitchFunctionItem((IniFile.Section) i.next());
                    cbFunction.addItem(func);
                }
            } catch (IOException ioe) {
                Debug.error(ioe);
            }
        }
    }
    
    /** Conditional initialization */
    public void checkInit() {
        if (object == null) {
            init();
        }
    }
    
    /**
     * The mode is not stored; it follows from which loaded object is the current one, compared by
     * reference.
     */
    public boolean isModeScene() {
        return (sceneObject != null && sceneObject.getObject() == object);
    }
    
    public boolean isModeOccupancy() {
        return (occupancyObject != null && occupancyObject.getObject() == object);
    }
    
    /**
     * Switch mode is the fallback, so it also applies when object is null or any object that is
     * neither the scene nor the occupancy object.
     */
    public boolean isModeSwitch() {
        return !isModeScene() && !isModeOccupancy();
    }
    
    /**
     * Brings the named card to the front and revalidates so the card's size change takes effect at
     * once.
     */
    protected void switchSvgMenu(String key) {
        svgMenuCards.show(panelSvgMenu, key);
        panelSvgMenu.invalidate();
        panelSvgMenu.validate();
        panelSvgMenu.repaint();
    }
    
    /**
     * Scene and occupancy modes have no function choice, so the function box and its label are
     * disabled there.
     */
    protected void switchMode() {
        if (isModeScene()) {
            cbFunction.setEnabled(false);
            lbFunction.setEnabled(false);
            switchSvgMenu("scene");
        } else if (isModeOccupancy()) {
            cbFunction.setEnabled(false);
            lbFunction.setEnabled(false);
            switchSvgMenu("occ");
        } else {
            cbFunction.setEnabled(true);
            lbFunction.setEnabled(true);
            switchSvgMenu("switch");
        }
    }
    
    public Image getIconImage() {
        return rsc.getIconImage("icon");
    }
    
    /**
     * Builds the label from the device location, falling back to the device name when the location
     * is blank, and appends the handle; a device named Hall with an empty location and handle 5
     * gives "Hall (5)", and no object or parent gives "?".
     */
    public String getParentName() {
        String name = "?";
        if (object != null && object.getParent() != null) {
            DeviceInterface dev = object.getParent();
            name = dev.getLocation();
            if (name == null || name.trim().length() == 0) {
                name = dev.getName();
            }
            name = name+" ("+dev.getHandle()+")";
        }
        return name;
    }
    
    public String getObjectName() {
        return SwitchObjectItem.getObjectName(object);
    }
    
    /**
     * The title resource takes the "type" client property as argument 0 and the parent name as
     * argument 1.
     */
    public String getTitle() {
        checkInit();
        String patt=rsc.getString("title");
        String type="" + getClientProperty("type");
        String name = getParentName();
        Object[] par={type,  name};
        return MessageFormat.format(patt, par);
    }
    
    /**
     * Asks about unapplied edits; Apply writes them and returns false, Discard clears the flag and
     * returns true, and any other answer returns true.
     */
    public boolean canClose() {
        if (object != null && dirtyFlag) {
            int response = CssResourcePane.showYesNo(this, "FunctionApplyConfirm", new Object[]{SwitchObjectItem.getObjectName(object)});
            switch (response) {
                case 0: /* apply */     cmApply(); dirtyFlag=false; return false;
                case 1: /* discard */   dirtyFlag=false; break;
                default: return true;
            }
        }
        return true;
    }
    
    /**
     * Switches the icon menu to the function's icon names and redraws the layout icons; a null
     * function leaves the menu items unchanged but still records null as the last function.
     */
    protected void showFunctionMenu(SwitchFunctionItem function) {
        if (function != null) {
            switchMenuPanel.setItems(function.getIconNames());
        }
        switchMenuPanel.repaint();
        lastFnItem = function;
        showButtonIcons();
    }
    
    /**
     * Makes the switch item current and loads its stored button and LED maps into the edit
     * buffers, replacing earlier edits.
     */
    protected void showSwitchObject(SwitchObjectItem objItem) {
        object = objItem.item;
        buttonMapFirstEvent = objItem.extractMap("UCPTbuttonMapFirstEvent");
        buttonMapSecondEvent = objItem.extractMap("UCPTbuttonMapSecondEvent");
        ledMap = objItem.extractMap("UCPTledMap");
        // try function
        SwitchFunctionItem bestFunction = findBestFunction(objItem);
        if (bestFunction != null) {
            cbFunction.setSelectedItem(bestFunction);
        } else {
            showButtonIcons();
        }
    }
    
    /**
     * Makes the scene item current, clears the switch buffers and copies each button's scene
     * number into sceneNumbers for editing.
     */
    protected void showSceneObject(SceneObjectItem sceneItem) {
        object = sceneItem.item;
        buttonMapFirstEvent.clear();
        buttonMapSecondEvent.clear();
        ledMap.clear();
        // Clearing the scene box fires an action event; callers that are not inside init keep
        // initFlag false around this so the event does not reach sceneEditPerformed.
        cbSceneNumber.setSelectedItem("");
        // copy from handles
        sceneNumbers = new int[sceneItem.getButtonCount()];
        for (int i = 0; i < sceneNumbers.length; i++) {
            sceneNumbers[i] = sceneItem.getButtonSceneNumber(i);
        }
        // Forgets the last button so a later scene number edit does not go to a button picked in
        // another mode.
        lastBtEvent = null;
        showButtonIcons();
    }
    
    /**
     * Makes the occupancy item current, clears the switch buffers and copies each button's
     * occupancy value into occupancyValues for editing.
     */
    protected void showOccupancyObject(OccupancyObjectItem occItem) {
        object = occItem.item;
        buttonMapFirstEvent.clear();
        buttonMapSecondEvent.clear();
        ledMap.clear();
        // copy from handles
        occupancyValues = new int[occItem.getButtonCount()];
        for (int i = 0; i < occupancyValues.length; i++) {
            occupancyValues[i] = occItem.getButtonOccupancy(i);
        }
        showButtonIcons();
    }
    
    /** show AbstractObjectItem ... (using instanceof) */
    protected void showSelectedObjectItem(AbstractObjectItem item) {
        if (item instanceof SwitchObjectItem) {
            showSwitchObject((SwitchObjectItem) item);
        } else if (item instanceof SceneObjectItem) {
            // initFlag is lowered so the scene box event from showSceneObject is ignored instead
            // of being taken as a scene edit.
            initFlag = false;
            showSceneObject((SceneObjectItem) item);
            initFlag = true;
        } else if (item instanceof OccupancyObjectItem) {
            showOccupancyObject((OccupancyObjectItem) item);
        }
    }
    
    /**
     * Compares the object's fingerprint with each function's fingerprint and returns the most
     * similar function; ties keep the earlier one, and a best score below 0.5 or no functions at
     * all gives null.
     */
    protected SwitchFunctionItem findBestFunction(SwitchObjectItem objItem) {
        SwitchFunctionItem bestFunction = null;
        if (cbFunction.getItemCount() > 0) {
            // find best function (starting index 0)
            String objFprint = objItem.getFingerPrint();
            // Starting at 0 with a strict comparison means a function must score above zero to be
            // chosen; with scores 0.3, 0.7 and 0.7 the first 0.7 function wins.
            float bestSimilarity = 0.0f;
            for (int i = 0; i < cbFunction.getItemCount(); i++) {
                SwitchFunctionItem fitem = (SwitchFunctionItem) cbFunction.getItemAt(i);
                float similarity = StringUtils.similarity(objFprint, fitem.getFingerPrint());
                if (similarity > bestSimilarity) {
                    bestSimilarity = similarity;
                    bestFunction = fitem;
                }
            }
            if (bestSimilarity < 0.5) {
                Debug.message(this, "Warning: function ["+bestFunction+"] for object ["+object+"] has low similarity ("+ bestSimilarity +").");
                bestFunction = null;
            }
        }
        return bestFunction;
    }
    
    /**
     * Redraws the icons on the layout buttons for the current mode: scene numbers as text,
     * occupancy icons by value name, or function icons chosen by each button's 2-bit map index.
     */
    protected void showButtonIcons() {
        ButtonPanel buttonPanel = (ButtonPanel) panelSvgLayout;
        IconPanel iconPanel = switchMenuPanel;
        buttonPanel.clearIcons();
        if (isModeScene()) {
            // Scene icons are read from the scene object, not from sceneNumbers, so unapplied
            // scene edits are not shown here; sceneEditPerformed sets those icons directly.
            for (int i = 0; i < sceneObject.getButtonCount(); i++) {
                int num = sceneObject.getButtonSceneNumber(i);
                if (num > 0) {
                    // Layout buttons are looked up by type "button" and their ID text, which is
                    // the button's position in the object's maps.
                    int buttonIndex = buttonPanel.getButtonIndex("button", Integer.toString(i));
                    if (buttonIndex >= 0) {
                        SvgText text = SvgText.createText(0.0f, 0.0f, 20.0f, "Default", ""+num);
                        buttonPanel.setIcon(buttonIndex, text);
                    }
                }
            }
        } else if (isModeOccupancy()) {
            for (int i = 0; i < occupancyObject.getButtonCount(); i++) {
                int occ = occupancyObject.getButtonOccupancy(i);
                // Values of -2 and below get no icon; -1 and up are looked up by name in the
                // occupancy menu.
                if (occ > -2) {
                    int buttonIndex = buttonPanel.getButtonIndex("button", Integer.toString(i));
                    if (buttonIndex >= 0) {
                        SvgElement icon = occMenuPanel.findIcon(OccupancyObjectItem.getName(occ));
                        buttonPanel.setIcon(buttonIndex, icon);
                    }
                }
            }
        } else {
            SwitchFunctionItem function = (SwitchFunctionItem) cbFunction.getSelectedItem();
            if (function != null) {
                Vector functionIconList = function.getIconNames();
                // The icon index is built from both maps; index 0 means no icon, and an index past
                // the end of the function's icon list is skipped, so with 3 icon names only
                // indexes 1 and 2 are drawn.
                for (int i = 0; i < SwitchObjectItem.MAP_SIZE; i++) {
                    int iconIndex = buttonMapToIconIndex(i);
                    if (0 < iconIndex && iconIndex < functionIconList.size()) {
                        String iconName = functionIconList.get(iconIndex).toString();
                        int buttonIndex = buttonPanel.getButtonIndex("button", Integer.toString(i));
                        if (buttonIndex >= 0) {
                            buttonPanel.setIcon(buttonIndex, iconPanel.findIcon(iconName));
                        }
                    }
                }
            }
        }
        buttonPanel.repaint();
    }
    
    /**
     * Marks which layout elements are in use: a button element takes its bit from the union of all
     * stored maps, and an LED element from the LED edit buffer.
     */
    protected void updateButtonUsage() {
        BitSet union = computeMapUnion();
        BitSet remap = new BitSet(SwitchObjectItem.MAP_SIZE);
        ButtonPanel buttonPanel = (ButtonPanel) panelSvgLayout;
        // The result is indexed by layout element position, not by button ID; if element 4 is a
        // button with ID "2", bit 4 of the result copies bit 2 of the union.
        int bcount = buttonPanel.getButtonCount();
        for (int i = 0; i < bcount; i++) {
            String buttonType = buttonPanel.getButtonType(i);
            int buttonId = NumberUtils.parseInt(buttonPanel.getButtonID(i), -1);
            // Elements whose ID is not a number are left unmarked.
            if (buttonId >= 0) {
            if ("button".equals(buttonType)) {
                remap.set(i, union.get(buttonId));
            } else if (ledMap != null && "led".equals(buttonType)) {
                remap.set(i, ledMap.get(buttonId));
            }
        }
        }
        buttonPanel.setUsageMap(remap);
    }
    
    /**
     * Combines the two edit buffers into an icon index: first event adds 1, second event adds 2,
     * so a button with only the second bit set gives 2 and one with both gives 3.
     */
    protected int buttonMapToIconIndex(int button) {
        int result = 0;
        if (buttonMapFirstEvent.get(button)) {
            result |= 1;
        }
        if (buttonMapSecondEvent.get(button)) {
            result |= 2;
        }
        return result;
    }
    
    /**
     * Same encoding as the one-argument form, but read from the maps stored in the given switch
     * object instead of the edit buffers; cmShowInfo uses it to describe every switch object.
     */
    protected int buttonMapToIconIndex(int button, SwitchObjectItem item) {
        BitSet first = item.extractMap("UCPTbuttonMapFirstEvent");
        BitSet second = item.extractMap("UCPTbuttonMapSecondEvent");
        int result = 0;
        if (first.get(button)) {
            result |= 1;
        }
        if (second.get(button)) {
            result |= 2;
        }
        return result;
    }
    
    /**
     * Reverse of buttonMapToIconIndex: icon index 3 sets both bits, 1 sets only the first and 0
     * clears both.
     */
    protected void iconIndexToButtonMap(int button, int icon) {
        buttonMapFirstEvent.set(button, (icon & 1) > 0);
        buttonMapSecondEvent.set(button, (icon & 2) > 0);
    }

    /**
     * Collects every button used by any object: bits from all stored switch maps, plus scene
     * buttons with a number of 0 or more and occupancy buttons with a value above -1.
     */
    protected BitSet computeMapUnion() {
        BitSet union = new BitSet(SwitchObjectItem.MAP_SIZE);
        for (int i = 0; i < switchObjectItems.size(); i++) {
            SwitchObjectItem item = (SwitchObjectItem) switchObjectItems.get(i);
            BitSet first = item.extractMap("UCPTbuttonMapFirstEvent");
            BitSet second = item.extractMap("UCPTbuttonMapSecondEvent");
            union.or(first);
            union.or(second);
        }
        if (sceneObject != null) {
            for (int i = 0; i < sceneObject.getButtonCount(); i++) {
                if (sceneObject.getButtonSceneNumber(i) >= 0) {
                    union.set(i);
                }
            }
        }
        if (occupancyObject != null) {
            for (int i = 0; i < occupancyObject.getButtonCount(); i++) {
                if (occupancyObject.getButtonOccupancy(i) > -1) {
                    union.set(i);
                }
            }
        }
        return union;
    }
    
    protected int askApply() {
        return CssResourcePane.showYesNoCancel(this, "FunctionApplyConfirm", new Object[]{SwitchObjectItem.getObjectName(object)});
    }
    
    /**
     * Copies the edit buffers of the current mode into the matching object, then refreshes usage
     * and info and, when allowed, writes to the device in the background.
     */
    protected void cmApply() {
        if (object == null) return;
        if (isModeScene()) {
            if (sceneNumbers != null) {
                for (int i = 0; i < sceneNumbers.length; i++) {
                    sceneObject.setButtonSceneNumber(i, sceneNumbers[i]);
                }
            }
        } else if (isModeOccupancy()) {
            if (occupancyValues != null) {
                for (int i = 0; i < occupancyValues.length; i++) {
                    occupancyObject.setButtonOccupancy(i, occupancyValues[i]);
                }
            }
        } else {
            // apply only if a function is selected
            Object fn = cbFunction.getSelectedItem();
            if (fn instanceof SwitchFunctionItem) {
                SwitchObjectItem switchObject = new SwitchObjectItem(object);
                switchObject.applyFunction((SwitchFunctionItem) fn);
                switchObject.saveMap("UCPTbuttonMapFirstEvent", buttonMapFirstEvent);
                switchObject.saveMap("UCPTbuttonMapSecondEvent", buttonMapSecondEvent);
                if (ledMap != null) {
                    switchObject.saveMap("UCPTledMap", ledMap);
                }
            }
        }
        Runnable writeNodeObjectCP = null;
        // A changed application unit produces a follow-up task that writes the node object after
        // the current object's write.
        if (applyApplicationUnit()) {
            writeNodeObjectCP = new writeObjectCps(nodeObject.getObject(), null);
        }
        updateButtonUsage();
        panelSvgLayout.repaint();
        // refresh info of the last button
        if (lastBtEvent != null) {
            ButtonEvent eventCopy = new ButtonEvent(lastBtEvent);
            // The copy has a click count of 1 so redisplaying the info does not flip the LED a
            // second time.
            eventCopy.clickCount = 1;   // hide led toggle
            cmShowInfo(eventCopy);
        }
        dirtyFlag = false;
        // Write immediately if 'autoUpdate' is set in the GUI config (or no config exists)
        if (database != null) {
            // Writes happen when the GUI config's "autoUpdate" is "true" or when there is no GUI
            // config, and only for a device with an index of 0 or more while the database is
            // online.
            boolean update = true;
            GuiConfigInterface guiConfig = database.getGuiConfig();
            if (guiConfig != null) {
                update = "true".equals(guiConfig.getProperty("autoUpdate"));
            }
            if (update && device != null && device.getIndex() >= 0 && database.isOnline()) {
                // A new thread keeps the write off the event thread; if the write does not start,
                // the node object change stays saved locally only.
                new Thread(new writeObjectCps(object, writeNodeObjectCP)).start();
            }
        }
    }
    
    /**
     * Sets the node object's one-byte UCPTapplicationUnit to the number in the "applicationUnit"
     * client property and returns true only when the stored byte actually changed.
     */
    protected boolean applyApplicationUnit() {
        boolean change = false;
        Object unitSpec = getClientProperty("applicationUnit");
        if (unitSpec != null && nodeObject != null) {
            byte data[] = nodeObject.extractRawBytes("UCPTapplicationUnit");
            if (data != null && data.length == 1) {
                // A non-numeric property parses as 0; the int is then converted with
                // NumberUtils.intToUnsignedByte before comparison.
                byte value = NumberUtils.intToUnsignedByte(NumberUtils.parseInt("" + unitSpec, 0));
                if (data[0] != value) {
                    data[0] = value;
                    nodeObject.saveRawBytes("UCPTapplicationUnit", data);
                    Debug.message(this, "applicationUnit set to "+value);
                    change = true;
                }
            } else {
                Debug.message(this, "applicationUnit not found");
            }
        }
        return change;
    }
    
    /**
     * Fills the info pane for a clicked layout element: for a button, one entry per switch object
     * that uses it plus scene and occupancy entries; for an LED, a double click first flips its
     * bit, then it lists each switch object whose stored LED map has it.
     */
    protected void cmShowInfo(ButtonEvent btEvent) {
        MessageFormat infoFrame = new MessageFormat(rsc.getString("info-frame"));
        MessageFormat infoItem = new MessageFormat(rsc.getString("info-item"));
        StringBuffer itemBuf = new StringBuffer();
        if ("button".equals(btEvent.type) && btEvent.index >= 0) {
            for (int i = 0; i < switchObjectItems.size(); i++) {
                SwitchObjectItem switchItem = (SwitchObjectItem) switchObjectItems.get(i);
                // Uses each object's stored maps, so the listing reflects applied data rather than
                // unapplied edits.
                int iconIndex = buttonMapToIconIndex(btEvent.index, switchItem);
                if (iconIndex > 0) {
                    // find matching function by fingerprint
                    SwitchFunctionItem funcItem = findBestFunction(switchItem);
                    String itemMsg = "";
                    if (funcItem != null) {
                        itemMsg = infoItem.format(new Object[]{switchItem.toString(), funcItem.toString(), funcItem.getIconName(iconIndex)});
                    } else {
                        // Without a matching function the entry names the raw index, such as
                        // "icon#2".
                        itemMsg = infoItem.format(new Object[]{switchItem.toString(), rsc.getString("info-unknownFunction"), "icon#"+iconIndex});
                    }
                    itemBuf.append(itemMsg);
                }
            }
            // scene info
            if (sceneObject != null) {
                SceneObjectItem.Scene scene = sceneObject.getButtonScene(btEvent.index);
                if (scene != null && scene.isActive()) {
                    itemBuf.append(infoItem.format(createSceneInfo(sceneObject, scene)));
                }
            }
            // occupancy info
            if (occupancyObject != null) {
                int occupancy = occupancyObject.getButtonOccupancy(btEvent.index);
                // Every value except -2 is listed here, including -1.
                if (occupancy != -2) {
                    itemBuf.append(infoItem.format(createOccupancyInfo(occupancyObject, occupancy)));
                }
            }
        } else if (ledMap != null && "led".equals(btEvent.type) && btEvent.index >= 0) {
            // Only a click count above 1 toggles the LED; cmApply's refresh depends on this by
            // passing a count of 1.
            if (btEvent.clickCount > 1) {
                ledMap.flip(btEvent.index);
                dirtyFlag=true;
                updateButtonUsage();
                panelSvgLayout.repaint();
            }
            for (int i = 0; i < switchObjectItems.size(); i++) {
                SwitchObjectItem switchItem = (SwitchObjectItem) switchObjectItems.get(i);
                BitSet map = switchItem.extractMap("UCPTledMap");
                if (map != null && map.get(btEvent.index)) {
                    String itemMsg = infoItem.format(new Object[]{switchItem.toString(), "LED", btEvent.id});
                    itemBuf.append(itemMsg);
                }
            }
        }
        String msg = infoFrame.format(new Object[] {btEvent.type + " " + btEvent.id, itemBuf.toString()});
        infoText.setText(msg);
        lastBtEvent = btEvent;
        // Scene combobox
        if (isModeScene()) {
            String sceneText = "";
            if ("button".equals(btEvent.type) && sceneNumbers != null && 0 <= btEvent.index && btEvent.index < sceneNumbers.length) {
                int number = sceneNumbers[btEvent.index];
                if (number > 0) {
                    sceneText = ""+number;
                }
            }
            // Setting the box fires an event, so sceneEditPerformed runs for the same button; the
            // value already matches the stored number, or the empty text maps to -1, which changes
            // only a previously positive entry.
            cbSceneNumber.setSelectedItem(sceneText);
        }
    }
    
    /**
     * Shows the help text of the current mode.
     */
    protected void cmShowHelp() {
        if (isModeScene()) {
            infoText.setText(rsc.getString("sceneHelp-text"));
        } else if (isModeOccupancy()) {
            infoText.setText(rsc.getString("occupancyHelp-text"));
        } else {
            infoText.setText(rsc.getString("switchHelp-text"));
        }
    }
    
    /** Create scene info message. Uses lists defined in properties.
     *  @param scItem SceneObjectItem
     *  @param scene Scene
     *  @return String[] to be used as MessageFormat parameters
     */
    protected String[] createSceneInfo(SceneObjectItem scItem, SceneObjectItem.Scene scene) {
        // The function text is the prefix from "sceneFunction-text" plus the list entry at the
        // scene's function index; with list "a,b,c" function 1 gives "b" and function 7 gives
        // "SC_7".
        String prefix  = rsc.getString("sceneFunction-text");
        String postfix = "";
        String list = rsc.getString("sceneFunction-list");
        if (list != null) {
            String enums[] = StringUtils.split(list, ",");
            if (0 <= scene.function && scene.function < enums.length) {
                postfix = enums[scene.function];
            } else {
                postfix = "SC_"+scene.function;
            }
        }
        return new String[] {
            scItem.toString(),
            prefix +" "+ postfix,
            ""+scene.sceneNumber
        };
    }
    
    /** Create occupancy info message. Uses lists defined in properties.
     *  @param occItem OccupancyObjectItem
     *  @param occupancy int
     *  @return String[] to be used as MessageFormat parameters
     */
    protected String[] createOccupancyInfo(OccupancyObjectItem occItem, int occupancy) {
        // Shifts the value by one so -1 maps to the first list entry; with list "x,y,z" occupancy
        // 0 gives "y", and occupancy 5 gives "OC_5".
        String postfix = "";
        String list = rsc.getString("occupancyFunction-list");
        if (list != null) {
            String enums[] = StringUtils.split(list, ",");
            int idx = occupancy+1;
            if (0 <= idx && idx < enums.length) {
                postfix = enums[idx];
            } else {
                postfix = "OC_"+occupancy;
            }
        }
        return new String[] {
            occItem.toString(),
            postfix,
            ""+occupancy
        };
    }
    
    /**
     * The single entry point for UI events, ignored during init and while no object is set.
     */
    public void actionPerformed(ActionEvent evt) {
        if (!initFlag || object == null) return;
        if (evt.getSource() == cbFunction) {
            Object function = cbFunction.getSelectedItem();
            if (function instanceof SwitchFunctionItem) {
                // Changing from one function to another counts as an edit; the first function
                // shown after a null does not.
                if (lastFnItem != null && lastFnItem != function) {
                    dirtyFlag = true;
                }
                showFunctionMenu((SwitchFunctionItem) function);
            }
        } else if (evt.getSource() == cbObjectName) {
            // object selected
            Object sel = cbObjectName.getSelectedItem();
            if (sel instanceof AbstractObjectItem) {
                AbstractObjectItem objItem = (AbstractObjectItem) sel;
                // Switching to another object while edits are pending asks whether to apply them
                // to the old object first; without pending edits the new object is shown directly.
                if (object != objItem.getObject() && dirtyFlag) {
                    int response = askApply();
                    switch (response) {
                        case 0: /* apply */     cmApply(); showSelectedObjectItem(objItem); updateButtonUsage(); dirtyFlag=false; break;
                        case 1: /* discard */   showSelectedObjectItem(objItem); updateButtonUsage(); dirtyFlag=false; break;
                        // Any other answer cancels: the combo box goes back to the switch item
                        // holding the current object, with events muted so this reselection is not
                        // handled again.
                        default:                for (int i = 0; i < cbObjectName.getItemCount(); i++) {
                                                    Object item = cbObjectName.getItemAt(i);
                                                    if (item instanceof SwitchObjectItem &&
                                                        object == ((SwitchObjectItem) item).getObject()) {
                                                        initFlag = false;
                                                        cbObjectName.setSelectedIndex(i);
                                                        initFlag = true;
                                                    }
                                                }
                                                break;
                    }
                } else {
                    showSelectedObjectItem(objItem);
                    updateButtonUsage();
                    dirtyFlag=false;
                }
                // Runs on every path, so the menu card and function box match whichever object is
                // now current.
                switchMode();
            }
        } else if (evt.getSource() == btApply) {
            cmApply();
        } else if (evt.getSource() == btHelp) {
            cmShowHelp();
        } else if (evt.getSource() == panelSvgLayout) {
            String actionCommand = evt.getActionCommand();
            if (actionCommand == null) return;
            // The layout's action command is parsed into a ButtonEvent describing the clicked
            // element.
            cmShowInfo(new ButtonEvent(actionCommand));
        } else if (evt.getSource() == cbSceneNumber) {
            sceneEditPerformed(evt);
        }
    }
    
    /**
     * Stores the scene box value as the scene number of the last clicked button and redraws that
     * button's label; without a selected button, a non-empty value only produces a message.
     */
    protected void sceneEditPerformed(EventObject event) {
        String selected = ""+cbSceneNumber.getSelectedItem();
        ButtonPanel buttonPanel = (ButtonPanel) panelSvgLayout;
        if (lastBtEvent != null && "button".equals(lastBtEvent.type)) {
            int index = lastBtEvent.index;
            // Text that is not a number becomes -1, which is kept and means the button gets no
            // label.
            int scene = NumberUtils.parseInt(selected, -1);  // numbers only
            // 0 and anything outside -1..255 are replaced by 1; for example typing 300 stores 1
            // and moves the box to its first item.
            if (scene < -1 || scene == 0 || scene > 255) {        // not in range
                scene = 1;
                cbSceneNumber.setSelectedIndex(0);
            }
            // Only a real change marks the view dirty, so the event fired when the box is set
            // programmatically to the same number leaves the flag alone.
            if (sceneNumbers != null && 0 <= index && index < sceneNumbers.length && sceneNumbers[index] != scene) {
                dirtyFlag = true;
                sceneNumbers[index] = scene;
                int buttonIndex = buttonPanel.getButtonIndex("button", lastBtEvent.id);
                if (buttonIndex >= 0) {
                    SvgText text = null;
                    if (scene > 0) {
                        text = SvgText.createText(0.0f, 0.0f, 20.0f, "Default", ""+scene);
                    }
                    buttonPanel.setIcon(buttonIndex, text);
                }
                buttonPanel.repaint();
            }
        } else if (selected.length() > 0) {
            CssResourcePane.showMessage(this, "SelectButtonMessage", new Object[0]);
        }
    }
    
    /**
     * Runnable that writes one object's properties to the device through the command connector,
     * showing progress and a blocking dialog, and then runs an optional next task in the same
     * thread.
     */
    class writeObjectCps implements Runnable {
        ObjectInterface writeObject;
        /**
         * Follow-up task run after this write whether or not it succeeded; cmApply uses it to
         * write the node object second.
         */
        Runnable nextTask;
        
        public writeObjectCps(ObjectInterface obj, Runnable next) {
            writeObject = obj;
            nextTask = next;
        }
        
        public void run() {
            CommandConnectorInterface connector = database.getCommandConnector();
            if (connector != null) {
                // The progress monitor listens to the data server's property changes during the
                // write.
                PropertyProgressMonitor progress = new PropertyProgressMonitor(UniversalSwitchPlugin.this, rsc.getString("writeObjectCps-text"),rsc.getString("writeObjectCps-note"));
                BlockHeadDialog block = BlockHeadDialog.createDialogFor(UniversalSwitchPlugin.this);
                try {
                    UniversalSwitchPlugin.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    block.showAsync();
                    // The connector is connected here and always closed in finally, also when
                    // connect or the write throws IOException.
                    connector.connect();
                    DataServer dataServer = new DataServer(connector);
                    dataServer.addPropertyChangeListener(progress);
                    dataServer.writeObjectCps(writeObject, true);
                    block.dispose();
                    UniversalSwitchPlugin.this.setCursor(Cursor.getDefaultCursor());
                } catch (IOException ioe) {
                    block.dispose();
                    UniversalSwitchPlugin.this.setCursor(Cursor.getDefaultCursor());
                    progress.monitor.close();
                    // Error text line breaks are replaced with <BR> for the HTML message.
                    CssResourcePane.showError(UniversalSwitchPlugin.this, "IOException", new Object[]{StringUtils.replace(ioe.getMessage(), "\r\n", "<BR>")});
                } finally {
                    progress.monitor.close();
                    try {
                        connector.close();
                    } catch (Exception ex) {
                        Debug.error(ex);
                    }
                }
            }
            // Also runs when there is no connector.
            if (nextTask != null) {
                nextTask.run();
            }
        }
    }
    
    /**
     * Registers a drag gesture recognizer for link (reference) drags, the same action the drop
     * targets accept.
     */
    public void registerDragGestureListener(JComponent component, DragGestureListener listener) {
        DragSource ds = DragSource.getDefaultDragSource();
        ds.createDefaultDragGestureRecognizer(component, DnDConstants.ACTION_REFERENCE, listener);
    }
    
    public void registerDropTargetListener(JComponent component, DropTargetListener listener) {
        new DropTarget(component, DnDConstants.ACTION_REFERENCE, listener);
    }

    /**
     * Carries the dragged thing between drag start and drop: an SvgElement when dragging from an
     * icon menu, an Integer layout index when dragging an icon off a button.
     */
    private Object dragBuffer = null;
    
    /**
     * Starts a drag from whichever registered component saw the gesture: a selected icon from a
     * menu, or the selected layout button if it has an icon.
     */
    class GestureListener implements DragGestureListener {
        public void dragGestureRecognized(DragGestureEvent dge) {
            Component source = dge.getComponent();
            if (source == switchMenuPanel) {
                IconPanel iconPanel = switchMenuPanel;
                SvgElement icon = iconPanel.getSelectedIcon();
                if (icon != null) {
                    // The transferable is only a string so the drop target's string-flavor check
                    // passes; the actual data goes through dragBuffer.
                    Transferable t = new StringSelection(IconPanel.getIconName(icon));
                    dge.startDrag(null, t, new IconSourceListener(UniversalSwitchPlugin.this, icon));
                    dragBuffer = icon;
                }
            } else if (source == occMenuPanel) {
                IconPanel iconPanel = occMenuPanel;
                SvgElement icon = iconPanel.getSelectedIcon();
                if (icon != null) {
                    Transferable t = new StringSelection(IconPanel.getIconName(icon));
                    dge.startDrag(null, t, new IconSourceListener(UniversalSwitchPlugin.this, icon));
                    dragBuffer = icon;
                }
            } else if (source == panelSvgLayout) {
                ButtonPanel buttonPanel = (ButtonPanel) panelSvgLayout;
                int buttonIndex = buttonPanel.getSelectedButtonIndex();
                if (buttonIndex >= 0) {
                    SvgElement icon = buttonPanel.getIcon(buttonIndex);
                    if (icon != null) {
                        Transferable t = new StringSelection(buttonPanel.getButtonID(buttonIndex));
                        dge.startDrag(null, t, new ButtonSourceListener(UniversalSwitchPlugin.this));
                        // Dragging from the layout carries the layout element index, not the
                        // button ID.
                        dragBuffer = new Integer(buttonIndex);
                    }
                }
            }
        }
    }
    
    /**
     * Drag source feedback while an icon is dragged: shows a link cursor and highlights the layout
     * element under the pointer only when that element is a button.
     */
    static class IconSourceListener extends DragSourceAdapter {
        SvgElement icon;
        public IconSourceListener(UniversalSwitchPlugin plugin, SvgElement icon) {
            this.plugin = plugin;
            this.icon = icon;
        }
        public void dragOver(DragSourceDragEvent event) {
            ButtonPanel buttonPanel = (ButtonPanel) plugin.panelSvgLayout;
            Point location = event.getLocation();
            // The event gives screen coordinates, which are converted into the layout panel's own
            // coordinates before hit testing.
            SwingUtilities.convertPointFromScreen(location, buttonPanel);
            int index = buttonPanel.findSelectedIndex(location);
            if (index >= 0 && "button".equals(buttonPanel.getButtonType(index))) {
                event.getDragSourceContext().setCursor(DragSource.DefaultLinkDrop);
                buttonPanel.mouseSelect(location);
            } else {
                event.getDragSourceContext().setCursor(DragSource.DefaultLinkNoDrop);
            }
        }
        public void dragExit(DragSourceEvent event) {
            event.getDragSourceContext().setCursor(DragSource.DefaultLinkNoDrop);
        }
        private final UniversalSwitchPlugin plugin;
    }
    
    /**
     * Drag source feedback while an icon is dragged off a button: a link cursor appears only over
     * the icon menu of the current mode.
     */
    static class ButtonSourceListener extends DragSourceAdapter {
        public ButtonSourceListener(UniversalSwitchPlugin plugin) {
            this.plugin = plugin;
        }
        public void dragOver(DragSourceDragEvent event) {
            IconPanel iconPanel = plugin.switchMenuPanel;
            if (plugin.isModeOccupancy()) {
                iconPanel = plugin.occMenuPanel;
            }
            Point location = event.getLocation();
            SwingUtilities.convertPointFromScreen(location, iconPanel);
            if (iconPanel.contains(location)) {
                event.getDragSourceContext().setCursor(DragSource.DefaultLinkDrop);
            } else {
                event.getDragSourceContext().setCursor(DragSource.DefaultLinkNoDrop);
            }
        }
        public void dragExit(DragSourceEvent event) {
            event.getDragSourceContext().setCursor(DragSource.DefaultLinkNoDrop);
        }
        private final UniversalSwitchPlugin plugin;
    }
    
    /**
     * Drop handler shared by the layout and both icon menus; what happens depends on the target
     * type and what dragBuffer holds.
     */
    class DropListener implements DropTargetListener {
        JComponent target;
        public DropListener(JComponent target) {
            this.target = target;
        }
        public void dragEnter(DropTargetDragEvent event) {
            // Drags without a plain string flavor are refused on entry.
            if (!event.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                event.rejectDrag();
            }
        }
        public void dragExit(DropTargetEvent dte) {
        }
        public void dropActionChanged(DropTargetDragEvent dtde) {
        }
        public void dragOver(DropTargetDragEvent event) {
        }
        public void drop(DropTargetDropEvent event) {
            try {
                ButtonPanel buttonPanel = (ButtonPanel) panelSvgLayout;
                // An icon dropped on a layout button assigns it: the icon's position in the active
                // menu becomes the 2-bit switch index, or the icon's name is turned into an
                // occupancy value.
                if (target instanceof ButtonPanel && dragBuffer instanceof SvgElement) {
                    IconPanel iconPanel = switchMenuPanel;
                    if (isModeOccupancy()) {
                        iconPanel = occMenuPanel;
                    }
                    Point location = event.getLocation();
                    int buttonIndex = buttonPanel.findSelectedIndex(location);
                    if (buttonIndex >= 0 && "button".equals(buttonPanel.getButtonType(buttonIndex))) {
                        SvgElement icon = (SvgElement) dragBuffer;
                        int iconIndex = iconPanel.getIconIndex(icon);
                        // A menu index of 0 clears the button instead of showing an icon; in
                        // switch mode it also clears both map bits.
                        if (iconIndex > 0) {
                            buttonPanel.setIcon(buttonIndex, icon);
                        } else {
                            buttonPanel.setIcon(buttonIndex, null);
                        }
                        int buttonID = NumberUtils.parseInt(buttonPanel.getButtonID(buttonIndex), -1);
                        if (buttonID >= 0) {
                            if (isModeOccupancy()) {
                                // occupancy value
                                if (buttonID < occupancyValues.length) {
                                    // The value is stored only when the button ID is inside
                                    // occupancyValues, so IDs beyond the occupancy object's
                                    // buttons are ignored.
                                    occupancyValues[buttonID] = OccupancyObjectItem.getValue(IconPanel.getIconName(icon));
                                }
                            } else {
                                // switch bitmap
                                iconIndexToButtonMap(buttonID, iconIndex);
                            }
                        } else {
                            Debug.message(this, "Warning: button ID not found for location: "+location);
                        }
                        buttonPanel.repaint();
                        // Moving the selection to (-1, -1) clears the menu's highlight after the
                        // drop.
                        iconPanel.mouseSelect(new Point(-1, -1));
                        dirtyFlag = true;
                    }
                    event.acceptDrop(DnDConstants.ACTION_REFERENCE);
                } else if (target instanceof IconPanel && dragBuffer instanceof Integer) {
                    int buttonIndex = ((Integer) dragBuffer).intValue();
                    if (buttonIndex >= 0 && "button".equals(buttonPanel.getButtonType(buttonIndex))) {
                        buttonPanel.setIcon(buttonIndex, null);
                        int buttonID = NumberUtils.parseInt(buttonPanel.getButtonID(buttonIndex), -1);
                        if (buttonID >= 0) {
                            if (isModeOccupancy()) {
                                // occupancy value
                                if (buttonID < occupancyValues.length) {
                                    occupancyValues[buttonID] = -2;
                                }
                            } else {
                                // switch bitmap
                                iconIndexToButtonMap(buttonID, 0);
                            }
                        }
                        buttonPanel.mouseSelect(new Point(-1, -1));
                        dirtyFlag = true;
                    }
                    event.acceptDrop(DnDConstants.ACTION_REFERENCE);
                }
                // Drops matching neither case are still reported complete; any exception during
                // handling is logged and reported as failed.
                event.dropComplete(true);
            } catch (Exception e) {
                Debug.error(e);
                event.dropComplete(false);
            }
        }
    }
}
