/*
 * Lets the user add and remove database devices by picking device templates, shown in a template
 * tree beside a device tree with a capacity bar under it. setDatabase fills both trees. Toolbar
 * actions and drag and drop both go through addDevice and removeDevice, which update the database
 * first, then the device tree, then refreshCapacity. A drag stores the dragged template or device
 * in the shared dragBuffer field, and the drop listener reads it back from there. The constructor
 * must run initComponents before initActions and complete, since both use the components it
 * creates.
 */
package com.belverix.ircgui;

import com.belverix.gui.CssResourceAction;
import com.belverix.gui.CssResourceMan;
import com.belverix.gui.CssResourcePane;
import com.belverix.irc.DatabaseInterface;
import com.belverix.irc.DatabaseUtils;
import com.belverix.irc.DeviceInterface;
import com.belverix.irc.DeviceTemplateInterface;
import com.belverix.irc.GuiConfigInterface;
import com.belverix.irc.IrcConfigInterface;
import com.belverix.irc.SubbusID;
import com.belverix.irc.SubbusSupport;
import com.belverix.irc.xif.XifGenerator;
import com.belverix.util.Debug;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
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
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.tree.TreeSelectionModel;

/**
 * The ExtensionSelectorPanel shows the available device templates on the
 * left and the devices of the database on the right, with a capacity bar
 * below the device list.<p>
 *
 * The toolbar between the two trees adds devices from the selected
 * templates, removes the selected devices and moves them up or down.
 * Devices may also be added or removed by dragging between the trees.<p>
 **/


public class ExtensionSelectorPanel extends JPanel {
	/**
	 * Resource lookups keyed by this class name supply the label texts in complete and the
	 * capacity text format in refreshCapacity.
	 */
	CssResourceMan rsc = new CssResourceMan(this.getClass().getName());
	
    // Generated component variables
    //##### NETBEANS:VARIABLES:BEGIN
    private JLabel lbTemplateTitle;
    private JLabel lbBlank;
    private JLabel lbListTitle;
    private JPanel templateTree;
    private JToolBar controlToolbar;
    private JPanel listPanel;
    private JPanel deviceTree;
    private JProgressBar capacityProgress;
    //##### NETBEANS:VARIABLES:END

    /*************************************************************************/
    /******************************************************** INITIALIZATION */
    /*************************************************************************/

    /**
     * Constructor
     **/

    public ExtensionSelectorPanel() {
        // Must come first: initActions adds buttons to controlToolbar and complete casts the
        // trees, and both are created here.
        initComponents();

        initActions();

        // Casts the tree panels into typed fields and wires the drag and drop listeners, so it
        // must follow initComponents.
        complete();
    }

