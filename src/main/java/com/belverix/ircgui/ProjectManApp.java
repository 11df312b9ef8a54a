/*
 * Runs the desktop window that manages a list of projects stored in one XML configuration
 * document, opened from disk or created from a bundled template. main shows a splash, builds the
 * frame (initComponents, then initActions, then complete) and only then calls loadData, which
 * opens the document, fills the project menu and restores the last selected project. The nested
 * action classes share the frame's fields, mainly projectMan, selectedProject, projectPanel and
 * basePath, and update the title, menu and panel after each change. Closing goes through canClose,
 * which may save; a JVM shutdown hook saves any unsaved changes on paths that bypass exitForm.
 */
package com.belverix.ircgui;

import com.belverix.event.EditListener;
import com.belverix.gui.CssResourceAction;
import com.belverix.gui.CssResourceMan;
import com.belverix.gui.CssResourcePane;
import com.belverix.gui.Help;
import com.belverix.gui.JBackground;
import com.belverix.gui.SplashScreen;
import com.belverix.irc.FileStorage;
import com.belverix.irc.project.AbstractProject;
import com.belverix.irc.project.ProjectInterface;
import com.belverix.irc.project.SubProject;
import com.belverix.irc.project.XmlProjectMan;
import com.belverix.syslog.SyslogApp;
import com.belverix.test.SystemInfo;
import com.belverix.util.Debug;
import com.belverix.util.SaveOutput;
import com.belverix.util.StreamTractor;
import com.belverix.xml.Loader;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * ProjectManager Frame.
 * The main class for the ProjectManager GUI.
 */
public class ProjectManApp extends javax.swing.JFrame
{
	/**
	 * Resources are looked up under this class's name, while options use a default resource set.
	 * The three setup calls must run in this order because each one fills or relabels components
	 * the previous one created.
	 */
	public ProjectManApp()
	{
		rsc = new CssResourceMan( getClass().getName() );
		options = new CssResourceMan();
		preferences = CssResourceMan.getPreferencesFor( getClass() );
		initComponents();
		initActions();
		
		complete();
	}
	
