/*
 * Shows a dialog whose tree lists devices grouped under their subbus, with each device's data
 * points as children, built from an IrcListNodes created for the database passed to setDatabase.
 * refreshTree rebuilds the whole model from that list. The renderer looks each entry up again
 * through the dialog to choose icons, text and tooltips, and it flags devices it cannot find or
 * whose neuron ID differs. A right-click popup offers view, configure and status actions; each
 * acts on the selected device node, or on the parent device when a data point is selected. The
 * status action queries the device on its own thread and shows the result in a modal box.
 */
package com.belverix.ircgui;

import com.belverix.gui.CssResourceAction;
import com.belverix.gui.CssResourceMan;
import com.belverix.gui.CssResourcePane;
import com.belverix.gui.PopupAdapter;
import com.belverix.irc.CommandConnectorInterface;
import com.belverix.irc.DataPointDirection;
import com.belverix.irc.DataPointInterface;
import com.belverix.irc.DatabaseInterface;
import com.belverix.irc.DeviceInterface;
import com.belverix.irc.IrcListNodes;
import com.belverix.irc.PluginCommand;
import com.belverix.irc.PluginViewInterface;
import com.belverix.irc.SubbusID;
import com.belverix.lon.QueryStatusResponse;
import com.belverix.util.Debug;
import com.belverix.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class ListNodesDialog extends JDialog {

	/**
	 * Resources are looked up under this class's name, for the size, the title and the root label.
	 */
	CssResourceMan rsc;
	/**
	 * Kept as a Component so showInFrame can test whether it is a modal Dialog.
	 */
	Component parent;
	DatabaseInterface database;
	JScrollPane mainScroll;
	JTree tree;
	DefaultTreeModel nodesModel;
	/**
	 * Stays null until setDatabase receives a non-null database; most lookups below return null
	 * while it is unset.
	 */
	IrcListNodes listNodes;

	CssResourceAction aView;
	CssResourceAction aConfig;
	CssResourceAction aStatus;

	public ListNodesDialog(Frame parent, boolean modal) {
		super(parent, modal);
		this.parent = parent;
		rsc = new CssResourceMan(this.getClass().getName());
		initComponents ();
		// Must run before complete(), because the TreePopupListener built there reads aView,
		// aConfig and aStatus when it builds its menu items.
		initActions();
		complete();
	}

	public ListNodesDialog(Dialog parent, boolean modal) {
		super(parent, modal);
		this.parent = parent;
		rsc = new CssResourceMan(this.getClass().getName());
		initComponents ();
		initActions();
		complete();
	}

	private void initComponents () {
		setDefaultCloseOperation (javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		pack ();
	}

	/**
	 * Opens an empty dialog with no database, so the tree shows only JTree's default content.
	 */
	public static void main (String args[ ]) {
		new ListNodesDialog (new javax.swing.JFrame(), true).show ();
	}

	private void complete() {

		tree = new JTree();
		// Replaced by refreshTree once data is available.
		nodesModel = (DefaultTreeModel)tree.getModel();
		tree.setCellRenderer(new ListNodeRenderer(this));
		// Registration is needed for the renderer's setToolTipText calls to show as tooltips.
		ToolTipManager.sharedInstance().registerComponent(tree);
		mainScroll = new JScrollPane(tree);
		getContentPane().add(mainScroll, BorderLayout.CENTER);
		setSize(rsc.getInt("width"), rsc.getInt("height"));
		setTitle(rsc.getString("title"));
		tree.addMouseListener(new TreePopupListener(this, tree));
	}

	/**
	 * A null database leaves any earlier listNodes in place. When the database is offline, the
	 * tree is built without calling loadData.
	 */
	public void setDatabase(DatabaseInterface database) {
		this.database = database;
		if(database != null) {
			listNodes = new IrcListNodes(database);
			if(database.isOnline()) {
				reloadData();
			} else {
				refreshTree();
			}
		}
	}

	/**
	 * If loading fails, the message is logged and the tree is still rebuilt from whatever
	 * listNodes holds.
	 */
	public void reloadData() {
		if(listNodes != null) {
			try {
				listNodes.loadData();
				refreshTree();
			} catch(IOException ioe) {
				Debug.message(this, "ERROR: " + ioe.getMessage());
				refreshTree();
			}
		}
	}

	/**
	 * Unlike the other lookups, this one has no null check, so it needs setDatabase to have run
	 * first.
	 */
	public java.util.Vector findNvs(SubbusID sid, int devIndex) {
		return(listNodes.findNvs(sid, devIndex));
	}

	public java.util.Vector findNvs(DeviceInterface dev) {
		return(findNvs(dev.getSubbusId(), dev.getIndex()));
	}

	/**
	 * A new model is installed instead of editing the old one, so every node is rebuilt.
	 * createTree needs listNodes to be set.
	 */
	public void refreshTree() {
		DefaultMutableTreeNode root = createTree();
		nodesModel = new DefaultTreeModel(root);
		tree.setModel(nodesModel);
	}

	/**
	 * Builds three levels below the root: subbus, then device, then data point. Devices that share
	 * a subbus are added to the same subbus node, in list order.
	 */
	protected DefaultMutableTreeNode createTree() {

		// create object related nodes
		String name = rsc.getString("root-text");
		DefaultMutableTreeNode node, root;
		root = new DefaultMutableTreeNode(name);
		DefaultMutableTreeNode sub;
	
		// populate tree with devices...
		java.util.List vec = listNodes.getDeviceList();
		for(Iterator i = vec.iterator(); i.hasNext();) {
			IrcListNodes.ListNode dev = (IrcListNodes.ListNode)i.next();
			// A subbus node is reused only when its user object is the very same SubbusID
			// instance; equal but distinct instances each get their own group.
			sub = findSubbus(root, dev.getSubbusId());
			if(sub == null) {
				sub = new DefaultMutableTreeNode(dev.getSubbusId());
				root.add(sub);
			}
			
			node = new DefaultMutableTreeNode(dev);
			sub.add(node);
			createChildNvs(node, dev);
		}
	
		return(root);
	}


	/**
	 * The data point nodes are leaves whose user objects come straight from findNvs, in the order
	 * that findNvs returns them.
	 */
	protected void createChildNvs(DefaultMutableTreeNode parent, IrcListNodes.ListNode dev) {

		Vector nvList = findNvs(dev.getSubbusId(), dev.getIndex());
		for(Iterator i = nvList.iterator(); i.hasNext();) {
			Object lstNv = i.next();
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(lstNv);
			parent.add(node);
		}

	}

	/**
	 * Checks only the root's direct children and compares by reference. It returns null when
	 * nothing matches, and createTree then adds a new group.
	 */
	protected DefaultMutableTreeNode findSubbus(DefaultMutableTreeNode root, SubbusID sid) {
		DefaultMutableTreeNode node;
		for(int i = 0; i < root.getChildCount(); i++) {
			node = (DefaultMutableTreeNode)root.getChildAt(i);
			if(node.getUserObject() == sid) {
				return(node);
			}
		}
		return(null);
	}

	public DeviceInterface findDevice(IrcListNodes.ListNode node) {
		DeviceInterface dev = null;
		if(listNodes != null) {
			dev = listNodes.findDevice(node);
		}
		return(dev);
	}

	public IrcListNodes.ListNode checkDevice(DeviceInterface dev) {
		IrcListNodes.ListNode node = null;
		if(listNodes != null) {
			node = listNodes.checkDevice(dev);
		}
		return(node);
	}

	public DataPointInterface findNv(IrcListNodes.ListNode node, IrcListNodes.ListNv nv) {
		return(this.findNv(this.findDevice(node), nv));
	}

	public DataPointInterface findNv(DeviceInterface dev, IrcListNodes.ListNv nv) {
		DataPointInterface dp = null;
		if(listNodes != null) {
			dp = listNodes.findNv(dev, nv);
		}
		return(dp);
	}

	public IrcListNodes.ListNv checkNvInList(Vector list, DataPointInterface dp) {
		IrcListNodes.ListNv lstNv = null;
		if(listNodes != null) {
			lstNv = listNodes.checkNvInList(list, dp);
		}
		return(lstNv);
	}


	/**
	 * Returns null when nothing is selected or when the last path component is not a
	 * DefaultMutableTreeNode.
	 */
	public DefaultMutableTreeNode getSelectedNode() {
		DefaultMutableTreeNode node = null;		
		TreePath path = tree.getSelectionPath();
		if(path != null) {
			Object obj = path.getLastPathComponent();
			if(obj instanceof DefaultMutableTreeNode) {
				node = (DefaultMutableTreeNode)obj;
			}
		}
		return(node);
	}

	/**
	 * A separate JFrame is used unless the parent is a modal Dialog; in that case a JDialog owned
	 * by this dialog is used. Either window is centred on screen. For example, on a 1920x1080
	 * screen a 600x400 window is placed at (660, 340).
	 */
	public void showInFrame(PluginViewInterface view) {
		
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		
		if(!(parent instanceof Dialog) || !((Dialog)parent).isModal()) {
			
			JFrame frame = new JFrame();
			frame.setTitle(view.getTitle());
			frame.setIconImage(view.getIconImage());
			frame.getContentPane().add((java.awt.Component)view);
			frame.pack();
			frame.setBounds((screen.width - frame.getWidth())/2, 
				(screen.height - frame.getHeight())/2, frame.getWidth(), frame.getHeight());
			frame.show();

		} else {

			JDialog dialog = new JDialog(this);
			dialog.setTitle(view.getTitle());
			dialog.getContentPane().add((java.awt.Component)view);
			dialog.pack();
			dialog.setBounds((screen.width - dialog.getWidth())/2, 
				(screen.height - dialog.getHeight())/2, dialog.getWidth(), dialog.getHeight());
			dialog.show();
		}

	}

	// -------------- inner classes --------------------------

	static class ListNodeRenderer extends DefaultTreeCellRenderer {
		ImageIcon iconRoot;
		ImageIcon iconInternals;
		ImageIcon iconExtension;
		ImageIcon iconDevice;
		ImageIcon iconDeviceFail;
		ImageIcon iconDeviceMiss;
		ImageIcon iconObject;
		ImageIcon iconNvi;
		ImageIcon iconNvo;
		ImageIcon iconCp;
		Color colorMiss;

		private final ListNodesDialog dialog;
		public ListNodeRenderer(ListNodesDialog dialog) {

			this.dialog = dialog;
			// Icons and colours come from the ObjectTreePanel resources, not from this dialog's
			// resources.
			CssResourceMan rman = new CssResourceMan("com.belverix.ircgui.ObjectTreePanel");

			iconRoot = rman.getIcon("iconRoot");
			iconInternals = rman.getIcon("iconInternals");
			iconExtension = rman.getIcon("iconExtension");
			iconDevice = rman.getIcon("iconDevice");
			iconDeviceFail = rman.getIcon("iconDeviceFail");
			iconDeviceMiss = rman.getIcon("iconDeviceMiss");
			iconObject = rman.getIcon("iconObject");
			iconNvi = rman.getIcon("iconNvi");
			iconNvo = rman.getIcon("iconNvo");
			iconCp = rman.getIcon("iconCp");

			colorMiss = rman.getColor("colorMiss");
		}

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
			boolean expanded, boolean leaf, int row, boolean hasFocus) {

			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			// The renderer component is reused for every cell, so the tooltip from the previous
			// cell is cleared first.
			setToolTipText(null);

			// Row 0 is the visible root row, and it gets the root icon whatever its content is.
			if(row == 0) {
				setIcon(iconRoot);
			} else if(value instanceof DefaultMutableTreeNode) {
				Object obj = ((DefaultMutableTreeNode)value).getUserObject();
				if(obj instanceof IrcListNodes.ListNode) {
					IrcListNodes.ListNode user = (IrcListNodes.ListNode)obj;
					DeviceInterface dev = dialog.findDevice(user);
					// A list entry with no matching device in the database keeps its default text,
					// shown with the missing icon and colour.
					if(dev == null) {
						setIcon(iconDeviceMiss);
						setForeground(colorMiss);
					} else {
						setToolTipText(dev.getDescription());
						setText(dev.getName() + " (" + dev.getHandle() + ")");
						if(checkDeviceNid(dev, user)) {
							setIcon(iconDevice);
						} else {
							setIcon(iconDeviceFail);
						}
					}
				} else if(obj instanceof IrcListNodes.ListNv) {
					IrcListNodes.ListNv user = (IrcListNodes.ListNv)obj;
					if(user.direction == DataPointDirection.NVI) {
						setIcon(iconNvi);
					} else {
						setIcon(iconNvo);
					}
					// The parent is the device node, since createTree only adds data point nodes
					// under device nodes, so the cast to ListNode holds for trees built there.
					DefaultMutableTreeNode parent = (DefaultMutableTreeNode)((DefaultMutableTreeNode)value).getParent();
					IrcListNodes.ListNode parentUser = (IrcListNodes.ListNode)parent.getUserObject();
					DataPointInterface nv = dialog.findNv(parentUser, user);
					if(nv != null) {
						setText(user.pName + " (" + nv.getName() + ")");
						setToolTipText(nv.getTypeSpec());
					}
				} else if(obj instanceof SubbusID) {
					SubbusID sid = (SubbusID)obj;
					if(sid != null && sid == SubbusID.INTERNAL) {
						setIcon(iconInternals);
					} else {
						setIcon(iconExtension);
					}
				}
			}

			return(this);
		}

		/**
		 * Strips a leading "0x" from the listed ID and then compares it without regard to case.
		 * For example, "0x00A1B2" becomes "00A1B2" and matches a device ID of "00a1b2". A null
		 * listed ID becomes "?" and matches only a device ID of "?".
		 */
		protected boolean checkDeviceNid(DeviceInterface dev, IrcListNodes.ListNode user) {
			String devNid = dev.getNeuronID();
			String uNid = user.getNeuronID();
			if(uNid == null) {
				uNid = "?";
			}
			if(uNid.startsWith("0x")) {
				uNid = uNid.substring(2);
			}
			return(uNid.equalsIgnoreCase(devNid));
		}

	}

	private void initActions() {
		aView = new ActionView(this);
		aConfig = new ActionConfig(this);
		aStatus = new ActionDeviceStatus(this);
	}

	//--------------------- inner classes ----------------------------------------

	public static class ActionView extends CssResourceAction {
		private final ListNodesDialog dialog;
		public ActionView(ListNodesDialog dialog) {
			this.dialog = dialog;
		}

		/**
		 * Moves up one level when a data point is selected. When the root or a subbus node is
		 * selected, its parent does not hold a ListNode, so nothing happens.
		 */
		public void actionPerformed(ActionEvent e) {
			DefaultMutableTreeNode node = dialog.getSelectedNode();
			if(node != null && !(node.getUserObject() instanceof IrcListNodes.ListNode)) {
				node = (DefaultMutableTreeNode)node.getParent();
			}
			if(node != null && node.getUserObject() instanceof IrcListNodes.ListNode) {
				IrcListNodes.ListNode user = (IrcListNodes.ListNode)node.getUserObject();
				DefaultDeviceView view = new DefaultDeviceView();
				view.init(dialog.database, user);
				dialog.showInFrame(view);
			}
		}
	}

	public static class ActionConfig extends CssResourceAction {
		private final ListNodesDialog dialog;
		public ActionConfig(ListNodesDialog dialog) {
			this.dialog = dialog;
		}

		public void actionPerformed(ActionEvent e) {
			DefaultMutableTreeNode node = dialog.getSelectedNode();
			if(node != null && !(node.getUserObject() instanceof IrcListNodes.ListNode)) {
				node = (DefaultMutableTreeNode)node.getParent();
			}
			if(node != null && node.getUserObject() instanceof IrcListNodes.ListNode) {
				IrcListNodes.ListNode user = (IrcListNodes.ListNode)node.getUserObject();
				DefaultDeviceView view = new DefaultDeviceView();
				view.init(dialog.database, user);
				// Same as the view action, except that the view is switched to configuration
				// before it is shown.
				view.processCommand(PluginCommand.CONFIGURE);
				dialog.showInFrame(view);
			}
		}
	}


	public static class ActionDeviceStatus extends CssResourceAction {
		private final ListNodesDialog dialog;
		public ActionDeviceStatus(ListNodesDialog dialog) {
			this.dialog = dialog;
		}

		public void actionPerformed(ActionEvent e) {
			DefaultMutableTreeNode node = dialog.getSelectedNode();
			if(node != null && !(node.getUserObject() instanceof IrcListNodes.ListNode)) {
				node = (DefaultMutableTreeNode)node.getParent();
			}
			if(node != null && node.getUserObject() instanceof IrcListNodes.ListNode) {
				IrcListNodes.ListNode user = (IrcListNodes.ListNode)node.getUserObject();
				// Runs on a separate thread so that the network query does not block the event
				// thread. GetDeviceStatus is an inner class, so it is created through the dialog
				// instance.
				Thread thread = new Thread(dialog.new GetDeviceStatus(user));
				thread.start();
			}
		}
	}

	public class GetDeviceStatus implements Runnable {
		DeviceInterface device;
		public GetDeviceStatus(DeviceInterface device) {
			this.device = device;
		}

		/**
		 * Does nothing when the database has no command connector. The sequence is: show the wait
		 * cursor, fetch the raw status bytes, close the connection, decode the bytes into a
		 * QueryStatusResponse, and show them in a modal box.
		 */
		public void run() {
			CommandConnectorInterface connector = database.getCommandConnector();
			if(connector != null) {
				QueryStatusResponse status;
				try {
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					connector.connect();
					byte[ ] buf = connector.getDeviceStatus(device.getSubbusId(), device.getIndex());
					connector.close();
					status = new QueryStatusResponse();
					status.readFrom(buf);
					// Owns the box with the nearest JFrame ancestor, or with a new hidden frame
					// when there is none.
					JFrame frame = (JFrame)SwingUtilities.getAncestorOfClass(JFrame.class, ListNodesDialog.this);
					if(frame == null) {
						frame = new JFrame();
					}
					DeviceStatusBox box = new DeviceStatusBox(frame, true);
					box.setTitle(device.toString());
					box.setStatus(status);
					MainConfigApp.centerBounds(box);
					// Reset before show(), because the modal box blocks this thread until it is
					// closed.
					setCursor(Cursor.getDefaultCursor());
					box.show();
				} catch(IOException ioe) {
					setCursor(Cursor.getDefaultCursor());
					CssResourcePane.showError(ListNodesDialog.this, "IOException", 
						new Object[]{StringUtils.replace(ioe.getMessage(), "\r\n", "<BR>")});
				} finally {
					// Closes the connector on every path, including after an IOException, and
					// ignores any error from the close.
					try {
						connector.close();
					} catch(Exception ex) {
					}
				}
			}
		}

	}

	// -------------- static classes -----------------------------------------------------------

	static class TreePopupListener extends PopupAdapter {
		JTree tree;
		private final ListNodesDialog dialog;

		public TreePopupListener(ListNodesDialog dialog, JTree tree) {
			super(tree);
			this.dialog = dialog;
			this.tree = tree;
			popup.add(makeItem(dialog.aView));
			popup.add(makeItem(dialog.aConfig));
			popup.add(makeItem(dialog.aStatus));
		}

		/**
		 * Selects the row under the pointer before the popup opens, so the actions act on the node
		 * that was clicked. A click outside every row (row -1) leaves the selection as it was.
		 */
		public void mousePressed(MouseEvent e) {
			int row = tree.getRowForLocation(e.getX(), e.getY());
			if(row >= 0) {
				tree.setSelectionRow(row);
			}
			super.mousePressed(e);
		}

	}

}
