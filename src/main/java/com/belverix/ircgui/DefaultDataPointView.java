/*
 * Builds a Swing panel that shows one data point in three tabs: info fields, a data panel and a
 * read-only table of bindings. Calling init, either directly or through a property change whose
 * new value is a DataPointInterface, stores the database and data point, then fills the bindings
 * table, then the data panel, then the info tab. The info tab must come last because it reports
 * the binding table's row count. Tab titles, labels, column widths, the title pattern and the icon
 * all come from CssResourceMan resources. BindingModel scans every binding in the database and
 * makes one row for each nv bind that has the data point at either end.
 */
package com.belverix.ircgui;

import com.belverix.gui.CssResourceMan;
import com.belverix.irc.BindingInterface;
import com.belverix.irc.DataPointInterface;
import com.belverix.irc.DataServer;
import com.belverix.irc.DatabaseInterface;
import com.belverix.irc.DeviceInterface;
import com.belverix.irc.GuiConfigInterface;
import com.belverix.irc.NvBindInterface;
import com.belverix.irc.ObjectInterface;
import com.belverix.irc.PluginCommand;
import com.belverix.irc.PluginViewInterface;
import com.belverix.util.Debug;
import com.belverix.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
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

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * <p>
 * View to display all kind of data-points.
 * </p>
 * 
 * <p>
 * This GUI-element is the default data-point view. It shows the info, data
 * and bindings of a single data-point in separate tabs.
 * </p>
 */
