/*
 * Main Swing frame of the IrC configuration tool. It builds the menus, tool bar, status line and a
 * MainConfigPanel, opens a project database named on the command line or picked in a file chooser,
 * asks for a login, and links an OnlineMonitor to the connection status line. Every menu and
 * tool-bar entry is a nested CssResourceAction subclass that keeps a reference to the frame and
 * reads its package-visible fields (database, basePath, configPanel, rsc, chooser) when it fires.
 * Closing goes through canClose, which may save or discard changes, and then exitForm, which
 * removes the shutdown hook and either ends the JVM or only disposes the frame.
 */
package com.belverix.ircgui;

import com.belverix.event.EditListener;
import com.belverix.gui.CssResourceAction;
import com.belverix.gui.CssResourceMan;
import com.belverix.gui.CssResourcePane;
import com.belverix.gui.ErrorTracker;
import com.belverix.gui.ExtensionFileFilter;
import com.belverix.gui.Help;
import com.belverix.gui.JBackground;
import com.belverix.gui.SplashScreen;
import com.belverix.irc.DatabaseInterface;
import com.belverix.irc.DatabaseUtils;
import com.belverix.irc.FileStorage;
import com.belverix.irc.FirmwarePackage;
import com.belverix.irc.IrcConfigInterface;
import com.belverix.irc.OnlineMonitor;
import com.belverix.irc.PrepareConfig;
import com.belverix.irc.StorageInterface;
import com.belverix.irc.UserIdentityInterface;
import com.belverix.irc.UserLevel;
import com.belverix.irc.XmlDatabase;
import com.belverix.irc.xif.XifGenerator;
import com.belverix.test.SystemInfo;
import com.belverix.util.Debug;
import com.belverix.util.SaveOutput;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.jar.JarFile;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

/**
 * IrC Configuration Main Application<br/>
 * wrapper for the {@link MainConfigPanel}
 */
public class MainConfigApp extends JFrame {

    /**
     * Resource manager
     */
    CssResourceMan		rsc;

    /**
     * Resource and options manager
     */
    CssResourceMan		options;

    /**
     * true if started as virtual main (stand-alone)
     */
    boolean				standalone = true;

    /**
     * Builds the frame in three passes whose order matters. initActions fills menus and the tool
     * bar that initComponents created. complete replaces the placeholder texts, creates the config
     * panel and registers the shutdown hook. Passing false marks a frame hosted inside another
     * application, so exitForm disposes it instead of calling System.exit.
     */
    public MainConfigApp(boolean stand) {
        standalone = stand;
        // rsc is keyed by this class's name and supplies titles, menu texts, mnemonics and the
        // window size. options is built with the default constructor and supplies the options.*
        // keys read in canClose and complete.
        rsc = new CssResourceMan(getClass().getName());
        options = new CssResourceMan();
        initComponents();
        initActions();
        complete();
    }

