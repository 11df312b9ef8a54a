/*
 * Drives the project manager window end to end. Each test points the project.basePath property at
 * a document in a temporary folder, starts Main through Gui, clicks menu items and toolbar buttons
 * found by their Action class or resource text, and answers the dialogs they open. Clicks that
 * open modal dialogs are queued with invokeLater so the test thread stays free to find the dialog,
 * and idle() waits for the event thread to finish the rest of an action. Results are checked on
 * screen and by reading the saved XML back with XmlProjectMan. Preferences of both nodes are
 * cleared around each test, and tearDown closes every window.
 */
package com.belverix.ircgui;

import static com.belverix.Gui.edt;
import static com.belverix.Gui.rsc;
import static com.belverix.Gui.window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belverix.Gui;
import com.belverix.TemplateDb;
import com.belverix.gui.CssResourceMan;
import com.belverix.gui.Help;
import com.belverix.irc.project.DatabaseInfoInterface;
import com.belverix.irc.project.InstallOptionsInterface;
import com.belverix.irc.project.ProjectInterface;
import com.belverix.irc.project.XmlProjectMan;
import com.belverix.syslog.SyslogApp;
import com.belverix.util.PP;
import com.belverix.xml.Loader;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

/**
 * J1, J2, J4, J5, J6 and J36 in the project manager: the real window started by ircgui.Main without
 * arguments, its menu items and toolbar buttons clicked, its dialogs answered.
 */
public class ProjectManAppTest {

  /**
   * Configuration name of the test databases: j2 and j4 expect "<CONFIG>.xml" in each database
   * folder, and j4 writes it into its hand-made document.
   */
  static final String CONFIG = "IRC Controller REG IP-1111";
  /**
   * The tests set openGui.method on this node before the Tools syslog action, and on PANEL_PREFS
   * before a database open.
   */
  static final Preferences APP_PREFS = CssResourceMan.getPreferencesFor(ProjectManApp.class);
  static final Preferences PANEL_PREFS = CssResourceMan.getPreferencesFor(ProjectPanel.class);
  /**
   * clearPrefs removes only these keys, from both nodes; any other key a test writes would carry
   * over to the next test.
   */
  static final String[] PREF_KEYS = { "selectedIndex", "openGui.method", "javaCmd", "javaJar" };

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * Project folder "pm" under the temporary root, which start() passes through doc; j1 checks that
   * new projects get it as their base dir.
   */
  File base;
  /**
   * Missing at the start of each test unless the test writes it first, as j4 does, so start() sees
   * a first run.
   */
  File doc;
  ProjectManApp app;

  @Before
  public void setUp() {
    base = new File(tmp.getRoot(), "pm");
    doc = new File(base, "projectManager.xml");
    // Clearing before as well as after means a test starts from default preferences even if an
    // earlier run ended before its tearDown.
    clearPrefs();
  }

  @After
  public void tearDown() throws Exception {
    clearPrefs();
    // start() passes the document through this property; clearing it keeps a later test from
    // inheriting this test's path.
    System.clearProperty("project.basePath");
    Gui.closeWindows();
  }

  static void clearPrefs() {
    for (String key : PREF_KEYS) {
      APP_PREFS.remove(key);
      PANEL_PREFS.remove(key);
    }
  }

  // ---- helpers ----

  /** Starts the project manager on doc, answering Yes to ProjectManCreate when the file is missing. */
  ProjectManApp start() throws Exception {
    // Checked before starting, because answering Yes makes the app create the file.
    boolean create = !doc.exists();
    System.setProperty("project.basePath", doc.getPath());
    Gui.startMain(Main.class);
    if (create) {
      box("ProjectManCreate", "OptionPane.yesButtonText");
    }
    app = (ProjectManApp) Gui.waitForWindow(w -> w instanceof ProjectManApp);
    // Loading ends with the table filled for the recent project and the splash closed.
    Gui.waitFor(() -> app.projectPanel.dataModel != null && !ProjectManApp.splash.isShowing());
    return app;
  }

