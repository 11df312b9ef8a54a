package com.belverix.ircgui;

import com.belverix.event.EditListener;
import com.belverix.gui.CssResourceAction;
import com.belverix.gui.CssResourcePane;
import com.belverix.gui.PopupAdapter;
import com.belverix.irc.BindingInterface;
import com.belverix.irc.BindingObjectInterface;
import com.belverix.irc.DataPointInterface;
import com.belverix.irc.DatabaseInterface;
import com.belverix.irc.DeviceInterface;
import com.belverix.irc.GuiConfigInterface;
import com.belverix.irc.NvBindInterface;
import com.belverix.irc.NvMultiBindInterface;
import com.belverix.irc.ObjectInterface;
import com.belverix.irc.PluginCommand;
import com.belverix.irc.PluginInfoInterface;
import com.belverix.irc.PluginViewInterface;
import com.belverix.irc.SubbusID;
import com.belverix.util.Debug;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The content of the configuration application: the device tree of the database
 * beside its bindings tree. Views of devices, objects and data points open from
 * the device tree's popup (a double click shows the info view); bindings are
 * made from binding templates and filled by dragging objects and data points
 * from the device tree onto them.
 */
public class MainConfigPanel extends JPanel {

    /**
     * Field initializers run before the constructor body, so these actions exist by the time the
     * popups are built from them.
     */
    MainConfigApp       app;
    DatabaseInterface   database;

    JSplitPane          splitPane;
    ObjectTreePanel     objectTree;
    BindingTreePanel    bindingTree;

    ActionInfo          aInfo = new ActionInfo(this);
    ActionBrowse        aBrowse = new ActionBrowse(this);
    ActionConfigure     aConfigure = new ActionConfigure(this);
    ActionBinding       aBinding = new ActionBinding(this);
    ActionLineLookup    aLineLookup = new ActionLineLookup(this);
    ActionNewBinding    aNewBinding = new ActionNewBinding(this);
    ActionRemoveBinding aRemoveBinding = new ActionRemoveBinding(this);

    public MainConfigPanel(MainConfigApp app) {
        this.app = app;
        objectTree = new ObjectTreePanel();
        bindingTree = new BindingTreePanel();
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, objectTree, bindingTree);
        splitPane.setOneTouchExpandable(true);
        splitPane.setResizeWeight(0.5);
        setLayout(new BorderLayout());
        add(splitPane, BorderLayout.CENTER);

