package com.belverix.ircgui;

import com.belverix.event.EditListener;
import com.belverix.irc.BindingInterface;
import com.belverix.irc.DatabaseInterface;
import com.belverix.irc.DeviceInterface;
import com.belverix.irc.ObjectInterface;

import javax.swing.DefaultCellEditor;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * This is the internal cell editor that manages
 * editing of those descriptive entries in the tree view.
 */
class ObjectEditor extends DefaultCellEditor
{
	/**
	 * Node being edited and its text when editing began; getCellEditorValue compares against that
	 * text to detect a change.
	 */
	Object user;
	String location;

	/**
	 * create a new editor.
	 */
	public ObjectEditor()
	{
		super(new javax.swing.JTextField());
	}

	/**
	 * returns the text editor for device, object and binding nodes
	 */
	public java.awt.Component getTreeCellEditorComponent(JTree tree, Object value, boolean selected,
					boolean expanded, boolean leaf, int row)
	{
		javax.swing.JTextField editor;

		editor = null;
		// Null for values that are not DefaultMutableTreeNode, which leads to a null editor below.
		user    = getObjectFromValue(value);
		if (user instanceof DeviceInterface)
		{
			DeviceInterface dev = (DeviceInterface) user;
			location   = dev.getLocation();
			// An empty location falls back to the name, so an unedited commit may store the name
			// as the location.
			if ((location == null) || (location.length() == 0))
				location = dev.getName();

			editor = (javax.swing.JTextField) super.getComponent();
			editor.setText(location);
		}
		else
		if (user instanceof ObjectInterface)
		{
			ObjectInterface obj = (ObjectInterface) user;
			location   = obj.getLocation();
			if ((location == null) || (location.length() == 0))
				location = obj.getName();

			editor = (javax.swing.JTextField) super.getComponent();
			editor.setText(location);
		}
		else
		if (user instanceof BindingInterface)
		{
			BindingInterface bind = (BindingInterface) user;
			location = bind.getDescription();

			editor = (javax.swing.JTextField) super.getComponent();
			editor.setText(location);
		}

		// Null for nodes other than device, object or binding; callers should gate editing with
		// isPathEditable.
		return editor;
	}

	/**
	 * The value of the cell, typically the edit string
	 */
	public Object getCellEditorValue()
	{
		javax.swing.JTextField editor = (javax.swing.JTextField) super.getComponent();
		String newLocation             = editor.getText();
		DatabaseInterface database = null;

		if (user instanceof DeviceInterface)
		{
			DeviceInterface dev = (DeviceInterface) user;
			dev.setLocation(newLocation);
			database = dev.getDatabase();
		}
		else
		if (user instanceof ObjectInterface)
		{
			ObjectInterface obj = (ObjectInterface) user;
			obj.setLocation(newLocation);
			database = extractDatabase(obj);
		}
		else
		if (user instanceof BindingInterface)
		{
			BindingInterface bind = (BindingInterface) user;
			bind.setDescription(newLocation);
			database = bind.getDatabase();
		}

		// The database is only told of an edit when the text differs from what the editor started
		// with; the new text is set on the node either way.
		if ((database != null) && (database instanceof EditListener))
		if(!newLocation.equals(location))
		{
			((EditListener) database).editPerformed(this);
		}

		// Returns the user object itself, not the text, so the tree node keeps its model object.
		return user;
	}

	/**
	 * retrieve the user object from the tree node value
	 */
	public static Object getObjectFromValue(Object value)
	{
		if (value instanceof DefaultMutableTreeNode)
		{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
			return node.getUserObject();
		}

		return null;
	}

	/**
	 * Check whether the selected node is
	 * a device, an object or a binding and thus eligible for editing.
	 */
	public static boolean isPathEditable(TreePath path)
	{
		Object comp = path.getLastPathComponent();
		if(comp instanceof DefaultMutableTreeNode)
		{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) comp;
			Object user                 = node.getUserObject();
			// Same three types that getTreeCellEditorComponent gives an editor for.
			return ((user instanceof DeviceInterface) ||
					  (user instanceof ObjectInterface)||
					  (user instanceof BindingInterface));
		}
		else
			return false;
	}

	/** retrieve database from object */
	public static DatabaseInterface extractDatabase(ObjectInterface obj)
	{
		// Objects reach the database only through their parent device; an orphan object gives
		// null.
		DeviceInterface dev = obj.getParent();
		if (dev != null)
			return dev.getDatabase();
		return null;
	}
}