	/**
	 * Builds the bare component tree with placeholder labels such as "Menu" and "Item". complete
	 * later replaces them with resource strings. The window ignores the close button itself and
	 * routes it through exitForm so that unsaved changes can be handled.
	 */
	private void initComponents()
	{
		logoPanel = new JBackground();
		lbLogo = new JLabel();
		menuBar = new JMenuBar();
		projectMenu = new JMenu();
		installMenu = new JMenu();
		toolsMenu = new JMenu();
		helpMenu = new JMenu();
		lafMenu = new JMenu();
		memoryMenuItem = new JMenuItem();
		systemMenuItem = new JMenuItem();
		sepHelp = new JSeparator();
		contentsMenuItem = new JMenuItem();
		aboutMenuItem = new JMenuItem();

		setDefaultCloseOperation( JFrame.DO_NOTHING_ON_CLOSE );
		addWindowListener( new WindowAdapter()
		{
			public void windowClosing( WindowEvent evt )
			{
				exitForm( evt );
			}
		} );

		logoPanel.setLayout( new FlowLayout( 2, 2, 2 ) );
		lbLogo.setText( "Logo" );
		logoPanel.add( lbLogo );
		getContentPane().add( logoPanel, BorderLayout.NORTH );

		projectMenu.setText( "Menu" );
		menuBar.add( projectMenu );

		installMenu.setText( "Menu" );
		menuBar.add( installMenu );

		toolsMenu.setText( "Menu" );
		menuBar.add( toolsMenu );

		helpMenu.setText( "Help" );
		lafMenu.setText( "LaF" );
		helpMenu.add( lafMenu );

		memoryMenuItem.setText( "Item" );
		memoryMenuItem.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent evt )
			{
				memoryMenuItemActionPerformed( evt );
			}
		} );

		helpMenu.add( memoryMenuItem );

		systemMenuItem.setText( "System" );
		systemMenuItem.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent evt )
			{
				systemMenuItemActionPerformed( evt );
			}
		} );

		helpMenu.add( systemMenuItem );

		helpMenu.add( sepHelp );

		contentsMenuItem.setText( "Contents" );
		contentsMenuItem.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent evt )
			{
				contentsMenuItemActionPerformed( evt );
			}
		} );

		helpMenu.add( contentsMenuItem );

		aboutMenuItem.setText( "About" );
		aboutMenuItem.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent evt )
			{
				aboutMenuItemActionPerformed( evt );
			}
		} );

		helpMenu.add( aboutMenuItem );

		menuBar.add( helpMenu );

		setJMenuBar( menuBar );
	}

	private void systemMenuItemActionPerformed( ActionEvent evt )
	{
		SystemInfo info = new SystemInfo();
		OutputMonitorDialog dialog = new OutputMonitorDialog( this, false );
		dialog.setTitle( rsc.getString( "systemMenuItem-text" ) );
		dialog.appendText( info.toString() );
		dialog.show();
	}

	private void aboutMenuItemActionPerformed( ActionEvent evt )
	{
		about.show();
	}

	/**
	 * Runs the garbage collector first so the figures reflect live data rather than collectable
	 * garbage. The message receives total, used (total minus free) and free heap bytes, in that
	 * order.
	 */
	private void memoryMenuItemActionPerformed( ActionEvent evt )
	{
		Runtime run = Runtime.getRuntime();
		run.gc();
		long total = run.totalMemory();
		long free = run.freeMemory();
		Long[] params = new Long[]
		{
			new Long( total ), new Long( total - free ), new Long( free )
		};
		CssResourcePane.showMessage( this, "MemoryUsageBox", params );
	}

	private void contentsMenuItemActionPerformed( ActionEvent evt )
	{
		if ( help == null )
		{
			help = new Help();
		}
		help.show();
	}

	/**
	 * Does nothing when canClose refuses, so the window stays open. The shutdown hook is removed
	 * before exiting because it saves any modified document, which would override a "No, don't
	 * save" answer. evt may be null when called from ActionExit or openMainDocument.
	 */
	final void exitForm( WindowEvent evt )
	{
		if ( canClose() )
		{
			saveUserPreferences();
			projectPanel.close();
			Runtime.getRuntime().removeShutdownHook( shutdown );
			System.out.println( "Bye." );
			SaveOutput.stop();
			System.exit( 0 );
		}
	}
	
	/**
	 * Returns true when the window may close. The save prompt appears only if the document is
	 * modified and the "options.unsaved-warn" value is found inside "yes true on 1", for example
	 * "on" or "true". Without the prompt, modified changes are discarded and logged.
	 */
	protected boolean canClose()
	{
		boolean close = true;
		boolean documentEdited = projectMan != null && projectMan.isModified();
		if ( documentEdited ) 
		{
			String onOpt = "yes true on 1";
			String opt = options.getString( "options.unsaved-warn" );
			if ( onOpt.indexOf( opt ) >= 0 )
			{
				Object[] par = new Object[] { basePath };
				// basePath fills the dialog's message parameter so the user sees which file is
				// affected.
				int response = CssResourcePane.showYesNoCancel( this, "SaveConfirm", par );
				switch ( response )
				{
				case JOptionPane.YES_OPTION:
					aSaveProject.actionPerformed( null );
					// A failed save leaves the project modified and the window open.
					close = !projectMan.isModified();
					break;
				case JOptionPane.NO_OPTION:
					// close without saving
					close = true;
					break;
				default:
					// cancel
					close = false;
					break;
				}
			}
		}
		// Modification is checked again after the dialog so that a successful save clears the
		// warning, while a "No" answer still logs that changes are being discarded.
		documentEdited = projectMan != null && projectMan.isModified();
		if ( close && documentEdited )
		{
			System.out.println( "Warning: unsaved changes discarded!" );
		}
		return close;
	}
	
	/**
	 * Suffix stripped from and appended to the main document's file name; FileStorage works with
	 * the bare name.
	 */
	String MAIN_DOC_EXT = ".xml";
	
	/**
	 * Removes the external suffix from the provided file name.
	 * The external suffix is specified by the field MAIN_DOC_EXT.
	 * @param fullPath The path to process.
	 * @return The document name without the suffix.
	 */
	protected String extractDocumentName( File fullPath )
	{
		// The comparison is case-sensitive and strips the suffix once. "projectManager.xml"
		// becomes "projectManager", while "notes.XML" is returned unchanged.
		String name = fullPath.getName();
		if ( name.endsWith( MAIN_DOC_EXT ) )
		{
			name = name.substring( 0, name.length() - MAIN_DOC_EXT.length() );
		}
		return name;
	}
	
	/**
	 * Called after GUI initialization to load the projectManager configuration.
	 * The path to the configuration document is stored in the user preferences.
	 * If that document can't be opened the user is asked to create a new document.
	 */
	protected void openMainDocument()
	{
		// The path is resolved by increasing precedence: the built-in default, then the "basePath"
		// preference, then the "project.basePath" system property.
		String path = "irc/projectManager.xml";
		path = preferences.get( "basePath", path );
		path = System.getProperty( "project.basePath", path );
		basePath = new File( path );
		if ( ! basePath.isAbsolute() )
		{
			// A relative path is taken against the user's home directory, so the default becomes
			// <home>/irc/projectManager.xml.
			basePath = new File( System.getProperty( "user.home" ), path );
		}
		try
		{
			path = basePath.getCanonicalFile().getParent();
			String name = extractDocumentName( basePath );
			Debug.message( this, "Opening main document: " + path + "/" + name + MAIN_DOC_EXT );
			// storage is assigned before loading so it is already set for createMainDocument if
			// the file turns out to be missing.
			storage = new FileStorage( path );
			mainDocument = storage.loadDocument( name );
			projectMan = new XmlProjectMan( mainDocument.getDocumentElement() );
			projectMan.addEditListener( new DocumentEditListener() );
		}
		catch( FileNotFoundException fnf )
		{
			// If the user declines to create a document, the application exits through exitForm.
			// projectMan is still null then, so canClose allows it.
			int response = CssResourcePane.showYesNo( this, "ProjectManCreate", new Object[] {} );
			if ( response == JOptionPane.YES_OPTION )
			{
				createMainDocument( basePath );
			}
			else
			{
				exitForm( null );
			}
		}
		catch( Exception ex )
		{
			// On any other failure projectMan stays null, so fillProjectMenu and
			// restoreRecentProject do nothing afterwards. The splash is closed before the error
			// dialog is shown.
			if ( splash != null )
			{
				splash.close();
			}
			Debug.error( ex );
			CssResourcePane.showError( this, "IOException", new Object[]{ "Fatal: " + ex.getClass().getName() + "<BR>" + ex.getMessage() } );
		}
	}
	
	/**
	 * Builds a new configuration from the classpath template "/resources/projectManager.xml". The
	 * first template project is pointed at the directory holding the configuration file, and the
	 * second, if present, at the current working directory. Errors are logged and shown, and
	 * projectMan may then hold an unsaved document.
	 */
	protected void createMainDocument( File path )
	{
		try
		{
			Debug.message( this, "Creating new main document: " + path );
			Loader xmlLoader = new Loader();
			mainDocument = xmlLoader.load( getClass().getResourceAsStream( "/resources/projectManager.xml" ), null );
			projectMan = new XmlProjectMan( mainDocument.getDocumentElement() );
			projectMan.addEditListener( new DocumentEditListener() );
			List projects = projectMan.getProjectList();
			if ( projects.size() > 0 )
			{
				ProjectInterface first = (ProjectInterface)projects.get( 0 );
				first.setBaseDir( path.getAbsoluteFile().getParent() );
			}
			if ( projects.size() > 1 )
			{
				ProjectInterface template = (ProjectInterface)projects.get( 1 );
				template.setBaseDir( new File( "." ).getCanonicalPath() );
			}
			// Creates the missing parent directories so the save below can open the file.
			path.getAbsoluteFile().getParentFile().mkdirs();
			// The document is written to basePath rather than to the parameter, so both must point
			// at the same file; the storage field was already set by openMainDocument, its caller.
			xmlLoader.save( mainDocument, basePath );
			projectMan.savePerformed( this );
		}
		catch( IOException ex )
		{
			Debug.error( ex );
			CssResourcePane.showError( this, "IOException", new Object[]{ "Problem: " + ex.getMessage() } );
		}
		catch( SAXException sex )
		{
			Debug.error( sex );
			CssResourcePane.showError( this, "IOException", new Object[]{ "Fatal: " + sex.getMessage() } );
		}
	}
	
	/**
	 * Does nothing if no document was loaded or created. On an IOException only an error is shown
	 * and the modified state is left alone, so canClose will still offer to save.
	 */
	protected void saveMainDocument()
	{
		if ( basePath != null && mainDocument != null )
		{
			try
			{
				Debug.message( this, "Saving main document: " + basePath );
				storage.saveDocument( extractDocumentName( basePath ), mainDocument );
				if ( projectMan instanceof com.belverix.event.EditListener )
				{
					projectMan.savePerformed( this );
				}
				// Refreshes the title so it switches back from the "title-edit" pattern when
				// projectMan no longer reports modifications.
				setupTitle();
			}
			catch( IOException ex )
			{
				CssResourcePane.showError( this, "IOException", new Object[]{ "Fatal: " + ex.getClass().getName() + "<BR>" + ex.getMessage() } );
			}
		}
	}
	
	/**
	 * Rebuilds the "open project" submenu from scratch, with one ActionOpenProject per project in
	 * list order. If nothing is selected yet, the first project becomes the selection without the
	 * panel or title being updated. An empty list leaves the submenu empty and the selection null.
	 */
	protected void fillProjectMenu()
	{
		if ( projectMan != null )
		{
			projectOpenMenu.removeAll();
			Iterator i = projectMan.getProjectList().iterator();
			while ( i.hasNext() )
			{
				ProjectInterface prj = (ProjectInterface)i.next();
				Action open = new ActionOpenProject( this, prj );
				projectOpenMenu.add( open );
				if ( selectedProject == null )
				{
					selectedProject = prj;
				}
			}
		}
	}
	
	/**
	 * Each entry is a radio item in the shared lafMenuGroup, so checking one look-and-feel
	 * unchecks the others.
	 */
	private JMenuItem createLafMenuItem( String label, String laf )
	{
		JMenuItem mi = (JRadioButtonMenuItem)lafMenu.add( new JRadioButtonMenuItem( label ) );
		lafMenuGroup.add( mi );
		mi.addActionListener( new ChangeLookAndFeelAction( this, laf ) );
		
		return mi;
	}
	
	/**
	 * Created anew by fillLafMenu; createLafMenuItem depends on it being set first.
	 */
	ButtonGroup lafMenuGroup;
	/**
	 * Adds one menu entry per installed look-and-feel and checks the one whose class name matches
	 * the look-and-feel active now. If none matches, no entry is checked.
	 */
	private void fillLafMenu()
	{
		lafMenuGroup = new ButtonGroup();
		String currentLafClass = null;
		LookAndFeel currentLaf = UIManager.getLookAndFeel();
		if ( currentLaf != null ) 
		{
			currentLafClass = currentLaf.getClass().getName();
		}
		UIManager.LookAndFeelInfo[] lafList = UIManager.getInstalledLookAndFeels();
		if ( lafList != null )
		{
			for ( int i = 0; i < lafList.length; i++ )
			{
				JMenuItem mi = createLafMenuItem( lafList[ i ].getName(), lafList[ i ].getClassName() );
				if ( lafList[ i ].getClassName().equals( currentLafClass ) )
				{
					mi.setSelected( true );
				}
			}
		}
	}
	
	/**
	 * The resource patterns are MessageFormat strings whose {0} receives the project name, or the
	 * "noProject" text. For example, a pattern "PM - {0}" with project "Demo" yields "PM - Demo".
	 * The "title-edit" pattern is used while the document is modified.
	 */
	public void setupTitle()
	{
		String pattern = rsc.getString( "title" );
		if ( projectMan != null && projectMan.isModified() ) 
		{
			pattern = rsc.getString( "title-edit" );
		}
		Object[] param = new Object[] { "---" };
		if ( selectedProject != null )
		{
			param[ 0 ] = selectedProject.getName();
		}
		else
		{
			param[ 0 ] = rsc.getString( "noProject" );
		}

		setTitle( MessageFormat.format( pattern, param ) );
	}

	/**
	 * Launches the named class in a separate JVM built by prepareClassExec. Both output streams
	 * are drained on their own threads so the child cannot block on a full pipe buffer. Launch
	 * failures are shown as an error dialog.
	 */
	public void execClass( String clsName )
	{
		String[] args = prepareClassExec( new String[] { clsName } );
		try
		{
			Debug.message( this, "Executing class: " + clsName );
			Process process = Runtime.getRuntime().exec( args );
			new Thread( new StreamTractor( process.getInputStream(), System.out, clsName ) ).start();
			new Thread( new StreamTractor( process.getErrorStream(), System.err ) ).start();
		}
		catch( IOException ioe )
		{
			CssResourcePane.showError( this, "IOException", new String[] { ioe.getMessage() } );
		}
	}
	
	/**
	 * Returns the command line: the Java executable (preference "javaCmd", default "java"), -D
	 * options, "-cp" with the preference "javaJar" (default "irc.jar"), then args unchanged. For
	 * args {"com.belverix.syslog.SyslogApp"} with defaults, it starts "java", "-Ddebug=...", and
	 * ends "-cp", "irc.jar", "com.belverix.syslog.SyslogApp".
	 */
	public String[] prepareClassExec( String[] args )
	{
		Vector params = new Vector();
		String javaCmd = "java";
		javaCmd = preferences.get( "javaCmd", javaCmd );
		params.add( javaCmd );
		// The child JVM inherits the debug flag and every system property starting with "user." or
		// "com.belverix.", each passed as -Dkey=value.
		params.add( "-Ddebug=" + Debug.active );

		// Add certain system properties to the child process
		Enumeration e = System.getProperties().keys();
		// Property order follows the enumeration of System.getProperties, so the -D options are
		// not sorted.
		while ( e.hasMoreElements() )
		{
			String key = e.nextElement().toString();
			if ( key.startsWith( "user." ) || key.startsWith( "com.belverix." ))
			{
				params.add( "-D" + key + "=" + System.getProperty( key ) );
			}
		}
		params.add( "-cp" );
		String javaJar = "irc.jar";
		javaJar = preferences.get( "javaJar", javaJar );
		params.add( javaJar );
		for ( int i = 0; i < args.length; i++ )
		{
			params.add( args[ i ] );
		}

		return (String[])params.toArray( new String[ params.size() ] );
	}
	
	/**
	 * Called from exitForm only after canClose has agreed, so preferences are not written for a
	 * cancelled close.
	 */
	public void saveUserPreferences()
	{
		saveBounds();
		saveRecentProject();
	}
	
	/**
	 * Whether the "left" preference exists decides between a first run and a restored window. On a
	 * first run the resource size is centred with integer division; for example, 800x600 on a
	 * 1280x1024 screen is placed at (240, 212).
	 */
	public void setupBounds()
	{
		int width = rsc.getInt( "width" );
		int height = rsc.getInt( "height" );
		if ( preferences.get( "left", null ) == null )
		{
			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			setBounds( (screen.width - width) / 2, (screen.height - height) / 2, width, height );
		}
		else
		{
			int x = preferences.getInt( "left", 0 );
			int y = preferences.getInt( "top", 0 );
			int w = preferences.getInt( "width", width );
			int h = preferences.getInt( "height", height );
			setBounds( x, y, w, h );
		}
	}
	
	public void saveBounds()
	{
		Rectangle bounds = getBounds();
		preferences.putInt( "left", bounds.x );
		preferences.putInt( "top", bounds.y );
		preferences.putInt( "width", bounds.width );
		preferences.putInt( "height", bounds.height );
	}

	/**
	 * The stored index is used only when it falls inside the current list. A -1 saved for a
	 * project no longer in the list, or an index beyond a shortened list, leaves the selection
	 * that fillProjectMenu made.
	 */
	public void restoreRecentProject()
	{
		if ( projectMan != null )
		{
			int index = preferences.getInt( "selectedIndex", 0 );
			List list = projectMan.getProjectList();
			if ( 0 <= index && index < list.size() )
			{
				selectedProject = (ProjectInterface)list.get( index );
				setupTitle();
				if (selectedProject != null)
				{
					projectPanel.fillData( selectedProject );
				}
			}
		}
	}

	/**
	 * Stores the position rather than the project itself, so the choice survives restarts only
	 * while the list order is unchanged. A project missing from the list stores -1.
	 */
	public void saveRecentProject()
	{
		if ( selectedProject != null )
		{
			int index = projectMan.getProjectList().indexOf( selectedProject );
			preferences.putInt( "selectedIndex", index );
		}
	}
	
	/**
	 * Per-class user preference node holding window bounds, the last selected index and the
	 * "basePath", "javaCmd", "javaJar" and "openGui.method" settings.
	 */
	Preferences preferences;

	CssResourceMan rsc;
	CssResourceMan options;
	CssResourceAction aExit;
	CssResourceAction aSaveProject;
	CssResourceAction aNewProject;
	CssResourceAction aListProjects;
	CssResourceAction aProjectOptions;
	CssResourceAction aInstallOptions;
	CssResourceAction aMultiInstall;
	CssResourceAction aSyslog;

	private JMenuItem aboutMenuItem;
	private JMenuItem contentsMenuItem;
	private JMenu helpMenu;
	private JMenu installMenu;
	private JMenu lafMenu;
	private JLabel lbLogo;
	private JPanel logoPanel;
	private JMenuItem memoryMenuItem;
	private JMenuBar menuBar;
	private JMenu projectMenu;
	private JSeparator sepHelp;
	private JMenuItem systemMenuItem;
	private JMenu toolsMenu;

	About about;
	Help help;
	/**
	 * Static so main and openMainDocument can both close it; it is null only before main runs.
	 */
	static SplashScreen splash;

	/**
	 * The file system path to to the main configuration document.
	 */
	File basePath;
	
	/**
	 * Reads and writes documents in the directory that contains basePath; set by openMainDocument.
	 */
	FileStorage storage;
	
	/**
	 * The xml document object for the main configuration of this projectManager.
	 */
	Document mainDocument;
	
	/**
	 * Interface to the main configuration of this projectManager.
	 */
	XmlProjectMan projectMan;
	
	/**
	 * The project shown in projectPanel and named in the title; null when none is chosen.
	 */
	ProjectInterface selectedProject;

	JMenu projectOpenMenu;
	ProjectPanel projectPanel;

	/**
	 * Must run after initComponents because it fills projectMenu, installMenu and toolsMenu. The
	 * order of the add calls fixes the order of the menu entries.
	 */
	private void initActions()
	{
		aExit = new ActionExit( this );
		aSaveProject = new ActionSaveProject( this );
		aNewProject = new ActionNewProject( this );
		aListProjects = new ActionListProjects( this );
		aProjectOptions = new ActionProjectOptions( this );
		aInstallOptions = new ActionInstallOptions( this );
		aMultiInstall = new ActionMultiInstall( this );
		aSyslog = new ActionSyslog( this );

		projectOpenMenu = makeMenu( "projectOpen" );
		projectMenu.add( makeMenuItem( aNewProject ) );
		projectMenu.add( projectOpenMenu );
		projectMenu.add( makeMenuItem( aSaveProject ) );
		projectMenu.add( makeMenuItem( aProjectOptions ) );
		projectMenu.add( makeMenuItem( aListProjects ) );
		projectMenu.addSeparator();
		projectMenu.add( makeMenuItem( aExit ) );

		installMenu.add( makeMenuItem( aInstallOptions ) );
		installMenu.add( makeMenuItem( aMultiInstall ) );
		
		toolsMenu.add( makeMenuItem( aSyslog ) );
	}
	
	/**
	 * Takes the label from "<ref>-text" and, if "<ref>-mnemo" is non-empty, uses its first
	 * character as the mnemonic.
	 */
	private JMenu makeMenu( String ref )
	{
		String name = rsc.getString( ref + "-text" );
		JMenu menu = new JMenu( name );
		String mnemo = rsc.getString( ref + "-mnemo" );
		if ( mnemo != null && mnemo.length() > 0 )
		{
			menu.setMnemonic( mnemo.charAt( 0 ) );
		}
		return menu;
	}
	
	/**
	 * The action's icon is cleared on the menu item, and its accelerator is copied so the key
	 * shortcut appears in the menu.
	 */
	private JMenuItem makeMenuItem( CssResourceAction a )
	{
		JMenuItem item = new JMenuItem( a );
		item.setIcon( null );
		item.setAccelerator( a.getAccelerator() );
		return item;
	}
	
	/**
	 * Finishes the frame from resources. The placeholder logo text is dropped only when an icon
	 * loaded. projectPanel is created here, which exitForm and the actions rely on. The shutdown
	 * hook is registered last, after the frame is fully built.
	 */
	private void complete()
	{
		about = new About( this );
		setTitle( rsc.getString( "title" ) );
		setIconImage( rsc.getIconImage( "icon" ) );
		
		lbLogo.setIcon( rsc.getIcon( "logo-icon" ) );
		if ( lbLogo.getIcon() != null )
		{
			lbLogo.setText( null );
		}
		logoPanel.setBackground( rsc.getColor( "logo-bgcolor" ) );
		
		((JBackground)logoPanel).setBackgroundImage( rsc.getIconImage( "logo-bgimage" ) );

		projectPanel = new ProjectPanel( );
		getContentPane().add( projectPanel, BorderLayout.CENTER );
		
		projectMenu.setText( rsc.getString( "projectMenu-text" ) );
		projectMenu.setMnemonic( getMnemo( "projectMenu" ) );
		installMenu.setText( rsc.getString( "installMenu-text" ) );
		installMenu.setMnemonic( getMnemo( "installMenu" ) );
		toolsMenu.setText( rsc.getString( "toolsMenu-text" ) );
		toolsMenu.setMnemonic( getMnemo( "toolsMenu" ) );
		helpMenu.setText( rsc.getString( "helpMenu-text" ) );
		helpMenu.setMnemonic( getMnemo( "helpMenu" ) );
		lafMenu.setText( rsc.getString( "lafMenu-text" ) );
		memoryMenuItem.setText( rsc.getString( "memoryMenuItem-text" ) );
		systemMenuItem.setText( rsc.getString( "systemMenuItem-text" ) );
		contentsMenuItem.setText( rsc.getString( "contentsMenuItem-text" ) );
		aboutMenuItem.setText( rsc.getString( "aboutMenuItem-text" ) );
		
		fillLafMenu();
		// The glue is inserted just before the help menu, pushing it to the right edge of the menu
		// bar.
		menuBar.add( Box.createHorizontalGlue(), menuBar.getComponentIndex( helpMenu ) );
		
		setupBounds();

		shutdown = new Shutdown( this );
		Runtime.getRuntime().addShutdownHook( shutdown );
	}
	
	/**
	 * Returns the first character of "<ref>-mnemo", or VK_UNDEFINED when it is missing or empty,
	 * which leaves the menu without a mnemonic.
	 */
	private int getMnemo( String ref )
	{
		String buf = rsc.getString( ref + "-mnemo" );
		if ( buf != null && buf.length() > 0 )
		{
			return buf.charAt( 0 );
		}
		return KeyEvent.VK_UNDEFINED;
	}
	
	/**
	 * Registered in complete and removed in exitForm, so it runs only when the JVM exits some
	 * other way.
	 */
	Shutdown shutdown;
	
	/**
	 * Called after the window is shown so dialogs have a visible parent. The order matters: the
	 * menu needs projectMan, and restoring the saved index then overrides the default
	 * first-project choice made while filling the menu.
	 */
	protected void loadData()
	{
		openMainDocument();
		fillProjectMenu();
		restoreRecentProject();
	}
	
	/**
	 * Keeps the title's modified marker in step with the document after every edit or save.
	 */
	class DocumentEditListener implements EditListener 
	{
		public void editPerformed( Object source )
		{
			setupTitle();
		}
		public void savePerformed( Object source )
		{
			setupTitle();
		}
	}
	
	
	/**
	 * When Debug.active is set, console output is also captured to "pm.debug"; a failure to open
	 * it is reported and startup continues. The splash stays up until the configuration has been
	 * loaded.
	 */
	public static void main( String[] args )
	{
		splash = new SplashScreen();
		splash.setResourceImage( "/resources/projectman_splash.gif" );
		splash.show();

		if ( Debug.active )
		{
			try
			{
				SaveOutput.start( "pm.debug" );
			}
			catch( IOException ioe )
			{
				System.err.println( "Cannot open debug log file." );
			}
		}

		ProjectManApp app = new ProjectManApp();
		
		System.out.println( 
			About.getName() + " version " + About.getVersion() + " build " + About.getBuildNumber( app.getClass() ) );
		app.show();
		app.loadData();
		splash.close();
	}
	
	/**
	 * @see com.belverix.gui.CssResourceAction
	 */
	public static class ActionSaveProject extends CssResourceAction
	{
		private final ProjectManApp app;

		public ActionSaveProject( ProjectManApp app )
		{
			this.app = app;
		}

		public void actionPerformed( ActionEvent e )
		{
			if ( app.selectedProject != null )
			{
				app.saveMainDocument();
			}
		}
	}
	
	/**
	 * @see com.belverix.gui.CssResourceAction
	 */
	public static class ActionNewProject extends CssResourceAction
	{
		private final ProjectManApp app;

		public ActionNewProject( ProjectManApp app )
		{
			this.app = app;
		}

		public void actionPerformed( ActionEvent e )
		{
			if ( app.projectMan != null )
			{
				AbstractProject ap = new AbstractProject();
				ap.setName( app.rsc.getString( "projectNew-name" ) );
				ap.setDescription( app.rsc.getString( "projectNew-description" ) );
				ap.setBaseDir( app.basePath.getAbsoluteFile().getParent() );
				ProjectOptionsDialog dialog = new ProjectOptionsDialog( app, true );
				dialog.setProject( ap );
				dialog.show();
				if ( dialog.getResponse() == JOptionPane.OK_OPTION )
				{
					ProjectInterface project = app.projectMan.addProject();
					if ( project != null )
					{
						project.setName( ap.getName() );
						project.setDescription( ap.getDescription() );
						project.setBaseDir( ap.getBaseDir() );
						app.selectedProject = project;
						app.fillProjectMenu();
						app.setupTitle();
						app.projectPanel.fillData( project );
					}
				}
			}
		}
	}
	
	/**
	 * Opens the given project in the main window.
	 */
	public static class ActionOpenProject extends AbstractAction
	{
		ProjectInterface project;
		private final ProjectManApp app;
		
		public ActionOpenProject( ProjectManApp app, ProjectInterface project )
		{
			this.app = app;
			this.project = project;
			if ( project != null )
			{
				putValue( Action.NAME, project.getName() );
				putValue( Action.SHORT_DESCRIPTION, project.getDescription() );
			}
		}
		
		public void actionPerformed( ActionEvent e )
		{
			app.selectedProject = project;
			app.setupTitle();
			if (app.selectedProject != null)
			{
				app.projectPanel.fillData( app.selectedProject );
			}
		}

		public Object getValue( String key )
		{
			Object retValue = super.getValue( key );
			if ( Action.NAME.equals( key ) )
			{
				retValue = project.getName();
			}
			else if ( Action.SHORT_DESCRIPTION.equals( key ) )
			{
				retValue = project.getDescription();
			}
			return retValue;
		}
	}

	/**
	 * @see com.belverix.gui.CssResourceAction
	 */
	public static class ActionRemoveProject extends CssResourceAction
	{
		private final ProjectManApp app;

		public ActionRemoveProject( ProjectManApp app )
		{
			this.app = app;
		}

		public void actionPerformed( ActionEvent e )
		{
			if ( app.selectedProject != null )
			{
				int ret = CssResourcePane.showYesNo( app, "ProjectRemoveConfirm", new String[] { app.selectedProject.getName() } );
				if ( ret == JOptionPane.YES_OPTION ) 
				{
					app.projectMan.removeProject( app.selectedProject );
					app.selectedProject = null;
					app.fillProjectMenu();
					app.setupTitle();
					app.projectPanel.fillData( app.selectedProject );
				}
			}
		}
	}
	
	/**
	 * @see com.belverix.gui.CssResourceAction
	 */
	public static class ActionListProjects extends CssResourceAction
	{
		private final ProjectManApp app;

		public ActionListProjects( ProjectManApp app )
		{
			this.app = app;
		}

		public void actionPerformed( ActionEvent e )
		{
			if ( app.projectMan != null )
			{
				ProjectListDialog dialog = new ProjectListDialog( app, true );
				dialog.fillData( app.projectMan );
				dialog.show();
				app.fillProjectMenu();
				ProjectInterface project = dialog.getOpenedProject();
				if ( project != null )
				{
					app.selectedProject = project;
					app.setupTitle();
					app.projectPanel.fillData( app.selectedProject );
				}
			}
		}
	}

	/**
	 * @see com.belverix.gui.CssResourceAction
	 */
	public static class ActionProjectOptions extends CssResourceAction
	{
		private final ProjectManApp app;

		public ActionProjectOptions( ProjectManApp app )
		{
			this.app = app;
		}

		public void actionPerformed( ActionEvent e )
		{
			if ( app.selectedProject != null )
			{
				ProjectOptionsDialog dialog = new ProjectOptionsDialog( app, true );
				dialog.setProject( app.selectedProject );
				dialog.show();
				app.fillProjectMenu();
			}
		}
	}

	/**
	 * @see com.belverix.gui.CssResourceAction
	 */
	public static class ActionInstallOptions extends CssResourceAction
	{
		private final ProjectManApp app;

		public ActionInstallOptions( ProjectManApp app )
		{
			this.app = app;
		}

		public void actionPerformed( ActionEvent e )
		{
			if ( app.selectedProject != null )
			{
				InstallOptionsDialog dialog = new InstallOptionsDialog( app, false );
				dialog.setInstallOptions( app.selectedProject.getInstallOptions() );
				dialog.show();
			}
		}
	}
	
	/**
	 * @see com.belverix.gui.CssResourceAction
	 */
	public static class ActionMultiInstall extends CssResourceAction
	{
		private final ProjectManApp app;

		public ActionMultiInstall( ProjectManApp app )
		{
			this.app = app;
		}

		public void actionPerformed( ActionEvent e )
		{
			if ( app.selectedProject != null )
			{
				SubProject selection = app.projectPanel.getSelectedItems( true );
				if ( selection != null )
				{
					MultiInstallCommand multiCmd = new MultiInstallCommand( app, selection );
					multiCmd.start();
				}
			}
		}
	}
	
	/**
	 * @see com.belverix.gui.CssResourceAction
	 */
	public static class ActionSyslog extends CssResourceAction
	{
		private final ProjectManApp app;

		public ActionSyslog( ProjectManApp app )
		{
			this.app = app;
		}

		public void actionPerformed( ActionEvent e )
		{
			String method = app.preferences.get( "openGui.method", "exec" );
			if ( method.equals( "exec" ))
			{
				app.execClass( "com.belverix.syslog.SyslogApp");
			}
			else
			{
				new SyslogApp( false ).show();
			}
		}
	}
	
	/**
	 * @see com.belverix.gui.CssResourceAction
	 */
	public static class ActionExit extends CssResourceAction
	{
		private final ProjectManApp app;

		public ActionExit( ProjectManApp app )
		{
			this.app = app;
		}

		public void actionPerformed( ActionEvent e )
		{
			app.exitForm( null );
		}
	}
	
	/**
	 * Switches the look-and-feel and repaints this frame's component tree; failures are only
	 * logged.
	 */
	static class ChangeLookAndFeelAction extends AbstractAction
	{
		String laf;
		private final ProjectManApp app;

		public ChangeLookAndFeelAction( ProjectManApp app, String laf )
		{
			super( "ChangeTheme" );
			this.app = app;
			this.laf = laf;
		}

		public void actionPerformed( ActionEvent e )
		{
			try 
			{
				UIManager.setLookAndFeel( laf );
				SwingUtilities.updateComponentTreeUI( app );
			}
			catch ( Exception ex )
			{
				Debug.error( ex );
			}
		}
	}

	/**
	 * Shutdown hook that saves unsaved configuration changes.
	 */
	public static class Shutdown extends Thread
	{
		private final ProjectManApp app;

		public Shutdown( ProjectManApp app )
		{
			this.app = app;
		}

		public void run()
		{
			Debug.message( "Application shutdown!" );
			if ( app.projectMan != null && app.projectMan.isModified() )
			{
				Debug.message( "Saving configuration..." );
				try
				{
					app.storage.saveDocument( app.extractDocumentName( app.basePath ), app.mainDocument );
					Debug.message( "Configuration saved." );
				}
				catch( IOException ioe )
				{
					Debug.error( ioe );
				}
			}
			SaveOutput.stop();
		}
	}
}