    /**
     * Stand-alone constructor used by main; closing a frame built this way ends the JVM.
     */
    public MainConfigApp() {
        this(true);
        // standalone = true (default)
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        // Widgets are created first and given placeholder English texts. complete later overwrites
        // each menu text with a localized string from rsc.
        statusPanel = new JPanel();
        lbConnectionStatus = new JLabel();
        lbUserStatus = new JLabel();
        toolBar = new JPanel();
        logoPanel = new JPanel();
        // complete casts logoPanel to JBackground to set its background image, so this second
        // assignment is the one the rest of the class depends on.
        logoPanel = new JBackground();
        lbLogo = new JLabel();
        menuBar = new JMenuBar();
        fileMenu = new JMenu();
        userMenu = new JMenu();
        toolsMenu = new JMenu();
        optionsMenu = new JMenu();
        helpMenu = new JMenu();
        lafMenu = new JMenu();
        memoryMenuItem = new JMenuItem();
        systemMenuItem = new JMenuItem();
        sepHelp = new JSeparator();
        contentsMenuItem = new JMenuItem();
        aboutMenuItem = new JMenuItem();

        // Closing the window does nothing by default. The listener below routes the close to
        // exitForm, so canClose can ask about unsaved data and veto the close.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                exitForm(evt);
            }
        });

        // The connection label is anchored left and the user label right. Both have weightx 1, so
        // they split any extra width evenly.
        statusPanel.setLayout(new GridBagLayout());

        statusPanel.setBorder(new EtchedBorder());
        lbConnectionStatus.setText("Conn:");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        statusPanel.add(lbConnectionStatus, gridBagConstraints);

        lbUserStatus.setText("User:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        statusPanel.add(lbUserStatus, gridBagConstraints);

        // The status line goes SOUTH, the tool bar WEST and the logo strip NORTH. complete adds
        // configPanel without a constraint, which places it in the content pane's CENTER.
        getContentPane().add(statusPanel, BorderLayout.SOUTH);

        toolBar.setLayout(new GridBagLayout());

        // The 1-pixel empty border keeps buttons off the frame edge. The buttons and the vertical
        // filler are added later by initActions.
        toolBar.setBorder(new EmptyBorder(new java.awt.Insets(1, 1, 1, 1)));
        getContentPane().add(toolBar, BorderLayout.WEST);

        logoPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 2, 2));

        logoPanel.add(lbLogo);

        getContentPane().add(logoPanel, BorderLayout.NORTH);

        fileMenu.setText("File");
        menuBar.add(fileMenu);

        userMenu.setText("Edit");
        menuBar.add(userMenu);

        toolsMenu.setText("Tools");
        menuBar.add(toolsMenu);

        optionsMenu.setText("Options");
        menuBar.add(optionsMenu);

        // helpMenu is added to the bar last, after the other four menus. initActions then inserts
        // horizontal glue at its index, which pushes it to the right end of the bar.
        helpMenu.setText("Help");

        lafMenu.setText("LaF");
        helpMenu.add(lafMenu);

        // "Item" is only a placeholder; complete replaces it with the memoryMenuItem-text
        // resource.
        memoryMenuItem.setText("Item");
        memoryMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                memoryMenuItemActionPerformed(evt);
            }
        });

        helpMenu.add(memoryMenuItem);

        systemMenuItem.setText("System");
        systemMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                systemMenuItemActionPerformed(evt);
            }
        });

        helpMenu.add(systemMenuItem);

        helpMenu.add(sepHelp);

        contentsMenuItem.setText("Contents");
        contentsMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                contentsMenuItemActionPerformed(evt);
            }
        });

        helpMenu.add(contentsMenuItem);

        aboutMenuItem.setText("About");
        aboutMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                aboutMenuItemActionPerformed(evt);
            }
        });

        helpMenu.add(aboutMenuItem);

        menuBar.add(helpMenu);

        setJMenuBar(menuBar);

        // pack sizes the frame to the placeholder content. The real bounds are set later by
        // centerBounds, once a project has been opened.
        pack();
    }

    /**
     * Shows the text of a SystemInfo object in a non-modal output dialog. The dialog title reuses
     * the localized text of the System menu item.
     */
    private void systemMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_systemMenuItemActionPerformed
        SystemInfo                          info = new SystemInfo();
        OutputMonitorDialog                 dialog = new OutputMonitorDialog(this, false);

        dialog.setTitle(rsc.getString("systemMenuItem-text"));
        dialog.appendText(info.toString());
        dialog.show();
    }//GEN-LAST:event_systemMenuItemActionPerformed

    /**
     * The Help window is created on first use and then reused, so later requests show the same
     * instance.
     */
    private void contentsMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_contentsMenuItemActionPerformed
        if (help == null)
            help = new Help();
        help.show();
    }//GEN-LAST:event_contentsMenuItemActionPerformed

    /**
     * Requests a garbage collection first, so the free figure holds less collectable garbage.
     * Total, used and free bytes then fill {0}, {1} and {2} of the MemoryUsageBox message.
     * Example: total 67108864 and free 41943040 give params {67108864, 25165824, 41943040}.
     */
    private void memoryMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_memoryMenuItemActionPerformed
        Runtime     run = Runtime.getRuntime();
        
        run.gc();
        long        total = run.totalMemory();
        long        free = run.freeMemory();
        Long[]      params = { new Long(total), new Long(total - free), new Long(free) };
        
        CssResourcePane.showMessage(this, "MemoryUsageBox", params);
    }//GEN-LAST:event_memoryMenuItemActionPerformed

    /**
     * about is created at the start of complete, so it exists as soon as the constructor returns.
     */
    private void aboutMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_aboutMenuItemActionPerformed
        about.show();
    }//GEN-LAST:event_aboutMenuItemActionPerformed

    /**
     * Always called due to irreversibel action
     * @param evt 
     */
    final void exitForm(WindowEvent evt) {
        // Reached from the window close, from ActionExit and from ActionLogout, the last two with
        // a null event. When canClose returns false, nothing changes and the frame stays open.
        if (canClose()) {
            // remove shutdown hook again - important for stand-alone!
            Runtime.getRuntime().removeShutdownHook(shutdown);
            // Stand-alone: stop the output capture that main may have started, then end the JVM.
            // Hosted: dispose only this frame and halt the monitor thread, since the JVM keeps
            // running.
            if (standalone) {
                System.out.println("Bye.");    // debugging
                SaveOutput.stop();
                System.exit(0);
            } else {
                dispose();
                if (database != null)
                    // halt any running OnlineMonitor thread
                    database.getOnlineMonitor().halt();
            }
        }
    }

    /**
     * Must be called on any action that intends to quit window(s).<br/>
     * Shows dialogs if necessary.<br/>
     * WARNING: must not be called always on exitForm(), because it is also a
     * valid action when switching users!
     * @return true if can close
     */
    protected boolean canClose() {
        // Returns true when nothing is modified, when the warning option is off, when the user
        // saves successfully, or when the user answers No. Cancel or dismissing the dialog returns
        // false. A failed save also returns false.
        boolean         close = true;
        boolean         documentEdited = database != null && database.isModified();

        if (documentEdited) {
            String      onOpt = "yes true on 1";
            String      opt = options.getString("options.unsaved-warn");

            // The option value is searched for inside the string "yes true on 1". For "on",
            // indexOf gives 9 and the prompt appears. For "false" it gives -1, no prompt is shown,
            // close stays true, and unsaved changes are dropped with only the console warning
            // below.
            if (onOpt.indexOf(opt) >= 0) {
                // basePath fills placeholder {0} of the SaveConfirm message.
                Object[]    par = { basePath };
                int         response = CssResourcePane.showYesNoCancel(this, "SaveConfirm", par);

                switch (response) {
                    case 0:
                        // Saving runs through the shared action so its error dialog is shown; a
                        // failed save leaves the database modified and the window open.
                        aSaveDB.actionPerformed(null);
                        // database is non-null here because documentEdited was true, which
                        // requires it.
                        close = !database.isModified();
                        break;
                    case 1:
                        close = true;
                        break;
                    default:
                        close = false;
                        break;
                }
            }
        }
        // Re-read after a possible save: close is true with the modified flag still set only
        // after discarding.
        documentEdited = database != null && database.isModified();
        // Reached with close true and the document still edited only after a discard: either No
        // was chosen or the warning option is off.
        if (close && documentEdited) {
            // user overrules unsaved data - inform
            System.out.println("Warning: unsaved changes discarded!");
        }
        return close;
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // The splash screen covers the slow construction below. selectProject closes it before its
        // own dialogs appear.
        splash = new SplashScreen();
        splash.setResourceImage("/resources/logo_irc_splash.gif");
        splash.show();

        // With debugging active, console output is captured to the file irc.debug. If the file
        // cannot be opened, only a message is printed and startup continues. exitForm and Shutdown
        // later stop the capture.
        if (Debug.active) {
            try {
                SaveOutput.start("irc.debug");
            } catch (IOException ioe) {
                System.err.println("Cannot open debug log file.");
            }
        }
        // After construction, args[0] is taken as the project path and args[1] as an optional
        // configuration name. With no arguments the chooser is shown.
        MainConfigApp       app = new MainConfigApp();

        System.out.println(new StringBuffer()
                .append(About.getName())
                .append(" version ")
                .append(About.getVersion())
                .append(" build ")
                .append(About.getBuildNumber(app.getClass()))
                .toString());

        // select project database
        if (args.length > 1)
            app.selectProject(new File(args[0]), args[1]);
        else if (args.length > 0)
            app.selectProject(new File(args[0]));
        else
            app.selectProject();

        // database stays null when the chooser is cancelled, the path is not a project database,
        // or the login is cancelled. The JVM then exits without showing the frame. The
        // still-registered shutdown hook finds no database and only stops the output capture.
        if (app.database != null)
            app.show();
        else
            System.exit(0);
    }

    /**
     * Slave main (not virtual)
     * @param args 
     * @return the MainConfigApp instance
     */
    public static MainConfigApp mainSlave(String[] args) {
        // Same startup as main, but the frame is hosted and the debug log capture is not started.
        // When no database was opened, it returns null instead of ending the JVM.
        splash = new SplashScreen();
        splash.setResourceImage("/resources/logo_irc_splash.gif");
        splash.show();

        MainConfigApp       app = new MainConfigApp(false);

        // select project database
        if (args.length > 1)
            app.selectProject(new File(args[0]), args[1]);
        else if (args.length > 0)
            app.selectProject(new File(args[0]));
        else
            app.selectProject();

        if (app.database != null) {
            app.show();
            return app;
        }
        else
            return null;
    }

    /**
     * Static so that main or mainSlave can create the splash and selectProject can close it
     * through the same reference.
     */
    static SplashScreen         splash;
    ButtonGroup                 lafMenuGroup;
    /**
     * Created on first use and shared by selectProject and ActionSaveDBCopy. Whichever creates it
     * fixes its title, filter and starting directory.
     */
    JFileChooser                chooser;
    /**
     * Decides which selected file or directory counts as a project database and supplies the
     * chooser's only filter. It is created in complete, before any selectProject call.
     */
    ProjectFileView             projectView;

    About                 about;

    Help                        help;
    /**
     * Path of the project last opened. It is used in the title, in the SaveConfirm message and
     * when ActionLogout reopens the project.
     */
    File                        basePath;
    /**
     * Stays null until selectProject has opened a project and the login passed; a cancelled login
     * sets it back to null. Most actions dereference it without a check.
     */
    XmlDatabase                 database;
    MainConfigPanel             configPanel;

    /*
     * Helper for OnlineMonitor:
     * Although the corresponding variable in database could be directly used
     * (means no need for triggered online check), it should not be bound to
     * database, since GUI-related issues belong to GUI application only.
     */
    volatile boolean            isConnectorOnline = false;

    /**
     * Updates title, status and tree whenever the database is edited or saved.
     */
    class DatabaseEditListener implements EditListener {
        /**
         * Runs on every edit of the database. setupTitle switches to the title-edit pattern while
         * the database is modified, and the object tree is repainted to show the changed content.
         */
        public void editPerformed(Object source) {
            setupTitle();
            setupStatus();
            configPanel.objectTree.repaint();
        }
        /**
         * After a save only the title and status need refreshing; the tree content is unchanged.
         */
        public void savePerformed(Object source) {
            setupTitle();
            setupStatus();
        }
    }

    /**
     * Registered with the runtime at the end of complete and removed again in exitForm.
     */
    Shutdown                    shutdown;

    /**
     * about is created first because aboutMenuItem opens it. The texts and mnemonics set here
     * replace the placeholders from initComponents.
     */
    private void complete() {
        about = new About(this);
        setTitle(rsc.getString("title"));
        setIconImage(rsc.getIconImage("icon"));

        fileMenu.setText(rsc.getString("fileMenu-text"));
        userMenu.setText(rsc.getString("userMenu-text"));
        toolsMenu.setText(rsc.getString("toolsMenu-text"));
        optionsMenu.setText(rsc.getString("optionsMenu-text"));
        helpMenu.setText(rsc.getString("helpMenu-text"));
        // getMnemo returns 0 when the mnemonic resource is missing or empty, leaving that menu
        // without a mnemonic.
        fileMenu.setMnemonic(getMnemo("fileMenu"));
        userMenu.setMnemonic(getMnemo("userMenu"));
        toolsMenu.setMnemonic(getMnemo("toolsMenu"));
        optionsMenu.setMnemonic(getMnemo("optionsMenu"));
        helpMenu.setMnemonic(getMnemo("helpMenu"));

        lafMenu.setText(rsc.getString("lafMenu-text"));
        memoryMenuItem.setText(rsc.getString("memoryMenuItem-text"));
        systemMenuItem.setText(rsc.getString("systemMenuItem-text"));
        contentsMenuItem.setText(rsc.getString("contentsMenuItem-text"));
        aboutMenuItem.setText(rsc.getString("aboutMenuItem-text"));
        // Fills the look-and-feel submenu now that lafMenu has its localized text.
        fillLafMenu();

        lbLogo.setIcon(rsc.getIcon("logo-icon"));
        // The background colour, the logo icon and the tiled or stretched background image all
        // come from rsc.
        logoPanel.setBackground(rsc.getColor("logo-bgcolor"));
        ((JBackground)logoPanel).setBackgroundImage(rsc.getIconImage("logo-bgimage"));

        // projectView must exist before selectProject runs, and configPanel before centerBounds or
        // any DatabaseEditListener call, since both dereference it.
        projectView = new ProjectFileView();
        configPanel = new MainConfigPanel(this);
        configPanel.setParent(this);
        getContentPane().add(configPanel);

        /*
         * usually it is a bad idea to touch the shared instance especially
         * since it is used by other objects too!
         * but in our case I come to the conclusion that it is appropriate to
         * extend timeout so that user notices the message...
         * only if option tooltip-dismissDelay exceeds the current delay it
         * is applied
         */
        int                 ttdd = options.getInt("options.tooltip-dismissDelay");
        // The option is read in milliseconds and applied only if it is larger than the shared
        // dismiss delay. Example: with the Swing default of 4000, a value of 10000 is applied and
        // 2000 is ignored. The change affects every tooltip in the JVM.
        ToolTipManager      ttman = ToolTipManager.sharedInstance();

        if (ttdd > ttman.getDismissDelay())
            ttman.setDismissDelay(ttdd);

        // register shutdown procedure - do this at end of complete
        // to take care on database
        shutdown = new Shutdown(this);
        // Registered last, so the hook never runs against a half-built frame. It reads
        // app.database at exit time, not at registration time.
        Runtime.getRuntime().addShutdownHook(shutdown);
    }

    /**
     * Takes the first character of "<ref>-mnemo". For example, "F" for fileMenu gives 'F'; a
     * missing or empty value gives 0.
     */
    private int getMnemo(String ref) {
        String      buf = rsc.getString(ref + "-mnemo");
        
        return buf != null && buf.length() > 0 ? buf.charAt(0) : 0;
    }

    /**
     * Adds one radio item per installed look and feel. The item whose class name equals the
     * current look and feel's class is selected. If there is no current look and feel, the name
     * stays null and no item is selected.
     */
    private void fillLafMenu() {
        lafMenuGroup = new ButtonGroup();

        String                  currentLafClass = null;
        LookAndFeel             currentLaf = UIManager.getLookAndFeel();

        if (currentLaf != null)
            currentLafClass = currentLaf.getClass().getName();

        UIManager.LookAndFeelInfo[]     lafList = UIManager.getInstalledLookAndFeels();

        if (lafList != null) {
            for (int i = 0; i < lafList.length; i ++) {
                JMenuItem       mi = createLafMenuItem(
                        lafList[i].getName(), lafList[i].getClassName());
                
                if (lafList[i].getClassName().equals(currentLafClass))
                    mi.setSelected(true);
            }
        }
    }

    /**
     * Creates a radio menu item that switches to the given look and feel.
     * @param label
     * @param laf
     * @return 
     */
    private JMenuItem createLafMenuItem(String label, String laf) {
        // JMenu.add returns the item it was given, so the cast holds. The shared ButtonGroup keeps
        // one item selected at a time.
        JMenuItem       mi = (JRadioButtonMenuItem)lafMenu.add(
                new JRadioButtonMenuItem(label));

        lafMenuGroup.add(mi);
        // The action is attached as a listener, not through setAction, so the menu text stays the
        // look-and-feel name.
        mi.addActionListener(new ChangeLookAndFeelAction(this, laf));

        return mi;
    }
    
    /**
     * Lets the user pick a project. A pick that is not yet a project database can first be filled
     * with a copy of the default database. The pick is then opened through selectProject(File); if
     * it is still not a database, that call reports "No database found.". Cancelling the chooser
     * changes nothing, so at startup database stays null.
     */
    public void selectProject() {
        // The splash screen is closed so it does not cover the chooser.
        if (splash != null)
            splash.close();

        if (chooser == null) {
            // chooser setup
            chooser = new JFileChooser(".");
            chooser.setDialogTitle(rsc.getString("chooser-title"));
            // Allows picking both files and directories; projectView decides whether the pick is a
            // project database.
            chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            chooser.setFileView(projectView);
            chooser.addChoosableFileFilter(projectView.getFilter());
            // Only the project filter is offered, so the chooser cannot switch to showing all
            // files.
            chooser.setAcceptAllFileFilterUsed(false);
        }
        
        int                     returnVal = chooser.showOpenDialog(this);

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File                selected = chooser.getSelectedFile();

            if (!projectView.isProjectDatabase(selected)) {
                /*
                 * Empty storage file is selected - ask to copy default database
                 * in case of emtpy files - or create new file for a new project,
                 * then copy default database
                 */
                int                 response = CssResourcePane.showYesNo(
                        this, "NewProjectConfirm", new Object[] { selected });

                // Response 0 is Yes; any other answer skips the copy and goes straight to the open
                // attempt.
                if (response == 0) {
                    // create database copy
                    FileStorage     defStorage = new FileStorage();

                    try {
                        // If the copy fails, an error box is shown and the open attempt below
                        // still runs.
                        defStorage.copyDatabase(selected.getAbsolutePath());
                    } catch (IOException ioe) {
                        CssResourcePane.showError(this, "IOException",
                                new Object[] { ioe.getMessage() });
                    }
                }
            }
            selectProject(selected);
        }
    }

    /**
     * Opens the project with its default configuration.
     */
    public void selectProject(File path) {
        selectProject(path, null);
    }

    /**
     * Opens the project database at the given path. Optionally the name of
     * a configuration other than the default one may be specified.
     * @param path
     * @param configName 
     */
    public void selectProject(File path, String configName) {
        // Opening order: check the path, create storage and an XmlDatabase (with the named
        // configuration or the default), register the edit listener, load devices, close the
        // splash, log in, size and title the frame, then connect the online monitor. Each call
        // creates a new XmlDatabase, so a reopen from ActionLogout drops the previous instance.
        Debug.message("Opening storage: " + path.getAbsolutePath());
        if (projectView.isProjectDatabase(path)) {
            // basePath is set before login, so the title shows the project name even when login is
            // cancelled.
            basePath = path;
            FileStorage         storage = new FileStorage(path.getAbsolutePath());

            /*
             * fundamental step #1: creating interface to xml document
             */
            if (configName != null)
                database = new XmlDatabase(storage, configName);
            else
                database = new XmlDatabase(storage);
            database.addEditListener(new DatabaseEditListener());
            // load all devices for current project now
            try {
                // A device-loading I/O error is reported but does not stop the opening; login
                // still follows.
                database.loadDevices();
            } catch (IOException ioe) {
                CssResourcePane.showError(this, "IOException", new Object[] { ioe.getMessage() });
            }
            if (splash != null)
                splash.close();

            // login sets database to null when the user cancels, which skips the monitor setup
            // below.
            login();

            // Besides sizing and centering the frame, centerBounds resets the divider and hides
            // the bindings area.
            centerBounds();
            setupTitle();
            if (database != null) {
                /*
                 * fundamental step #2: OnlineMonitor tells us about availability of
                 * the IrC controller
                 */
                OnlineMonitor       monitor = database.getOnlineMonitor();

                // A separate ActionCheckConnector instance from aCheckConnector, used here only as
                // a listener. Its synchronized propertyChange method holds the same lock as the
                // block below.
                ActionCheckConnector    checker = new ActionCheckConnector(this);
                monitor.addPropertyChangeListener(checker);
                // The monitor thread is already running and fires only on a change, so a first
                // "online" reported before the listener was added is read here, under the
                // listener's lock: a change fired meanwhile is applied after this read.
                synchronized (checker) {
                    isConnectorOnline = monitor.isOnline();
                    setupStatus();
                }
                // Runs after the panel received the database in login, and only when login
                // succeeded.
                configPanel.alignDevices();
            }
        } else
            CssResourcePane.showError(this, "IOException", new Object[] { "No database found." });
    }

    /**
     * Repeats the password dialog until a login succeeds or the dialog returns a null password,
     * meaning cancel. On success the panel gets the database and the admin-only actions are
     * switched on or off. On cancel database becomes null. If the database has no user identity,
     * an error is shown but the database is still handed to the panel, and the action states are
     * left untouched.
     */
    protected void login() {
        UserIdentityInterface       identity = database.getUserIdentity();

        if (identity != null) {
            boolean                 canceled = false;
            boolean                 logged = false;
            
            while (true) {
                PasswordDialog      dialog = new PasswordDialog(this, 0, true);
                
                centerBounds(dialog);
                dialog.show();
                char[]              buf = dialog.getPassword();
                
                canceled = buf == null;
                if (canceled)
                    break;
                logged = identity.login(dialog.getName(), buf);
                if (logged)
                    break;
                // A failed login shows an error and the loop shows a new password dialog.
                CssResourcePane.showError(this, "LoginFailed", new Object[0]);
            }
            if (logged) {
                configPanel.setDatabase(database);
                boolean         admin = identity.getUserLevel() == UserLevel.ADMINISTRATOR;
                
                // The same action objects back both the tool buttons and the menu items, so one
                // setEnabled call covers both. The states are recomputed on each successful login,
                // so a lower-level user who logs in after an administrator loses them.
                aExtensionSelector.setEnabled(admin);
                aExtensionLookup.setEnabled(admin);
                aIrcClear.setEnabled(admin);
                aInstallProcedure.setEnabled(admin);
                aCreateBindings.setEnabled(admin);
                aTerminal.setEnabled(admin);
            }
            else
                database = null;
        } else {
            CssResourcePane.showError(this, "IOException", new Object[] { "No user identity found!" });
            configPanel.setDatabase(database);
        }
        // setupStatus accepts a null database and then shows "---" for the user level.
        setupStatus();
    }

    /**
     * Fills {0} of the title pattern. Example: basePath "plant1" with configuration "default"
     * gives "plant1/default". With basePath but no database it gives "plant1"; with neither it
     * gives "---". The title-edit pattern is used while the database is modified.
     */
    public void setupTitle() {
        String pattern = rsc.getString("title");

        if (database != null && database.isModified())
            pattern = rsc.getString("title-edit");

        String[] param = { "---" };

        if (basePath != null)
            param[0] = basePath.getName();
        if (database != null)
            param[0] = param[0] + "/" + database.getConfigName();

        setTitle(MessageFormat.format(pattern, param));
    }

    /**
     * Refreshes both status labels. The user label shows the identity's user level, or "---". The
     * connection label formats lbConnectionStatus-text with {0} as the host and {1} as the online
     * or offline text. It can be called from the monitor's listener thread as well as from Swing
     * events, which is why isConnectorOnline is volatile.
     */
    public void setupStatus() {
        String  pattern = rsc.getString("lbUserStatus-pattern");
        Object[] param = { "---" };

        if (database != null) {
            UserIdentityInterface   identity = database.getUserIdentity();

            if (identity != null)
                param[0] = identity.getUserLevel();
        }
        lbUserStatus.setText(MessageFormat.format(pattern, param));

        // refresh status line
        String      line = null;

        // Only isConnectorOnline decides the online or offline text; the database is not asked
        // here.
        if (isConnectorOnline)
            line = rsc.getString("lbConnectionStatus-online");
        else
            line = rsc.getString("lbConnectionStatus-offline");
        String      host = "---";
        if (database != null) {
            IrcConfigInterface  ircConfig = database.getIrcConfig();

            // A configuration marked offline, or no configuration at all, leaves the host as "---"
            // even when the online flag is set. Otherwise the serial port name is shown if
            // enabled, else the network host.
            if (ircConfig != null && !ircConfig.isOffline()) {
                if (ircConfig.isSerialPortEnabled())
                    host = ircConfig.getSerialPortName();
                else
                    host = ircConfig.getAddressHost();
            }
        }
        MessageFormat       patt = new MessageFormat(rsc.getString("lbConnectionStatus-text"));

        lbConnectionStatus.setText(patt.format(new String[] { host, line }));
    }

    /**
     * Takes the frame size from the width and height resources and centers it. Example: a
     * 1280x1024 screen with width 900 and height 700 gives x 190, y 162 and a divider at
     * (900-40)/2 = 430. The bindings area is then hidden.
     */
    public void centerBounds() {
        Dimension           screen = Toolkit.getDefaultToolkit().getScreenSize();
        int                 width = rsc.getInt("width");
        int                 height = rsc.getInt("height");

        setBounds((screen.width - width) / 2,
                (screen.height - height) / 2,
                width, height);
        configPanel.updateDivider((width - 40) / 2);
        configPanel.hideBindings();
    }

    /**
     * Centers using the window's current size, so the window must be sized (packed or built by its
     * constructor) first. Example: a 400x300 dialog on a 1280x1024 screen lands at 440, 362.
     */
    public static void centerBounds(Window win) {
        Dimension           screen = Toolkit.getDefaultToolkit().getScreenSize();

        win.setBounds((screen.width - win.getWidth()) / 2,
                (screen.height - win.getHeight()) / 2,
                win.getWidth(), win.getHeight());
    }

    /*
     * Action Section - this code is for declaration
     */
    /**
     * Application exit
     */
    CssResourceAction               aExit,
    /**
     * Export database to xif file
     */
                                    aExportXif,
    /**
     * Import template archive - jar file - to database
     */
                                    aImportTemplates,
    /**
     * Save document to persistent position
     */
                                    aSaveDB,
    /**
     * Save a copy of the database - stored as defined
     */
                                    aSaveDBCopy,
    /**
     * Launch Extension Selector Dialog
     */
                                    aExtensionSelector,
    /**
     * Launch Extension Lookup
     */
                                    aExtensionLookup,
    /**
     * Install Procedures Dialog - Tools menu
     */
                                    aInstallProcedure,
    /**
     * IrC CpManager write action - Tools menu
     */
                                    aCpManagerWrite,
    /**
     * IrC CpManager dirty action - Tools menu
     */
                                    aCpManagerDirty,
    /**
     * IrC CpManager read action - Tools menu
     */
                                    aCpManagerRead,
    /**
     * Create bindings dialog
     */
                                    aCreateBindings,
    /**
     * Show bindings panel
     */
                                    aShowBindings,
    /**
     * IrC Configuration dialog with focus on IP settings
     */
                                    aIpConfig,
    /**
     * IrC Configuration dialog
     */
                                    aIrcConfig,
    /**
     * Establish connection to selected controller (same as IrC Configuration)
     */
                                    aIrcConnect,
    /**
     * GUI Configuration dialog
     */
                                    aGuiConfig,
    /**
     * Open IrC clear dialog
     */
                                    aIrcClear,
    /**
     * Open Firmware Upload dialog
     */
                                    aIrcFwUpload,
    /**
     * Open List Nodes dialog
     */
                                    aIrcDevices,
    /**
     * Open Statistics dialog
     */
                                    aIrcStat,
    /**
     * Open Terminal dialog
     */
                                    aTerminal,
    /**
     * Forced logout
     */
                                    aLogout,
    /**
     * Change password for current user
     */
                                    aChangePassword,
    /**
     * Check connection status and report
     */
                                    aCheckConnector,
    /**
     * Display overview on templates (firmware images) currently installed in dbase
     */
                                    aTemplateList,
    /**
     * Display overview on device firmwares currently attached to slots in dbase
     */
                                    aDeviceFwList;


    /**
     * Creates one instance per action field. A single instance can back both a tool button and a
     * menu item, so its enabled state and texts are shared. aIrcConfig is created before
     * aIrcConnect, which delegates to it.
     */
    private void initActions() {
        aExit = new ActionExit(this);
        aExportXif = new ActionExportXif(this);
        aImportTemplates = new ActionImportTemplates(this);
        aSaveDB = new ActionSaveDB(this);
        aSaveDBCopy = new ActionSaveDBCopy(this);
        aExtensionSelector = new ActionExtensionSelector(this);
        aInstallProcedure = new ActionInstallProcedure(this);
        aCpManagerWrite = new ActionCpManagerWrite(this);
        aCpManagerDirty = new ActionCpManagerDirty(this);
        aCpManagerRead = new ActionCpManagerRead(this);
        aExtensionLookup = new ActionExtensionLookup(this);
        aCreateBindings = new ActionCreateBindings(this);
        aShowBindings = new ActionShowBindings(this);
        aIpConfig = new ActionIpConfig(this);
        aIrcConfig = new ActionIrcConfig(this);
        aIrcConnect = new ActionIrcConnect(this);
        aGuiConfig = new ActionGuiConfig(this);
        aIrcClear = new ActionIrcClear(this);
        aIrcFwUpload = new ActionIrcFwUpload(this);
        aIrcDevices = new ActionIrcDevices(this);
        aIrcStat = new ActionIrcStat(this);
        aTerminal = new ActionOpenTerminal(this);
        aLogout = new ActionLogout(this);
        aChangePassword = new ActionChangePassword(this);
        aCheckConnector = new ActionCheckConnector(this);
        aTemplateList = new ActionTemplateList(this);
        aDeviceFwList = new ActionDeviceFwList(this);

        // tool buttons stacked at the left side
        addButton(toolBar, aIrcConnect      );
        addButton(toolBar, aExtensionSelector);
        addButton(toolBar, aInstallProcedure);
        addButton(toolBar, aShowBindings    );
        addButton(toolBar, aCreateBindings  );
        // The filler added last takes all spare height, so the buttons stay stacked at the top of
        // the tool bar.
        addFill(toolBar); 

        fileMenu.add(makeMenuItem(aSaveDB));
        fileMenu.add(makeMenuItem(aSaveDBCopy));
        fileMenu.add(makeMenuItem(aExportXif));
        fileMenu.addSeparator();
        fileMenu.add(makeMenuItem(aImportTemplates));
        fileMenu.add(makeMenuItem(aTemplateList));
        fileMenu.add(makeMenuItem(aDeviceFwList));
        fileMenu.addSeparator();
        fileMenu.add(makeMenuItem(aExit));

        toolsMenu.add(makeMenuItem(aCheckConnector));
        toolsMenu.add(makeMenuItem(aIrcDevices));
        toolsMenu.add(makeMenuItem(aIrcStat));
        toolsMenu.add(makeMenuItem(aIrcClear));
        toolsMenu.add(makeMenuItem(aIrcFwUpload));
        toolsMenu.addSeparator();
        toolsMenu.add(makeMenuItem(aExtensionSelector));
        toolsMenu.add(makeMenuItem(aExtensionLookup));
        toolsMenu.add(makeMenuItem(aInstallProcedure));

        // The three CpManager actions share a submenu whose text and mnemonic come from the
        // cpManagerMenu resources.
        JMenu               cpMan = makeMenu("cpManagerMenu");

        cpMan.add(makeMenuItem(aCpManagerWrite));
        cpMan.add(makeMenuItem(aCpManagerDirty));
        cpMan.add(makeMenuItem(aCpManagerRead));
        toolsMenu.add(cpMan);
        toolsMenu.add(makeMenuItem(aCreateBindings));
        toolsMenu.addSeparator();
        toolsMenu.add(makeMenuItem(aTerminal));

        optionsMenu.add(makeMenuItem(aIrcConfig));
        optionsMenu.add(makeMenuItem(aGuiConfig));
        optionsMenu.addSeparator();
        optionsMenu.add(makeMenuItem(aIpConfig));

        userMenu.add(makeMenuItem(aLogout));
        userMenu.add(makeMenuItem(aChangePassword));

        // Glue inserted at helpMenu's current index pushes Help to the right end of the menu bar.
        menuBar.add(Box.createHorizontalGlue(), menuBar.getComponentIndex(helpMenu));
    }

    /**
     * Reads "<ref>-text" and "<ref>-mnemo". A missing or empty mnemonic leaves the menu without
     * one.
     */
    private JMenu makeMenu(String ref) {
        String              name = rsc.getString(ref + "-text");
        JMenu               menu = new JMenu(name);
        String              mnemo = rsc.getString(ref + "-mnemo");

        if (mnemo != null && mnemo.length() > 0)
            menu.setMnemonic(mnemo.charAt(0));

        return menu;
    }

    /**
     * The icon is removed so menu items show only text while tool buttons keep theirs. The
     * accelerator is copied from the action onto the item.
     */
    private JMenuItem makeMenuItem(CssResourceAction a) {
        JMenuItem           item = new JMenuItem(a);

        item.setIcon(null);
        item.setAccelerator(a.getAccelerator());

        return item;
    }

    /**
     * The action's icon becomes the rollover icon and the normal icon becomes the disabled
     * variant. The button therefore looks greyed until the mouse is over it. REMAINDER puts each
     * button on its own row, stretched to the bar's width.
     */
    private void addButton(JPanel bar, Action action) {
        JButton             button = new JButton(action);

        button.setFocusPainted(false);
        button.setBorderPainted(true);
        button.setRolloverEnabled(true);
        button.setRolloverIcon(button.getIcon());
        button.setIcon(button.getDisabledIcon());
        button.setText(action.getValue(Action.NAME).toString());
        button.setHorizontalAlignment(SwingConstants.LEFT);
        button.setHorizontalTextPosition(SwingConstants.TRAILING);
        button.setVerticalTextPosition(SwingConstants.CENTER);
        GridBagConstraints  gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1;
        gbc.insets = new Insets(2, 2, 0, 2);
        bar.add(button, gbc);
    }

    /**
     * An empty label with weighty 1 takes up the remaining vertical space below the buttons.
     */
    private void addFill(JPanel bar) {
        JLabel              fill = new JLabel();
        GridBagConstraints  gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1;
        gbc.weighty = 1;
        bar.add(fill, gbc);
    }

    /**
     * Goes through exitForm with a null event, so the menu exit behaves exactly like closing the
     * window.
     */
    public static class ActionExit extends CssResourceAction {
        private final MainConfigApp             app;
        public ActionExit(MainConfigApp app) {
            this.app = app;
        }
        public void actionPerformed(ActionEvent e) {
            // must be equal to XWindow close
            app.exitForm(null);
        }
    }
    
    /**
     * Exports the device configuration to a file. If the device list has unresolved entries, the
     * user confirms; the export then uses a copy whose indexes are normalized, and the open
     * database is left untouched. No cancels the export. The save chooser starts at basePath.
     */
    public static class ActionExportXif extends CssResourceAction {
        private final MainConfigApp             app;
        public ActionExportXif(MainConfigApp app) {
            this.app = app;
        }
        public void actionPerformed(ActionEvent e) {
            // Starts as the open database and is replaced by the normalized copy only in the
            // unresolved case.
            DatabaseInterface           workDatabase = app.database;

            if (workDatabase != null) {
                // determine if it makes sense to offer normalized copy
                DatabaseUtils           dbUtils = new DatabaseUtils(workDatabase);

                if (dbUtils.hasUnresolved(workDatabase.getDeviceList())) {
                    /*
                     * List contains unresolved entries - let the user choose
                     * whether or not to export a normalized copy
                     */
                    int             response = CssResourcePane.showYesNo(app, "XifExportWarning", new Object[0]);

                    if (response != 0)
                        return;
                    workDatabase = workDatabase.createCopy();
                    PrepareConfig   preparator = new PrepareConfig(workDatabase);
                    preparator.normalizeIndexes();
                }
                JFileChooser            chooser = new JFileChooser(app.basePath);
                String                  ext = app.rsc.getString("xif-extension");
                ExtensionFileFilter     filter = new ExtensionFileFilter(ext,
                                                app.rsc.getString("xif-description"));

                chooser.addChoosableFileFilter(filter);
                
                int                     response = chooser.showSaveDialog(app);

                if (response == JFileChooser.APPROVE_OPTION) {
                    File                selected = chooser.getSelectedFile();

                    // Appends the extension when it is missing; with ".xif" as the resource value,
                    // "plant" becomes "plant.xif".
                    if (!selected.getName().endsWith(ext))
                        selected = new File(selected.getAbsolutePath() + ext);
                    FileOutputStream    fos = null;

                    try {
                        fos = new FileOutputStream(selected);

                        // The generator sets its filename property, builds, and writes to the open
                        // stream. Any IOException from opening, building or writing is shown in
                        // one error box, and the stream is closed in finally with close errors
                        // ignored.
                        XifGenerator    gen = new XifGenerator(workDatabase);

                        gen.setProperty("xif.filename", selected.getName());
                        gen.build();
                        gen.export(fos);
                    } catch (IOException ioe) {
                        CssResourcePane.showError(app, "IOException", new Object[] { ioe.getMessage() });
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException ioe) {
                                // ignore
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Imports a template package (a jar file) into the database storage. packageExt is the
     * chooser's file extension.
     */
    public static class ActionImportTemplates extends CssResourceAction {
        private final MainConfigApp    app;
        String                  packageExt;


        public ActionImportTemplates(MainConfigApp app) {
            this.app = app;
            packageExt = ".jar";
        }

        public void actionPerformed(ActionEvent e) {
            if (app.database != null) {
                // Reuses the IrcFwUpload resources for the filter description and the "no valid
                // entries" text. The last package path is kept in the user preferences node
                // IrcFwUpload under tfBin-text, with "." when it is absent.
                CssResourceMan          fwRes = new CssResourceMan(getClass().getPackage().getName() + ".IrcFwUpload");

                Preferences             fwPrefs = Preferences.userNodeForPackage(getClass());

                if (fwPrefs != null)
                    fwPrefs = fwPrefs.node("IrcFwUpload");
                ExtensionFileFilter     filter = new ExtensionFileFilter(
                        packageExt, fwRes.getString("package.ext-description"));
                File                    startFile = new File(fwPrefs.get("tfBin-text", "."));
                // The chooser opens in the folder of the last package and preselects it.
                JFileChooser            chooser = new JFileChooser(startFile.getParentFile());
                
                chooser.addChoosableFileFilter(filter);
                chooser.setSelectedFile(startFile);

                int                     response = chooser.showOpenDialog(app);

                if (response == JFileChooser.APPROVE_OPTION) {
                    ErrorTracker            tracker = new ErrorTracker(app);

                    tracker.setWaitCursor();

                    File                selected = chooser.getSelectedFile();

                    FirmwarePackage     pack = new FirmwarePackage(selected);
                    JarFile             jarFile = null;

                    try {
                        jarFile = pack.openJarFile();
                        // An empty or missing list of valid entries becomes an IOException, so it
                        // is reported through the same error box as read failures.
                        List            tplList = pack.getLocalValidEntries(jarFile);

                        /*
                         * assured a valid and readable jar file...
                         */
                        if (tplList == null || tplList.size() == 0)
                            throw new IOException(fwRes.getString("noValidEntries"));

                        // The last-used path preference is updated only after the transfer
                        // completed without an exception.
                        pack.transfer(app.database.getStorage(), jarFile);

                        // success:
                        fwPrefs.put("tfBin-text", selected.getAbsolutePath());
                    } catch (IOException ioe) {
                        CssResourcePane.showError(app, "IOException", new Object[] { ioe.getMessage() });
                    } finally {
                        // The cursor reset and the jar close run on both the success and the error
                        // path.
                        tracker.setDefaultCursor();
                        if (jarFile != null) {
                            try {
                                jarFile.close();
                            } catch (IOException ioe) {
                                // ignore
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Saves the whole database and shows any IOException. The event is not read, so canClose can
     * call this with null and then check isModified to learn whether the save worked.
     */
    public static class ActionSaveDB extends CssResourceAction {
        private final MainConfigApp             app;
        public ActionSaveDB(MainConfigApp app) {
            this.app = app;
        }
        public void actionPerformed(ActionEvent e) {
            if (app.database != null) {
                try {
                    app.database.saveAll();
                } catch (IOException ioe) {
                    CssResourcePane.showError(app, "IOException", new Object[] { ioe.getMessage() });
                }
            }
        }
    }
    
    /**
     * Saves a copy of the project to another location. The starting directory (the parent of
     * basePath, or basePath itself when it has no parent) applies only if this action creates the
     * shared chooser; otherwise the chooser keeps its own state. Picking an existing project
     * database asks for confirmation first.
     */
    public static class ActionSaveDBCopy extends CssResourceAction {
        private final MainConfigApp             app;
        public ActionSaveDBCopy(MainConfigApp app) {
            this.app = app;
        }
        public void actionPerformed(ActionEvent e) {
            if (app.database != null) {
                String      startPath = ".";

                if (app.basePath != null) {
                    File        parentDir = app.basePath.getParentFile();
                    
                    if (parentDir == null)
                        parentDir = app.basePath;
                    startPath = parentDir.getAbsolutePath();
                }
                if (app.chooser == null) {
                    // chooser setup
                    app.chooser = new JFileChooser(startPath);
                    app.chooser.setDialogTitle(app.rsc.getString("chooser-title"));
                    app.chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                    app.chooser.setFileView(app.projectView);
                    app.chooser.addChoosableFileFilter(app.projectView.getFilter());
                    app.chooser.setAcceptAllFileFilterUsed(false);
                }

                int                     returnVal = app.chooser.showOpenDialog(app);

                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    File                selected = app.chooser.getSelectedFile();

                    if (app.projectView.isProjectDatabase(selected)) {
                        int         response = CssResourcePane.showYesNo(app,
                                "OverwriteConfirm", new Object[] { selected });
                        
                        if (response != 0)
                            return;
                    }

                    try {
                        StorageInterface        storage = app.database.getStorage();

                        // Works only for FileStorage; other storage kinds do nothing. The project
                        // is copied first, then the in-memory document overwrites the current
                        // configuration in the copy, so unsaved edits end up in the copy.
                        // app.database keeps its original storage.
                        if (storage instanceof FileStorage) {
                            ((FileStorage)storage).copyDatabase(
                                selected.getAbsolutePath(), app.database.getConfigName());
                            storage = new FileStorage(selected.getAbsolutePath());
                            storage.saveDocument(app.database.getConfigName(), app.database.getDocument());
                        }
                    } catch (IOException ioe) {
                        CssResourcePane.showError(app, "IOException", new Object[] { ioe.getMessage() });
                    }
                }
            }
        }
    }
    
    /**
     * treeSnapShot carries the selector's tree state from one opening of the modal dialog to the
     * next; it is empty before the first use.
     */
    public static class ActionExtensionSelector extends CssResourceAction {
        private final MainConfigApp             app;

        String      treeSnapShot = "";

        public ActionExtensionSelector(MainConfigApp app) {
            this.app = app;
        }

        public void actionPerformed(ActionEvent e) {
            ExtensionSelectorDialog     dialog = new ExtensionSelectorDialog(app, true);

            dialog.setDatabase(app.database);
            centerBounds(dialog);
            dialog.selector.setTreeSnap(treeSnapShot);
            dialog.show();

            treeSnapShot = dialog.selector.getTreeSnap();

            // isModified is also true when edits from before the dialog are still unsaved. In that
            // case the device order and the config panel are synchronized even if the dialog
            // changed nothing.
            if (app.database.isModified()) {
                dialog.selector.synchronizeDeviceOrder();
                app.configPanel.synchronizeWithDatabase();
            }
        }
    }

    /**
     * The device count before and after the modal dialog picks the refresh kind. Example: 12 then
     * 12 gives a plain refresh; 12 then 13 gives a full synchronization with the database.
     */
    public static class ActionExtensionLookup extends CssResourceAction {
        private final MainConfigApp             app;

        public ActionExtensionLookup(MainConfigApp app) {
            this.app = app;
        }

        public void actionPerformed(ActionEvent e) {
            ExtensionLookupDialog       dialog = new ExtensionLookupDialog(app, true);
            int                         devCount = app.database.getDeviceList().size();

            dialog.setDatabase(app.database);
            centerBounds(dialog);
            dialog.show();

            /*
             * refresh of configPanel needed in case a new
             * assignment to model took place
             */
            if (app.database.getDeviceList().size() == devCount)
                app.configPanel.refresh();
            else
                app.configPanel.synchronizeWithDatabase();
        }
    }

    /**
     * Modal dialog; the panel is repainted afterwards to show any changed state.
     */
    public static class ActionInstallProcedure extends CssResourceAction {
        private final MainConfigApp             app;

        public ActionInstallProcedure(MainConfigApp app) {
            this.app = app;
        }

        public void actionPerformed(ActionEvent e) {
            InstallProcedureDialog      dialog = new InstallProcedureDialog(app, true);

            dialog.setDatabase(app.database);
            // dont need to synchronize anything inside
            centerBounds(dialog);
            dialog.show();
            app.configPanel.repaint();
        }
    }

    /**
     * Opens the modal CpManager dialog with all write entries preselected. ActionCpManagerRead
     * preselects reads, and ActionCpManagerDirty selects nothing.
     */
    public static class ActionCpManagerWrite extends CssResourceAction {
        private final MainConfigApp             app;

        public ActionCpManagerWrite(MainConfigApp app) {
            this.app = app;
        }

        public void actionPerformed(ActionEvent e) {
            CpManagerDialog     dialog = new CpManagerDialog(app, true);

            dialog.setDatabase(app.database);
            dialog.selectWriteAll();
            // dont need to synchronize anything inside??
            centerBounds(dialog);
            dialog.show();
        }
    }

    public static class ActionCpManagerDirty extends CssResourceAction {
        private final MainConfigApp             app;

        public ActionCpManagerDirty(MainConfigApp app) {
            this.app = app;
        }

        /**
         * Unlike the write and read actions, no preselection is made before showing the dialog.
         */
        public void actionPerformed(ActionEvent e) {
            CpManagerDialog     dialog = new CpManagerDialog(app, true);

            dialog.setDatabase(app.database);
            // dont need to synchronize anything inside??
            centerBounds(dialog);
            dialog.show();
        }
    }

    public static class ActionCpManagerRead extends CssResourceAction {
        private final MainConfigApp             app;

        public ActionCpManagerRead(MainConfigApp app) {
            this.app = app;
        }

        public void actionPerformed(ActionEvent e) {
            CpManagerDialog     dialog = new CpManagerDialog(app, true);
            
            dialog.setDatabase(app.database);
            dialog.selectReadAll();
            // dont need to synchronize anything inside??
            centerBounds(dialog);
            dialog.show();
        }
    }

    public static class ActionCreateBindings extends CssResourceAction {
        private final MainConfigApp             app;

        public ActionCreateBindings(MainConfigApp app) {
            this.app = app;
        }

        public void actionPerformed(ActionEvent e) {
            CreateBindingsDialog        dialog = new CreateBindingsDialog(app, true);

            dialog.setDatabase(app.database);
            // dont need to synchronize anything inside
            centerBounds(dialog);
            dialog.show();
        }
    }

    /**
     * Moves the divider to half the panel's current width, for example 450 for a 900-pixel panel.
     */
    public static class ActionShowBindings extends CssResourceAction {
        private final MainConfigApp             app;

        public ActionShowBindings(MainConfigApp app) {
            this.app = app;
        }

        public void actionPerformed(ActionEvent e) {
            app.configPanel.updateDivider(app.configPanel.getWidth() / 2);
        }
    }

    public static class ActionGuiConfig extends CssResourceAction {
        private final MainConfigApp             app;
        public ActionGuiConfig(MainConfigApp app) {
            this.app = app;
        }
        /**
         * Edits the database's GUI configuration object in a modal dialog.
         */
        public void actionPerformed(ActionEvent e) {
            GuiConfigDialog         dialog = new GuiConfigDialog(app, true);

            dialog.setConfig(app.database.getGuiConfig());
            centerBounds(dialog);
            dialog.show();
        }
    }
    
    public static class ActionIrcConfig extends CssResourceAction {
        private final MainConfigApp             app;
        public ActionIrcConfig(MainConfigApp app) {
            this.app = app;
        }
        public void actionPerformed(ActionEvent e) {
            IrcConfigDialog         dialog = new IrcConfigDialog(app, true);

            dialog.setConfig(app.database.getIrcConfig());
            centerBounds(dialog);
            dialog.show();
        }
    }
    
    public static class ActionIpConfig extends CssResourceAction {
        private final MainConfigApp             app;
        public ActionIpConfig(MainConfigApp app) {
            this.app = app;
        }
        /**
         * readFromDb runs after setConfig and before the dialog is shown, so the dialog opens with
         * the stored values.
         */
        public void actionPerformed(ActionEvent e) {
            IpConfigDialog          dialog = new IpConfigDialog(app, true);

            dialog.setConfig(app.database.getIrcConfig());
            dialog.readFromDb();
            centerBounds(dialog);
            dialog.show();
        }
    }

    public static class ActionIrcConnect extends CssResourceAction {
        private final MainConfigApp             app;
        public ActionIrcConnect(MainConfigApp app) {
            this.app = app;
        }
        /**
         * Connecting reuses the IrC configuration dialog. The null check covers a call before
         * initActions has created aIrcConfig.
         */
        public void actionPerformed(ActionEvent e) {
            if (app.aIrcConfig != null)
                app.aIrcConfig.actionPerformed(e);
        }
    }

    public static class ActionIrcClear extends CssResourceAction {
        private final MainConfigApp             app;
        public ActionIrcClear(MainConfigApp app) {
            this.app = app;
        }
        /**
         * The panel is refreshed after the modal dialog, whatever the user did in it.
         */
        public void actionPerformed(ActionEvent e) {
            IrcClearDialog          dialog = new IrcClearDialog(app, true);

            dialog.setDatabase(app.database);
            centerBounds(dialog);
            dialog.show();
            // refresh anyway may reset offline/disabled slots
            app.configPanel.refresh();
        }
    }

    /**
     * The dialog is created and centered once, then reused, so later openings keep its last
     * position. The database is set on every opening, so the dialog follows a reopened database.
     */
    public static class ActionIrcFwUpload extends CssResourceAction {
        private final MainConfigApp             app;
        IrcFwUpload                             dialog;

        public ActionIrcFwUpload(MainConfigApp app) {
            this.app = app;
        }

        public void actionPerformed(ActionEvent e) {
            if (dialog == null) {
                dialog = new IrcFwUpload(app, true);
                centerBounds(dialog);
            }
            dialog.setDatabase(app.database);
            dialog.show();
        }
    }

    public static class ActionIrcDevices extends CssResourceAction {
        private final MainConfigApp             app;

        public ActionIrcDevices(MainConfigApp app) {
            this.app = app;
        }

        /**
         * The dialog is non-modal, so the wait cursor covers only its construction and setup, not
         * the time it is open.
         */
        public void actionPerformed(ActionEvent e) {
            ErrorTracker            tracker = new ErrorTracker(app);

            tracker.setWaitCursor();

            ListNodesDialog         dialog = new ListNodesDialog(app, false);

            dialog.setDatabase(app.database);
            centerBounds(dialog);

            tracker.setDefaultCursor();

            dialog.show();
        }
    }

    public static class ActionIrcStat extends CssResourceAction {
        private final MainConfigApp             app;

        public ActionIrcStat(MainConfigApp app) {
            this.app = app;
        }

        /**
         * The dialog is non-modal, so show returns at once. Statistics are loaded only when the
         * database reports it is online, and the wait cursor stays on through that load.
         */
        public void actionPerformed(ActionEvent e) {
            ErrorTracker            tracker = new ErrorTracker(app);

            tracker.setWaitCursor();

            StatisticsDialog        dialog = new StatisticsDialog(app, false);

            dialog.setDatabase(app.database);
            centerBounds(dialog);
            dialog.show();
            if (app.database.isOnline())
                dialog.load();

            tracker.setDefaultCursor();
        }
    }

    public static class ActionOpenTerminal extends CssResourceAction {
        private final MainConfigApp             app;

        public ActionOpenTerminal(MainConfigApp app) {
            this.app = app;
        }

        /**
         * The terminal dialog has no owner window; connect hands it the current database before it
         * is shown.
         */
        public void actionPerformed(ActionEvent e) {
            CmdSenderDialog         cmdSender = new CmdSenderDialog();
            
            cmdSender.connect(app.database);
            cmdSender.show();
        }
    }

    public static class ActionLogout extends CssResourceAction {
        private final MainConfigApp             app;

        public ActionLogout(MainConfigApp app) {
            this.app = app;
        }

        /**
         * If canClose allows it and changes are still present, the user chose to discard them. The
         * monitor is then halted and the project reopened from disk, and the reopen runs its own
         * login. Otherwise the same database gets a new login. A cancelled login leaves database
         * null, and exitForm then closes, since canClose sees no database.
         */
        public void actionPerformed(ActionEvent e) {
            if (app.canClose()) {
                // Changes still there were discarded: the saved database is opened again, which
                // shows the login dialog itself.
                if (app.database.isModified()) {
                    app.database.getOnlineMonitor().halt();
                    app.selectProject(app.basePath, app.database.getConfigName());
                } else
                    // since canClose is also used in case of leave, now reopen login dialog
                    app.login();
                if (app.database == null)
                    // cancel login is treated as exit
                    app.exitForm(null);
            }
        }
    }

    public static class ActionChangePassword extends CssResourceAction {
        private final MainConfigApp             app;

        public ActionChangePassword(MainConfigApp app) {
            this.app = app;
        }

        /**
         * The dialog opens with the current user name filled in. A null password means cancel.
         * When passwd rejects the old password or the new one, an error box is shown. Without a
         * user identity the dialog still opens, but nothing is changed.
         */
        public void actionPerformed(ActionEvent e) {
            UserIdentityInterface       identity = app.database.getUserIdentity();
            PasswordDialog              dialog = new PasswordDialog(app, 2, true);

            if (identity != null)
                dialog.setName(identity.getUserName());
            centerBounds(dialog);
            dialog.show();
            char[]              buf = dialog.getPassword();

            if (buf != null && identity != null)
                if (!identity.passwd(buf, dialog.getNewPassword()))
                    CssResourcePane.showError(app, "ChangePasswordFailed", new Object[0]);
        }
    }

    /**
     * Check if IrC is online and inform user.
     * The implemented property change listener reacts on changes done by the
     * OnlineMonitor independently.
     */
    public static class ActionCheckConnector extends CssResourceAction implements PropertyChangeListener {
        private final MainConfigApp             app;
        /*
         * quick and dirty formatting for reaction on time...
         */
        SimpleDateFormat        dateFormat;

        /**
         * The time-of-day format is used only for debug messages. propertyChange is synchronized,
         * so calls on one instance never use it at the same time.
         */
        public ActionCheckConnector(MainConfigApp app) {
            this.app = app;
            dateFormat = new SimpleDateFormat("HH:mm:ss");
        }

        /**
         * Checks synchronously through the monitor, stores the result and refreshes the status
         * line before the report box is shown. The address is the serial port name or host:port,
         * falling back to the project path when there is no IrC configuration.
         */
        public void actionPerformed(ActionEvent e) {
            if (app.database != null) {
                ErrorTracker            tracker = new ErrorTracker(app);

                tracker.setWaitCursor();

                OnlineMonitor           monitor = app.database.getOnlineMonitor();
                
                app.isConnectorOnline = monitor.check();
                app.setupStatus();
                
                tracker.setDefaultCursor();

                String                  address = app.basePath.getPath();
                IrcConfigInterface      ircConfig = app.database.getIrcConfig();
                
                if (ircConfig != null) {
                    if (ircConfig.isSerialPortEnabled())
                        address = ircConfig.getSerialPortName();
                    else
                        address = ircConfig.getAddressHost() + ":" + ircConfig.getAddressPort();
                }
                String                  emsg = "";
                Exception               exc = monitor.getLastException();

                // When the monitor kept an exception, an error box is shown with its message, or
                // "" if the exception has none. Otherwise an information box is shown. Both fill
                // {0} with the status text, {1} with the address and {2} with the message.
                if (exc != null) {
                    if (exc.getMessage() != null)
                        emsg = exc.getMessage();
                    CssResourcePane.showError(app, "ConnectionStatusBox", new Object[] { app.lbConnectionStatus.getText(), address, emsg });
                } else
                    CssResourcePane.showMessage(app, "ConnectionStatusBox", new Object[] { app.lbConnectionStatus.getText(), address, emsg });
            }
        }

        /**
         * Observe OnlineMonitor's property changes (if registered as listener)
         * @param evt
         */
        public synchronized void propertyChange(PropertyChangeEvent evt) {
            // Runs on whichever thread fires the monitor event. The connector counts as online
            // only when the new value equals "online"; any other value, null included, counts as
            // offline.
            String              name = evt.getPropertyName();
            Object              value = evt.getNewValue();
            String              time = dateFormat.format(new Date());

            Debug.message(this, time + ": " + name + " = " + value);
            app.isConnectorOnline = "online".equals(value);
            app.setupStatus();
        }
    }

    public static class ActionTemplateList extends CssResourceAction {
        private final MainConfigApp             app;
        
        public ActionTemplateList(MainConfigApp app) {
            this.app = app;
        }

        /**
         * Non-modal list dialog; the action returns as soon as it is shown. ActionDeviceFwList
         * below works the same way.
         */
        public void actionPerformed(ActionEvent e) {
            TemplateListDialog      dialog = new TemplateListDialog(app, false);

            dialog.setDatabase(app.database);
            centerBounds(dialog);

            dialog.show();
        }
    }

    public static class ActionDeviceFwList extends CssResourceAction {
        private final MainConfigApp             app;
        
        public ActionDeviceFwList(MainConfigApp app) {
            this.app = app;
        }

        public void actionPerformed(ActionEvent e) {
            DeviceFwListDialog      dialog = new DeviceFwListDialog(app, false);

            dialog.setDatabase(app.database);
            centerBounds(dialog);

            dialog.show();
        }
    }
    
    /**
     * This action switches the application to the given
     * laf (look and feel).
     */
    static class ChangeLookAndFeelAction extends AbstractAction {
        private final MainConfigApp             app;
        String                        laf;

        /**
         * The name passed to super is not shown anywhere, because the action is added as a
         * listener to a menu item that has its own label.
         */
        public ChangeLookAndFeelAction(MainConfigApp app, String laf) {
            super("ChangeTheme");
            this.app = app;
            this.laf = laf;
        }

        /**
         * Only this frame's component tree is updated; other open windows keep the old look. If
         * setLookAndFeel throws, the error is logged and the tree update is skipped.
         */
        public void actionPerformed(ActionEvent e) {
            try {
                UIManager.setLookAndFeel(laf);
                SwingUtilities.updateComponentTreeUI(app);
            } catch (Exception ex) {
                Debug.error(ex);
            }
        }
    }

    private JMenuItem aboutMenuItem;
    private JMenuItem contentsMenuItem;
    private JMenu fileMenu;
    private JMenu helpMenu;
    private JMenu lafMenu;
    private JLabel lbConnectionStatus;
    private JLabel lbLogo;
    private JLabel lbUserStatus;
    /**
     * Declared as JPanel but holds a JBackground, which complete depends on when it casts.
     */
    private JPanel logoPanel;
    private JMenuItem memoryMenuItem;
    private JMenuBar menuBar;
    private JMenu optionsMenu;
    private JSeparator sepHelp;
    private JPanel statusPanel;
    private JMenuItem systemMenuItem;
    private JPanel toolBar;
    private JMenu toolsMenu;
    private JMenu userMenu;

    /**
     * Runs on its own thread when the JVM shuts down while the hook is still registered, for
     * example on System.exit from main or on an interrupt. It saves a modified database, logs any
     * failure instead of showing a dialog, and stops the output capture. A normal close through
     * exitForm removes it first.
     */
    public static class Shutdown extends Thread {
        private final MainConfigApp             app;

        public Shutdown(MainConfigApp app) {
            this.app = app;
        }

        @Override
        public void run() {
            Debug.message("Application shutdown!");
            if (app.database != null && app.database.isModified()) {
                Debug.message("Saving database...");
                try {
                    app.database.saveAll();
                    Debug.message("Database saved.");
                } catch (IOException ioe) {
                    Debug.error(ioe);
                }
            }
            SaveOutput.stop();
        }
    }
}