    /**
	 * Initialize GUI components
	 */
    private void initComponents() {
    	//##### NETBEANS:INSTANTIATION:BEGIN
		
		lbTemplateTitle = new JLabel("Templates");
		lbBlank = new JLabel();
		lbListTitle = new JLabel("List");
		templateTree = new JPanel();
				
		// The field keeps the JPanel type but holds a DeviceTemplateTreePanel, which complete
		// casts into templatePanel.
		templateTree = new DeviceTemplateTreePanel();
		controlToolbar = new JToolBar();
		listPanel = new JPanel();
		deviceTree = new JPanel();
		
		// Likewise holds an ObjectTreePanel, which complete casts into devicePanel.
		deviceTree = new ObjectTreePanel();
		capacityProgress = new JProgressBar();

    	// Three columns: the first row holds the titles, and the second holds the template tree,
    	// the toolbar and the list panel.
    	setLayout(new GridBagLayout());
    	
    	// add lbTemplateTitle
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		// weightx 1.0 on the outer labels and trees shares extra width between the two outer
		// columns, while the toolbar column keeps its preferred width.
		gridBagConstraints.weightx = 1.0;
	    gridBagConstraints.insets = new Insets(2,2,2,2);
		add(lbTemplateTitle, gridBagConstraints);
		
		// add lbBlank
		add(lbBlank, new GridBagConstraints());
		
		// add lbListTitle
		gridBagConstraints = new GridBagConstraints();
		// REMAINDER ends the title row, so the template tree starts the second row.
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.weightx = 1.0;
	    gridBagConstraints.insets = new Insets(2,2,2,2);
		add(lbListTitle, gridBagConstraints);
		
		// add templateTree
		gridBagConstraints = new GridBagConstraints();
		// Fill BOTH with weights 1.0 on both axes lets the template tree and the list panel grow
		// equally when the dialog is resized.
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
	    gridBagConstraints.insets = new Insets(0,2,2,2);
		add(templateTree, gridBagConstraints);
		
		controlToolbar.setFloatable(false);
		controlToolbar.setRollover(true);
		gridBagConstraints = new GridBagConstraints();
		// The toolbar has zero weight, so it stays narrow and sits at the top of its cell.
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		add(controlToolbar, gridBagConstraints);
		listPanel.setLayout(new BorderLayout());
		
		listPanel.add(deviceTree, BorderLayout.CENTER);
		// BorderLayout keeps the capacity bar at its preferred height under the device tree, which
		// takes the rest.
		listPanel.add(capacityProgress, BorderLayout.SOUTH);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
	    gridBagConstraints.insets = new Insets(0,2,2,2);
		add(listPanel, gridBagConstraints);
		//##### NETBEANS:INSTANTIATION:END
    }
	/**
	 * After the components have been set up, complete the initialization
	 * with additional configuration.
	 */
    protected DeviceTemplateTreePanel templatePanel;
    protected ObjectTreePanel devicePanel;
    /**
     * Runs after initComponents, when templateTree and deviceTree already hold the concrete panel
     * types the casts require.
     */
    private void complete() {
    	templatePanel = (DeviceTemplateTreePanel) templateTree;
    	devicePanel = (ObjectTreePanel) deviceTree;
    	
    	// Set here, before setDatabase adds any devices to this panel.
    	devicePanel.processDataPoints = false;
    	
    	// contiguous multiple selection for the device tree only
    	devicePanel.setSelectionMode(TreeSelectionModel.CONTIGUOUS_TREE_SELECTION);
    	
    	lbTemplateTitle.setText(rsc.getString("lbTemplateTitle-text"));
    	lbBlank.setText(rsc.getString("lbBlank-text"));
    	lbListTitle.setText(rsc.getString("lbListTitle-text"));
    	// refreshCapacity sets the bar value to the generator's NV list size, so the bar is full
    	// when that count reaches 4096.
    	capacityProgress.setMaximum(4096);

    	// Vertical orientation stacks the four action buttons in the narrow middle column.
    	controlToolbar.setOrientation(JToolBar.VERTICAL);
    	
    	ToolTipManager.sharedInstance().registerComponent(templatePanel);
    	
 	    // Each panel gets its own gesture and drop listener; the drop listener remembers its
 	    // target so drop can tell which tree received the drop.
 	    templatePanel.registerDragGestureListener(new GestureListener()); 	   
 	    templatePanel.registerDropTargetListener(new DropListener(templatePanel));
 	    devicePanel.registerDragGestureListener(new GestureListener()); 	   
 	    devicePanel.registerDropTargetListener(new DropListener(devicePanel));
    }

