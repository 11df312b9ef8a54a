/*
 * Shows the databases of a project in a sortable table and lets the user inspect, open, create,
 * clone, link and remove them. fillData builds a DataModel over the project's database entries,
 * wraps it in a TableSorter and then starts one XmlDatabaseAnalyser and one OnlineMonitor per row.
 * The toolbar, the popup menu and double-clicks all route to the same CssResourceAction instances,
 * which read the selection through the sorter and act on the model. Monitors report through
 * OnlineListener, which repaints the matching row, and close() must run before the panel is
 * discarded or refilled so that monitors stop and column widths are saved.
 */
package com.belverix.ircgui;

import com.belverix.gui.CssResourceAction;
import com.belverix.gui.CssResourceMan;
import com.belverix.gui.CssResourcePane;
import com.belverix.gui.JColorButton;
import com.belverix.gui.PopupAdapter;
import com.belverix.gui.TableSorter;
import com.belverix.gui.WrapText;
import com.belverix.irc.DatabaseInterface;
import com.belverix.irc.FileStorage;
import com.belverix.irc.OnlineMonitor;
import com.belverix.irc.StorageInterface;
import com.belverix.irc.project.AbstractDatabaseInfo;
import com.belverix.irc.project.DatabaseAnalyserInterface;
import com.belverix.irc.project.DatabaseInfoInterface;
import com.belverix.irc.project.ProjectInterface;
import com.belverix.irc.project.ProjectUtils;
import com.belverix.irc.project.SubProject;
import com.belverix.irc.project.XmlDatabaseAnalyser;
import com.belverix.util.Debug;
import com.belverix.util.StreamTractor;
import com.belverix.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.w3c.dom.Document;

/**
 * Owns the table, the toolbar, the action instances and a map of in-process configuration windows
 * keyed by "baseDir/configName", so the same combination is not opened twice.
 */
public class ProjectPanel extends JPanel {
    CssResourceMan rsc;
    Preferences prefs;
    private JScrollPane dataScroll;
    protected JTable dataTable;
    private JToolBar dataToolbar;
    DataModel dataModel;
    TableSorter tableSorter;
    /**
     * Keys are built by openGuiWindow as dir + "/" + cfg; GuiListener removes a key when its
     * window closes, so a later open creates a fresh window.
     */
    Hashtable guiWindows = new Hashtable();

    CssResourceAction aDbOptions;
    CssResourceAction aDbOpen;
    CssResourceAction aTerminal;
    CssResourceAction aRefresh;
    CssResourceAction aDbNew;
    CssResourceAction aDbAdd;
    CssResourceAction aDbRemove;

    /** Creates new form ProjectPanel */
    public ProjectPanel() {
        // Resources and preferences are looked up by this class, so localized strings, default
        // column widths and saved settings all share the ProjectPanel name.
        this.rsc = new CssResourceMan(this.getClass().getName());
        prefs = CssResourceMan.getPreferencesFor(this.getClass());
        // Order matters: initActions adds to the toolbar created in initComponents, and complete
        // builds the popup from the action fields that initActions fills.
        initComponents();
        initActions();
        complete();
    }

    /**
     * Builds the layout with the toolbar at the top and the scrollable table in the center; the
     * table starts with a one-column placeholder model until fillData installs the real model.
     */
    private void initComponents() {
        dataToolbar = new JToolBar();
        dataScroll = new JScrollPane();
        dataTable = new JTable();
        setLayout(new BorderLayout());

        dataToolbar.setFloatable(false);
        add(dataToolbar, BorderLayout.NORTH);

        // A single "---" column with one null row keeps the empty table drawable before any
        // project is loaded.
        dataTable.setModel(new DefaultTableModel(
                new Object[][] {
            {null}
        },
                new String [] {
            "---"
        }
        ));
        dataScroll.setViewportView(dataTable);

        add(dataScroll, BorderLayout.CENTER);

    }

    /**
     * Column auto-resize is switched off so the preferred widths restored from preferences are
     * kept instead of being squeezed to fit the viewport.
     */
    private void complete() {
        dataTable.addMouseListener( new DpPopupListener( this, dataTable));
        dataTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    }

    /**
     * Applies a comma-separated width list to the table's columns in order, stopping at whichever
     * runs out first: the columns or the tokens.
     */
    public void setPreferredWidths(JTable parent, String specPrefix) {
        TableColumnModel model = parent.getColumnModel();
        int count = model.getColumnCount();

        // Load settings from preferences, fall back to resources
        String widths = prefs.get(specPrefix + "-widths", null);
        if( widths == null)
            widths = rsc.getString( specPrefix + "-widths");
        StringTokenizer lex = new StringTokenizer( widths, ",");
        // Example with five columns and "120,200,abc,80": column 0 gets 120, column 1 gets 200,
        // the bad token is consumed and column 2 keeps its width, column 3 gets 80, and column 4
        // is left as is.
        for( int i = 0; i < count && lex.hasMoreTokens(); ++i) {
            TableColumn column = model.getColumn( i);
            try {
                int width = Integer.parseInt( lex.nextToken());
                column.setPreferredWidth( width);
            } catch( NumberFormatException ex) {
            }
        }
    }

    /**
     * Writes the current preferred widths of every column, in column-model order, as one
     * comma-separated preference that setPreferredWidths reads back.
     */
    public void savePreferredWidths(JTable parent, String specPrefix) {
        TableColumnModel model = parent.getColumnModel();
        int count = model.getColumnCount();

        StringBuffer buf = new StringBuffer();
        for( int i = 0; i < count; ++i) {
            TableColumn column = model.getColumn( i);
            buf.append( column.getPreferredWidth());
            // The comma goes only between entries, so widths 100, 50 and 75 are stored as
            // "100,50,75" with no trailing separator.
            if( i+1 < count)
                buf.append( ',');
        }
        // Store settings as preferences
        prefs.put( specPrefix + "-widths", buf.toString());
    }
    