  /** Waits for the message box with the resource key's title, clicks the button and returns its texts. */
  static String box(String key, String buttonKey, Object... titleArgs) throws Exception {
    // The title is the key's "title" resource formatted with titleArgs; j36, for example, passes
    // About.getName() as the argument.
    String title = MessageFormat.format(new CssResourceMan(key).getString("title"), titleArgs);
    // Requiring a JOptionPane inside skips any other dialog that happens to carry the same title.
    Window box = Gui.waitForWindow(w -> w instanceof JDialog && title.equals(((JDialog) w).getTitle())
        && !Gui.all(w, JOptionPane.class).isEmpty());
    // The texts are read before the click, which closes the box.
    String texts = Gui.onEdt(() -> Gui.texts(box));
    // The button is found by the look and feel's own text for the key, e.g.
    // OptionPane.yesButtonText, so the test works in any locale.
    Gui.click(Gui.withText(box, JButton.class, UIManager.getString(buttonKey)));
    return texts;
  }

  /** The app's menu item or toolbar button that matches. */
  AbstractButton control(Predicate<AbstractButton> match) throws Exception {
    AbstractButton found = Gui.onEdt(() -> {
      // Panel buttons come first, then every menu item, so the toolbar button wins when both share
      // the action.
      List<AbstractButton> all = new ArrayList<AbstractButton>(Gui.all(app.projectPanel, AbstractButton.class));
      for (JMenu menu : Gui.all(app.getJMenuBar(), JMenu.class)) {
        addItems(menu, all);
      }
      // Null when nothing matches; the assertion below turns that into a test failure.
      return all.stream().filter(match).findFirst().orElse(null);
    });
    assertNotNull("no such menu item or button", found);
    return found;
  }

  /**
   * A JMenu is itself a JMenuItem, so the JMenu check must come first; otherwise submenus would be
   * added instead of walked.
   */
  static void addItems(JMenu menu, List<AbstractButton> all) {
    for (Component c : menu.getMenuComponents()) {
      if (c instanceof JMenu) {
        addItems((JMenu) c, all);
      } else if (c instanceof JMenuItem) {
        all.add((JMenuItem) c);
      }
    }
  }

  AbstractButton action(Class<?> type) throws Exception {
    // Matches by the class of the control's Action, e.g. ProjectManApp.ActionSaveProject.
    return control(b -> type.isInstance(b.getAction()));
  }

  AbstractButton item(String rscKey) throws Exception {
    // The text comes from the app's own resources, used for menu items that have no dedicated
    // Action class.
    String text = app.rsc.getString(rscKey);
    return control(b -> text.equals(b.getText()));
  }

  /** Clicks on the event thread without waiting, for controls that open modal dialogs. */
  static void later(AbstractButton b) {
    // A direct doClick on a control that opens a modal dialog would block until the dialog closed;
    // invokeLater returns at once so the test can answer it.
    SwingUtilities.invokeLater(b::doClick);
  }

  /** Returns when the event thread has run everything queued before, e.g. the rest of an action. */
  static void idle() throws Exception {
    // A no-op run on the event thread finishes only after every event queued before it has run.
    Gui.onEdt(() -> null);
  }

  static void type(Component root, int field, String text) throws Exception {
    // field counts text fields in component order under root, so 0 is the first; an index past the
    // last throws IndexOutOfBoundsException.
    edt(() -> Gui.all(root, JTextField.class).get(field).setText(text));
  }

  /** Clicks the dialog's button or radio button showing the text of its resource key. */
  static void click(Window dialog, String key) throws Exception {
    // The text comes from the resources of the dialog's own class, so the key must exist there.
    Gui.click(Gui.withText(dialog, AbstractButton.class, rsc(dialog.getClass(), key)));
  }

  static void ok(Window dialog) throws Exception {
    click(dialog, "btOk-text");
  }

  void selectRow(int row) throws Exception {
    // row is a view index of the panel's table, e.g. 2 for the third database in j2.
    edt(() -> app.projectPanel.dataTable.setRowSelectionInterval(row, row));
  }