    /**
     * Sets the database and fills both trees from it.
     **/
    public void setDatabase(DatabaseInterface database) {
    	// Kept for addDevice, removeDevice, refreshCapacity and the actions, which all read this
    	// field.
    	this.database = database;
    	
    	// Both trees are cleared even for a null database, so setDatabase(null) empties the panel
    	// and leaves the capacity bar unchanged.
    	templatePanel.clear();
    	devicePanel.clear();
    	
    	if (database != null) {
    		GuiConfigInterface config = database.getGuiConfig();
    		if (config != null) {
	        	// Defaults to "true", but the comparison is exact and case-sensitive: "TRUE" or
	        	// "yes" turns the category hierarchy off.
	        	String show = config.getProperty("useCategories", "true");
	        	devicePanel.setCategoryHierarchyUsage("true".equals(show));
    		}
        	
        	IrcConfigInterface irc = database.getIrcConfig();
        	if (irc != null) {
        		SubbusID sbMain = irc.getMainSide();
        		SubbusSupport sup = irc.getSubbusSupport();
        		// only templates of supported sides other than the main side
        		Iterator i = database.getDeviceTemplateList().iterator();
        		while (i.hasNext()) {
        			DeviceTemplateInterface temp = (DeviceTemplateInterface) i.next();
        			// A template is listed only if its category maps to a side that differs from
        			// the main side, compared by reference, and that the subbus support accepts.
        			SubbusID side = SubbusID.getID(temp.getCategory());
        			if (side != sbMain && sup.isSupported(side))
        				templatePanel.addDeviceTemplate(temp);
        		}
        		templatePanel.expandCategories();
        	} else {
	    		// Without an IRC configuration every template is listed unfiltered and the
	    		// categories are not expanded.
	    		templatePanel.addDeviceTemplateList(database.getDeviceTemplateList());
        	}
    		// Devices are added, then aligned, then the capacity is recalculated for the new
    		// database.
    		devicePanel.addDeviceList(database.getDeviceList());
    		devicePanel.alignDevices();
    		refreshCapacity();
    	}
    }

    /*************************************************************************/
    /************************************************************ EXTENSION */
    /*************************************************************************/

    /**
     * The allowInternal flag enables use of devices whose category begins with inter. If
     * allowInternal is false, which it is by default, attempts to add or remove one of these
     * devices are ignored.
     **/
    protected boolean allowInternal = false;
    public boolean isAllowInternal() {
        return allowInternal;
    }
    public void setAllowInternal(boolean allowInternal) {
        this.allowInternal = allowInternal;
    }

	protected DatabaseInterface database;

	/*************************************************************************/
    /****************************************************************** PLUMB */
    /*************************************************************************/

    public void synchronizeDeviceOrder() {
    	// Takes the order shown in the device tree as authoritative and writes it to the database.
    	database.synchronizeDeviceOrder(this.devicePanel.getDeviceOrder());
    }
 
    /**
     * Get string representation of templatePanel's and devicePanel's
     * expansion state so it may be restored next time.
     **/
    public String getTreeSnap() {
    	// Joined by a single space; setTreeSnap reads back the first two whitespace-separated
    	// tokens, so the round trip relies on each snapshot being one token.
    	return ObjectRenderer.getRowSnapShot(templatePanel.getTree()) 
    	+ " " + ObjectRenderer.getRowSnapShot(devicePanel.getTree());
    }
    
    /**
     * Set templatePanel's and devicePanel's state from string representation.
     **/
    public void setTreeSnap(String snap) {
    	// Missing tokens leave that tree as it is: an empty string changes nothing, and one token
    	// restores only the template tree.
    	StringTokenizer lex = new StringTokenizer(snap);
    	if (lex.hasMoreTokens())
    		ObjectRenderer.setRowSnapShot(templatePanel.getTree(), lex.nextToken());
    	if (lex.hasMoreTokens())
    		ObjectRenderer.setRowSnapShot(devicePanel.getTree(), lex.nextToken());
    }

    /*************************************************************************/
    /***************************************************************** ACTION */
    /*************************************************************************/

