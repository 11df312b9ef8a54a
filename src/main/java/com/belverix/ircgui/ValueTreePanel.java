/*
 * Shows a data point's decoded value as an editable Swing tree and writes user edits back into the
 * same value holder. setDataPoint builds a DataServer from the point's grandparent database, or
 * with a null connector, derives the formats and holder, decodes the raw bytes through
 * requestValue and then mirrors the holder's structure in buildTree. The renderer, editor and
 * listeners all read the panel's shared simpleFormat, dataServer, dataPoint and icon fields.
 * StructEditor parses accepted input into the holder in place and fires an "edit" action event,
 * after which getRawValue re-encodes the edited holder.
 */
package com.belverix.ircgui;

import com.belverix.gui.CssResourceAction;
import com.belverix.gui.CssResourceMan;
import com.belverix.gui.CssResourcePane;
import com.belverix.gui.PopupAdapter;
import com.belverix.gui.WrapText;
import com.belverix.irc.DataPointInterface;
import com.belverix.irc.DataServer;
import com.belverix.irc.DatabaseInterface;
import com.belverix.irc.DynamicDataFormat;
import com.belverix.lns.Enums;
import com.belverix.lns.SimpleFormat;
import com.belverix.lns.data.Aggregate;
import com.belverix.lns.data.Array;
import com.belverix.lns.data.HolderInterface;
import com.belverix.lns.data.NeuronInputStream;
import com.belverix.lns.data.NeuronOutputStream;
import com.belverix.util.Debug;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.CellEditorListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class ValueTreePanel extends JPanel {

    CssResourceMan rsc;
    private JTree tree;
    private JScrollPane treeScroll;
    DataServer dataServer;
    DynamicDataFormat dynamicFormat;
    SimpleFormat simpleFormat;
    DataPointInterface dataPoint;
    HolderInterface valueHolder;

    /**
     * The order matters: initComponents creates the tree, and initActions must create aEdit before
     * complete(), because the popup listener built there adds a menu item for aEdit and the
     * selection listener toggles it.
     */
    public ValueTreePanel() {
	rsc = new CssResourceMan(getClass().getName());
	initComponents();
	initActions();
	complete();
    }

    private void initComponents() {
	treeScroll = new JScrollPane();
	tree = new StructTree(this);

	setLayout(new BorderLayout());

        treeScroll.setViewportView(tree);

        add(treeScroll, BorderLayout.CENTER);

    }

    /**
     * Default separator between a member name and its value, replaced by the "hasValue-text"
     * resource in complete().
     */
    String HAS_VALUE = " = ";
    ImageIcon iconStruct;
    ImageIcon iconScalar;
    ImageIcon iconValue;
    ImageIcon iconEdit;
    MessageFormat rangeTip;
    MessageFormat memberTip;
    /**
     * Starts at zero and is only raised by the "tooltip-margin" resource, so a zero or negative
     * resource value leaves it at zero.
     */
    int tooltipMargin;
    public double rangeAccuraccy = 0.0001;     // tolerance when checking a value against its range

    private void complete() {

	HAS_VALUE = rsc.getString("hasValue-text");
	iconStruct  = rsc.getIcon("iconStruct");
	iconScalar  = rsc.getIcon("iconScalar");
	iconValue   = rsc.getIcon("iconValue");
	iconEdit = iconValue;
	rangeTip = new MessageFormat( rsc.getString("range-tip") );
	memberTip = new MessageFormat( rsc.getString("member-tip") );
	int margin = rsc.getInt("tooltip-margin");
	if ( margin > tooltipMargin )
	    tooltipMargin = margin;

	StructRenderer renderer = new StructRenderer(this);
	tree.setCellRenderer( renderer );
	tree.setCellEditor( new DefaultTreeCellEditor(tree,renderer,new StructEditor(this)) );
	tree.setEditable( true );
	// With this set, an edit interrupted by selection change or collapse is committed through
	// stopCellEditing and getCellEditorValue instead of being dropped.
	tree.setInvokesStopCellEditing( true );
	// A JTree shows the renderer's per-cell tooltips only once it is registered with the shared
	// ToolTipManager.
	ToolTipManager.sharedInstance().registerComponent( tree );
	tree.addMouseListener( new TreePopupListener(this,tree) );
	tree.addTreeSelectionListener( new TreeSelectListener() );

    }

    /**
     * Removing the root empties the view; nulling simpleFormat and valueHolder makes getValue and
     * getRawValue return null until the next setDataPoint.
     */
    public void clear() {
	((DefaultTreeModel)tree.getModel()).setRoot( null );
	simpleFormat = null;
	valueHolder = null;
    }

    public void stopEditing() {
	tree.stopEditing();
    }

    public void setDataPoint( DataPointInterface dp ) {
	dataPoint = dp;
	if ( dp == null ) {
	    clear();
	    return;
	}
	// The database is reached through the grandparent; if any link in that chain is missing, a
	// DataServer without a connector is used.
	if ( dp.getParent() != null && dp.getParent().getParent() != null
	  && dp.getParent().getParent().getDatabase() != null ) {
	    DatabaseInterface database = dp.getParent().getParent().getDatabase();
	    dataServer = new DataServer( database.getCommandConnector() );
	}
	else
	    dataServer = new DataServer( null );
	dynamicFormat = new DynamicDataFormat(dataServer);
	simpleFormat = new SimpleFormat(dynamicFormat.extractPid(dataPoint),3);
	valueHolder = dynamicFormat.extractDataHolder(dp);
	// Decoding runs before buildTree, so the tree is built from the holder as filled from the raw
	// bytes.
	requestValue();
	buildTree();
    }

    public void setEnabled( boolean enabled ) {
	super.setEnabled(enabled);
	// Disabling closes the current connector and ignores any close failure; enabling again does
	// not reopen it, only a later setDataPoint creates a new DataServer.
	if ( !enabled && dataServer != null && dataServer.getConnector() != null )
	    try {
		dataServer.getConnector().close();
	    }
	    catch ( Exception ame ) {
	    }
    }

    /**
     * Decodes the point's raw bytes into valueHolder in place; a read failure is only logged, and
     * the tree is still built afterwards.
     */
    protected void requestValue() {
	byte[] data = dataPoint.getRawValue();
	if ( valueHolder != null ) {
	    NeuronInputStream nis = new NeuronInputStream( data );
	    try { valueHolder.readFrom(nis); } catch(IOException ioe){Debug.message(this,"format: "+ioe); }
	}
    }

    protected void buildTree() {
	if ( valueHolder != null ) {
	    DefaultMutableTreeNode root = new DefaultMutableTreeNode( new TreeMember(dataPoint.getTypeSpec(),valueHolder) );
	    buildMember( root, valueHolder );
	    ((DefaultTreeModel)tree.getModel()).setRoot(root);
	}
    }

    /**
     * Recurses over the holder: aggregate members and array items become TreeMember nodes, and any
     * other holder becomes a leaf whose user object is the holder itself. For an aggregate with
     * scalar "a" and a two-item array "b", this yields a -> leaf, b -> [0] -> leaf, b -> [1] ->
     * leaf, so each scalar member has exactly one child.
     */
    protected void buildMember( DefaultMutableTreeNode parent, HolderInterface value ) {
	if ( value instanceof Aggregate ) {
	    Aggregate aggregate = (Aggregate) value;
	    for ( int i = 0; i < aggregate.getChildCount(); i++ ) {
		Aggregate.Member member = aggregate.getMember(i);
		DefaultMutableTreeNode node = new DefaultMutableTreeNode( new TreeMember(member.getProgramName(),member.getHolder()) );
		parent.add( node );
		buildMember( node, member.getHolder() );
	    }
	}
	else if ( value instanceof Array ) {
	    Array array = (Array) value;
	    for ( int i = 0; i < array.getSize(); i++ ) {
		DefaultMutableTreeNode node = new DefaultMutableTreeNode( new TreeMember("["+i+"]",array.getItem(i)) );
		parent.add( node );
		buildMember( node, array.getItem(i) );
	    }
	}
	else {
	    parent.add( new DefaultMutableTreeNode( value ) );
	}
    }

    /**
     * Labels are computed from live holder values at render time, so marking every node changed
     * makes the view show values edited elsewhere; it starts from the model's root.
     */
    public void refresh() {
	DefaultTreeModel model= (DefaultTreeModel) tree.getModel();
	DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
	for ( Enumeration e=root.breadthFirstEnumeration(); e.hasMoreElements(); ) {
	    DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
	    model.nodeChanged( node );
	}
    }

    public String prepareLongTooltip( String text ) {
	return WrapText.prepareLongTooltip( text, tooltipMargin );
    }

    public String getValue() {
	if ( valueHolder != null )
	    return simpleFormat.format( valueHolder );
	return null;
    }

    /**
     * Inverse of requestValue: encodes the current holder state; a write failure is logged and
     * whatever bytes were written so far are returned.
     */
    public byte[] getRawValue() {
	if ( valueHolder == null )
	    return null;
	NeuronOutputStream nos = new NeuronOutputStream();
	try { valueHolder.writeTo(nos); } catch(IOException ioe){Debug.message(this,"unformat: "+ioe); }
	return nos.toByteArray();
    }

    public JTree getTree() { return tree; }

    /**
     * Returns the node's user object, or null for anything that is not a DefaultMutableTreeNode.
     */
    public static Object getObjectFromValue( Object value ) {
	if ( value instanceof DefaultMutableTreeNode ) {
	    DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
	    return node.getUserObject();
	}
	return null;
    }

    /**
     * Only value leaves hold a bare HolderInterface; TreeMember nodes wrap a holder but are not
     * one, so members, aggregates and arrays are never edited directly.
     */
    public static boolean isPathEditable( TreePath path ) {
	Object comp = path.getLastPathComponent();
	if ( comp instanceof DefaultMutableTreeNode ) {
	    DefaultMutableTreeNode node = (DefaultMutableTreeNode) comp;
	    Object user = node.getUserObject();
	    return user instanceof HolderInterface;
	}
	return false;
    }

    /**
     * Lists the enum's ids in the order the enum type defines them, then selects the current value
     * by its formatted text. If no type is found the combo stays empty.
     */
    public void fillCombo( JComboBox combo, com.belverix.lns.data.Enum en ) {
	combo.removeAllItems();
	Enums.Type type = simpleFormat.findEnumType( en.getSelector(), en.getRef() );
	if ( type != null ) {
	    List list = type.getOrderedIds();
	    for ( Iterator i = list.iterator(); i.hasNext(); )
		combo.addItem(i.next());
	}
	String item = simpleFormat.format(en);
	combo.setSelectedItem(item);
    }

    /**
     * Label object for structure nodes. For a number or enum, the label appends the separator and
     * formatted value, e.g. name "speed" with a value formatting to "12" gives "speed = 12" with
     * the default separator.
     */
    public class TreeMember {
	public String name;
	public HolderInterface value;
	public TreeMember( String name, HolderInterface value ) {
	    this.name = name;
	    this.value = value;
	}
	public String toString() {
	    String result = name;
	    if ( simpleFormat.isPrimitiveNumber(value) || value instanceof com.belverix.lns.data.Enum )
		result += HAS_VALUE + simpleFormat.format(value);
	    return result;
	}
    } //TreeMember


/*
 * the renderer showing icons and tooltips
 */
    static class StructRenderer extends DefaultTreeCellRenderer {
	private final ValueTreePanel owner;
	public StructRenderer( ValueTreePanel owner ) {
	    this.owner = owner;
	    // These defaults are overridden per cell by the setIcon calls below.
	    closedIcon = owner.iconEdit;
	    openIcon = owner.iconEdit;
	    leafIcon = owner.iconEdit;
	}
	public Component getTreeCellRendererComponent( JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus ) {
	    super.getTreeCellRendererComponent( tree, value, sel, expanded, leaf, row, hasFocus );
	    // One renderer component is reused for every cell, so the tooltip from the previous cell
	    // must be cleared first.
	    setToolTipText(null);
	    if ( value instanceof DefaultMutableTreeNode ) {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
		Object user = node.getUserObject();
		if ( user instanceof TreeMember ) {
		    TreeMember member = (TreeMember) user;
		    if ( member.value instanceof Aggregate || member.value instanceof Array ) {
			setIcon(owner.iconStruct);
		    }
		    else {
			setIcon(owner.iconScalar);
		    }
		    DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();
		    if ( parent != null && parent.getUserObject() instanceof TreeMember ) {
			TreeMember parentMember = (TreeMember) parent.getUserObject();
			if ( parentMember.value instanceof Aggregate ) {
			    Aggregate parentAgg = (Aggregate) parentMember.value;
			    // The child index equals the member index because buildMember adds children in
			    // member order. Tooltip arguments are {0} name (falling back to the node name),
			    // {1} comment and {2} unit (falling back to "?"); members of an array parent get
			    // no tooltip.
			    Aggregate.Member spec = parentAgg.getMember(parent.getIndex(node));
			    String[] tips = new String[] { filter(spec.getName(),member.name), filter(spec.getComment(),""), filter(spec.getUnit(),"?") };
			    setToolTipText( owner.prepareLongTooltip(owner.memberTip.format(tips)) );
			}
		    }
		    else {
			// Reached for the root, which has no parent; its name, comment and unit come from the
			// data point's resources through the data server.
			String tips[] = new String[] { filter(owner.dataServer.extractNameFromResource(owner.dataPoint),""), filter(owner.dataServer.extractCommentFromResource(owner.dataPoint),""), filter(owner.dataServer.extractUnitFromResource(owner.dataPoint),"?") };
			setToolTipText( owner.prepareLongTooltip(owner.memberTip.format(tips)) );
		    }
		}
		else if ( user instanceof HolderInterface ) {
		    HolderInterface holder = (HolderInterface) user;
		    setIcon(owner.iconValue);
		    // A value leaf shows only its formatted value; the member name is on its parent node.
		    setText(owner.simpleFormat.format(holder));
		    if ( holder instanceof com.belverix.lns.data.Enum )
			setToolTipText(owner.HAS_VALUE + holder.intValue() );
		    else {
			// The range tooltip receives {0} as the minimum and {1} as the maximum.
			Double[] range = new Double[2];
			range[0] = new Double(holder.getMin());
			range[1] = new Double(holder.getMax());
			setToolTipText( owner.rangeTip.format(range) );
		    }
		}
	    }
	    return this;
	}
	/**
	 * Treats null and whitespace-only text alike, substituting the given fallback.
	 */
	private String filter( String text, String nullText ) {
	    if ( text == null || text.trim().length() == 0 )
		return nullText;
	    return text;
	}
    } //StructRenderer


/*
 * the integrated tree editor comboboxes and textfields for editing
 */
    static class StructEditor extends DefaultCellEditor {
	/**
	 * Delegates to a text field for numbers and a combo for enums; lastUsed records which delegate
	 * the current edit uses, and setClickCountToStart(2) makes a double click start editing.
	 */
	DefaultCellEditor numberEditor;
	DefaultCellEditor enumEditor;
	DefaultCellEditor lastUsed;
	Object user;
	private final ValueTreePanel owner;
	public StructEditor( ValueTreePanel owner ) {
	    super( new JTextField() );
	    this.owner = owner;
	    numberEditor = new DefaultCellEditor( new JTextField() );
	    enumEditor = new DefaultCellEditor( new JComboBox() );
	    lastUsed = null;
	    user = null;
	    setClickCountToStart( 2 );
	}
	public Component getTreeCellEditorComponent( JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row ) {
	    user = ValueTreePanel.getObjectFromValue(value);
	    // Enum is tested first so an enum gets the combo even though it is also a HolderInterface.
	    if ( user instanceof com.belverix.lns.data.Enum ) {
		lastUsed = enumEditor;
		JComboBox combo = (JComboBox) enumEditor.getComponent();
		owner.fillCombo( combo, (com.belverix.lns.data.Enum)user );
	    }
	    else if ( user instanceof HolderInterface ) {
		lastUsed = numberEditor;
		JTextField text = (JTextField) numberEditor.getComponent();
		text.setText(owner.simpleFormat.format((HolderInterface)user));
	    }
	    // isPathEditable limits editing to holder leaves, so one of the branches above has set
	    // lastUsed.
	    return lastUsed.getComponent();
	}
	/**
	 * Commits the edit: the input is parsed into the holder in place and listeners are told.
	 * Returning the holder itself keeps the node's user object the same object when the tree model
	 * stores the edited value.
	 */
	public Object getCellEditorValue() {
	    if ( lastUsed != null ) {
		if ( user instanceof com.belverix.lns.data.Enum ) {
		    JComboBox combo = (JComboBox) enumEditor.getComponent();
		    owner.simpleFormat.parse( ""+combo.getSelectedItem(), (com.belverix.lns.data.Enum)user );
		    owner.fireValueEdited();
		}
		else if ( user instanceof HolderInterface ) {
		    HolderInterface holder = (HolderInterface) user;
		    JTextField text = (JTextField) numberEditor.getComponent();
		    try {
			// Parsing as a double only validates the text and gets the number for the range check;
			// the holder is then set by simpleFormat.parse.
			double value = Double.parseDouble(text.getText());
			// The tolerance widens both bounds: with min 0, max 10 and 0.0001, input 10.00005 is
			// accepted, while 10.001 shows an error and leaves the holder unchanged.
			if ( value < holder.getMin()-owner.rangeAccuraccy || value > holder.getMax()+owner.rangeAccuraccy ) {
			    CssResourcePane.showError( owner, "NumberOutOfRange", new Double[] {new Double(value),new Double(holder.getMin()),new Double(holder.getMax())} );
			}
			else {
			    owner.simpleFormat.parse( text.getText(), (HolderInterface) user );
			    owner.fireValueEdited();
			}
		    }
		    catch ( NumberFormatException nfe ) {
			CssResourcePane.showError( owner, "NumberFormatException", new String[] { text.getText() } );
		    }
		}
	    }
	    return user;
	}
	public boolean stopCellEditing() {
	    if ( lastUsed != null )
		return lastUsed.stopCellEditing();
	    return true;
	}
	public void cancelCellEditing() {
	    if ( lastUsed != null )
		lastUsed.cancelCellEditing();
	}
	/**
	 * Listeners go on both delegates so that stop and cancel events from whichever delegate is
	 * active reach the tree's editor.
	 */
	public void addCellEditorListener( CellEditorListener l ) {
	    numberEditor.addCellEditorListener(l);
	    enumEditor.addCellEditorListener(l);
	}
	public void removeCellEditorListener( CellEditorListener l ) {
	    numberEditor.removeCellEditorListener(l);
	    enumEditor.removeCellEditorListener(l);
	}
    } //StructEditor


    static class StructTree extends JTree {
	private final ValueTreePanel owner;
	StructTree(ValueTreePanel owner) {
	    this.owner = owner;
	}
    // only nodes holding a HolderInterface value are editable
	public boolean isPathEditable( TreePath path ) {
	    return ValueTreePanel.isPathEditable(path);
	}
    } //StructTree


    /**
     * Listener list guarded by its own lock; performAction copies it under the lock and notifies
     * outside it, so listeners may add or remove themselves during dispatch.
     */
    Vector actionListeners = new Vector();

    public void addActionListener( ActionListener listener ) {
	synchronized ( actionListeners ) {
	    actionListeners.add( listener );
	}
    }

    public void removeActionListener( ActionListener listener ) {
	synchronized ( actionListeners ) {
	    actionListeners.remove( listener );
	}
    }

    public void performAction( ActionEvent event ) {
	Object[] list;
	synchronized ( actionListeners ) {
	    list = actionListeners.toArray();
	}
	for ( int i = 0; i < list.length; i++ ) {
	    ((ActionListener)list[i]).actionPerformed( event );
	}
    }

    public void fireValueEdited() {
	// Sent with command "edit" after each accepted edit in StructEditor.
	this.performAction( new ActionEvent( this, ActionEvent.ACTION_PERFORMED, "edit", 0 ) );
    }

    CssResourceAction aEdit;

    private void initActions() {
	aEdit = new ActionEdit(this);
    }

    public static class ActionEdit extends CssResourceAction {

	private final ValueTreePanel owner;
	public ActionEdit( ValueTreePanel owner ) {
	    this.owner = owner;
	}
	/**
	 * When a scalar member is selected, selection moves to its single value child, since only that
	 * leaf is editable. For aggregates, arrays or an empty selection, no edit is started.
	 */
	public void actionPerformed( ActionEvent e ) {
	    TreePath path = owner.tree.getSelectionPath();
	    if ( path != null ) {
		Object obj = path.getLastPathComponent();
		if ( obj instanceof DefaultMutableTreeNode ) {
		    DefaultMutableTreeNode node = (DefaultMutableTreeNode) obj;
		    Object user = node.getUserObject();
		    if ( user instanceof TreeMember ) {
			TreeMember member = (TreeMember) user;
			// a scalar member is edited through its single value child
			if ( ! (member.value instanceof Aggregate) && ! (member.value instanceof Array) && node.getChildCount() == 1 ) {
			    DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(0);
			    path = new TreePath( child.getPath() );
			    owner.tree.scrollPathToVisible( path );
			    owner.tree.setSelectionPath( path );
			}
		    }
		}
	    }
	    if ( path != null && owner.tree.isPathEditable(path) )
		owner.tree.startEditingAtPath( path );
	}
    }

    static class TreePopupListener extends PopupAdapter {
	JTree tree;
	private final ValueTreePanel owner;
	public TreePopupListener( ValueTreePanel owner, JTree tree ) {
	    super(tree);
	    this.owner = owner;
	    this.tree = tree;
	    popup.add(makeItem(owner.aEdit));
	}
	public void mousePressed( MouseEvent e ) {
	    // Selecting the row under the pointer first lets the popup's Edit item act on the clicked
	    // node; a press on empty space (row -1) keeps the current selection.
	    int row = tree.getRowForLocation( e.getX(), e.getY() );
	    if ( row >= 0 )
		tree.setSelectionRow(row);
	    super.mousePressed(e);
	}
    } //TreePopupListener

    /**
     * Enables Edit for scalar members and value leaves and disables it for aggregates, arrays and
     * any other node. Its constructor calls clear(), which removes the sample content a default
     * JTree starts with.
     */
    class TreeSelectListener implements TreeSelectionListener {
	public TreeSelectListener() {
	    clear();
	}
	public void valueChanged( TreeSelectionEvent e ) {
	    TreePath path = e.getNewLeadSelectionPath();
	    if ( path == null )
		return;
	    Object obj = path.getLastPathComponent();
	    if ( obj instanceof DefaultMutableTreeNode ) {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) obj;
		Object user = node.getUserObject();
		if ( user instanceof TreeMember ) {
		    TreeMember member = (TreeMember) user;
		    if ( member.value instanceof Aggregate || member.value instanceof Array )
			aEdit.setEnabled( false );
		    else
			aEdit.setEnabled( true );
		}
		else if ( user instanceof HolderInterface )
		    aEdit.setEnabled( true );
		else
		  aEdit.setEnabled( false );
	    }
	}
    } //TreeSelectListener

} //ValueTreePanel