  /** Saves as Project > Save does and reads the document back from disk. */
  XmlProjectMan save() throws Exception {
    // Clicked through the Save action like a user; isModified turning false confirms the save
    // finished before the file is read.
    later(action(ProjectManApp.ActionSaveProject.class));
    idle();
    assertFalse(Gui.onEdt(() -> app.projectMan.isModified()));
    // Reading from disk checks what was persisted, not the app's in-memory model.
    return new XmlProjectMan(new Loader().load(doc).getDocumentElement());
  }

  /**
   * Directory names in list order, e.g. [NewDatabase, copy1, existing] in j2.
   */
  static List<String> dirs(ProjectInterface project) {
    List<String> dirs = new ArrayList<String>();
    for (Object info : project.getDatabaseInfoList()) {
      dirs.add(((DatabaseInfoInterface) info).getDirectoryName());
    }
    return dirs;
  }

  static ProjectInterface project(XmlProjectMan pm, int index) {
    return (ProjectInterface) pm.getProjectList().get(index);
  }

  /** A jar like irc.jar (Main-Class ircgui.Main) whose class path is this build's, so exec runs current code. */
  File launcherJar() throws Exception {
    Manifest m = new Manifest();
    Attributes a = m.getMainAttributes();
    a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
    a.put(Attributes.Name.MAIN_CLASS, Main.class.getName());
    // Class-Path takes space-separated URLs, so each class path element becomes a file URI, which
    // also escapes any spaces in paths.
    a.put(Attributes.Name.CLASS_PATH, Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
        .map(p -> new File(p).toURI().toString()).collect(Collectors.joining(" ")));
    File jar = tmp.newFile("irc.jar");
    // The jar holds only the manifest: running it loads Main from this build's classes through
    // Class-Path.
    new JarOutputStream(new FileOutputStream(jar), m).close();
    return jar;
  }

  /** Points javaCmd/javaJar at this JDK and the launcher jar and selects exec for the node. */
  void execPrefs(Preferences prefs) throws Exception {
    prefs.put("openGui.method", "exec");
    // The child JVM is the same JDK as this test's.
    prefs.put("javaCmd", new File(System.getProperty("java.home"), "bin/java").getPath());
    prefs.put("javaJar", launcherJar().getPath());
  }

  /**
   * Clicks the control, which must start a JVM, and returns that child once a window of it shows the
   * title (xwininfo tells the child's windows by their class, its main class); without xwininfo the
   * child only has to keep running for 5 s.
   */
  static ProcessHandle execChild(AbstractButton control, String title, String mainClass) throws Exception {
    // Snapshot of existing children so the one started by the click can be told apart afterwards.
    Set<ProcessHandle> before = ProcessHandle.current().children().collect(Collectors.toSet());
    // The child gets this JVM's user.* properties: user.home at the preferences root keeps its
    // preferences in the build folder too.
    String home = System.getProperty("user.home");
    try {
      // Falls back to the current home when java.util.prefs.userRoot is unset; the finally
      // restores it even if the click throws.
      System.setProperty("user.home", System.getProperty("java.util.prefs.userRoot", home));
      Gui.click(control);
    } finally {
      System.setProperty("user.home", home);
    }
    // A child that has already exited is not listed, so a JVM that dies at start fails here.
    ProcessHandle child = ProcessHandle.current().children().filter(p -> !before.contains(p)).findFirst()
        .orElseThrow(() -> new AssertionError("no process started, or it ended at once"));
    // E.g. for title T and com.belverix.ircgui.Main the marker is "T": ("com-belverix-ircgui-Main"
    // as the tree lists the window.
    String marker = "\"" + title + "\": (\"" + mainClass.replace('.', '-') + "\"";
    try {
      long end = System.currentTimeMillis() + 30000;
      String windows;
      // Stops polling when xwininfo gives nothing, the marker shows or 30 s pass; each round fails
      // early if the child has exited.
      while ((windows = xWindows()) != null && !windows.contains(marker) && System.currentTimeMillis() < end) {
        assertTrue("child ended", child.isAlive());
        Thread.sleep(200);
      }
      if (windows == null) {
        Thread.sleep(5000);
      } else {
        assertTrue("no window " + marker, windows.contains(marker));
      }
      assertTrue("child ended", child.isAlive());
      return child;
    } catch (AssertionError | Exception ex) {
      // Kills the child before rethrowing so a failed test leaves no JVM behind.
      child.destroyForcibly();
      throw ex;
    }
  }