	/**
	 * Helper method to add single device, returns null if failed.
	 */
   public DeviceInterface addDevice(DeviceTemplateInterface temp) {
    	// A case-sensitive prefix test, so any category starting with "inter" is refused and null
    	// is returned unless allowInternal is set.
    	if (!allowInternal && temp.getCategory().startsWith("inter"))
    		return null;

    	DeviceInterface dev = null;
		try {
       		DatabaseUtils utils = new DatabaseUtils(database);

       		// The template's existing devices are counted against its maximum. For example, with a
       		// maximum of 2 and 2 devices already present, 2 < 2 fails, an error is shown and null
       		// is returned.
       		int actual = utils.countDevices(temp);
    		int limit = temp.getMaxCount();
    		if (actual < limit) {
		    	// The database creates the device first; only then is it shown in the tree and the
		    	// capacity refreshed.
		    	dev = database.addDevice(temp);
		    	devicePanel.addDevice(dev);
		    	devicePanel.repaint();
		    	refreshCapacity();
			} else {
				// The error message receives the template name and the maximum as a string.
				CssResourcePane.showError(this, "DeviceCountExceeded", new Object[] {temp.getName(), "" + temp.getMaxCount()});

			}
		} catch (IOException ex) {
			// An IOException is only logged, and dev is returned as it stood, null if the database
			// did not return a device.
			Debug.error(ex);
		}
	    return dev;
    }
    
   	/**
   	 * Remove the given device from the database and the device tree.
   	 */
    public void removeDevice(DeviceInterface dev) {
    	// Internal devices are silently kept, even after the user has confirmed a removal.
    	if (!allowInternal && dev.getCategory().startsWith("inter"))
    		return;

    	// Removed from the database before the tree, then the capacity is recalculated.
    	database.removeDevice(dev);
    	devicePanel.removeDevice(dev);
    	refreshCapacity();
    }
    
    // renew the progress bar.
    public void refreshCapacity() {
    	// Without a database the bar keeps its previous value and text.
    	if (database != null) {
	    	// A new generator is built on every refresh. The bar's fill shows the NV count, while
	    	// its text shows the device count.
	    	XifGenerator gen = new XifGenerator(database);
	    	gen.build();
			int nvCount = gen.getNvList().size();
			int devCount = database.getDeviceList().size();
	
			// JProgressBar clamps values above the maximum, so an NV count over 4096 just shows a
			// full bar.
			capacityProgress.setValue(nvCount);
			capacityProgress.setStringPainted(true);
			String format = rsc.getString("capacityProgress-text");
			// Without a format resource the text is the bare count. Otherwise {0} is replaced, so
			// "{0} devices" with 3 devices gives "3 devices".
			if (format == null) {
				capacityProgress.setString("" + devCount);
			} else {
				MessageFormat mf = new MessageFormat(format);
				capacityProgress.setString(mf.format(new Object[] {new Integer(devCount)  }));
			}
    	}
    }

    /*************************************************************************/
    /************************************************************* BUTTONBAR */
    /*************************************************************************/

    // Actions for the control button bar
    CssResourceAction aAdd;
    CssResourceAction aRemove;
    CssResourceAction aUp;
    CssResourceAction aDown;

    /**
     * Define actions for the control button bar.
     **/
    private void initActions() {
    	// The actions hold this panel and appear in the toolbar from top to bottom in this order.
    	aAdd = new ActionAdd(this);
    	aRemove = new ActionRemove(this);
    	aUp = new ActionUp(this);
    	aDown = new ActionDown(this);

    	controlToolbar.add(aAdd);
    	controlToolbar.add(aRemove);
    	controlToolbar.add(aUp);
    	controlToolbar.add(aDown);
    }

    /**
     * Creates a menu item for the action without an icon.
     **/
    private JMenuItem makeMenuItem(CssResourceAction action) {
        // The icon is removed so the menu shows text only, and the action's accelerator is copied
        // onto the item.
        JMenuItem item = new JMenuItem(action);
        item.setIcon(null);
        item.setAccelerator(action.getAccelerator());
        return item;
    }

    /**
     * ActionAdd adds devices for the selected templates.
     **/
    static public class ActionAdd extends CssResourceAction {
        private final ExtensionSelectorPanel panel;

        public ActionAdd(ExtensionSelectorPanel panel) {
        	this.panel = panel;
        }

