/*
 * Configures one reused label to draw each node of the device tree, choosing icon, text, tooltip
 * and foreground colour by the node's type. Icons and colours are loaded once from the resource
 * manager in the constructor. setBindedNvs supplies the set that decides whether input and output
 * data points get their bound icons. useCategoryHierarchy switches how device labels and tooltips
 * are built. The static helpers check whether a device's data points are all indexed and save or
 * restore tree expansion as a string of '0' and '1' characters.
 */
package com.belverix.ircgui;

import com.belverix.gui.CssResourceMan;
import com.belverix.irc.DataPointDirection;
import com.belverix.irc.DataPointInterface;
import com.belverix.irc.DatabaseUtils;
import com.belverix.irc.DeviceInterface;
import com.belverix.irc.DeviceTemplateInterface;
import com.belverix.irc.ObjectInterface;
import com.belverix.irc.SubbusID;

import java.awt.Color;
import java.awt.Component;
import java.util.Iterator;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * This is the object renderer,
 * it is reponsible for properly rendering the tree structure.
 */
class ObjectRenderer extends DefaultTreeCellRenderer
{
	/** the resource manager */
	CssResourceMan rsc;

	/** root node */
	ImageIcon iconRoot;
	/** category internal */
	ImageIcon iconInternals;
	/** category extension */
	ImageIcon iconExtension;
	/** device icon */
	ImageIcon iconDevice;
	/** device icon failed */
	ImageIcon iconDeviceFail;
	/** device icon miss */
	ImageIcon iconDeviceMiss;
	/** object icon*/
	ImageIcon iconObject;
	/** NVI icon */
	ImageIcon iconNvi;
	/** NVO icon */
	ImageIcon iconNvo;
	/** binded NVI icon */
	ImageIcon iconNviBind;
	/** binded NVO icon */
	ImageIcon iconNvoBind;
	/** configparameter icon */
	ImageIcon iconCp;
	/** edit icon */
	ImageIcon iconEdit;

// Colors
	/** color used on missing */
	Color colorMiss;
	/** color used on dirty */
	Color colorDirty;

	/** list of satisfied connections */
	Set bindedNvs;

	/** show hierarchy according to categories */
	boolean useCategoryHierarchy = true;

	/**
	 * Generate a new Device Tree Renderer.
	 * Note that this object loads all the necessary icons
	 * just once on instantiation.
	 *
	 * @param rsc the resource manager providing icons, colors and texts
	 */
	public ObjectRenderer(CssResourceMan rsc)
	{
		super();

		this.rsc = rsc;

// Node Icons
		iconRoot       = rsc.getIcon("iconRoot");
		iconInternals  = rsc.getIcon("iconInternals");
		iconExtension  = rsc.getIcon("iconExtension");
		iconDevice     = rsc.getIcon("iconDevice");
		iconDeviceFail = rsc.getIcon("iconDeviceFail");
		iconDeviceMiss = rsc.getIcon("iconDeviceMiss");
		iconObject     = rsc.getIcon("iconObject");
		iconNvi        = rsc.getIcon("iconNvi");
		iconNvo 	   = rsc.getIcon("iconNvo");
		iconNviBind    = rsc.getIcon("iconNviBind");
		iconNvoBind    = rsc.getIcon("iconNvoBind");
		iconCp         = rsc.getIcon("iconCp");
		iconEdit       = rsc.getIcon("iconEdit");

		// The default closed, open and leaf icons become the edit icon, so any node that matches
		// no branch below keeps it.
		closedIcon     = iconEdit;
		openIcon       = iconEdit;
		leafIcon       = iconEdit;

// Colors
		colorMiss   = UIManager.getColor("Label.disabledForeground");
		// The look-and-feel's disabled text colour is preferred, with the resource colour used
		// only when the look-and-feel defines none.
		if (colorMiss == null)
			colorMiss = rsc.getColor("colorMiss");
		colorDirty  = rsc.getColor("colorDirty");
	}

	/** setup binded nvs set */
	public void setBindedNvs(Set binded)
	{
		bindedNvs = binded;
	}

