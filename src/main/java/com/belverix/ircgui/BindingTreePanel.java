/*
 * Shows bindings in a JTree, grouped under category nodes built from each binding's dash-separated
 * category string. A binding's children are its object templates and, for multi bindings, its
 * source and destination data points. addBinding and addBindingList insert nodes and notify the
 * model; syncWith reconciles the tree with a fresh list by adding new bindings, rebuilding
 * survivors and removing unlisted ones. The constructor installs the root Category through clear,
 * and every lookup walks down from that root. The nested renderer picks the icon and text for each
 * kind of user object, and EditTree allows editing only on paths that ObjectEditor accepts.
 */
package com.belverix.ircgui;

import com.belverix.gui.CssResourceMan;
import com.belverix.irc.BindingInterface;
import com.belverix.irc.BindingObjectInterface;
import com.belverix.irc.DataPointDirection;
import com.belverix.irc.DataPointInterface;
import com.belverix.irc.DeviceInterface;
import com.belverix.irc.NvBindInterface;
import com.belverix.irc.NvMultiBindInterface;
import com.belverix.irc.ObjectInterface;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetListener;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class BindingTreePanel extends JPanel {

  CssResourceMan rsc;

  private JTree bindTree;
  private JScrollPane treeScroll;
  
  DefaultTreeModel model;
  ObjectRenderer renderer;
  /**
   * Replaced on each clear; the add, find and sync methods all walk down from it.
   */
  Category root;  // top category for binding definitons
  
  public BindingTreePanel() {
    rsc = new CssResourceMan(this.getClass().getName());
    initComponents();
    complete();
  }

  private void initComponents() {
    this.treeScroll = new JScrollPane();
    this.bindTree = new EditTree(this);

    setLayout(new BorderLayout());

    treeScroll.setViewportView(bindTree);
    add(treeScroll, BorderLayout.CENTER);
  }
  
  /**
   * A distinct String instance, so the renderer can recognise placeholder nodes by identity (==),
   * apart from any equal string.
   */
  final Object empty = new String("empty");

  private void complete() {
    clear();
    createRenderer();
    bindTree.setEditable(true);
    // Editing is enabled here, but EditTree still restricts it path by path.
    bindTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    ToolTipManager.sharedInstance().registerComponent(bindTree);
  }
  
  private void createRenderer() {
    renderer = new ObjectRenderer(this);
    bindTree.setCellRenderer(renderer);
    bindTree.setCellEditor(new DefaultTreeCellEditor(bindTree, renderer, new ObjectEditor()));
  }
  
  /**
   * JPanel's constructor calls updateUI before bindTree exists, hence the null check. Later
   * look-and-feel changes reset the tree's renderer and editor, so they are created again.
   */
  public void updateUI() {
    super.updateUI();
    if (bindTree != null)
      createRenderer();
  }
  
  public JTree getTree() {
    return bindTree;
  }
  
  public void addTreeSelectionListener(TreeSelectionListener tsl) {
    bindTree.addTreeSelectionListener(tsl);
  }
  
  public void registerDropTargetListener(DropTargetListener listener) {
    // The DropTarget attaches itself to the tree on construction, so the local reference need not
    // be kept.
    DropTarget target =
      new DropTarget(bindTree, DnDConstants.ACTION_LINK, listener);
  }
  
  public void clear() {
    // Keeps the tree's existing model and replaces only its root; setRoot tells the tree that the
    // whole structure changed.
    model = (DefaultTreeModel)bindTree.getModel();
    root = new Category("root", rsc.getString("root-label"));
    model.setRoot(root);    
  }

  /**
   * Walks or creates one Category per token, then appends the binding as the last child of the
   * deepest one. Example: "net-light" finds or makes "Net" (rank "net") under the root, then
   * "Light" (rank "net", inherited). An empty category string yields no tokens, so the binding
   * goes directly under the root.
   */
  public void addBinding(BindingInterface bind) {
    final DefaultMutableTreeNode bindNode = new DefaultMutableTreeNode(bind);
    String cat = bind.getCategory();
    StringTokenizer lex = new StringTokenizer(cat, "-");
    Category parent = root;
    while(lex.hasMoreTokens()) {
      String sub = lex.nextToken();
      Category child = parent.findSubCategory(sub);
      if (child == null) {
        // top-level categories are ranked by their own name,
        // subcategories inherit the rank of their parent
        if (parent == root)
          child = new Category(sub, sub);
        else
          child = new Category(parent.rank, sub);
        parent.add(child);
        // childInserted reports the last child index, so it must follow add directly.
        childInserted(parent);
      }
      parent = child;
    }
    parent.add(bindNode);
    // Children are filled before the insertion event, so the tree sees the complete subtree.
    updateBindNode(bindNode, bind);
    childInserted(parent);
  }
  
  /**
   * Discards and rebuilds the binding's children in this order: templates, source slot, extra
   * sources, destination slot, extra destinations. Each slot holds the first data point of its
   * list, or the empty marker if that list is empty. Example: 1 template, 2 sources and 0
   * destinations give T1, S1, S2, empty.
   */
  protected void updateBindNode(
    final DefaultMutableTreeNode bindNode, BindingInterface bind) {
    bindNode.removeAllChildren();
    Iterator i = bind.getObjectTemplateList().iterator();
    while(i.hasNext()) {
      ObjectInterface obj = (ObjectInterface)i.next();
      DefaultMutableTreeNode objNode = new DefaultMutableTreeNode(obj);
      bindNode.add(objNode);
    }
    if (bind instanceof NvMultiBindInterface) {
      NvMultiBindInterface multiBind = (NvMultiBindInterface)bind;
      
      DefaultMutableTreeNode child = new DefaultMutableTreeNode(empty);
      bindNode.add(child);
      List srcList = multiBind.getSourceList();
      if (srcList.size() > 0) {
        DataPointInterface dp = (DataPointInterface)srcList.get(0);
        child.setUserObject(dp);
        for (int j = 1; j < srcList.size(); j++) {
          dp = (DataPointInterface)srcList.get(j);
          bindNode.add(new DefaultMutableTreeNode(dp));
        }
      }

      child = new DefaultMutableTreeNode(empty);
      bindNode.add(child);
      List dstList = multiBind.getDestinationList();
      if (dstList.size() > 0) {
        DataPointInterface dp = (DataPointInterface)dstList.get(0);
        child.setUserObject(dp);
        for (int j = 1; j < dstList.size(); j++) {
          dp = (DataPointInterface)dstList.get(j);
          bindNode.add(new DefaultMutableTreeNode(dp));
        }
      }
    }
  }

  /** Populate tree with new bindings. */
  public void addBindingList(List list) {
    Iterator i = list.iterator();
    while(i.hasNext()) {
      Object obj = i.next();
      if (obj instanceof BindingInterface) {
        BindingInterface bind = (BindingInterface)obj;
        addBinding(bind);
      }
    }
    // Expands the root row so the top-level categories are visible.
    bindTree.expandRow(0);
  }
  
  public DefaultMutableTreeNode getSelectedNode() {
    DefaultMutableTreeNode node = null;
    TreePath path = bindTree.getSelectionPath();
    if (path != null) {
      Object comp = path.getLastPathComponent();
      if (comp instanceof DefaultMutableTreeNode)
        node = (DefaultMutableTreeNode)comp;
    }
    return node;
  }
  
  public Object getSelectedUserObject() {
    Object sel = null;
    DefaultMutableTreeNode node = getSelectedNode();
    if (node != null)
      sel = node.getUserObject();
    return sel;
  }
  
  /**
   * Climbs from the selected node, itself included, to the nearest node whose user object is a
   * binding. It returns null when nothing is selected or the selection is a category or the root.
   */
  public DefaultMutableTreeNode getSelectedBindingNode() {
    DefaultMutableTreeNode node = getSelectedNode();
    while(node != null) {
      Object obj = node.getUserObject();
      if (obj instanceof BindingInterface)
        break;
      node = (DefaultMutableTreeNode)node.getParent();
    }
    return node;
  }

  public BindingInterface getSelectedBinding() {
    BindingInterface bind = null;
    DefaultMutableTreeNode node = getSelectedBindingNode();
    if (node != null)
      bind = (BindingInterface)node.getUserObject();
    return bind;
  }

  public void selectForPoint(Point point) {
    // A point outside every row gives -1 and leaves the selection unchanged.
    int row = bindTree.getRowForLocation(point.x, point.y);
    if (row >= 0) {
      bindTree.setSelectionRow(row);
    }
  }
  
  public void selectForNode(DefaultMutableTreeNode node) {
    TreePath path = new TreePath(node.getPath());
    // Expanding first makes the selected node's children visible.
    bindTree.expandPath(path);
    bindTree.getSelectionModel().setSelectionPath(path);
  }
  
  public void selectForBinding(BindingInterface bind) {
    DefaultMutableTreeNode node = findBinding(bind);
    if (node != null)
      selectForNode(node);
  }

  /** Move through enum until binding is found. */
  protected DefaultMutableTreeNode findBinding(BindingInterface bind) {
    Enumeration en = root.depthFirstEnumeration();
    while(en.hasMoreElements()) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)en.nextElement();
      if (node.getUserObject() == bind)
        return node;
    }
    return null;
  }
  
  /** Rebuild the node of a changed binding. */
  public void bindingChanged(BindingInterface bind) {
    DefaultMutableTreeNode node = findBinding(bind);
    if (node != null) {
      updateBindNode(node, bind);
      updateNode(node);
    }
  }
  
  /** Rebuild the node of a changed binding. */
  public void bindingChanged(DefaultMutableTreeNode node) {
    Object obj = node.getUserObject();
    if (obj instanceof BindingInterface) {
      BindingInterface bind = (BindingInterface)obj;
      updateBindNode(node, bind);
      updateNode(node);
    }
  }
  
  public void bindingObjectAppended(DefaultMutableTreeNode node) {
    updateNode(node);
  }

  /**
   * Announces a structure change for the rebuilt subtree, then expands it again so the new
   * children stay visible.
   */
  public void updateNode(DefaultMutableTreeNode node) {
    DefaultTreeModel model = (DefaultTreeModel)bindTree.getModel();
    model.nodeStructureChanged(node);
    bindTree.expandPath(new TreePath(node.getPath()));
  }
  
  public void childInserted(DefaultMutableTreeNode node) {
    DefaultTreeModel model = (DefaultTreeModel)bindTree.getModel();
    // Assumes the new child was appended last.
    nodeWasInserted(node, node.getChildCount() - 1);
  }
  
  public void nodeChanged(DefaultMutableTreeNode node) {
    ((DefaultTreeModel)bindTree.getModel()).nodeChanged(node);
  }

  public void nodeStructureChanged(DefaultMutableTreeNode node) {
    ((DefaultTreeModel)bindTree.getModel()).nodeStructureChanged(node);
  }
  
  /**
   * The caller must capture childIndex before removing the child, because afterwards the parent
   * can no longer report it.
   */
  public void nodeWasRemoved(DefaultMutableTreeNode parent,
      int childIndex, DefaultMutableTreeNode child) {
    ((DefaultTreeModel)bindTree.getModel()).nodesWereRemoved(parent,
      new int[] { childIndex }, new Object[] { child });
  }
  
  public void nodeWasInserted(DefaultMutableTreeNode parent,
      int childIndex) {
    ((DefaultTreeModel)bindTree.getModel()).nodesWereInserted(parent,
      new int[] { childIndex });
  }

  /**
   * A node without a parent is ignored. The index is read before remove, as nodeWasRemoved needs
   * it.
   */
  public void removeBinding(DefaultMutableTreeNode bindNode) {
    DefaultMutableTreeNode parent = (DefaultMutableTreeNode)bindNode.getParent();
    if (parent != null) {
      int index = parent.getIndex(bindNode);
      parent.remove(bindNode);
      nodeWasRemoved(parent, index, bindNode);
    }
  }
  
  /** Synchronize bindings, add new bindings and remove
   * deleted bindings. */
  public void syncWith(List list) {
    // find and update, add any that did not exist
    Iterator i = list.iterator();
    while(i.hasNext()) {
      Object obj = i.next();
      if (obj instanceof BindingInterface) {
        BindingInterface bind = (BindingInterface)obj;
        // Null means at least one level of the category path is missing, so addBinding creates the
        // path along with the binding.
        Category cat = findCategory(bind.getCategory());
        // new category
        if (cat == null) {
          addBinding(bind);
          continue;
        }
        // was there a binding in existing category?
        boolean found = false;
        // Only direct children of the category are checked, and each is matched by identity.
        Enumeration c = cat.children();
        while(c.hasMoreElements()) {
          DefaultMutableTreeNode child = 
            (DefaultMutableTreeNode)c.nextElement();
          if (bind == child.getUserObject()) {
            found = true;
            break;
          }
        }
        // no? time to add the new binding then
        if (!found)
          addBinding(bind);
      }
    }
    // find dead bindings
    Vector toRemove = new Vector();
    // The second pass runs over the whole tree and matches against the list with indexOf, which
    // uses equals. Every binding still listed is rebuilt, including those just added in the first
    // pass.
    Enumeration e = root.breadthFirstEnumeration();
    while(e.hasMoreElements()) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.nextElement();
      Object user = node.getUserObject();
      if (user instanceof BindingInterface) {
        BindingInterface bind = (BindingInterface)user;
        // obsolete binding?
        if (list.indexOf(bind) < 0)
          toRemove.add(node);
        else
          bindingChanged(node);
      }
    }
    // remove what is obsolete
    i = toRemove.iterator();
    // Removal happens after the enumeration finishes, so the tree is not changed while it is being
    // walked.
    while(i.hasNext()) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)i.next();
      removeBinding(node);
    }
    
  }
  
  /** Find a category node using the
   * binding's dash-separated category path.
   */
  protected Category findCategory(String cat) {
    // Example: "net-light" goes root, then Net, then Light, matching case-insensitively. The walk
    // stops at null as soon as a level is missing, and an empty string returns the root.
    StringTokenizer lex = new StringTokenizer(cat, "-");
    Category parent = root;
    while(lex.hasMoreTokens() && (parent != null)) {
      String sub = lex.nextToken();
      parent = parent.findSubCategory(sub);
    }
    return parent;
  }
  
  ////////////////////////////////////////////////////////////////////
  // Renderer
  ////////////////////////////////////////////////////////////////////

  static class ObjectRenderer extends DefaultTreeCellRenderer {
    
    ImageIcon iconRoot;
    ImageIcon iconTemplate;
    ImageIcon iconObject;
    ImageIcon iconBinding;
    ImageIcon iconNvBinding;
    ImageIcon iconNvTemplate;
    ImageIcon iconNvi;
    ImageIcon iconNvo;
    ImageIcon iconEdit;
    Icon iconFolder;
    
    String sourceText;
    String destinText;
    String MEMBER_OF;
    
    private final BindingTreePanel panel;

    public ObjectRenderer(BindingTreePanel panel) {
      this.panel = panel;
      // Joins a name to the location of its container, as in "temp @ Sensor1 @ Hall".
      MEMBER_OF = " @ ";
      iconRoot = panel.rsc.getIcon("iconRoot");
      iconTemplate = panel.rsc.getIcon("iconTemplate");
      iconObject = panel.rsc.getIcon("iconObject");
      iconBinding = panel.rsc.getIcon("iconBinding");
      iconNvBinding = panel.rsc.getIcon("iconNvBinding");
      iconNvTemplate = panel.rsc.getIcon("iconNvTemplate");
      iconNvi = panel.rsc.getIcon("iconNvi");
      iconNvo = panel.rsc.getIcon("iconNvo");
      iconEdit = panel.rsc.getIcon("iconEdit");

      // Keeps the default open-folder icon before openIcon is overwritten. The default cell icons
      // become iconEdit, so unmatched nodes and the DefaultTreeCellEditor built from this renderer
      // show it.
      iconFolder = openIcon;
      
      closedIcon = iconEdit;
      openIcon = iconEdit;
      leafIcon = iconEdit;
      
      sourceText = panel.rsc.getString("nvbind-src-text");
      destinText = panel.rsc.getString("nvbind-dst-text");
    }

    public Component getTreeCellRendererComponent(
                        JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
        int row, boolean hasFocus) {

      // The superclass sets the text from toString and the default icon; the branches below
      // override them. Category nodes therefore show their title-cased name.
      super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
      // The renderer component is reused for every cell, so the previous cell's tooltip must be
      // cleared.
      setToolTipText(null);
      // Row 0 is the root while the root is displayed.
      if (row == 0)
        setIcon(iconRoot);
      else
      if (value instanceof Category) {
        String rank = ((Category)value).rank;
        setIcon(iconFolder);
      } else
      if (value instanceof DefaultMutableTreeNode) {
        Object user = ((DefaultMutableTreeNode)value).getUserObject();
        if (user instanceof BindingObjectInterface) {
          BindingObjectInterface obj =
            (BindingObjectInterface)user;
          ObjectInterface holder = obj.getHolder();
          // A template has no holder and shows its name, with its description as tooltip. An
          // instance shows its holder's location and handle, as in "Kitchen @ Hall (12)".
          if (holder == null) {
            setIcon(iconTemplate);
            setToolTipText(obj.getDescription());
            setText(obj.getName());
          } else {
            setIcon(iconObject);
            setToolTipText(obj.getName());
            String location = getLocation(holder);
            setText(location + " (" + holder.getHandle() + ")");
          }
        } else
        if (user instanceof BindingInterface) {
          BindingInterface bind = (BindingInterface)user;
          if (bind instanceof NvBindInterface)
            setIcon(iconNvBinding);
          else
            setIcon(iconBinding);
          setToolTipText(bind.toString());
          setText(bind.getDescription());
        } else
        if (user instanceof DataPointInterface) {
          DataPointInterface point = (DataPointInterface)user;
          // getLocation yields "" only when there is no parent or no usable location or name, and
          // then the point's handle is shown instead.
          String location = getLocation(point.getParent());
          if (location.length() == 0)
            location = " (" + point.getHandle() + ")";
          else
            location = MEMBER_OF + location;
          setText(point.getName() + location);
          // NVO points are labelled sources; every other direction counts as a destination.
          if (point.getDirection() == DataPointDirection.NVO) {
            setIcon(iconNvo);            
            setToolTipText(sourceText + " (" + point.getHandle() + ")");
          } else {
            setIcon(iconNvi);
            setToolTipText(destinText + " (" + point.getHandle() + ")");
          }
        } else
        if (user == panel.empty) {
          setIcon(iconNvTemplate);
          TreeNode parent = ((DefaultMutableTreeNode)value).getParent();
          if (parent != null) {
            int pidx = parent.getIndex((TreeNode)value);
            if (pidx == 0)
              setText(sourceText);
            else
              setText(destinText);
          }
        }
      }
      return this;
    }
    
    /**
     * Uses the object's location, or its name when the location is null or blank. If the object
     * has a device, " @ " and the device's location or name follow.
     */
    public String getLocation(ObjectInterface obj) {
      String location = "";
      if (obj != null) {
        String loc = obj.getLocation();
        if ((loc == null) || (loc.trim().length() == 0))
          loc = obj.getName();
        location = loc;
        if (obj.getParent() != null) {
          DeviceInterface dev = obj.getParent();
          loc = dev.getLocation();
          if ((loc == null) || (loc.trim().length() == 0))
            loc = dev.getName();
          location = location + MEMBER_OF + loc;
        }
      }
      return location;
    }

  }
  
  //////////////////////////////////////////////////////////////////////
  // Editor
  //////////////////////////////////////////////////////////////////////

  static class EditTree extends JTree {
    
    private final BindingTreePanel panel;

    EditTree(BindingTreePanel panel) {
      this.panel = panel;
    }

    public boolean isPathEditable(TreePath path) {
      // Combines JTree's editable flag with ObjectEditor's per-path rule.
      return (editable && ObjectEditor.isPathEditable(path));
    }
    
  }

}