    /** Get human readable text for given state of OnlineMonitor
     */
    public String monitorToString( OnlineMonitor monitor) {
        // Maps a monitor to one of four resource strings: null means no connection, a stopped
        // monitor means forced offline, otherwise online or offline by its current state.
        String online = rsc.getString( "noConnection");
        if( monitor != null) {
            if( monitor.isRunning())
                online = rsc.getString( monitor.isOnline() ? "online" : "offline");
            else
                online = rsc.getString( "offlineForced");
        }
        return online;
    }

    /** Compose status string from DatabaseAnalyser attributes
     */
    public String composeStatus( DatabaseAnalyserInterface anls) {
        // A null analyser yields the "noStatus" text; a completed analyser with neither dirty flag
        // yields "statusOk"; otherwise each raised problem is listed.
        String status = "";
        if( anls == null)
            status = rsc.getString( "noStatus");
        else {
            if( anls.isCompleted()
                && !anls.hasDirtyDevice()
                && !anls.hasDirtyCp()) {
                status = rsc.getString( "statusOk");
            } else {
                // Problems are collected in a fixed order (dirty device, dirty CP, not completed)
                // and joined with ", ", so a dirty device on an incomplete analysis reads
                // "<statusDirtyDevice>, <statusNotCompleted>".
                Vector problems = new Vector();
                if( anls.hasDirtyDevice())
                    problems.add( rsc.getString( "statusDirtyDevice"));
                if( anls.hasDirtyCp())
                    problems.add( rsc.getString( "statusDirtyCP"));
                if( !anls.isCompleted())
                    problems.add( rsc.getString( "statusNotCompleted"));
                for( Iterator i = problems.iterator(); i.hasNext();) {
                    status += i.next();
                    if( i.hasNext())
                        status += ", ";
                }
            }
        }
        return status;
    }
    
    public void setWaitCursor() {
        setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR));
    }
    
    public void setDefaultCursor() {
        setCursor( Cursor.getDefaultCursor());
    }

    /**
     * Replaces the table contents with the given project; the previous model's monitors are halted
     * and its widths saved by close() before the new model is built.
     */
    public void fillData(ProjectInterface project) {
        close();
        dataModel = new DataModel( this, project);
        tableSorter = new TableSorter(dataModel);
        dataTable.setModel(tableSorter);
        // Widths are restored after the sorter becomes the table model, because setting a new
        // model rebuilds the column model and would discard earlier widths.
        setPreferredWidths( dataTable, "dataTable");
        tableSorter.setTableHeader(dataTable.getTableHeader());
        // The online column gets its own renderer so rows whose monitor reports offline are drawn
        // in a warning color; ONLINE_COL is a view column index here.
        dataTable.getColumnModel().getColumn(dataModel.ONLINE_COL).setCellRenderer( new OnlineRenderer( this));
        // Connections are opened last, once the table is fully wired, so the row updates fired
        // while analysers are created reach the sorter and the table.
        dataModel.openConnections();
    }

    /**
     * Does nothing before the first fillData, so the placeholder table's widths never overwrite
     * the saved preference.
     */
    public void close() {
        if( dataModel != null) {
            dataModel.closeConnections();
            savePreferredWidths( dataTable, "dataTable");
        }
    }

    public Frame getAncestorFrame() {
        return (Frame)SwingUtilities.getAncestorOfClass( Frame.class, this);
    }
    
    /**
     * Collects every selected row into a new SubProject of the current project, or returns null
     * when nothing is selected, showing a message only when warning is true.
     */
    public SubProject getSelectedItems( boolean warning) {
        SubProject subProject = null;
        int[] sel = dataTable.getSelectedRows();
        if( sel != null && sel.length > 0) {
            subProject = new SubProject( dataModel.project);
            for( int i = 0; i < sel.length; ++i) {
                // The table shows the sorter, not the model, so each view row is passed through
                // tableSorter.modelIndex before it indexes the model's vectors.
                int row = tableSorter.modelIndex(sel[i]);
                subProject.addDatabaseInfo( dataModel.getDbInfo( row));
            }
        } else if( warning) {
            CssResourcePane.showMessage( this, "NoDatabaseSelectedMessage", new Object[0]);
        }
        return subProject;
    }
    
    /**
     * Warns when the entry's host, as read by a fresh XmlDatabaseAnalyser, is used by more than
     * one database in the project; it only shows an error and changes nothing.
     */
    public void checkDatabaseInfo( DatabaseInfoInterface dbInfo) {
        if( dataModel != null && dataModel.project != null) {
            ProjectUtils utils = new ProjectUtils( dataModel.project);
            XmlDatabaseAnalyser anal = new XmlDatabaseAnalyser( dbInfo);
            String host = anal.getHost();
            // A count of 1 is the entry itself, so only counts above 1 mean another entry shares
            // the host.
            int count = utils.countHostUsage( host);
            if( count > 1)
                CssResourcePane.showError( this, "DuplicatedDatabaseHost", new String[]{ host});
        }
    }

    /**
     * Opens the configuration window inside this JVM, or brings an already open one forward for
     * the same directory and configuration.
     */
    public void openGuiWindow( DatabaseInfoInterface info) {
        // Obtain init params from DatabaseInfo
        String dir = info.getBaseDir();
        String cfg = info.getConfigName();
        // A missing or empty configuration name falls back to the fixed default name, so an entry
        // without one still gets a stable key.
        if( cfg == null || cfg.length() == 0)
            cfg = "IRC Controller REG IP-1111";
        // Do not reopen the same Database/Configuration combination
        String key = dir + "/" + cfg;
        // Example: base dir "/p/db1" with no configuration name gives key "/p/db1/IRC Controller
        // REG IP-1111"; a second open with the same data finds that key and only shows the window.
        MainConfigApp app = (MainConfigApp)guiWindows.get( key);
        if( app == null) {
            // Create and show new guiWindow
            Debug.message( this, "Opening GUI for: " + key);
            app = MainConfigApp.mainSlave( new String[]{ dir, cfg});
            // A null result from mainSlave leaves nothing registered, so the next call tries to
            // create the window again.
            if( app != null) {
                // The listener is what removes the key when the window closes; without it the map
                // would keep pointing at a closed window.
                app.addWindowListener( new GuiListener( this, key));
                guiWindows.put( key, app);
            }
        } else {
            // Active existing guiWindow
            app.show();
        }
    }

    /**
     * Starts the configuration tool as a separate Java process with the same directory and
     * configuration arguments that openGuiWindow would use; no record of the process is kept, so
     * repeated calls start more processes.
     */
    public void execGuiWindow( DatabaseInfoInterface info) {
        // Obtain init params from DatabaseInfo
        String dir = info.getBaseDir();
        String cfg = info.getConfigName();
        if( cfg == null || cfg.length() == 0)
            cfg = "IRC Controller REG IP-1111";
        String key = dir + "/" + cfg;
        String[] args = prepareGuiExec( new String[]{ dir, cfg});
        try {
        // Run new Java slave
            Debug.message( this, "Executing GUI for: " + key);
            Process process = Runtime.getRuntime().exec( args);
            // The child's standard output and standard error are each handed to a StreamTractor on
            // its own thread, targeting System.out and System.err, with the key passed along for
            // the output stream.
            new Thread( new StreamTractor( process.getInputStream(), System.out, key)).start();
            new Thread( new StreamTractor( process.getErrorStream(), System.err)).start();
        } catch( IOException ioe) {
            // Only a failure to start the process is reported here; errors inside the child appear
            // only on the forwarded streams.
            CssResourcePane.showError( this, "IOException", new String[]{ ioe.getMessage()});
        }
    }

    /**
     * Builds the command line for a separate JVM: java command, debug flag, the user.* and
     * com.belverix.* system properties, -jar with the jar, then the supplied arguments. Java command
     * and jar come from preferences, defaulting to "java" and "irc.jar".
     */
    public String[] prepareGuiExec( String[] args) {
        // Example with empty preferences and args {"/p/db1", "cfg"}: "java", "-Ddebug=" plus
        // Debug.active, one -D entry per matching property, "-jar", "irc.jar", "/p/db1", "cfg".
        Vector params = new Vector();
        // Set default operator running slave JVM
        String javaCmd = "java";
        javaCmd = prefs.get( "javaCmd", javaCmd);
        params.add( javaCmd);
        // Pass actual debug properties to slave JVM
        params.add( "-Ddebug=" + Debug.active);
        // Only properties whose keys start with "user." or "com.belverix." are forwarded, each as
        // -Dkey=value taken from the current JVM.
        for( Enumeration e = System.getProperties().keys(); e.hasMoreElements();) {
            String key = e.nextElement().toString();
            if( key.startsWith("user.")
             || key.startsWith("com.belverix.")) {
                params.add( "-D" + key + "=" + System.getProperty( key));
            }
        }
        // Run slave JVM as -jar
        params.add( "-jar");
        // Set default operator to obtain slave application
        String javaJar = "irc.jar";
        javaJar = prefs.get( "javaJar", javaJar);
        params.add( javaJar);
        // Add supplied slave parameters
        for( int i = 0; i < args.length; ++i)
            params.add( args[ i]);
        // The supplied arguments always come after the jar, so the child receives them as its
        // program arguments rather than as JVM options.
        return (String[]) params.toArray( new String[ params.size()]);
    }