  /** The X window tree of the display, or null without xwininfo. */
  static String xWindows() {
    try {
      Process p = new ProcessBuilder("xwininfo", "-root", "-tree").redirectErrorStream(true).start();
      String out = new String(p.getInputStream().readAllBytes());
      // A non-zero exit, such as when no display is reachable, counts like a missing tool.
      return p.waitFor() == 0 ? out : null;
    } catch (Exception ex) {
      return null;
    }
  }

  static String args(ProcessHandle child) {
    // An empty string when the OS does not report the arguments, which makes the callers' contains
    // checks fail with the text shown.
    return String.join(" ", child.info().arguments().orElse(new String[0]));
  }

  static void destroy(ProcessHandle child) throws Exception {
    child.destroy();
    try {
      // Waits up to 10 s for a normal exit; a timeout or any error falls back to a forced kill.
      child.onExit().get(10, TimeUnit.SECONDS);
    } catch (Exception ex) {
      child.destroyForcibly();
    }
  }

  // ---- jobs ----

  /** J1: first start creates the document; new project, its options, the project list, save. */
  @Test
  public void j1CreateDocumentAndMaintainProjects() throws Exception {
    // No document exists, so this run answers Yes to create it.
    start();
    XmlProjectMan created = new XmlProjectMan(new Loader().load(doc).getDocumentElement());
    assertEquals("My project", project(created, 0).getName());
    assertEquals(base.getAbsolutePath(), project(created, 0).getBaseDir());
    // The created document also holds a second project whose single database folder is "template".
    assertEquals(Arrays.asList("template"), dirs(project(created, 1)));

    later(action(ProjectManApp.ActionNewProject.class));
    ProjectOptionsDialog options = window(ProjectOptionsDialog.class);
    // Field 0 is the project name and field 1 its description.
    type(options, 0, "Alpha");
    type(options, 1, "First site");
    ok(options);
    Gui.waitFor(() -> app.selectedProject.getName().equals("Alpha") && app.getTitle().contains("Alpha"));

    later(action(ProjectManApp.ActionProjectOptions.class));
    options = window(ProjectOptionsDialog.class);
    type(options, 0, "Beta");
    ok(options);
    Gui.waitFor(() -> app.selectedProject.getName().equals("Beta"));
    // control fails unless a control labelled Beta opens a project, so the rename must reach that
    // list too.
    control(b -> "Beta".equals(b.getText()) && b.getAction() instanceof ProjectManApp.ActionOpenProject);

    later(action(ProjectManApp.ActionListProjects.class));
    ProjectListDialog list = window(ProjectListDialog.class);
    JTable table = Gui.all(list, JTable.class).get(0);
    // The new project was added last: rows are My project, Template, Beta; Move Up makes them My
    // project, Beta, Template, the order saved below.
    assertEquals("Beta", Gui.onEdt(() -> table.getValueAt(2, 0)));
    edt(() -> table.setRowSelectionInterval(2, 2));
    click(list, "btMoveUp-text");
    assertEquals("Beta", Gui.onEdt(() -> table.getValueAt(1, 0)));
    edt(() -> table.setRowSelectionInterval(0, 0));
    click(list, "btOpen-text");
    Gui.waitFor(() -> !list.isShowing() && app.selectedProject.getName().equals("My project"));

    XmlProjectMan saved = save();
    assertEquals(Arrays.asList("My project", "Beta", "Template"),
        ((List<?>) saved.getProjectList()).stream().map(p -> ((ProjectInterface) p).getName()).collect(Collectors.toList()));
    assertEquals("First site", project(saved, 1).getDescription());
    // A new project gets the document's folder as its base dir.
    assertEquals(base.getAbsolutePath(), project(saved, 1).getBaseDir());
  }

