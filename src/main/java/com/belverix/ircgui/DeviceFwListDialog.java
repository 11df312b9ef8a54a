/*
 * Lists firmware image files from a storage area, reads each as Intel HEX to get its program ID,
 * looks up a matching device template, and shows one row per file in a sortable table. The dialog
 * then either exports that table as CSV or returns the chosen row through getSelectedItem.
 * setDatabase or setBaseDir picks the storage and calls initModel, which builds a new list model
 * whose constructor starts a background thread to fill it. That thread reads storage, database,
 * subbusID and programID from the dialog, so the ID filters should be set before the storage is
 * chosen. setMode decides whether the main button exports or selects.
 */
package com.belverix.ircgui;

import com.belverix.gui.CssResourceMan;
import com.belverix.gui.CssResourcePane;
import com.belverix.gui.ExtensionFileFilter;
import com.belverix.gui.TableSorter;
import com.belverix.hex.IntelHexFile;
import com.belverix.irc.DataServer;
import com.belverix.irc.DatabaseInterface;
import com.belverix.irc.DatabaseUtils;
import com.belverix.irc.DeviceTemplateInterface;
import com.belverix.irc.FileStorage;
import com.belverix.irc.StorageInterface;
import com.belverix.irc.SubbusID;
import com.belverix.irc.XmlDatabase;
import com.belverix.lon.ProgramID;
import com.belverix.util.Debug;
import com.belverix.util.NumberUtils;
import com.belverix.util.StringUtils;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class DeviceFwListDialog extends JDialog implements ActionListener {
	CssResourceMan rsc;

    /** Creates new form DeviceFwListDialog */
	public DeviceFwListDialog(Frame parent, boolean modal) {
        super(parent, modal);
        rsc = new CssResourceMan( getClass().getName());
        initComponents();
        complete();
    }

	public DeviceFwListDialog(Dialog parent, boolean modal) {
        super(parent, modal);
        rsc = new CssResourceMan( getClass().getName());
        initComponents();
        complete();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        tableScroll = new javax.swing.JScrollPane();
        table = new javax.swing.JTable();
        controlPanel = new javax.swing.JPanel();
        btSelect = new javax.swing.JButton();
        btClose = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        table.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null}
            },
            new String [] {
                "Title 1"
            }
        ));
        tableScroll.setViewportView(table);

        getContentPane().add(tableScroll, java.awt.BorderLayout.CENTER);

        btSelect.setText("select");
        controlPanel.add(btSelect);

        btClose.setText("close");
        controlPanel.add(btClose);

        getContentPane().add(controlPanel, java.awt.BorderLayout.SOUTH);

        pack();
    }//GEN-END:initComponents

	/**
	 * @param args the command line arguments
	 */
	public static void main(String args[]) {
	    JFrame frame = new JFrame();
		DeviceFwListDialog dialog
			= new DeviceFwListDialog(frame, true);
		if( args.length > 0) dialog.openDatabase(new File(args[0]));
		dialog.centerBounds();
		dialog.show();
		System.exit(0);
	}

	/**
	 * Decides which action the main button runs in actionPerformed; export unless setMode changes
	 * it.
	 */
	int mode = MODE_EXPORT;
	/**
	 * Passed to DatabaseUtils for template lookups; stays null when only setBaseDir is used.
	 */
	DatabaseInterface database;
	StorageInterface storage;
	/**
	 * When set, template lookups are limited to this subbus.
	 */
	SubbusID subbusID;
	/**
	 * When set, only files whose program ID equals this one are listed.
	 */
	ProgramID programID;
	ApplicationListModel listModel;
	TableSorter sortModel;
	/**
	 * Result of select mode; cmCancel resets it to null.
	 */
	ApplicationItem selectedItem;

	private void complete() {
		setTitle( rsc.getString( "title"));

		// Applies the default mode so the main button gets its localized text and mnemonic.
		setMode( mode);
        btClose.setText( rsc.getString( "btClose-text"));
        btClose.setMnemonic( rsc.getString( "btClose-mnemonic").charAt(0));

        btClose.addActionListener( this);
        btSelect.addActionListener( this);
        // With auto resize off, the widths set by setPreferredWidths are kept and the table
        // scrolls sideways instead.
        table.setAutoResizeMode( JTable.AUTO_RESIZE_OFF);
        table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION);

        setSize( rsc.getInt( "width"), rsc.getInt( "height"));
	}

	public static final int MODE_EXPORT = 0;
	public static final int MODE_SELECT = 1;
	/**
	 * A value other than the two constants is stored but changes no button text, and
	 * actionPerformed then does nothing for the main button.
	 */
	public void setMode( int mode) {
		this.mode = mode;
		switch( mode) {
		case MODE_EXPORT:
	        btSelect.setText( rsc.getString( "btExport-text"));
	        btSelect.setMnemonic( rsc.getString( "btExport-mnemonic").charAt(0));
	        break;
		case MODE_SELECT:
	        btSelect.setText( rsc.getString( "btSelect-text"));
	        btSelect.setMnemonic( rsc.getString( "btSelect-mnemonic").charAt(0));
	        break;
		}
	}

	/**
	 * Each call replaces both models and starts a new loading thread. Widths are applied after
	 * setModel because the table builds a new column model from the new model.
	 */
	protected void initModel() {
		listModel = new ApplicationListModel( this);
		sortModel = new TableSorter( listModel);
		table.setModel( sortModel);
		setPreferredWidths( table, "table");
		// The sorter wraps the list model, so view rows differ from model rows once sorted;
		// cmSelect maps between them.
		sortModel.setTableHeader( table.getTableHeader());
	}

	public void setDatabase( DatabaseInterface database) {
		this.database = database;
		// A null database keeps whatever storage was set before.
		if( database != null) storage = database.getStorage();
		initModel();
	}

	public void setBaseDir( String dir) {
		// Leaves database unchanged, so templates are looked up with whatever database is current,
		// possibly none.
		storage = new FileStorage( dir);
		initModel();
	}

	public void setSubbusID( SubbusID sid) {
		this.subbusID = sid;
	}

	public void setProgramID( ProgramID pid) {
		this.programID = pid;
	}

	public ApplicationItem getSelectedItem() {
		return this.selectedItem;
	}

	/**
	 * Nothing is loaded unless ProjectFileView accepts the path; otherwise an error box is shown
	 * and the table stays as it was.
	 */
	public void openDatabase( File path) {
		ProjectFileView projectView = new ProjectFileView();
		if( projectView.isProjectDatabase( path)) {
			Debug.message( "Opening database: " + path);
			setDatabase( new XmlDatabase( new FileStorage( path.getPath())));
		}
		else {
			CssResourcePane.showError(this, "IOException", new Object[] {"No database found."});
		}
	}

	public void centerBounds() {
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		int width = rsc.getInt( "width");
		int height = rsc.getInt( "height");
	    // Example: a 1280x1024 screen with width 600 and height 400 gives x = (1280-600)/2 = 340
	    // and y = (1024-400)/2 = 312.
	    setBounds((screen.width - width) / 2, (screen.height - height) / 2, width, height);
	}

	/**
	 * Reads a comma list from the resource "<prefix>-widths" and stops at whichever runs out
	 * first, columns or tokens. A token that is not a number keeps that column's default width but
	 * still uses up the column: "120,x,200" sets columns 0 and 2 only.
	 */
	public void setPreferredWidths( JTable parent, String specPrefix) {
	    TableColumnModel model = parent.getColumnModel();
	    int count = model.getColumnCount();
	    String widths = rsc.getString( specPrefix+"-widths");
	    StringTokenizer lex = new StringTokenizer( widths, ",");
	    for( int i=0; i<count && lex.hasMoreTokens(); i++) {
			TableColumn column = model.getColumn( i);
	    	try {
	    		int width = Integer.parseInt( lex.nextToken());
				column.setPreferredWidth( width);
	    	}
	    	catch( NumberFormatException ex) {
	    		// do nothing, assuming default values
	    	}
	    }
	}

	public void setWaitCursor() {
		setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
	}

	public void setDefaultCursor() {
		setCursor(java.awt.Cursor.getDefaultCursor());
	}

	/**
	 * Loads one image file from the dialog's current storage; pid stays null if the file cannot be
	 * read, and template is filled in later by the loading thread.
	 */
	public class ApplicationItem {
    	/** The file name where the content object was loaded. */
    	public String fileName;
    	public ProgramID pid;
    	public DeviceTemplateInterface template;
    	public ApplicationItem( String fileName) {
    		this.fileName = fileName;
    		InputStream is = null;
    		try {
        		is = DeviceFwListDialog.this.storage.getInputStream( fileName);
        		IntelHexFile hex = new IntelHexFile( is);
        		pid = new ProgramID( DataServer.extractPid( hex));
    		}
    		catch( IOException ioe) {
    			Debug.message( this, "Fail to load: "+fileName+" IOE:"+ioe.getMessage());
    		}
    		finally {
    			// The stream is closed on success and failure alike; errors while closing are
    			// ignored.
    			try {
    				if( is != null) is.close();
    			}
    			catch( IOException e2) {}
    		}
    	}

    	public String toString() {
    		return fileName;
    	}
	}

	/**
	 * Table model whose rows are ApplicationItems; the constructor starts the loading thread at
	 * once. Column count and headers both come from the "table-titles" resource.
	 */
	static class ApplicationListModel extends DefaultTableModel implements Runnable {
		String[] titles;
		Vector apps;
		private final DeviceFwListDialog dialog;
			public ApplicationListModel( DeviceFwListDialog dialog) {
				this.dialog = dialog;
				titles = StringUtils.split( dialog.rsc.getString( "table-titles"), ",");
				(new Thread( this)).start();
			}

			/**
			 * Runs off the event thread. Each item is appended to apps and then its row insert is
			 * fired, both on the event thread, so the row count and the fired index agree (first
			 * item gives row 0).
			 */
			public void run() {
				dialog.setWaitCursor();
				apps = new Vector();
				if( dialog.storage != null) {
					String extension = dialog.rsc.getString( "app-extension");
					// Falls back to ".nxe" when the resource gives no extension.
					if( extension == null) extension = ".nxe";
					DatabaseUtils dbUtils = new DatabaseUtils( dialog.database);
					String[] dirList = dialog.storage.list( extension);
					if( dirList != null) {
						for( int i=0; i<dirList.length; i++) {
							// ApplicationItem is an inner class, so it is created through the
							// dialog instance to reach its storage.
							final ApplicationItem item = dialog.new ApplicationItem( dirList[i]);
							if( item.pid != null) {
								String pid = item.pid.toHexString();
								// Without a subbus the template is looked up by program ID alone.
								if( dialog.subbusID == null) {
									item.template = dbUtils.lookForDeviceTemplate( pid);
								}
								else {
									item.template = dbUtils.lookForDeviceTemplate( dialog.subbusID, pid);
								}
							}

							// With no programID filter every file is listed; otherwise only items
							// whose pid equals it are.
							if(    (dialog.programID == null)
								|| (dialog.programID.equals( item.pid)) ) {
								SwingUtilities.invokeLater( new Runnable() {
									public void run() {
										apps.add( item);
										int newRow = apps.size() - 1;
										fireTableRowsInserted( newRow, newRow);
									}
								});
							}
						}
					}
				}
				else {
					Debug.message( this, "No storage!");
				}
				// Rows queued with invokeLater may still be waiting on the event thread when the
				// cursor is restored.
				dialog.setDefaultCursor();
			}

			public int getRowCount() {
				// Before the loading thread creates apps, the table sees zero rows.
				if( apps == null) return 0;
				return apps.size();
			}

			public boolean isCellEditable(int row, int col) {
				return false;
			}

			public ApplicationItem getItem( int row) {
				if( (0<=row) && (row<apps.size())) {
					return (ApplicationItem) apps.get( row);
				}
				return null;
			}

			/**
			 * With a template the columns are file name, category, template name and description;
			 * without one they are file name, "CH:" channel type in hex, "PID:" program ID in hex
			 * and the program ID's string form, each null when pid is null. Columns past 3 give
			 * null.
			 */
			public Object getValueAt(int row, int col) {
				Object result = null;
				if( apps != null) {
					ApplicationItem app = (ApplicationItem) apps.get( row);
					DeviceTemplateInterface tpl = app.template;
					if( tpl != null) {
						switch( col) {
						case 0:
							result = app.fileName;
							break;
						case 1:
							String cat = tpl.getCategory();
							// A category that names a known subbus is shown by that subbus name,
							// any other category as it is.
							SubbusID sid = SubbusID.getID( cat);
							if( sid == null) result = cat;
							else result = sid.getName();
							break;
						case 2:
							result = tpl.getName();
							break;
						case 3:
							result = tpl.getDescription();
							break;
						}
					}
					else {
						ProgramID pid = app.pid;
						switch( col) {
						case 0:
							result = app.fileName;
							break;
						case 1:
							if( pid != null) result = "CH:"+NumberUtils.byteToHexString( pid.getChannelType());
							break;
						case 2:
							if( pid != null) result = "PID:"+pid.toHexString();
							break;
						case 3:
							if( pid != null) result = pid.toString();
							break;
						}
					}
				}
				return result;
			}

			/**
			 * Writes are ignored; together with isCellEditable returning false the table is
			 * read-only.
			 */
			public void setValueAt(Object aValue, int row, int col) {
			}

			public String getColumnName( int col) {
				return titles[ col];
			}

		    public Class getColumnClass(int columnIndex) {
		    	// Loads String's class once and caches it in the static field; every column is
		    	// reported as String.
		    	return stringClass==null ? stringClass = loadClass("java.lang.String") : stringClass;
		    }

		    public int getColumnCount() {
		    	return titles.length;
		    }
	}

    static Class stringClass;

    /**
     * Turns a ClassNotFoundException into an Error, so a failed lookup is never silently ignored.
     */
    static Class loadClass( String className) {
        try {
            return Class.forName( className);
        }
        catch( ClassNotFoundException e) {
            throw new NoClassDefFoundError( e.getMessage());
        }
    }

    public void actionPerformed(java.awt.event.ActionEvent e) {
    	if( e.getSource() == btSelect) {
    		switch( mode) {
    		case MODE_EXPORT:
    			cmExport();
    			break;
    		case MODE_SELECT:
    			cmSelect();
    			break;
    		}
    	}
    	else if( e.getSource() == btClose) {
    		cmCancel();
    	}
    }

    protected void cmSelect() {
    	int row = table.getSelectedRow();
    	// With nothing selected and exactly one row, that row is taken, so a one-entry list can be
    	// confirmed without clicking.
    	if( (row<0) && (listModel.getRowCount() == 1)) row = 0;
    	if( row >= 0) {
    		// Converts the view row to the list model's row through the sorter, e.g. view row 0
    		// may be model row 2 after sorting.
    		selectedItem = listModel.getItem( sortModel.modelIndex( row));
    		Debug.message( this, "selected: " + selectedItem);
    		// After dispose getSelectedItem returns this item.
    		dispose();
    	}
    }

    protected void cmExport() {
        JFileChooser chooser = new JFileChooser( ".");
        String ext = rsc.getString( "export-extension");
   		ExtensionFileFilter filter = new ExtensionFileFilter( ext, rsc.getString( "export-description"));
   	    chooser.addChoosableFileFilter( filter);
   	    int response = chooser.showSaveDialog( this);
   	    if( response == JFileChooser.APPROVE_OPTION) {
   	    	File selected = chooser.getSelectedFile();
   	    	// Adds the resource extension when missing: with ".csv", "devices" becomes
   	    	// "devices.csv".
   	    	if( !selected.getName().endsWith( ext)) {
   	    		selected = new File( selected.getAbsolutePath() + ext);
   	    	}
	   	    FileOutputStream fos = null;
   	    	try {
		    	fos = new FileOutputStream( selected);
		    	PrintStream out = new PrintStream( fos);
		    	// Writes table.getModel(), which after initModel is the sorter, not listModel
		    	// directly.
		    	exportCsv( table.getModel(), out, ',');
   	    	}
   	    	catch( IOException ioe) {
   	    		CssResourcePane.showError(this, "IOException", new Object[] {ioe.getMessage()});
   	    	}
   	    	finally {
   	    		try {
   	    			if( fos != null) fos.close();
   	    		}
   	    		catch( IOException ioe) {
   	    		}
   	    	}
		} // if APPROVE_OPTION
	}

    /**
     * Clears the result so getSelectedItem returns null after the close button.
     */
    public void cmCancel() {
    	selectedItem = null;
		dispose();
    }

    /**
     * Prints every cell with the separator between cells and one line per row, flushing after each
     * row; a null cell is printed as "null" by PrintStream.
     */
    public static void exportCsv( TableModel model, PrintStream output, char separator) throws IOException {
    	for( int row=0; row<model.getRowCount(); row++) {
    		for( int col=0; col<model.getColumnCount(); col++) {
    			if( col > 0) output.print( separator);
    			output.print( model.getValueAt( row, col));
    		}
    		output.println();
    		output.flush();
    	}
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btClose;
    private javax.swing.JButton btSelect;
    private javax.swing.JPanel controlPanel;
    private javax.swing.JTable table;
    private javax.swing.JScrollPane tableScroll;
    // End of variables declaration//GEN-END:variables

}