        // The popups enable and disable the shared action objects before each popup shows, so one
        // action set serves both menu and double click.
        objectTree.getTree().addMouseListener(new ObjectPopup(this));
        bindingTree.getTree().addMouseListener(new BindingPopup(this));
        objectTree.registerDragGestureListener(new DragStarter());
        bindingTree.registerDropTargetListener(new BindingDrop());
    }

    /**
     * Replaces the owner used for dialogs, error panes and the width in hideBindings.
     */
    public void setParent(MainConfigApp app) {
        this.app = app;
    }

    /** Shows the devices and bindings of the database. */
    public void setDatabase(DatabaseInterface database) {
        this.database = database;
        // Without a GUI config the category setting stays as it was; with one, any value other
        // than "true" turns categories off, and a missing key counts as "true".
        GuiConfigInterface config = database.getGuiConfig();
        if (config != null) {
            // Set before addDeviceList so the devices are added under the chosen hierarchy.
            objectTree.setCategoryHierarchyUsage("true".equals(config.getProperty("useCategories", "true")));
        }
        objectTree.clear();
        objectTree.addDeviceList(database.getDeviceList());
        bindingTree.clear();
        bindingTree.addBindingList(database.getBindingList());
        // Runs after both trees are filled, because the marks are drawn in the device tree from
        // the binding list.
        updateBindedNvs();
    }

    public void alignDevices() {
        objectTree.alignDevices();
    }

    public void updateDivider(int location) {
        splitPane.setDividerLocation(location);
    }

    /** Moves the divider to the right edge, so only the device tree shows. */
    public void hideBindings() {
        // The split pane's width is 0 until it is laid out, so the app's width still pushes the
        // divider past the right edge.
        splitPane.setDividerLocation(Math.max(splitPane.getWidth(), app.getWidth()));
    }

    /** Brings both trees in line with the database's device and binding lists. */
    public void synchronizeWithDatabase() {
        objectTree.syncWith(database.getDeviceList());
        bindingTree.syncWith(database.getBindingList());
        updateBindedNvs();
    }

    public void refresh() {
        objectTree.refresh();
        bindingTree.repaint();
    }

    /** Marks the data points that take part in a binding in the device tree. */
    protected void updateBindedNvs() {
        // A set, so a data point used by several bindings is marked once.
        Set binded = new HashSet();
        for (Iterator i = database.getBindingList().iterator(); i.hasNext(); ) {
            BindingInterface bind = (BindingInterface)i.next();
            // Multi bindings hold their data points directly; other bindings resolve to source and
            // destination pairs.
            if (bind instanceof NvMultiBindInterface) {
                binded.addAll(((NvMultiBindInterface)bind).getSourceList());
                binded.addAll(((NvMultiBindInterface)bind).getDestinationList());
            } else {
                for (Iterator n = bind.resolveNvBindList().iterator(); n.hasNext(); ) {
                    NvBindInterface nvBind = (NvBindInterface)n.next();
                    binded.add(nvBind.getSource());
                    binded.add(nvBind.getDestination());
                }
            }
        }
        // A pair with an unset side adds null, which is not a data point to mark.
        binded.remove(null);
        objectTree.setBindedNvs(binded);
        objectTree.repaint();
    }

    protected void edited() {
        // Only a database that listens for edits hears of them; any other database is not
        // notified.
        if (database instanceof EditListener)
            ((EditListener)database).editPerformed(this);
    }

    // ------------------------------------------------------------- views

    /**
     * Opens the view that plugins.xml names for the selected device or object and
     * the command, else the default view of the selection.
     */
    public void openView(Object selection, PluginCommand cmd) {
        PluginViewInterface view = null;
        try {
            // Data points never go to a plugin; they always get the default view.
            if (selection instanceof DeviceInterface || selection instanceof ObjectInterface) {
                // The first plugin info that matches both the command and the selection wins, so
                // the list order decides between plugins.
                for (Iterator i = database.getPluginInfoList().iterator(); i.hasNext() && view == null; ) {
                    PluginInfoInterface info = (PluginInfoInterface)i.next();
                    if (!info.match(cmd))
                        continue;
                    if (selection instanceof DeviceInterface && info.match((DeviceInterface)selection))
                        view = info.getInstanceFor((DeviceInterface)selection);
                    else if (selection instanceof ObjectInterface && info.match((ObjectInterface)selection))
                        view = info.getInstanceFor((ObjectInterface)selection);
                }
            }
        } catch (ClassNotFoundException ex) {
            Debug.error(ex);
            CssResourcePane.showError(app, "IOException", new Object[] { ex.getMessage() });
            // A plugin class that fails to load shows an error and opens no default view in its
            // place.
            return;
        }
        if (view == null)
            view = createDefaultView(selection);
        if (view != null) {
            // The view takes the command before it becomes visible.
            view.processCommand(cmd);
            showInFrame(view);
        }
    }

    protected PluginViewInterface createDefaultView(Object selection) {
        if (selection instanceof DeviceInterface) {
            DefaultDeviceView view = new DefaultDeviceView();
            view.init(database, (DeviceInterface)selection);
            return view;
        }
        if (selection instanceof ObjectInterface) {
            DefaultObjectView view = new DefaultObjectView();
            view.init(database, (ObjectInterface)selection);
            return view;
        }
        if (selection instanceof DataPointInterface) {
            DefaultDataPointView view = new DefaultDataPointView();
            view.init(database, (DataPointInterface)selection);
            return view;
        }
        // Any other node, such as a category, opens nothing.
        return null;
    }

    /** Shows the view in a frame of its own in the middle of the screen; it closes when the view can. */
    protected void showInFrame(final PluginViewInterface view) {
        final JFrame frame = new JFrame();
        // Closing is left to the listener, so a view whose canClose is false keeps its frame open.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent e) {
                if (view.canClose())
                    frame.dispose();
            }
        });
        frame.setTitle(view.getTitle());
        frame.setIconImage(view.getIconImage());
        // The view must be a Component as well, or this cast fails.
        frame.getContentPane().add((java.awt.Component)view);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.show();
    }

    /** Opens the commissioning dialog of the DALI or SMI line of a gateway device. */
    public void openLineLookup(DeviceInterface device) {
        // A device with no subbus, or one that is neither DALI nor SMI, opens nothing.
        SubbusID sid = device.getSubbusId();
        if (sid != null && sid.isDali()) {
            DaliLookupDialog dialog = new DaliLookupDialog(app, true);
            dialog.setDatabase(database);
            dialog.setSubbus(sid);
            dialog.setLocationRelativeTo(app);
            dialog.show();
        } else if (sid != null && sid.isSmi()) {
            SmiLookupDialog dialog = new SmiLookupDialog(app, true);
            dialog.setDatabase(database);
            dialog.setSubbus(sid);
            dialog.setLocationRelativeTo(app);
            dialog.show();
        }
    }

    // ------------------------------------------------------------- bindings

    /** Makes a new binding from the template the user picks. */
    public void newBinding() {
        NewBindingDialog dialog = new NewBindingDialog(app, true);
        dialog.setTemplateList(database.getBindingTemplateList());
        dialog.setLocationRelativeTo(app);
        dialog.show();
        // A null template means the user picked none, and nothing is created.
        if (dialog.getSelectedTemplate() != null) {
            try {
                BindingInterface bind = database.createBinding(dialog.getSelectedTemplate());
                // The tree is synced first so the new binding has a node to select.
                bindingTree.syncWith(database.getBindingList());
                bindingTree.selectForBinding(bind);
            } catch (java.io.IOException ioe) {
                // On failure the tree is left as it was.
                CssResourcePane.showError(app, "IOException", new Object[] { ioe.getMessage() });
            }
        }
    }

    /**
     * Removes the selection of the bindings tree: a whole binding, a data point of
     * an NV binding or the object held by a template slot.
     */
    public void removeSelected() {
        Object sel = bindingTree.getSelectedUserObject();
        BindingInterface bind = bindingTree.getSelectedBinding();
        if (bind == null)
            return;
        // Identity test: the binding node itself is selected, not one of its children.
        if (sel == bind) {
            database.removeBinding(bind);
            // The node is taken from the selection, so the binding node must still be selected
            // when this runs.
            bindingTree.removeBinding(bindingTree.getSelectedBindingNode());
        } else if (sel instanceof DataPointInterface && bind instanceof NvMultiBindInterface) {
            ((NvMultiBindInterface)bind).removeDataPoint((DataPointInterface)sel);
            bindingTree.bindingChanged(bind);
        } else if (sel instanceof BindingObjectInterface && ((BindingObjectInterface)sel).getHolder() != null) {
            bind.removeObject(((BindingObjectInterface)sel).getHolder());
            bindingTree.bindingChanged(bind);
        } else
            return;
        updateBindedNvs();
        // (removeBinding has told the database's listeners already)
        if (sel != bind)
            edited();
    }

    /**
     * Adds an object or data point dropped at the location of the bindings tree to
     * the binding there: a data point joins an NV binding if its direction and type
     * fit, an object (or the object of a data point) fills a free slot it matches.
     * @return whether the binding took it
     */
    public boolean dropItem(Object item, Point location) {
        // The binding under the drop point becomes the selection and is the one that gets the
        // item.
        bindingTree.selectForPoint(location);
        BindingInterface bind = bindingTree.getSelectedBinding();
        // A null item comes from a handle that matched neither a data point nor an object.
        if (bind == null || item == null)
            return false;
        if (item instanceof DataPointInterface && bind instanceof NvMultiBindInterface) {
            NvMultiBindInterface multi = (NvMultiBindInterface)bind;
            if (!multi.acceptDataPoint((DataPointInterface)item))
                return false;
            multi.addDataPoint((DataPointInterface)item);
        } else {
            // A data point dropped on a binding other than a multi binding fills a slot with its
            // parent object.
            ObjectInterface obj = (item instanceof DataPointInterface)
                ? ((DataPointInterface)item).getParent() : (ObjectInterface)item;
            if (!bind.accepts(obj))
                return false;
            bind.addObject(obj);
        }
        bindingTree.bindingChanged(bind);
        updateBindedNvs();
        edited();
        return true;
    }

    /** Starts dragging the handle of the selected object or data point. */
    class DragStarter implements DragGestureListener {
        public void dragGestureRecognized(DragGestureEvent dge) {
            Object sel = objectTree.getSelectedUserObject();
            String handle = null;
            if (sel instanceof DataPointInterface)
                handle = ((DataPointInterface)sel).getHandle();
            else if (sel instanceof ObjectInterface)
                handle = ((ObjectInterface)sel).getHandle();
            // Only the handle string travels; the drop looks the item up again in the database.
            if (handle != null)
                dge.startDrag(DragSource.DefaultLinkDrop, new StringSelection(handle));
        }
    }

    /** Takes the dragged handle onto the binding under the pointer. */
    class BindingDrop extends DropTargetAdapter {
        public void dragOver(DropTargetDragEvent dtde) {
            // Selection follows the pointer so the user sees which binding would take the drop.
            bindingTree.selectForPoint(dtde.getLocation());
        }

        public void drop(DropTargetDropEvent dtde) {
            // Accepted before the data is read, as a drop must be accepted before its transfer
            // data is taken.
            dtde.acceptDrop(DnDConstants.ACTION_LINK);
            boolean done = false;
            try {
                String handle = (String)dtde.getTransferable().getTransferData(DataFlavor.stringFlavor);
                // A handle is tried as a data point first, and only then as an object.
                Object item = database.findDataPointHandle(handle);
                if (item == null)
                    item = database.findObjectHandle(handle);
                done = dropItem(item, dtde.getLocation());
            } catch (Exception ex) {
                Debug.error(ex);
            }
            // Always called, even after an exception, so the drag ends and reports whether the
            // binding took the item.
            dtde.dropComplete(done);
        }
    }

    // ------------------------------------------------------------- popups and actions

    static class ObjectPopup extends PopupAdapter {
        private final MainConfigPanel panel;

        public ObjectPopup(MainConfigPanel panel) {
            super(panel.objectTree.getTree());
            this.panel = panel;
            popup.add(makeItem(panel.aInfo));
            popup.add(makeItem(panel.aBrowse));
            popup.add(makeItem(panel.aConfigure));
            popup.add(makeItem(panel.aBinding));
            popup.addSeparator();
            popup.add(makeItem(panel.aLineLookup));
        }

        /** Selects the row under the pointer; a double click opens the info view. */
        public void mousePressed(MouseEvent e) {
            // The row under the pointer is selected first so the menu acts on the clicked row; a
            // click off the rows keeps the selection.
            int row = panel.objectTree.getTree().getRowForLocation(e.getX(), e.getY());
            if (row >= 0)
                panel.objectTree.getTree().setSelectionRow(row);
            Object sel = panel.objectTree.getSelectedUserObject();
            boolean viewable = sel instanceof DeviceInterface || sel instanceof ObjectInterface
                || sel instanceof DataPointInterface;
            panel.aInfo.setEnabled(viewable);
            panel.aBrowse.setEnabled(viewable);
            panel.aConfigure.setEnabled(viewable);
            panel.aBinding.setEnabled(viewable);
            SubbusID sid = (sel instanceof DeviceInterface) ? ((DeviceInterface)sel).getSubbusId() : null;
            // Line lookup is offered only for devices on a DALI or SMI subbus.
            panel.aLineLookup.setEnabled(sid != null && (sid.isDali() || sid.isSmi()));
            // A popup trigger never opens the info view, even on a double click.
            if (e.getClickCount() == 2 && row >= 0 && viewable && !e.isPopupTrigger())
                panel.openView(sel, PluginCommand.INFO);
            // The actions are enabled before super is called.
            super.mousePressed(e);
        }
    }

    static class BindingPopup extends PopupAdapter {
        private final MainConfigPanel panel;

        public BindingPopup(MainConfigPanel panel) {
            super(panel.bindingTree.getTree());
            this.panel = panel;
            popup.add(makeItem(panel.aNewBinding));
            popup.add(makeItem(panel.aRemoveBinding));
        }

        public void mousePressed(MouseEvent e) {
            panel.bindingTree.selectForPoint(e.getPoint());
            // Remove is offered only when a binding lies under the pointer.
            panel.aRemoveBinding.setEnabled(panel.bindingTree.getSelectedBinding() != null);
            super.mousePressed(e);
        }
    }

    /** Opens the view of the device tree's selection for one command. */
    abstract static class ViewAction extends CssResourceAction {
        final MainConfigPanel panel;
        final PluginCommand command;

        ViewAction(MainConfigPanel panel, PluginCommand command) {
            this.panel = panel;
            this.command = command;
        }

        public void actionPerformed(ActionEvent e) {
            Object sel = panel.objectTree.getSelectedUserObject();
            // A non-null selection that openView cannot show opens nothing.
            if (sel != null)
                panel.openView(sel, command);
        }
    }

    public static class ActionInfo extends ViewAction {
        public ActionInfo(MainConfigPanel panel) {
            super(panel, PluginCommand.INFO);
        }
    }

    public static class ActionBrowse extends ViewAction {
        public ActionBrowse(MainConfigPanel panel) {
            super(panel, PluginCommand.BROWSE);
        }
    }

    public static class ActionConfigure extends ViewAction {
        public ActionConfigure(MainConfigPanel panel) {
            super(panel, PluginCommand.CONFIGURE);
        }
    }

    public static class ActionBinding extends ViewAction {
        public ActionBinding(MainConfigPanel panel) {
            super(panel, PluginCommand.BINDING);
        }
    }

    public static class ActionLineLookup extends CssResourceAction {
        private final MainConfigPanel panel;

        public ActionLineLookup(MainConfigPanel panel) {
            this.panel = panel;
        }

        public void actionPerformed(ActionEvent e) {
            Object sel = panel.objectTree.getSelectedUserObject();
            if (sel instanceof DeviceInterface)
                panel.openLineLookup((DeviceInterface)sel);
        }
    }

    public static class ActionNewBinding extends CssResourceAction {
        private final MainConfigPanel panel;

        public ActionNewBinding(MainConfigPanel panel) {
            this.panel = panel;
        }

        public void actionPerformed(ActionEvent e) {
            panel.newBinding();
        }
    }

    public static class ActionRemoveBinding extends CssResourceAction {
        private final MainConfigPanel panel;

        public ActionRemoveBinding(MainConfigPanel panel) {
            this.panel = panel;
        }

        public void actionPerformed(ActionEvent e) {
            panel.removeSelected();
        }
    }
}
