package com.belverix.ircgui;

import com.belverix.gui.CssResourceMan;
import com.belverix.irc.GuiConfigInterface;
import com.belverix.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * This class provides GUI configuration for the properties of a
 * GuiConfigInterface. The configuration should be set before the
 * dialog is shown. If the user selects Ok, the changed properties
 * of the configuration will be updated.
 **/
public class GuiConfigDialog extends JDialog implements ActionListener {
	CssResourceMan rsc = new CssResourceMan(this.getClass().getName());

    //##### NETBEANS:VARIABLES:BEGIN
    private JPanel mainPanel;
    private JScrollPane tableScroll;
    private JTable table;
    private JPanel controlPanel;
    private JButton btOk;
    private JButton btCancel;
    //##### NETBEANS:VARIABLES:END

    /**
     * Constructor
     **/
    public GuiConfigDialog(Frame parent, boolean modal) {
        super(parent, modal);

        initComponents();
        complete();
    }

    /**
     * Creates and lays out the components.
     **/
    private void initComponents() {
    	//##### NETBEANS:INSTANTIATION:BEGIN
    	
    	mainPanel = new JPanel();
		tableScroll = new JScrollPane();
		table = new JTable();
		controlPanel = new JPanel();
		btOk = new JButton();
		btCancel = new JButton();
		
		setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);
		
		// add mainpanel
		mainPanel.setLayout(new BorderLayout());
		table.setModel(new DefaultTableModel(
			new Object[][] {
				{ null},
				} ,
			new String[] {
				"Title 1"} ));
		
		tableScroll.setViewportView(table);
		
		mainPanel.add(tableScroll, BorderLayout.CENTER);
		
		getContentPane().add(mainPanel, BorderLayout.CENTER);
		
		// add controlPanel to south border
		btOk.setText("OK");
		controlPanel.add(btOk);
		
		btCancel.setText("Cancel");
		controlPanel.add(btCancel);
		
		getContentPane().add(controlPanel, BorderLayout.SOUTH);

    	//##### NETBEANS:INSTANTIATION:END
    }

    /**
     * Applies the resource texts, mnemonics and size and registers
     * the button listeners.
     **/
    private void complete() {
		
		setTitle(rsc.getString("title"));
		btOk.setText(rsc.getString("btOk-text"));
		// charAt(0) throws if the mnemonic resource is empty.
		btOk.setMnemonic(rsc.getString("btOk-mnemonic").charAt(0));
		btCancel.setText(rsc.getString("btCancel-text"));
		btCancel.setMnemonic(rsc.getString("btCancel-mnemonic").charAt(0));
		
		btOk.addActionListener(this);
		btCancel.addActionListener(this);
		
		// The size comes from the width and height resources, not from pack().
		this.setSize(rsc.getInt("width"), rsc.getInt("height"));

    }

	/**
	 * Sets the configuration to edit. The table model takes its
	 * column titles and tips from the resource strings.
	 **/
	public void setConfig(GuiConfigInterface config) {
		guiConfig = config;

		// A fresh model is built on every call, so the table shows the config as it is at that
		// moment.
		table.setModel(configModel = new ConfigModel(this));
		// setModel rebuilds the columns, so the widths must be applied after it.
		setPreferredWidths(table, "table");
	}
	protected GuiConfigInterface guiConfig;
	protected ConfigModel configModel;

	/**
	* Uses string resources to customize column widths.
	*/
	public void setPreferredWidths(JTable parent, String specPrefix) {
		TableColumnModel model = parent.getColumnModel();
		int count = model.getColumnCount();
	
		String spec = rsc.getString(specPrefix + "-widths");
		StringTokenizer lex = new StringTokenizer(spec, ",");
		// Extra width tokens are ignored and missing ones leave a column at its default. A token
		// that is not a number is skipped, but it still uses up its column.
		for (int i = 0; i < count && lex.hasMoreTokens(); ++i) {
			TableColumn tc = model.getColumn(i);
			try {
				int width = Integer.parseInt(lex.nextToken());
				tc.setPreferredWidth(width);
			} catch (NumberFormatException ex) { }
		}
	}

	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == btOk) {
			cmOk();
		} else if (event.getSource() == btCancel) {
			dispose();
		}
	}

	/**
	 * The OK button
	 */
	protected void cmOk() {
		if (this.guiConfig == null) {
			return;
		}

		// A value still being edited would otherwise be lost, because commit reads only the values
		// vector.
		stopEditing();
		configModel.commit();
		dispose();
	}

	/**
	 * Stop editing the current table cell, if we were in the middle of it.
	 **/
	public void stopEditing() {
		if (table.isEditing()) {
			int row = table.getEditingRow();
			int col = table.getEditingColumn();
			TableCellEditor editor = table.getCellEditor(row, col);
			if (editor != null) {
				editor.stopCellEditing();
			}
		}
	}

   /**
    * The ConfigModel represents GuiConfig in the tabular display.
    **/
    static class ConfigModel extends DefaultTableModel {
    	String [] titles;
    	Vector names;
    	Vector values;
    	
    	private final GuiConfigDialog dialog;

		public ConfigModel(GuiConfigDialog dialog) {
			this.dialog = dialog;
			// The column count comes from this resource, and getValueAt serves at most three
			// columns: name, value and tip.
			titles = StringUtils.split(dialog.rsc.getString("table-titles"), ",");
			names = new Vector();
			values = new Vector();
			if (dialog.guiConfig != null) {
				Enumeration e = dialog.guiConfig.propertyNames();
				while (e.hasMoreElements()) {
					names.add("" + e.nextElement());
				}
				// Values are read in sorted-name order, so index i in names matches index i in
				// values.
				Collections.sort(names);
				e = names.elements();
				while (e.hasMoreElements()) {
					values.add(dialog.guiConfig.getProperty((String) e.nextElement()));
				}
			}
		}

		/**
	 	 * Number of properties
	 	 **/
		public int getRowCount() {
	    	// The DefaultTableModel constructor calls getRowCount before names is assigned, hence
	    	// the null check.
	    	if (names == null)
	    		return 0;

	    	return names.size();
		}

		/**
		 * Only the value column may be edited.
		 */
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return columnIndex == 1;
		}

		public Object getValueAt(int row, int col) {
			Object result = null;

			switch (col) {
				case 0: result = names.get(row); break;
				case 1: result = values.get(row); break;
				case 2: if (dialog.guiConfig != null) {
							result = dialog.rsc.getString(names.get(row) + "-tip");
						}
						break;
			}
	    	return result;
		}

		public void setValueAt(Object aValue, int row, int col) {
			// Only the local vector changes; the config itself changes only in commit.
			values.set(row, aValue);
		}

		public String getColumnName(int col) {
	    	return titles[col];
		}

		public Class getColumnClass(int columnIndex) {
			return String.class;
		}

		public int getColumnCount() {
			return titles.length;
		}

		public void commit() {
			if (dialog.guiConfig == null) {
				return;
			}

			for (int i = 0; i < getRowCount(); i++) {
				String name = (String) names.get(i);
				String value = (String) values.get(i);
				// Only changed, non-null values are written back, so unchanged properties are
				// never set again.
				if (value != null && !value.equals(dialog.guiConfig.getProperty(name))) {
					dialog.guiConfig.setProperty(name, value);
				}
			}
		}

    }



}