        public void actionPerformed(ActionEvent e) {
        	// Each selected template is added on its own; a template over its limit shows its
        	// error and the loop goes on to the rest.
        	List list = panel.templatePanel.getSelectedTemplates();
        	Iterator i = list.iterator();
        	while (i.hasNext()) {
        		DeviceTemplateInterface temp = (DeviceTemplateInterface) i.next();
        		panel.addDevice(temp);
        	}
        }
    }

    /**
     * ActionRemove removes the selected devices after confirmation.
     **/
    static public class ActionRemove extends CssResourceAction {
        private final ExtensionSelectorPanel panel;

        public ActionRemove(ExtensionSelectorPanel panel) {
	       	this.panel = panel;
        }

        public void actionPerformed(ActionEvent e) {
    		List list = panel.devicePanel.getSelectedDevices();
    		// nothing to confirm when no device is selected
    		if (list.size() > 0) {
	    		// A response of 0 is taken as confirmation; any other answer removes nothing.
	    		final int response = CssResourcePane.showYesNo(panel, "RemoveDeviceConfirm", null);
    			if (response == 0) {
    				Iterator i = list.iterator();
    				while (i.hasNext()) {
    					DeviceInterface dev = (DeviceInterface) i.next();
    					panel.removeDevice(dev);
			    	}
		    	}
    		}
        }

    }

    /**
     * ActionUp moves the selected devices upwards.
     **/
    static public class ActionUp extends CssResourceAction {
        private final ExtensionSelectorPanel panel;

        public ActionUp(ExtensionSelectorPanel panel) {
        	this.panel = panel;
        }

        public void actionPerformed(ActionEvent e) {
    		List list = panel.devicePanel.getSelectedDevices();
    		Iterator i = list.iterator();
    		while (i.hasNext()) {
    			DeviceInterface dev = (DeviceInterface) i.next();
    			// The database moves each device in selection order, and afterwards the tree moves
    			// the whole selection once, which relies on the contiguous selection mode.
    			panel.database.moveDeviceUp(dev);
	    	}
	    	panel.devicePanel.moveSelectionUp();
    	}
    }

    /**
     * ActionDown moves the selected devices downwards.
     **/
    static public class ActionDown extends CssResourceAction {
        private final ExtensionSelectorPanel panel;

        public ActionDown(ExtensionSelectorPanel panel) {
        	this.panel = panel;
        }

        public void actionPerformed(ActionEvent e) {
    		List list = panel.devicePanel.getSelectedDevices();
    		Iterator i = list.iterator();
    		while (i.hasNext()) {
    			DeviceInterface dev = (DeviceInterface) i.next();
    			// Mirrors ActionUp: the database moves each selected device down, then the tree
    			// moves the selection.
    			panel.database.moveDeviceDown(dev);
	    	}
	    	panel.devicePanel.moveSelectionDown();
    	}
    }

    /*************************************************************************/
    /******************************************************** DRAG AND DROP */
    /*************************************************************************/

    private Object dragBuffer = null;

    /**
     * GestureListener is registered on the two tree panels, starts a drag
     * for the template or device under the drag origin and remembers it
     * in the drag buffer.
     **/
    class GestureListener implements DragGestureListener {
        public void dragGestureRecognized(DragGestureEvent dge) {
        	Component source = dge.getComponent();
    		// The source is compared with the inner trees returned by getTree, not with the panels
    		// themselves.
    		if (source == templatePanel.getTree()) {
    			DeviceTemplateInterface temp = templatePanel.getSelectedTemplate(dge.getDragOrigin());
    			if (temp != null) {
        			// The file name only fills a string transferable so the drop targets accept
        			// it; drop acts on dragBuffer, not on this data.
        			Transferable t = new StringSelection(temp.getFilename());
        			// Only template drags get a source listener for cursor feedback; device drags
        			// start with none.
        			dge.startDrag(null, t, new TemplateSourceListener(ExtensionSelectorPanel.this, temp));
        			
        			// The drop listener reads the dragged template from this field.
        			dragBuffer = temp;
        		}
    		} else if (source == devicePanel.getTree()) {
    			DeviceInterface dev = devicePanel.getSelectedDevice(dge.getDragOrigin());
    			if (dev != null) {
        			Transferable t = new StringSelection(dev.getHandle());
        			dge.startDrag(null, t);

        			dragBuffer = dev;
        		}
    		}
    	}
    }