  /** J2: new database, one copied from the template project, a linked folder, its options, removal. */
  @Test
  public void j2ManageDatabases() throws Exception {
    start();
    // Made outside the app, so it can only be linked, not created.
    TemplateDb.create(new File(base, "existing"));

    later(action(ProjectPanel.ActionDbNew.class));
    DatabaseInfoDialog info = window(DatabaseInfoDialog.class);
    // The new-database dialog proposes NewDatabase as the folder name.
    assertEquals("NewDatabase", Gui.onEdt(() -> Gui.all(info, JTextField.class).get(0).getText()));
    ok(info);
    idle();
    assertTrue(new File(base, "NewDatabase/" + CONFIG + ".xml").isFile());
    assertEquals(Arrays.asList("NewDatabase"), dirs(project(save(), 0)));

    later(action(ProjectPanel.ActionDbAdd.class));
    DatabaseNewDialog add = window(DatabaseNewDialog.class);
    JList<?> templates = Gui.all(add, JList.class).get(0);
    edt(() -> {
      for (int i = 0; i < templates.getModel().getSize(); i++) {
        // Picks the template project's entry by the start of its list text.
        if (templates.getModel().getElementAt(i).toString().startsWith("Template [template")) {
          templates.setSelectedIndex(i);
        }
      }
    });
    click(add, "rbNewDb-text");
    ok(add);
    DatabaseInfoDialog copy = window(DatabaseInfoDialog.class);
    type(copy, 0, "copy1");
    ok(copy);
    // Copying brings the warning whose text must show the host 127.0.0.1.
    assertTrue(box("DuplicatedDatabaseHost", "OptionPane.okButtonText").contains("127.0.0.1"));
    idle();
    assertTrue(new File(base, "copy1/" + CONFIG + ".xml").isFile() && new File(base, "copy1/LampActuator.nxe").isFile());

    later(action(ProjectPanel.ActionDbAdd.class));
    DatabaseNewDialog link = window(DatabaseNewDialog.class);
    click(link, "rbLinkDb-text");
    ok(link);
    DatabaseInfoDialog linked = window(DatabaseInfoDialog.class);
    type(linked, 0, "existing");
    ok(linked);
    // Linking shows the same warning; only its OK is needed here.
    box("DuplicatedDatabaseHost", "OptionPane.okButtonText");
    idle();
    assertEquals(Arrays.asList("NewDatabase", "copy1", "existing"), dirs(project(save(), 0)));

    selectRow(2);
    later(action(ProjectPanel.ActionDbOptions.class));
    DatabaseInfoDialog edit = window(DatabaseInfoDialog.class);
    // The second radio button switches to an address; host and port are the last two text fields.
    Gui.click(Gui.all(edit, JRadioButton.class).get(1));
    List<JTextField> fields = Gui.all(edit, JTextField.class);
    type(edit, fields.size() - 2, "127.0.0.1");
    type(edit, fields.size() - 1, "27112");
    ok(edit);
    idle();
    // Column 3 of the table shows host:port.
    assertEquals("127.0.0.1:27112", Gui.onEdt(() -> app.projectPanel.dataTable.getValueAt(2, 3)));
    DatabaseInfoInterface address = (DatabaseInfoInterface) project(save(), 0).getDatabaseInfoList().get(2);
    assertTrue(address.hasAddress() && address.getAddressHost().equals("127.0.0.1") && address.getAddressPort() == 27112);

    selectRow(0);
    later(action(ProjectPanel.ActionDbRemove.class));
    DatabaseRemoveDialog remove = window(DatabaseRemoveDialog.class);
    // Removal deletes the folder by default, which the next assertion checks.
    assertTrue(Gui.withText(remove, JRadioButton.class, remove.rsc.getString("rbDbDir-text")).isSelected());
    ok(remove);
    idle();
    assertFalse(new File(base, "NewDatabase").exists());

    // After removing row 0, row 1 is "existing"; unlinking must leave its folder on disk.
    selectRow(1);
    later(action(ProjectPanel.ActionDbRemove.class));
    DatabaseRemoveDialog unlink = window(DatabaseRemoveDialog.class);
    click(unlink, "rbDbLink-text");
    ok(unlink);
    idle();
    assertTrue(new File(base, "existing/" + CONFIG + ".xml").isFile());
    assertEquals(Arrays.asList("copy1"), dirs(project(save(), 0)));
    assertEquals(1, (int) Gui.onEdt(() -> app.projectPanel.dataTable.getRowCount()));
  }