//
// BEGIN private ACTION methods
//
    private void initActions() {
        aDbOptions = new ActionDbOptions( this);
        aDbOpen = new ActionDbOpen( this);
        aTerminal = new ActionTerminalOpen( this);
        aRefresh = new ActionRefresh( this);
        aDbAdd = new ActionDbAdd( this);
        aDbNew = new ActionDbNew( this);
        aDbRemove = new ActionDbRemove( this);
        dataToolbar.add( aDbOptions);
        dataToolbar.add( aDbOpen);
        dataToolbar.addSeparator();
        dataToolbar.add( aRefresh);
        dataToolbar.addSeparator();
        dataToolbar.add( aDbNew);
        dataToolbar.add( aDbAdd);
        dataToolbar.add( aDbRemove);
    }

    /**
     * Opens the modal property dialog for the first selected database and refreshes that row when
     * the dialog closes with response 0.
     */
    public static class ActionDbOptions extends CssResourceAction {
        private final ProjectPanel panel;

        public ActionDbOptions( ProjectPanel panel) {
            this.panel = panel;
        }

        public void actionPerformed( ActionEvent e) {
            int[] sel = panel.dataTable.getSelectedRows();
            if( sel != null && sel.length > 0) {
                // Only the first selected row is used even when several rows are selected.
                int row = panel.tableSorter.modelIndex(sel[0]);
                DatabaseInfoInterface info = panel.dataModel.getDbInfo( row);
                if( info != null) {
                    // The wait cursor covers only the building of the dialog and is reset before
                    // the modal show, which blocks until the user closes it.
                    panel.setWaitCursor();
                    DatabaseInfoDialog dialog = new DatabaseInfoDialog( panel.getAncestorFrame(), true);
                    dialog.setDatabaseInfo( info);
                    panel.setDefaultCursor();
                    dialog.show();
                    // Refreshing re-reads the analyser and restarts the row's monitor, since the
                    // host or port may have changed in the dialog.
                    if(dialog.getResponse() == 0)
                        panel.dataModel.refreshValueAt( row);
                }
            } else {
                CssResourcePane.showMessage( panel, "NoDatabaseSelectedMessage", new Object[0]);
            }
        }
    }

    /**
     * Opens the first selected database in the configuration tool; the "openGui.method" preference
     * picks how.
     */
    public static class ActionDbOpen extends CssResourceAction {
        private final ProjectPanel panel;

        public ActionDbOpen( ProjectPanel panel) {
            this.panel = panel;
        }

        public void actionPerformed( ActionEvent e) {
            int[] sel = panel.dataTable.getSelectedRows();
            if( sel != null && sel.length > 0) {
                int row = panel.tableSorter.modelIndex(sel[0]);
                DatabaseInfoInterface info = panel.dataModel.getDbInfo( row);
                if( info != null) {
                    // The default "exec" starts a separate JVM; any other stored value opens the
                    // window in this JVM.
                    String method = panel.prefs.get("openGui.method", "exec");
                    if( method.equals("exec"))
                        panel.execGuiWindow( info);
                    else
                        panel.openGuiWindow( info);
                }

            } else
                CssResourcePane.showMessage( panel, "NoDatabaseSelectedMessage", new Object[0]);
        }
    }
    
    /**
     * Opens a command dialog connected to the host and port that the selected row's analyser
     * reports.
     */
    public static class ActionTerminalOpen extends CssResourceAction {
        private final ProjectPanel panel;

        public ActionTerminalOpen( ProjectPanel panel) {
            this.panel = panel;
        }

        public void actionPerformed( ActionEvent e) {
            int[] sel = panel.dataTable.getSelectedRows();
            if( sel != null && sel.length > 0) {
                int row = panel.tableSorter.modelIndex(sel[0]);
                // The analyser slot is null until openConnection has run for that row, and nothing
                // happens then.
                DatabaseAnalyserInterface anal = panel.dataModel.getDbAnalyser( row);
                if( anal != null) {
                    String host = anal.getHost();
                    if( host != null) {
                        CmdSenderDialog cmdSender = new CmdSenderDialog();
                        cmdSender.connect( host, anal.getPort());
                        cmdSender.show();
                    } else {
                        // The message shows the view row index sel[0], not the model row used for
                        // the lookup.
                        Debug.message( this, "Cannot determine host for #" + sel[ 0] + " (" + anal + ")");
                    }
                }
            } else
                CssResourcePane.showMessage( panel, "NoDatabaseSelectedMessage", new Object[0]);
        }
    }

    /**
     * Refreshes every model row in turn, re-analysing each database and reopening its monitor.
     */
    public static class ActionRefresh extends CssResourceAction {
        private final ProjectPanel panel;

        public ActionRefresh( ProjectPanel panel) {
            this.panel = panel;
        }

        public void actionPerformed( ActionEvent e) {
            if( panel.dataModel != null) {
                for( int row = 0; row < panel.dataModel.getRowCount(); ++row)
                    panel.dataModel.refreshValueAt( row);
            }
        }
    }

    /**
     * Shows the dialog for adding an entry to the project and then performs one of three
     * responses: create from a template, clone a template's configuration, or link to an existing
     * database. Other responses do nothing.
     */
    public static class ActionDbAdd extends CssResourceAction {
        private final ProjectPanel panel;

        public ActionDbAdd( ProjectPanel panel) {
            this.panel = panel;
        }

        public void actionPerformed( ActionEvent e) {
            if( panel.dataModel != null && panel.dataModel.project != null) {
                // Both dialogs are modal, so each show() blocks and getResponse is read only after
                // the user has closed the dialog.
                DatabaseInfoDialog infoDialog = new DatabaseInfoDialog( panel.getAncestorFrame(), true);
                DatabaseNewDialog newDialog = new DatabaseNewDialog( panel.getAncestorFrame(), true);
                newDialog.setProjectMan( panel.dataModel.project.getParent());
                newDialog.show();

                // The template is read once, before the switch; cases 1 and 2 skip work when it is
                // null.
                DatabaseInfoInterface template = newDialog.getSelelectedTemplate();
                switch(newDialog.getResponse()) {
                    case 1:
                        // Create new Database / Configuration based on selected template
                        Debug.message( this, "create from " + template);
                        if( template != null) {
                            try {
                                // Get instance of selected template
                                DatabaseInterface db = template.openDatabase();
                                // Ask attributes for new entry
                                AbstractDatabaseInfo create = new AbstractDatabaseInfo(".", null, template.getParent());
                                create.copyFrom( template);
                                infoDialog.setDatabaseInfo( create);
                                // The path field is prefilled from findDirectoryName so the user
                                // edits a suggested directory rather than an empty one.
                                infoDialog.setDatabasePath( create.findDirectoryName());
                                infoDialog.show();
                                if( infoDialog.getResponse() == 0) {
                                    // Make new Database / Configuration
                                    StorageInterface store = db.getStorage();
                                    // Copying a whole database is only done for file storage; any
                                    // other storage type is reported as an error and no entry is
                                    // added.
                                    if( store instanceof FileStorage) {
                                        // Determine absolute fileName from toDirName
                                        File newDir = new File( create.getDirectoryName());
                                        // A relative directory name is resolved against the
                                        // project's base directory, so "db2" in a project based at
                                        // "/p" becomes "/p/db2".
                                        if( !newDir.isAbsolute())
                                            newDir = new File( panel.dataModel.project.getBaseDir(), create.getDirectoryName());
                                        // First copy template Database into new location
                                        // with default name of configuration document
                                        ((FileStorage)store).copyDatabase( newDir.getAbsolutePath(), create.getConfigName());
                                        // Add entry to the current project
                                        DatabaseInfoInterface newInfo = panel.dataModel.project.addDatabaseInfo();
                                        create.copyTo( newInfo);
                                        panel.dataModel.addRow( newInfo);
                                        // The duplicate-host check runs after the entry is added,
                                        // so it counts the new entry and warns without undoing the
                                        // addition.
                                        panel.checkDatabaseInfo( newInfo);
                                    } else {
                                        CssResourcePane.showError( panel, "IOException", new String[]{ "Uncompatible type of storage: " + store.getClass()});
                                    }
                                }
                            } catch( IOException ioe) {
                                CssResourcePane.showError( panel, "IOException", new String[]{ ioe.getMessage()});
                            }
                        }
                        break;
                    case 2:
                        // Create Clone of selected Database / Configuration
                        Debug.message( this, "clone " + template);
                        if( template != null) {
                            try {
                                // Get instance of selected template
                                DatabaseInterface db = template.openDatabase();
                                // Ask attributes for new entry
                                AbstractDatabaseInfo clone = new AbstractDatabaseInfo(".", null, panel.dataModel.project);
                                clone.copyFrom( template);
                                infoDialog.setDatabaseInfo( clone);
                                infoDialog.setDatabaseConfig( clone.findConfigName());
                                infoDialog.show();
                                if( infoDialog.getResponse() == 0) {
                                    // Make new Database / Configuration
                                    StorageInterface store = db.getStorage();
                                    if( store instanceof FileStorage) {
                                        FileStorage fileStore = (FileStorage)store;
                                        // Store temp document with specified name of configuration document
                                        Document temp = fileStore.loadDocument( template.getConfigName());
                                        fileStore.saveDocument( clone.getConfigName(), temp);
                                        // Add entry to the current project
                                        DatabaseInfoInterface newInfo = panel.dataModel.project.addDatabaseInfo();
                                        clone.copyTo( newInfo);
                                        panel.dataModel.addRow( newInfo);
                                        panel.checkDatabaseInfo( newInfo);
                                    } else {
                                        CssResourcePane.showError( panel, "IOException", new String[]{ "Uncompatible type of storage: " + store.getClass()});
                                    }
                                }
                            } catch( IOException ioe) {
                                CssResourcePane.showError( panel, "IOException", new String[]{ ioe.getMessage()});
                            }
                        }
                        break;
                    case 3:
                        // Create link to existing Database / Configuration
                        Debug.message( this, "link to " + template);
                        // Ask attributes for new entry
                        AbstractDatabaseInfo link = new AbstractDatabaseInfo(".", null, panel.dataModel.project);
                        link.copyFrom( template);
                        infoDialog.setDatabaseInfo( link);
                        infoDialog.show();
                        if( infoDialog.getResponse() == 0) {
                            // Add entry to the current project
                            DatabaseInfoInterface newInfo = panel.dataModel.project.addDatabaseInfo();
                            link.copyTo( newInfo);
                            panel.dataModel.addRow( newInfo);
                            panel.checkDatabaseInfo( newInfo);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Creates a new database from the default template found in the default FileStorage base
     * directory, copies it to a directory chosen by the user and adds it to the project.
     */
    public static class ActionDbNew extends CssResourceAction {
        private final ProjectPanel panel;

        public ActionDbNew( ProjectPanel panel) {
            this.panel = panel;
        }

        public void actionPerformed( ActionEvent e) {
            if( panel.dataModel != null && panel.dataModel.project != null) {
                DatabaseInfoDialog infoDialog = new DatabaseInfoDialog( panel.getAncestorFrame(), true);
                DatabaseInfoInterface template;
                FileStorage defStorage = new FileStorage();
                try {
                    // The template points at the canonical path of the default storage directory
                    // with the fixed default configuration name; getCanonicalPath may throw the
                    // IOException handled below.
                    template = new AbstractDatabaseInfo( defStorage.getBaseDir().getCanonicalPath(), 
                        "IRC Controller REG IP-1111");
                    // Create new Database / Configuration based on default template
                    Debug.message( this, "create from " + template);
                    // Get instance of default template
                    DatabaseInterface db = template.openDatabase();
                    // Ask attributes for new entry
                    AbstractDatabaseInfo create = new AbstractDatabaseInfo(".", null, panel.dataModel.project);
                    create.copyFrom( template);
                    infoDialog.setDatabaseInfo( create);
                    // The directory name is set from the "newDatabase-name" resource after the
                    // dialog has received the entry, and the path field is then filled from
                    // findDirectoryName.
                    create.setDirectoryName( panel.rsc.getString( "newDatabase-name"));
                    infoDialog.setDatabasePath( create.findDirectoryName());
                    // Redirection is hidden in the dialog for this action; the add action does not
                    // hide it.
                    infoDialog.setRedirectionVisible( false );
                    infoDialog.show();
                    if( infoDialog.getResponse() == 0) {
                        // Make new Database / Configuration
                        StorageInterface store = db.getStorage();
                        if( store instanceof FileStorage) {
                            // Determine absolute fileName from toDirName
                            File newDir = new File( create.getDirectoryName());
                            // As in the add action, a relative directory is resolved against the
                            // project's base directory before the template database is copied
                            // there.
                            if( !newDir.isAbsolute())
                                newDir = new File( panel.dataModel.project.getBaseDir(), create.getDirectoryName());
                            // First copy template Database into new location
                            // with default name of configuration document
                            ((FileStorage)store).copyDatabase( newDir.getAbsolutePath(), create.getConfigName());
                            // Add entry to the current project
                            DatabaseInfoInterface newInfo = panel.dataModel.project.addDatabaseInfo();
                            create.copyTo( newInfo);
                            panel.dataModel.addRow( newInfo);
                            panel.checkDatabaseInfo( newInfo);
                        } else {
                            CssResourcePane.showError( panel, "IOException", new String[]{ "Uncompatible type of storage: " + store.getClass()});
                        }
                    }
                } catch( IOException ioe) {
                    CssResourcePane.showError( panel, "IOException", new String[]{ ioe.getMessage()});
                }
            }
        }
    }

    /**
     * Removes the first selected database after the user picks how much to delete: the whole
     * directory, only the configuration document, or only the project entry.
     */
    public static class ActionDbRemove extends CssResourceAction {
        private final ProjectPanel panel;

        public ActionDbRemove( ProjectPanel panel) {
            this.panel = panel;
        }

        public void actionPerformed( ActionEvent e) {
            if( panel.dataModel != null && panel.dataModel.project != null) {
                int[] sel = panel.dataTable.getSelectedRows();
                if( sel != null && sel.length > 0) {
                    int row = panel.tableSorter.modelIndex(sel[0]);
                    DatabaseInfoInterface info = panel.dataModel.getDbInfo( row);
                    DatabaseRemoveDialog dialog = new DatabaseRemoveDialog( panel.getAncestorFrame(), true);
                    dialog.setProjectMan( panel.dataModel.project.getParent());
                    dialog.setDatabaseInfo( info);
                    dialog.show();
                    int response = dialog.getResponse();
                    // Responses 1 and 2 go through canDelete first, which blocks any deletion
                    // inside the default template directory; response 3 touches no files and needs
                    // no guard.
                    switch( response) {
                        case 1 :
                            // Delete whole database directory
                            if( canDelete( info)) {
                                Debug.message( this, "deleting base dir of " + info);
                                try {
                                    FileStorage storage = new FileStorage( info.getBaseDir());
                                    // If deleteAll throws, the error is shown, but the entry is
                                    // still removed from the project and the table afterwards.
                                    storage.deleteAll();
                                } catch( IOException ioe) {
                                    CssResourcePane.showError( panel, "IOException", new String[]{ ioe.getMessage()});
                                }
                                panel.dataModel.project.removeDatabaseInfo( info);
                                panel.dataModel.removeRow( row);
                            }
                            break;
                        case 2 :
                            // Delete configuration document only
                            if( canDelete( info)) {
                                Debug.message( this, "deleting config of " + info);
                                try {
                                    FileStorage storage = new FileStorage( info.getBaseDir());
                                    String config = info.getConfigName();
                                    // The same empty-name fallback as the open methods is used, so
                                    // the document deleted is the one those methods would have
                                    // opened.
                                    if( config == null || config.length() == 0)
                                        config = "IRC Controller REG IP-1111";
                                    storage.deleteDocument( config);
                                } catch( IOException ioe) {
                                    CssResourcePane.showError( panel, "IOException", new String[]{ ioe.getMessage()});
                                }
                                // As in case 1, the entry is removed from the project and table
                                // even when deleting the document reported an IOException.
                                panel.dataModel.project.removeDatabaseInfo( info);
                                panel.dataModel.removeRow( row);
                            }
                            break;
                        case 3 :
                            // Remove project entry only
                            Debug.message( this, "deleting link to " + info);
                            panel.dataModel.project.removeDatabaseInfo( info);
                            // The project entry and the table row are removed in the same step,
                            // keeping the project's list and the model's vectors in line.
                            panel.dataModel.removeRow( row);
                            break;
                    }
                }
            }
        }
        
        /**
         * Returns true only when the entry's base directory differs from the default storage
         * directory; any IOException while resolving paths logs the error and returns false.
         */
        public boolean canDelete( DatabaseInfoInterface info) {
            boolean retVal = false;
            try { 
                File tpl = new FileStorage().getBaseDir().getCanonicalFile();
                // Both paths are made canonical before comparing, so different spellings of the
                // same directory, such as ones with ".." parts, still count as the protected
                // template.
                File dir = new File( info.getBaseDir()).getCanonicalFile();
                if( tpl.equals( dir)) {
                    CssResourcePane.showError( panel, "DatabaseProtectedMessage", new String[]{ "" + info});
                } else {
                    retVal = true;
                }
            } catch( IOException ioe) {
                Debug.error( ioe);
            }
            return retVal;
        }
    }

    /**
     * Attaches the popup menu, built from the panel's shared action instances, to the table, and
     * turns a double-click on a row into the open action.
     */
    static class DpPopupListener extends PopupAdapter {
        private final ProjectPanel panel;

        public DpPopupListener( ProjectPanel panel, JTable table) {
            super( table);
            this.panel = panel;

            // The actions must already exist when this constructor runs, which is why the panel's
            // constructor calls initActions before complete.
            popup.add( makeItem( panel.aDbOptions));
            popup.add( makeItem( panel.aDbOpen));
            popup.add( makeItem( panel.aTerminal));
            popup.addSeparator();
            popup.add( makeItem( panel.aRefresh));
            popup.addSeparator();
            popup.add( makeItem( panel.aDbNew));
            popup.add( makeItem( panel.aDbAdd));
            popup.add( makeItem( panel.aDbRemove));
        }
        
        public void mouseClicked( MouseEvent e) {
            if( e.getClickCount() == 2 ) {
                // A double-click below the last row gives -1 and is ignored rather than acting on
                // an old selection.
                int row = panel.dataTable.rowAtPoint( e.getPoint());
                if( row >= 0) {
                    // The clicked row becomes the only selection because the open action reads the
                    // first selected row.
                    panel.dataTable.getSelectionModel().setSelectionInterval( row, row);
                    // The event argument is null, so the action must not rely on its ActionEvent.
                    panel.aDbOpen.actionPerformed( null);
                }
            } else {
                // Single clicks are passed to PopupAdapter unchanged.
                super.mouseClicked( e);
            }
        }
    }

//
// BEGIN Table Model
//
    static class DataModel extends DefaultTableModel {
        String[] titles;
        ProjectInterface project;
        Vector dbInfos;
        Vector dbAnalysers;
        Vector onlineMonitors;
        /**
         * Must match the case in getValueAt that shows the monitor text; fillData uses it to
         * attach the online renderer.
         */
        public int ONLINE_COL = 4;
        private final ProjectPanel panel;
        
        public DataModel( ProjectPanel panel, ProjectInterface project) {
            super();
            this.panel = panel;
            // The column count and headers come from the comma-separated "dataTable-titles"
            // resource, so the columns depend on that resource having six titles to match
            // getValueAt.
            titles = StringUtils.split( panel.rsc.getString( "dataTable-titles"), ",");
            this.project = project;
            // The entries are copied into a new Vector, so later row edits must also be applied to
            // the project itself, as the actions do with addDatabaseInfo and removeDatabaseInfo.
            if( project != null)
                dbInfos = new Vector( project.getDatabaseInfoList());
            else 
                dbInfos = new Vector();
            int size = dbInfos.size();
            dbAnalysers = new Vector();
            // The analyser and monitor vectors are sized to the entry count and filled with nulls;
            // openConnections fills them later.
            dbAnalysers.setSize( size);
            onlineMonitors = new Vector();
            onlineMonitors.setSize( size);
        }

        public int getRowCount() {
            if( dbInfos == null)
                return 0;
            return dbInfos.size();
        }

        public boolean isCellEditable( int row, int col) {
            return false;
        }
        
        /**
         * Only column 0 has a tooltip, the entry's base directory, wrapped at 60 characters; the
         * other columns pass null to WrapText.
         */
        public String getToolTipText( int row, int col) {
            String result = null;
            DatabaseInfoInterface info = (DatabaseInfoInterface)dbInfos.get( row);
            switch( col) {
                case 0 :
                    result = info.getBaseDir();
                    break;
            }
            return WrapText.prepareLongTooltip( result, 60);
        }

        public Object getValueAt( int row, int col) {
            Object result = null;
            if( dbInfos != null) {
                DatabaseInfoInterface info = (DatabaseInfoInterface)dbInfos.get( row);
                // Refer analyser for actualized data if available
                DatabaseAnalyserInterface analyser = null;
                // Rows without an analyser yet show raw entry data, and once openConnection has
                // run they show the analysed values instead.
                if( dbAnalysers != null && row < dbAnalysers.size())
                    analyser = (DatabaseAnalyserInterface)dbAnalysers.get( row);
                OnlineMonitor monitor = null;
                if( onlineMonitors != null && row < onlineMonitors.size())
                    monitor = (OnlineMonitor)onlineMonitors.get( row);

                if( analyser != null) {
                    switch( col) {
                        case 0 :
                            result = analyser.getName();
                            break;
                        case 1 :
                            result = analyser.getDescription();
                            break;
                        case 2 :
                            // The device count is turned into a String because getColumnClass
                            // reports String for every column.
                            result = "" + analyser.getDeviceCount();
                            break;
                        case 3 :
                            result = analyser.getHost();
                            // Example: host "hostA" with port 5000 shows "hostA:5000"; a null host
                            // stays null and the port is not shown.
                            if( result != null)
                                result = result + ":" + analyser.getPort();
                            break;
                        case 4 :
                            result = panel.monitorToString( monitor);
                            break;
                        case 5 :
                            result = panel.composeStatus( analyser);
                            break;
                    }
                } else if( info != null) {
                    switch( col) {
                        case 0 :
                            result = info.getDirectoryName();
                            break;
                        case 1 :
                            result = info.getConfigName();
                            break;
                        default :
                            // Before analysis only the directory and configuration name are known,
                            // so every other column shows "?".
                            result = "?";
                    }
                }
            }
            return result;
        }
        
        public void setValueAt( Object aValue, int row, int col) {
        }
        
        /**
         * Synchronized so concurrent refreshes of the model do not interleave the halting and
         * replacing of a row's monitor.
         */
        public synchronized void refreshValueAt( int row) {
            if( dbAnalysers != null && row < dbAnalysers.size()) {
                DatabaseAnalyserInterface analyser = (DatabaseAnalyserInterface)dbAnalysers.get( row);
                OnlineMonitor monitor = (OnlineMonitor)onlineMonitors.get( row);
                if( analyser != null) {
                    try {
                        analyser.getHost();
                        analyser.getPort();
                        analyser.refresh();
                        // We have to reopen monitor for eventually changed host and/or port
                        if( monitor != null) {
                            // The old monitor is halted before openMonitor stores a new one at the
                            // same index; otherwise the old thread would keep running
                            // unreferenced.
                            monitor.halt();
                        }
                        openMonitor( row);
                    } catch( IOException ioe) {
                        Debug.error( ioe);
                    }
                }
            }
            // The update is fired even when the row has no analyser, so the table still repaints
            // it.
            fireTableRowsUpdated( row, row);
        }

        /**
         * Returns null instead of throwing for an index outside the entry list, which the actions
         * check before use.
         */
        public DatabaseInfoInterface getDbInfo( int row) {
            if( dbInfos != null && 0 <= row && row < dbInfos.size())
                return (DatabaseInfoInterface)dbInfos.get( row);
            return null;
        }
        
        public DatabaseAnalyserInterface getDbAnalyser( int row) {
            if( dbAnalysers != null && 0 <= row && row < dbAnalysers.size())
                return (DatabaseAnalyserInterface)dbAnalysers.get( row);
            return null;
        }

        /**
         * Opens connections for all rows in model order; each call fires its own row update.
         */
        public void openConnections() {
            for( int i = 0; i < dbInfos.size(); ++i)
                openConnection( i);
        }

        /** Create XMLDatabaseAnalyser for Row and open its monitor
         */
        public void openConnection( int row) {
            // A fresh analyser replaces whatever was stored at this row, and the row is repainted
            // before the monitor is started.
            DatabaseInfoInterface info = (DatabaseInfoInterface)dbInfos.get( row);
            XmlDatabaseAnalyser anal = new XmlDatabaseAnalyser( info);
            dbAnalysers.set( row, anal);
            fireTableRowsUpdated( row, row);
            openMonitor( row);
        }

        /**
         * Starts watching the host reported by the row's analyser; a null host clears the monitor
         * slot so the row shows no connection.
         */
        public void openMonitor(int row) {
            // Start monitor to watch online state of the host
            DatabaseAnalyserInterface anal = (DatabaseAnalyserInterface)dbAnalysers.get( row);
            if( anal != null) {
                String host = anal.getHost();
                if( host != null) {
                    OnlineMonitor monitor = new OnlineMonitor( host, anal.getPort());
                    // OnlineListener is an inner class of the panel, so it is created through the
                    // panel instance and later finds its row by the analyser it holds.
                    OnlineListener listener = panel.new OnlineListener( anal);
                    monitor.addPropertyChangeListener( listener);
                    // The monitor is stored even when it is not started, so getValueAt and the
                    // renderer can show its state.
                    onlineMonitors.set( row, monitor);
                    // A forced-offline analyser gets a monitor that is never started on its own
                    // thread.
                    if( !anal.isOfflineForced())
                        new Thread( monitor).start();
                } else
                    onlineMonitors.set( row, null);
            }
        }

        /**
         * Halts every monitor but keeps all three vectors, so the model still shows its rows after
         * closing.
         */
        public void closeConnections() {
            if( onlineMonitors == null)
                return;
            for( int i = 0; i < onlineMonitors.size(); ++i)
                closeConnection( i);
        }

        public void closeConnection( int row) {
            if( onlineMonitors == null)
                return;
            if( row < onlineMonitors.size()) {
                OnlineMonitor mon = (OnlineMonitor)onlineMonitors.get( row);
                if( mon != null)
                    mon.halt();
            }
        }

        /**
         * Appends an entry unless it is already present, resizes the analyser and monitor vectors
         * to match and then opens the connection for that row.
         */
        public void addRow( DatabaseInfoInterface info) {
            int row = dbInfos.indexOf( info);
            // An entry that is already present keeps its index and is not appended twice; new
            // entries go at the end, so with three rows the new one is row 3.
            if( row < 0) {
                row = dbInfos.size();
                dbInfos.add( info);
            }
            dbAnalysers.setSize( dbInfos.size());
            onlineMonitors.setSize( dbInfos.size());
            fireTableRowsInserted( row, row);
            openConnection( row);
            fireTableRowsUpdated( row, row);
        }

        /**
         * Halts the row's monitor before the row is removed from all three vectors, so later rows
         * shift up together and keep their pairing.
         */
        public void removeRow( int row) {
            closeConnection( row);
            dbInfos.remove( row);
            dbAnalysers.remove( row);
            onlineMonitors.remove( row);
            fireTableRowsDeleted( row, row);
        }

        public String getColumnName( int col) {
            return titles[ col];
        }
        
        public Class getColumnClass(int columnIndex) {
            return String.class;
        }
        
        public int getColumnCount() {
            return titles.length;
        }
    }

    /**
     * Draws the online column normally but colors the text of rows whose monitor reports offline.
     */
    public static class OnlineRenderer extends DefaultTableCellRenderer {
        Color offlineColor;
        private final ProjectPanel panel;
        
        public OnlineRenderer( ProjectPanel panel) {
            this.panel = panel;
            // The "dirty-color" resource supplies the warning color, with red as the fallback when
            // the resource has none.
            offlineColor = panel.rsc.getColor( "dirty-color");
            if( offlineColor == null)
                offlineColor = Color.red;
        }
        
        public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, 
                                        boolean hasFocus, int row, int column) {
            Component retValue = super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column);
            // The foreground is reset on every call because the renderer component is reused
            // across cells and would keep the offline color from an earlier row.
            if( isSelected)
                retValue.setForeground( table.getSelectionForeground());
            else
                retValue.setForeground( table.getForeground());

            if( panel.dataModel != null && panel.dataModel.onlineMonitors != null) {
                // The renderer receives a view row, which must be converted through the sorter
                // before indexing the model's monitor vector.
                row = panel.tableSorter.modelIndex(row);
                if( 0 <= row && row < panel.dataModel.onlineMonitors.size()) {
                    OnlineMonitor monitor = (OnlineMonitor)panel.dataModel.onlineMonitors.get( row);
                    // Rows without a monitor keep the normal color; only an existing monitor that
                    // is not online triggers the color change.
                    if( monitor != null && !monitor.isOnline())
                        retValue.setForeground( JColorButton.xor( retValue.getForeground(), offlineColor));
                }
            }
            return retValue;
        }
    }
    
    /**
     * Receives the monitor's property changes for one analyser, logs them and repaints that
     * analyser's row.
     */
    public class OnlineListener implements PropertyChangeListener {
        DatabaseAnalyserInterface analyser;
        
        public OnlineListener( DatabaseAnalyserInterface analyser) {
            this.analyser = analyser;
        }
        
        public void propertyChange( PropertyChangeEvent evt) {
            String name = evt.getPropertyName();
            Object value = evt.getNewValue();
            Debug.message( "" + new Date() + " " + analyser.getHost() + " " + name + " = " + value);
            if( dataModel != null) {
                // The row is looked up each time by the analyser's position, so it stays correct
                // after earlier rows are removed; a refreshed row holds a new analyser, so the old
                // one's events find no row and cause no repaint.
                int row = dataModel.dbAnalysers.indexOf( analyser);
                if( row >= 0)
                    dataModel.fireTableRowsUpdated( row, row);
            }
        }
    }

    /** Wrapper for window listening for closing of guiWindows created by this class
     */
    public static class GuiListener extends WindowAdapter {
        /**
         * The key is the same "baseDir/configName" string under which openGuiWindow stored the
         * window.
         */
        String key;
        private final ProjectPanel panel;

        public GuiListener( ProjectPanel panel, String key) {
            this.panel = panel;
            this.key = key;
        }

        public void windowClosed( WindowEvent e) {
            super.windowClosed( e);
            // Removing the key lets the next open for this database create a new window instead of
            // showing the closed one.
            panel.guiWindows.remove( key);
            Debug.message( this, "Closed GUI for: " + key);
        }
    }
}