public class DefaultDataPointView extends JPanel implements
		PluginViewInterface, PropertyChangeListener {

	/**
	 * Resource manager keyed by this class's fully qualified name; the constructor creates it
	 * first because complete reads titles, sizes and the icon from it.
	 */
	CssResourceMan rsc;

	private JScrollPane bindScroll;

	private JPanel bindTab;

	private JTable bindTable;

	private JPanel dataTab;

	private JPanel infoTab;

	private JTabbedPane tabPanel;

	DatabaseInterface database;

	GuiConfigInterface guiConfig;

	DataPointInterface dataPoint;

	GridBagConstraints gbcLabel;

	GridBagConstraints gbcValue;

	GridBagConstraints gbcFill;

	Image iconImage;

	/**
	 * Maps each info line's resource key to its text field; fillInfoTab clears and rebuilds it on
	 * every call.
	 */
	Hashtable infoValues;

	public DefaultDataPointView() {
		this.rsc = new CssResourceMan(this.getClass().getName());
		this.initComponents();
		// Must run after initComponents, since it retitles the tabs it finds by component and adds
		// dataPanel into dataTab.
		this.complete();
	}

	private void initComponents() {
		this.tabPanel = new JTabbedPane();
		this.infoTab = new JPanel();
		this.dataTab = new JPanel();
		this.bindTab = new JPanel();
		this.bindScroll = new JScrollPane();
		this.bindTable = new JTable();

		this.setLayout(new BorderLayout());

		this.infoTab.setLayout(new GridBagLayout());
		this.tabPanel.addTab("Info", this.infoTab);

		this.dataTab.setLayout(new BorderLayout());
		this.tabPanel.addTab("Data", this.dataTab);

		this.bindTab.setLayout(new BorderLayout());
		// Placeholder model with one null cell; fillBindings replaces it with a BindingModel
		// during init.
		this.bindTable
				.setModel(new DefaultTableModel(new Object[][] { { null } },
						new String[] { "Title 1" }));
		this.bindScroll.setViewportView(this.bindTable);
		this.bindTab.add(this.bindScroll, BorderLayout.CENTER);

		this.tabPanel.addTab("Bindings", this.bindTab);

		this.add(this.tabPanel, BorderLayout.CENTER);
	}

	JToggleButton btPoll = new JToggleButton();

	DataPointPanel dataPanel;

	private void complete() {
		// The view listens to its own property changes, so firing one whose new value is a data
		// point re-initialises the view through propertyChange.
		this.addPropertyChangeListener(this);
		// Tabs were added with fixed English titles; these calls replace them with resource texts,
		// and setTabTitle skips a tab that is not in the pane.
		this.setTabTitle(this.infoTab, "infoTab-title");
		this.setTabTitle(this.dataTab, "dataTab-title");
		this.setTabTitle(this.bindTab, "bindTab-title");

		this.gbcLabel = new GridBagConstraints();
		this.gbcLabel.insets = new Insets(2, 2, 0, 0);
		this.gbcLabel.anchor = GridBagConstraints.WEST;

		this.gbcValue = new GridBagConstraints();
		this.gbcValue.gridwidth = GridBagConstraints.REMAINDER;
		this.gbcValue.fill = GridBagConstraints.HORIZONTAL;
		this.gbcValue.weightx = 1;
		this.gbcValue.insets = new Insets(2, 2, 0, 2);
		this.gbcValue.anchor = GridBagConstraints.WEST;

		// Copies gbcValue (rest of the row, horizontal weight) and adds vertical weight with BOTH
		// fill, so the empty label added by endInfoTab takes the leftover height and keeps the
		// info rows packed at the top.
		this.gbcFill = (GridBagConstraints) this.gbcValue.clone();
		this.gbcFill.weighty = 1;
		this.gbcFill.fill = GridBagConstraints.BOTH;

		this.iconImage = this.rsc.getIconImage("icon");
		this.infoValues = new Hashtable();

		this.dataPanel = new DataPointPanel();
		this.dataTab.add(this.dataPanel, BorderLayout.CENTER);

		// Turning auto-resize off keeps the widths set by setPreferredWidths, and the scroll pane
		// scrolls sideways instead of squeezing columns.
		this.bindTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		this.setPreferredSize(new Dimension(this.rsc.getInt("width"),
				this.rsc.getInt("height")));
	}

	private void setTabTitle(JPanel tab, String key) {
		int index = this.tabPanel.indexOfComponent(tab);
		if (index >= 0) {
			this.tabPanel.setTitleAt(index, this.rsc.getString(key));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String getName() {
		return this.rsc.getString("name");
	}

	/**
	 * {@inheritDoc}
	 */
	public String getTitle() {
		// The pattern gets {0} = data point name and {1} = parent location, or the parent name
		// when the location is blank. Both stay "?" with no data point. With pattern "{0} - {1}",
		// name "temp" and a blank location on parent "Room", the result is "temp - Room".
		String patt = this.rsc.getString("title");
		String name = "?";
		String parent = "?";

		if (this.dataPoint != null) {
			name = this.dataPoint.getName();
			ObjectInterface obj = this.dataPoint.getParent();
			if (obj != null) {
				parent = obj.getLocation();
				if (parent == null || parent.trim().length() == 0) {
					parent = obj.getName();
				}
			}
		}

		Object[] par = { name, parent };
		return MessageFormat.format(patt, par);
	}

	/**
	 * {@inheritDoc}
	 */
	public Image getIconImage() {
		return this.iconImage;
	}

	public boolean isAutoUpdate() {
		// Defaults to true. The config value must equal "true" exactly, so "TRUE" or "yes" turns
		// auto update off.
		boolean autoUpdate = true;
		if (this.guiConfig != null) {
			autoUpdate = this.guiConfig.getProperty("autoUpdate", autoUpdate
					+ "").equals("true");
		}
		return autoUpdate;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean canClose() {
		// Disables the view and its data panel before always agreeing to close.
		this.setEnabled(false);
		return true;
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		this.dataPanel.setEnabled(enabled);
	}

	/**
	 * {@inheritDoc}
	 */
	public void processCommand(PluginCommand cmd) {
		// Commands are compared by identity. Any other command leaves the selected tab as it is
		// but still changes the icon below.
		if (cmd == PluginCommand.INFO) {
			this.tabPanel.setSelectedComponent(this.infoTab);
		} else if (cmd == PluginCommand.BROWSE) {
			this.tabPanel.setSelectedComponent(this.dataTab);
		} else if (cmd == PluginCommand.BINDING) {
			this.tabPanel.setSelectedComponent(this.bindTab);
		}

		// derive icon from the command
		CssResourceMan def = new CssResourceMan("DefaultViewIcons");
		// Every command replaces the icon loaded in complete with the "DefaultViewIcons" entry
		// "icon-" plus the command string.
		this.iconImage = def.getIconImage("icon-" + cmd.getCommand());
	}

	/**
	 * {@inheritDoc}
	 */
	public void init(DatabaseInterface database, DataPointInterface dpi) {
		this.database = database;
		this.dataPoint = dpi;
		// With a null database, guiConfig keeps whatever an earlier init set.
		if (database != null) {
			this.guiConfig = database.getGuiConfig();
		}
		// dpi must not be null. fillBindings runs before fillInfoTab because the info tab shows
		// bindTable's row count.
		this.dataPanel.init(database, dpi.getParent());
		this.fillBindings();
		this.fillData();
		this.fillInfoTab();
	}

	/**
	 * {@inheritDoc}
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		Object value = evt.getNewValue();
		if (value instanceof DataPointInterface) {
			DataPointInterface dpi = (DataPointInterface) value;
			// Expects the data point to have a parent object that itself has a parent, from which
			// the database is taken.
			this.init(dpi.getParent().getParent().getDatabase(), dpi);
		}
	}

	private void fillInfoTab() {
		// Clearing both the components and the map stops a repeated init from stacking duplicate
		// rows.
		this.infoTab.removeAll();
		this.infoValues.clear();
		DataServer dataServer = null;
		if (this.database != null) {
			// A DataServer built for this fill supplies the resource-derived comment and unit.
			// With no database it gets a null connector.
			dataServer = new DataServer(this.database.getCommandConnector());
		} else {
			dataServer = new DataServer(null);
		}

		// The device line is added only when there is a parent object. The object line is always
		// added and reads "null" without one, through string concatenation.
		if (this.dataPoint.getParent() != null) {
			this.addInfoLine("lbParentDevice", this.dataPoint.getParent()
					.getParent()
					+ "");
		}
		this.addInfoLine("lbParentObject", this.dataPoint.getParent() + "");
		this.addInfoLine("lbHandle", this.dataPoint.getHandle());
		this.addInfoLine("lbName", this.dataPoint.getName());

		String description = this.dataPoint.getDescription();
		if (description == null || description.length() == 0) {
			// Used only when the data point's own description is null or empty.
			description = dataServer.extractCommentFromResource(this.dataPoint);
		}
		this.addInfoLine("lbDescription", description);

		this.addInfoLine("lbDirection", this.dataPoint.getDirection() + "");
		this.addInfoLine("lbBaseType", this.dataPoint.getBaseType());
		this.addInfoLine("lbTypeSpec", this.dataPoint.getTypeSpec());
		this
				.addInfoLine("lbUnit", dataServer
						.extractUnitFromResource(this.dataPoint));

		this.addInfoLine("lbNvIndex", this.dataPoint.getNvIndex() + "");
		this.addInfoLine("lbIrcIndex", this.dataPoint.getIrcIndex() + "");

		this.addInfoLine("lbBindings", this.bindTable.getRowCount() + "");

		this.endInfoTab();
		try {
			// Any exception from closing the connector is logged through Debug.error and not
			// rethrown.
			dataServer.getConnector().close();
		} catch (Exception ex) {
			Debug.error(ex);
		}
	}

	protected void addInfoLine(String key, String value) {
		this.addInfoLine(key, value, false);
	}

	/**
	 * The label takes a gbcLabel cell and the field a gbcValue cell, whose REMAINDER width ends
	 * the grid row. The field is registered under the same key in infoValues.
	 */
	protected void addInfoLine(String key, String value, boolean editable) {
		this.infoTab.add(new JLabel(this.rsc.getString(key)), this.gbcLabel);
		JTextField tf = new JTextField(value);
		tf.setEditable(editable);
		this.infoValues.put(key, tf);
		this.infoTab.add(tf, this.gbcValue);
	}

	protected void endInfoTab() {
		this.infoTab.add(new JLabel(), this.gbcFill);
	}

	private void fillData() {
		Vector list = new Vector();
		list.add(this.dataPoint);
		this.dataPanel.fillData(list);
		// Reads the widths for the data panel's table from the "dataTab-table-widths" resource.
		this.setPreferredWidths(this.dataPanel.dataTable, "dataTab-table");
	}

	private void fillBindings() {
		this.bindTable.setModel(new BindingModel(this, this.dataPoint));
		this.setPreferredWidths(this.bindTable, "bindTab-table");
	}

	/**
	 * Applies the comma list in resource "<specPrefix>-widths" to columns in order and stops when
	 * tokens run out. A non-numeric token still uses up its column. For example, "120,x,80" on
	 * four columns sets column 0 to 120, leaves column 1, sets column 2 to 80 and leaves column 3.
	 */
	public void setPreferredWidths(JTable parent, String specPrefix) {
		TableColumnModel model = parent.getColumnModel();
		int count = model.getColumnCount();

		String widths = this.rsc.getString(specPrefix + "-widths");
		StringTokenizer lex = new StringTokenizer(widths, ",");

		for (int i = 0; i < count; ++i) {
			if (lex.hasMoreTokens() == false) {
				break;
			}
			TableColumn column = model.getColumn(i);
			try {
				int width = Integer.parseInt(lex.nextToken());
				column.setPreferredWidth(width);
			} catch (NumberFormatException ex) {
			}
		}
	}

	/**
	 * Static, so it reaches the view's resources and database through the view argument and
	 * creates the inner BindingInfo with view.new.
	 */
	static class BindingModel extends DefaultTableModel {
		String[] titles;

		List binds;

		public BindingModel(DefaultDataPointView view, DataPointInterface dpi) {
			// The number of comma-split titles sets the column count. getValueAt fills only
			// columns 0 to 3 and returns null for any others.
			this.titles = StringUtils.split(view.rsc
					.getString("bindTab-table-titles"), ",");
			this.binds = new Vector();
			// Without a database the list is empty and the table has no rows.
			List list = view.database != null ? view.database.getBindingList()
					: new Vector();

			for (Iterator i = list.iterator(); i.hasNext();) {
				BindingInterface item = (BindingInterface) i.next();

				List nvBinds = item.resolveNvBindList();
				for (Iterator nvb = nvBinds.iterator(); nvb.hasNext();) {
					NvBindInterface nvBind = (NvBindInterface) nvb.next();
					// Each matching nv bind adds its own row, so one binding can show several
					// times. An nv bind with dpi at both ends is added once, with its destination
					// as the target.
					if (dpi.equals(nvBind.getSource())) {
						this.binds.add(view.new BindingInfo(item, nvBind
								.getDestination()));
					} else if (dpi.equals(nvBind.getDestination())) {
						this.binds.add(view.new BindingInfo(item, nvBind
								.getSource()));
					}
				}
			}
		}

		public int getRowCount() {
			// Returns 0 while binds is still unassigned.
			if (this.binds == null) {
				return 0;
			}
			return this.binds.size();
		}

		public boolean isCellEditable(int row, int col) {
			return false;
		}

		public Object getValueAt(int row, int col) {
			Object result = null;
			BindingInfo bi = (BindingInfo) this.binds.get(row);

			switch (col) {
			case 0:
				result = bi.parent.getDescription();
				break;
			case 1:
				result = bi.parent.getCategory();
				break;
			case 2:
				result = bi.parent.getFunction();
				break;
			case 3:
				// Builds "name (handle) @ object @ device", using each location or the name when
				// it is blank. With name "temp", handle "h1", object "Obj1" with a blank location
				// and device location "Hall", it gives "temp (h1) @ Obj1 @ Hall".
				String desc = bi.target.getName();
				desc += " (" + bi.target.getHandle() + ")";
				ObjectInterface par = bi.target.getParent();
				if (par != null) {
					String loc = par.getLocation();
					if (loc == null || loc.trim().length() == 0) {
						loc = par.getName();
					}
					desc += " @ " + loc;
					DeviceInterface dev = par.getParent();
					if (dev != null) {
						loc = dev.getLocation();
						if (loc == null || loc.trim().length() == 0) {
							loc = dev.getName();
						}
						desc += " @ " + loc;
					}
				}
				result = desc;
				break;
			}

			return result;
		}

		/**
		 * Ignores every edit; together with isCellEditable returning false, the table stays
		 * read-only.
		 */
		public void setValueAt(Object aValue, int row, int col) {
		}

		public String getColumnName(int col) {
			return this.titles[col];
		}

		public Class getColumnClass(int columnIndex) {
			return String.class;
		}

		public int getColumnCount() {
			return this.titles.length;
		}
	}

	/**
	 * Pairs a binding with the data point at the other end of the nv bind that matched.
	 */
	class BindingInfo {
		public BindingInterface parent;

		public DataPointInterface target;

		public BindingInfo(BindingInterface parent, DataPointInterface target) {
			this.parent = parent;
			this.target = target;
		}
	}
}