  /** J4: open a database in the configuration application, in this JVM (log in) and as java -jar. */
  @Test
  public void j4OpenDatabase() throws Exception {
    TemplateDb.create(new File(base, "db1"));
    // A hand-written document with one project holding one database, db1.
    Files.writeString(doc.toPath(), "<projectManager><project basedir=\"" + base.getAbsolutePath() + "\">"
        + "<name>Site</name><description>d</description><database dir=\"db1\" config=\"" + CONFIG + "\"/>"
        + "</project></projectManager>");
    start();
    selectRow(0);
    // "frame" opens the configuration application in this JVM; set before the click because the
    // open reads it then.
    PANEL_PREFS.put("openGui.method", "frame");
    later(action(ProjectPanel.ActionDbOpen.class));
    PasswordDialog login = window(PasswordDialog.class);
    type(login, 0, "admin");
    type(login, 1, "admin");
    ok(login);
    MainConfigApp config = window(MainConfigApp.class);
    assertTrue(config.getTitle(), config.getTitle().contains("db1"));
    // A second open shows the same window again, without a login.
    later(action(ProjectPanel.ActionDbOpen.class));
    idle();
    // Exactly one of the configuration window and a login dialog may be showing: the window
    // itself, with no second login.
    assertEquals(1, (long) Gui.onEdt(() -> Arrays.stream(Window.getWindows())
        .filter(w -> w.isShowing() && (w instanceof MainConfigApp || w instanceof PasswordDialog)).count()));
    // Sending WINDOW_CLOSING runs the window's own close handling, which must also empty
    // guiWindows.
    SwingUtilities.invokeLater(() -> config.dispatchEvent(new WindowEvent(config, WindowEvent.WINDOW_CLOSING)));
    Gui.waitFor(() -> !config.isShowing() && app.projectPanel.guiWindows.isEmpty());

    execPrefs(PANEL_PREFS);
    // With exec, the child's first window is its login dialog, titled from PasswordDialog's
    // resources.
    ProcessHandle child = execChild(action(ProjectPanel.ActionDbOpen.class), rsc(PasswordDialog.class, "title"),
        Main.class.getName());
    try {
      String args = args(child);
      // The child must be started as "-jar <jar> <database folder> <configuration>".
      assertTrue(args, args.contains("-jar " + PANEL_PREFS.get("javaJar", null) + " "
          + new File(base, "db1").getAbsolutePath() + " " + CONFIG));
    } finally {
      destroy(child);
    }
  }

  /** J5: install options edited in InstallOptionsDialog and saved as install id="basic". */
  @Test
  public void j5InstallOptions() throws Exception {
    start();
    later(action(ProjectManApp.ActionInstallOptions.class));
    InstallOptionsDialog dialog = window(InstallOptionsDialog.class);
    // Fields are firmware package, process instructions, FTP user and FTP password, in that order.
    type(dialog, 0, "fw/irc-2.1.jar");
    type(dialog, 1, "firmwareUpload;install;restart");
    type(dialog, 2, "ftpuser");
    type(dialog, 3, "secret");
    ok(dialog);

    InstallOptionsInterface saved = project(save(), 0).getInstallOptions("basic");
    assertEquals("fw/irc-2.1.jar", saved.getFirmwarePackage());
    // The package path is resolved against the project's base dir.
    assertEquals(new File(base, "fw/irc-2.1.jar").getPath(), saved.getFirmwarePackagePath());
    assertEquals("firmwareUpload;install;restart", saved.getProcessInstructions());
    Element ftp = (Element) new Loader().load(doc).getElementsByTagName("ftp").item(0);
    assertEquals("install", ftp.getParentNode().getNodeName());
    PP pp = new PP();
    // User and password sit encoded in the pp attribute of the ftp element under install; the raw
    // file must not contain the password.
    pp.decode(ftp.getAttribute("pp"));
    assertEquals("ftpuser", pp.getUser());
    assertEquals("secret", pp.getPassword());
    assertFalse(Files.readString(doc.toPath()).contains("secret"));

    later(action(ProjectManApp.ActionInstallOptions.class));
    InstallOptionsDialog again = window(InstallOptionsDialog.class);
    // Reopening the dialog shows every saved value again.
    assertEquals(Arrays.asList("fw/irc-2.1.jar", "firmwareUpload;install;restart", "ftpuser", "secret"),
        Gui.onEdt(() -> Gui.all(again, JTextField.class).stream().map(JTextComponent::getText).collect(Collectors.toList())));
  }