	/**
	 * Return a component that has been configured to display the specified value.
	 * That component's paint method is then called to <br>
	 * "render" the cell.
	 */
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
									boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		// The same component is reused for every cell, so the tooltip is cleared here to stop a
		// previous cell's tooltip from carrying over.
		setToolTipText(null);
		// The first visible row always gets the root icon, whatever its node type.
		if (row == 0)
		{
			setIcon(iconRoot);
		}
		else
		if (value instanceof Category)
		{
			String rank = ((Category)value).rank;
			setIcon(iconExtension);
			// A rank beginning with "inter" selects the internals icon; every other rank keeps the
			// extension icon.
			if (rank.startsWith("inter"))
				setIcon(iconInternals);

			String name = ((Category)value).name;
			if ((name != null)&&(name.length() > 0))
			{
				// The resource key is the lower-cased name plus "-text", for example "Devices"
				// becomes "devices-text"; a null result falls back to the raw name.
				String text = rsc.getString(name.toLowerCase()+"-text");
				if (text != null)
					setText(text);
				else
					setText(name);
			}
		}
		else
		if (value instanceof DefaultMutableTreeNode)
		{
			Object user = ((DefaultMutableTreeNode) value).getUserObject();

			if (user instanceof DeviceInterface)
			{
				DeviceInterface dev   = (DeviceInterface) user;
				DatabaseUtils dbUtils = new DatabaseUtils(dev.getDatabase());

				// A device failing hasNid is drawn as missing; otherwise it is marked failed when
				// checkDeviceDatapoints finds an unindexed point.
				if (!DatabaseUtils.hasNid(dev))
				{
					setIcon(iconDeviceMiss);
					setForeground(colorMiss);
				}
				else
				if (!checkDeviceDatapoints(dev))
				{
					setIcon(iconDeviceFail);
				}
				else
					setIcon(iconDevice);

				String label = dev.getLocation();
				if ((label == null)||(label.length() == 0))
					label = dev.getName();

				String extens = "";
				// In category mode the suffix is the subbus code with the order index, for example
				// code "A" and index 3 give " A[3]". Otherwise only the index is shown, computed
				// with a null subbus, and the subbus id moves into the tooltip.
				if (useCategoryHierarchy)
				{
					SubbusID sid = dev.getSubbusId();
					extens = " "+sid.getCode()+"["+dbUtils.computeDeviceOrderIndex(dev, sid)+"]";
					setToolTipText(dev.getDescription());
				}
				else
				{
					extens = " ["+dbUtils.computeDeviceOrderIndex(dev,null)+"]";
					setToolTipText("["+dev.getSubbusId()+"] "+dev.getDescription());
				}
				setText(label+extens);

				// Applied after the missing colour, so the dirty colour wins when both apply.
				if ((colorDirty != null) && DatabaseUtils.hasCpDirty(dev))
					setForeground(colorDirty);
			}
			else
			if (user instanceof DeviceTemplateInterface)
			{
				DeviceTemplateInterface tmp = (DeviceTemplateInterface) user;
				setIcon(iconDevice);
				setToolTipText(tmp.getDescription());
				setText(tmp.getName());
			}
			else
			if (user instanceof ObjectInterface)
			{
				ObjectInterface obj = (ObjectInterface) user;
				setIcon(iconObject);
				setToolTipText(obj.getDescription());
				String label = obj.getLocation();
				if ((label == null)||(label.length() == 0))
					label = obj.getName();
				setText(label);

				DeviceInterface dev = obj.getParent();
				// The object is greyed when its parent device has a negative index; the parent
				// must not be null here.
				if (dev.getIndex() < 0)
					setForeground(colorMiss);

				if ((colorDirty != null) && DatabaseUtils.hasCpDirty(obj))
					setForeground(colorDirty);
			}
			else
			if (user instanceof DataPointInterface)
			{
				DataPointInterface dataPoint = (DataPointInterface) user;

				setToolTipText(dataPoint.getTypeSpec());
				setText(dataPoint.getName());
				setIcon(iconCp);

				// CP data points match neither direction and keep the iconCp set above.
				if (dataPoint.getDirection() == DataPointDirection.NVI)
				{
					if ((bindedNvs != null) && bindedNvs.contains(dataPoint))
					{
						setIcon(iconNviBind);
						setToolTipText(getToolTipText()+" "+rsc.getString("binded-text"));
					}
					else
					{
						setIcon(iconNvi);
					}
				}
				else
				if (dataPoint.getDirection() == DataPointDirection.NVO)
				{
					if ((bindedNvs != null) && bindedNvs.contains(dataPoint))
					{
						setIcon(iconNvoBind);
						setToolTipText(getToolTipText()+" "+rsc.getString("binded-text"));
					}
					else
					{
						setIcon(iconNvo);
					}
				}

				DeviceInterface dev = dataPoint.getParent().getParent();
				// A data point is greyed when its device has a negative index or the point itself
				// has a negative IRC index.
				if ((dev.getIndex() < 0) || (dataPoint.getIrcIndex() < 0))
					setForeground(colorMiss);
			}
		}

		return this;
	}

	/** check device data points */
	public static boolean checkDeviceDatapoints(DeviceInterface dev)
	{
		// Objects with an LmType of 0 or less are skipped, and a device with no objects passes.
		// The first non-CP point with a negative IRC index sets ok to false; break ends the inner
		// loop and the loop condition ends the outer one.
		boolean ok = true;
		for (Iterator objects = dev.getObjectList().iterator(); objects.hasNext() && ok; )
		{
			ObjectInterface obj = (ObjectInterface) objects.next();
			if (obj.getLmType() > 0)
			{
				for (Iterator points = obj.getDataPointList().iterator(); points.hasNext() && ok; )
				{
					DataPointInterface dp = (DataPointInterface) points.next();
					if ((dp.getDirection() != DataPointDirection.CP)&&(dp.getIrcIndex() < 0))
					{
						ok = false;
						break;
					}
				}
			}
		}
		return ok;
	}

	/** retrieve row snap shot */
	public static String getRowSnapShot(JTree tree)
	{
		// One character per visible row, '1' for expanded, so an expanded root with two collapsed
		// children gives "100".
		StringBuffer buf = new StringBuffer(tree.getRowCount());
		for (int row = 0; row < tree.getRowCount(); row++)
		{
			if (tree.isExpanded(row))
				buf.append('1');
			else
				buf.append('0');
		}
		return buf.toString();
	}

	/** set row snap shot */
	public static void setRowSnapShot(JTree tree, String snapShot)
	{
		// Rows are replayed from the top because expanding or collapsing a row shifts the rows
		// below it. Handling earlier rows first keeps each later row number pointing at the node
		// it had when the snapshot was taken, as long as the tree structure is unchanged.
		char[] buf = snapShot.toCharArray();
		for (int row = 0; row < buf.length; row++)
		{
			if(buf[row] == '0')
				tree.collapseRow(row);
			else
				tree.expandRow(row);
		}
	}
}
