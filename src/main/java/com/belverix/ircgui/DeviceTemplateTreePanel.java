/*
 * Builds a Swing tree of device templates, nesting each device under category nodes made from its
 * dash-separated category string. The constructor puts the tree in a scroll pane, then installs
 * the renderer, multiple selection and tooltips. clear puts a fresh Category root into the tree's
 * existing model. addDeviceTemplate and addDeviceTemplateList grow the tree from that shared root,
 * so clear must run before them and discards everything they added. The selection getters read the
 * JTree's selection back, keeping only nodes whose user object is a device template, and the
 * register methods attach drag-and-drop listeners to the tree.
 */
package com.belverix.ircgui;

import com.belverix.gui.CssResourceMan;
import com.belverix.irc.DeviceTemplateInterface;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetListener;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Shows device templates in a tree grouped by their categories.
 */
 
public class DeviceTemplateTreePanel extends JPanel
{
    /**
     * Resources are looked up under this class's full name; the renderer and the root label both
     * take their texts from here.
     */
    CssResourceMan rsc = new CssResourceMan(getClass().getName());

    //Variables declaration - do not modify
    public JTree            tree;
    private JScrollPane     treeScroll;
    //End of variables declaration

    DefaultTreeModel model;
    ObjectRenderer renderer;
    /**
     * Current top node, replaced by each clear call; every category created by addDeviceTemplate
     * hangs below it.
     */
    Category root;
    
    public DeviceTemplateTreePanel()
    {
        initComponents();
        // complete works on the tree built by initComponents, so the two calls must stay in this
        // order.
        complete();
    }

    private void initComponents()//GEN-BEGIN:initComponents
    {
        treeScroll = new JScrollPane();
        tree = new JTree();

        setLayout(new BorderLayout());

        treeScroll.setViewportView(tree);

        add(treeScroll, BorderLayout.CENTER);

    }//GEN-END:initComponents

    private void complete()
    {
        clear();
        
        renderer = new ObjectRenderer(rsc);
        tree.setCellRenderer(renderer);
        // Lets several separate rows be chosen at once, which getSelectedTemplates relies on to
        // return more than one device.
        tree.getSelectionModel().setSelectionMode(
                TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        // A JTree shows tooltips only once it is registered with the shared manager, so tooltips
        // from the renderer need this call.
        ToolTipManager.sharedInstance().registerComponent(tree);
    }

    public JTree getTree()
    {
        return tree;
    }

    public void addTreeSelectionListener(TreeSelectionListener tsl)
    {
        tree.addTreeSelectionListener(tsl);
    }

    public void registerDragGestureListener(DragGestureListener listener)
    {
        DragSource ds = DragSource.getDefaultDragSource();
        ds.createDefaultDragGestureRecognizer(tree,
            DnDConstants.ACTION_LINK, listener);
    }

    public void registerDropTargetListener(DropTargetListener listener)
    {
        // The DropTarget constructor attaches itself to the tree, so the local variable needs no
        // further use.
        DropTarget dt = new DropTarget(tree, DnDConstants.ACTION_LINK,
            listener);
    }

    public void clear()
    {
        // Reuses the DefaultTreeModel that a plain JTree is created with, rather than building a
        // new one.
        model = (DefaultTreeModel)tree.getModel();
        root = new Category("root", rsc.getString("root-label"));
        model.setRoot(root);
    }
    
    /**
     * Adds a device to the tree below its category.
     */
    public void addDeviceTemplate(DeviceTemplateInterface dev)
    {
        DefaultMutableTreeNode devNode = new DefaultMutableTreeNode(dev);
        String cat = dev.getCategory();
        // Example: "io-digital" gives the tokens "io" then "digital", so the device lands under
        // root/io/digital, and each category is created only if findSubCategory finds none. An
        // empty string gives no tokens, so the device hangs directly below root, and the tokenizer
        // skips empty pieces such as the one in "a--b".
        StringTokenizer lex = new StringTokenizer(cat, "-");
        Category parent = root;
        while(lex.hasMoreTokens())
        {
            String sub = lex.nextToken();
            Category child = parent.findSubCategory(sub);
            if(child == null)
            {
                // Top-level categories pass the token as both constructor arguments; deeper ones
                // pass their parent's rank as the first argument.
                if(parent == root)
                {
                    child = new Category(sub, sub);
                }
                else
                {
                    child = new Category(parent.rank, sub);
                }
                parent.add(child);
            }
            parent = child;
        }
        // There is no check for an existing node, so adding the same template twice shows it
        // twice.
        parent.add(devNode);
    }

    /**
     * Adds a whole list of device templates.
     */
    public void addDeviceTemplateList(List list)
    {
        for(Iterator i = list.iterator(); i.hasNext(); )
        {
            Object obj = i.next();
            if(obj instanceof DeviceTemplateInterface)
            {
                addDeviceTemplate((DeviceTemplateInterface)obj);
            }
        }
        // Row 0 is the root, so this opens the first level of categories once the whole batch is
        // added.
        tree.expandRow(0);
    }


    /**
     * Returns the user object from the selected node. Returns null if none
     * selected.
     */
    public Object getSelectedUserObject()
    {
        TreePath path = tree.getSelectionPath();
        if(path != null)
        {
            Object obj = path.getLastPathComponent();
            if(obj instanceof DefaultMutableTreeNode)
                return ((DefaultMutableTreeNode)obj).getUserObject();
        }
        return null;
    }

    /**
     * Returns the one deviceTemplate object for that location.
     * null if none
     */
    public DeviceTemplateInterface getSelectedTemplate(Point origin)
    {
        // The path is null when the point is not over any row, so a point on empty space yields
        // null.
        TreePath path = tree.getPathForLocation(origin.x, origin.y);
        if(path != null)
        {
            DefaultMutableTreeNode node =
                    (DefaultMutableTreeNode)path.getLastPathComponent();
            Object user = node.getUserObject();
            // Category nodes are skipped; only a node holding a template is returned.
            if(user instanceof DeviceTemplateInterface)
            {
                return (DeviceTemplateInterface)user;
            }
        }
        return null;
    }

    /**
     * Returns a list of deviceTemplate objects which are selected.
     */
    public List getSelectedTemplates()
    {
        TreePath [] paths = tree.getSelectionPaths();
        Vector result = new Vector();
        // Nothing selected gives an empty list, never null.
        if(paths == null)
            return result;
        for(int i = 0; i < paths.length; i++)
        {
            Object last = paths[i].getLastPathComponent();
            if(last instanceof DefaultMutableTreeNode)
            {
                Object user = ((DefaultMutableTreeNode)last).getUserObject();
                if(user instanceof DeviceTemplateInterface)
                {
                    result.add(user);
                }
            }
        }
        return result;
    }

    public int[] getSelectedRows()
    {
        return tree.getSelectionRows();
    }

    public void setSelectedRows(int [] rows)
    {
        tree.setSelectionRows(rows);
    }

    public void expandCategories()
    {
        tree.expandRow(0);
    }
}