    /**
     * TemplateSourceListener is registered when a drag is initiated from the
     * template tree. The cursor shows a rejected drop over a category that
     * does not match the template's category.
     **/
    static class TemplateSourceListener extends DragSourceAdapter {
    	// the dragged device template
        DeviceTemplateInterface temp;
        private final ExtensionSelectorPanel panel;
        
        public TemplateSourceListener(ExtensionSelectorPanel panel, DeviceTemplateInterface temp) {
        	this.panel = panel;
        	this.temp = temp;
        }

        public void dragOver(DragSourceDragEvent event) {
        	// The drag location arrives in screen coordinates and is converted to devicePanel
        	// coordinates before the category lookup.
        	Point screen = event.getLocation();
        	Point dropPt = new Point(screen);
			
        	// convert screen to devicePanel
			SwingUtilities.convertPointFromScreen(dropPt, panel.devicePanel);
			SubbusID category = panel.devicePanel.getSelectedCategory(dropPt);
			// Outside any category (null) the drop cursor shows; over a different category the
			// no-drop cursor shows. Only the cursor changes here, and drop does not check the
			// category.
			if (category != null && !temp.getCategory().equals(category.getCategory())) {
				event.getDragSourceContext().setCursor(DragSource.DefaultLinkNoDrop);
			} else {
				event.getDragSourceContext().setCursor(DragSource.DefaultLinkDrop);
			}
        }
        
        public void dragExit (DragSourceEvent event) {
			// Leaving a drop target always restores the no-drop cursor.
			event.getDragSourceContext().setCursor(DragSource.DefaultLinkNoDrop);
       }
    }
    
    /**
     * DropListener is installed on both tree panels and manages
     * transfers between the components.
     **/
    class DropListener implements DropTargetListener {
        JComponent target;

        public DropListener(JComponent target) {
        	this.target = target;
        }

        public void dragEnter(DropTargetDragEvent event) {
            // Both gesture paths offer a StringSelection, so only foreign drags without a string
            // flavor are rejected.
            if (!event.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                event.rejectDrag();
            }
        }

        public void dragExit(DropTargetEvent event) {
        }

        public void dropActionChanged(DropTargetDragEvent event) {
        }

        public void dragOver(DropTargetDragEvent event) {
        }

        public void drop(DropTargetDropEvent event) {
            try {
            	// A template dropped on the device tree adds one device; limits and internal
            	// categories are checked inside addDevice.
            	if (target == devicePanel && dragBuffer instanceof DeviceTemplateInterface) {
	                event.acceptDrop(DnDConstants.ACTION_LINK);
	                addDevice((DeviceTemplateInterface) dragBuffer);
            	}
            	if (target == templatePanel && dragBuffer instanceof DeviceInterface) {
	                event.acceptDrop(DnDConstants.ACTION_LINK);
	                // Dropping a device on the template tree asks for the same confirmation as
	                // ActionRemove before removing it.
	                final int response = CssResourcePane.showYesNo(ExtensionSelectorPanel.this, "RemoveDeviceConfirm", null);
	                if (response == 0) {
	                	removeDevice((DeviceInterface) dragBuffer);
	                }
            	}

                // Also reached when neither case matches, such as a template dropped back on the
                // template tree; the drop is then reported complete without being accepted.
                event.dropComplete(true);
            } catch (Exception ex) {
            	// Any exception from the add or remove steps is logged and the drop is reported as
            	// failed.
            	Debug.error(ex);
                event.dropComplete(false);
            }
        }


    }

}