  /** J6: the syslog viewer from Tools, in this JVM and as its own JVM. */
  @Test
  public void j6SyslogViewer() throws Exception {
    start();
    // "frame" shows the viewer in this JVM; exec is set below for the second run.
    APP_PREFS.put("openGui.method", "frame");
    later(action(ProjectManApp.ActionSyslog.class));
    SyslogApp viewer = window(SyslogApp.class);
    assertEquals(rsc(SyslogApp.class, "title"), viewer.getTitle());
    edt(viewer::dispose);

    execPrefs(APP_PREFS);
    ProcessHandle child = execChild(action(ProjectManApp.ActionSyslog.class), rsc(SyslogApp.class, "title"),
        SyslogApp.class.getName());
    try {
      String args = args(child);
      // The child must run SyslogApp as main class from the launcher jar's class path.
      assertTrue(args, args.endsWith("-cp " + APP_PREFS.get("javaJar", null) + " " + SyslogApp.class.getName()));
    } finally {
      destroy(child);
    }
  }

  /** J36: About, Help contents, memory usage, system information and the look-and-feel items. */
  @Test
  public void j36InfoHelpAndLookAndFeel() throws Exception {
    start();
    later(item("aboutMenuItem-text"));
    // The About box's title is formatted with the application name.
    String about = box(About.class.getName(), "OptionPane.okButtonText", About.getName());
    assertTrue(about, about.contains(About.getName()) && about.contains(About.getVersion()));

    later(item("memoryMenuItem-text"));
    String memory = box("MemoryUsageBox", "OptionPane.okButtonText");
    // (?s) lets the pattern span lines; a "{" would mean an unformatted placeholder.
    assertTrue(memory, memory.matches("(?s).*\\d+ bytes.*") && !memory.contains("{"));

    later(item("contentsMenuItem-text"));
    Help help = window(Help.class);
    // The help page counts as loaded once its document exceeds 100 characters.
    Gui.waitFor(() -> Gui.all(help, JEditorPane.class).get(0).getDocument().getLength() > 100);

    later(item("systemMenuItem-text"));
    OutputMonitorDialog system = window(OutputMonitorDialog.class);
    assertEquals(app.rsc.getString("systemMenuItem-text"), system.getTitle());
    String shown = Gui.onEdt(() -> Gui.all(system, JTextComponent.class).get(0).getText());
    assertTrue(shown, shown.contains("java.version = " + System.getProperty("java.version")));

    LookAndFeel original = UIManager.getLookAndFeel();
    try {
      // The item of the current look and feel starts selected.
      assertTrue(control(b -> original.getName().equals(b.getText())).isSelected());
      for (String laf : new String[] { "Nimbus", "Metal" }) {
        AbstractButton radio = control(b -> laf.equals(b.getText()));
        Gui.click(radio);
        // Nimbus is built on Synth, so its root pane UI class name contains "Synth"; Metal's
        // contains "Metal".
        Gui.waitFor(() -> UIManager.getLookAndFeel().getName().equals(laf) && radio.isSelected()
            && app.getRootPane().getUI().getClass().getName().contains(laf.equals("Nimbus") ? "Synth" : "Metal"));
      }
    } finally {
      // Restores the look and feel so later tests in this JVM get the same components.
      UIManager.setLookAndFeel(original);
    }
  }
}
