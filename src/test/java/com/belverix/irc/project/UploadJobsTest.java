package com.belverix.irc.project;

import static com.belverix.Gui.await;
import static com.belverix.Gui.clickLater;
import static com.belverix.Gui.rsc;
import static com.belverix.Gui.window;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belverix.Gui;
import com.belverix.JavaRun;
import com.belverix.StandInCommand;
import com.belverix.TemplateDb;
import com.belverix.gui.CssResourceMan;
import com.belverix.irc.BindingInterface;
import com.belverix.irc.BindingTemplateInterface;
import com.belverix.irc.DataPointInterface;
import com.belverix.irc.DeviceInterface;
import com.belverix.irc.FileStorage;
import com.belverix.irc.FirmwarePackage;
import com.belverix.irc.ObjectInterface;
import com.belverix.irc.OnlineMonitor;
import com.belverix.irc.XmlDatabase;
import com.belverix.ircgui.IrcFwUpload;
import com.belverix.ircgui.Main;
import com.belverix.ircgui.MainConfigApp;
import com.belverix.ircgui.OutputMonitorDialog;
import com.belverix.ircgui.PasswordDialog;
import com.belverix.ircgui.ProjectManApp;
import com.belverix.util.PP;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.IrcStandIn;
import standin.Services;

/**
 * J26 (firmware, library, web file and package upload with restart) and J5 (multi-install) against
 * two controller stand-ins with FTP (port 21) and HTTP (port 80) on 127.0.0.2 and 127.0.0.3: each
 * program started through its own entry point, its dialogs answered, then the files in the
 * stand-ins' FTP folders, their state read back through text commands (stat shows "Resets: n") and
 * what the program showed or wrote compared.
 */
public class UploadJobsTest {

  /**
   * Every test gets fresh folders for the FTP roots, databases and packages, and they are removed
   * afterwards.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  static final String CONFIG = "IRC Controller REG IP-1111";
  /**
   * The property name is derived from the monitor's class, so renaming or moving OnlineMonitor
   * changes the key set here.
   */
  static final String POLL_KEY = OnlineMonitor.class.getName() + ".pollInterval";
  static final String[] HOSTS = { "127.0.0.2", "127.0.0.3" };
  /**
   * The steps are given to the install options in this order. assertInstalled expects one
   * "Executing: <step>" log line for each step.
   */
  static final String PROCESS = "firmwareUpload;install;writeCPs;createBindings;saveDB;restart";

  /**
   * Index i of both arrays is the controller at HOSTS[i].
   */
  IrcStandIn[] irc = new IrcStandIn[2];
  File[] ftp = new File[2];

  @Before
  public void startControllers() throws Exception {
    // This is set before any program starts, so the online monitor they create polls every 500 ms.
    // stopAll clears it again.
    System.setProperty(POLL_KEY, "500");
    for (int i = 0; i < 2; i++) {
      ftp[i] = tmp.newFolder("ftp" + i);
      irc[i] = new IrcStandIn(HOSTS[i], 0, new File("template"));
      irc[i].startFtp(21, ftp[i]);
      irc[i].startHttp(80);
    }
  }

  @After
  public void stopAll() throws Exception {
    System.clearProperty(POLL_KEY);
    System.clearProperty("project.basePath");
    Gui.closeWindows();
    for (IrcStandIn s : irc) {
      if (s != null) {
        s.stop();
      }
    }
  }

  /**
   * J26: IrcFwUpload stand-alone puts a .dl, a .so, an unknown type and a package where they belong
   * and restarts over HTTP; from the configuration app's Tools menu (host from the database) it
   * also stores the package's local entry in the database and restarts with lonresetnode; the
   * FirmwarePackage CLI uploads the package and only says that a restart is needed.
   */
  @Test
  public void j26FirmwareUpload() throws Exception {
    File dir = tmp.newFolder("files");
    byte[] fw = bytes("firmware image"), lib = bytes("virtual device library"), page = bytes("<html>room</html>");
    String host = HOSTS[0];

    upload(host, write(new File(dir, "irc-3.2.dl"), fw));
    // A .dl image needs the install note after the restart confirmation. assertUploaded deletes
    // each file it checks, so every check proves a fresh upload.
    restart(host, true);
    assertUploaded(0, "dev/fmwupd-primary", fw);
    assertResets(0, 1);

    upload(host, write(new File(dir, "room.so"), lib));
    // A .so library restarts without the install note.
    restart(host, false);
    assertUploaded(0, "ffs/sys/dll/room.so", lib);
    assertResets(0, 2);

    upload(host, write(new File(dir, "room.html"), page));
    // An unknown type is only confirmed and never restarts, so the reset count stays at 2.
    answer("UnknownTypeUpload", JOptionPane.YES_OPTION, new File(dir, "room.html").getPath());
    closed(IrcFwUpload.class);
    assertUploaded(0, "ffs/sys/www/room.html", page);
    assertResets(0, 2);

    File pkg = firmwarePackage(new File(dir, "irc-3.2.jar"));
    // A package holds an image, so the restart asks for the install note. Its local entry must not
    // reach the FTP folder.
    upload(host, pkg);
    restart(host, true);
    assertPackageUploaded(0);
    assertResets(0, 3);

    File db = db(tmp.newFolder("dbApp"), 0);
    MainConfigApp app = app(db, host);
    menu(app, MainConfigApp.class.getName() + "$ActionIrcFwUpload");
    IrcFwUpload dialog = window(IrcFwUpload.class);
    // Text field 0 is the host, which comes from the database when opened from the menu. Text
    // field 1, checked below, is the chosen file.
    assertEquals(host, Gui.onEdt(() -> shown(dialog, JTextField.class).get(0).getText()));
    clickLater(button(dialog, rsc(IrcFwUpload.class, "btBrowseBin-text")));
    Gui.choose(pkg);
    Gui.waitFor(() -> shown(dialog, JTextField.class).get(1).getText().equals(pkg.getAbsolutePath()));
    apply(dialog);
    restart(host, true);
    assertPackageUploaded(0);
    // From the app, the package's local: entry ends up in the database folder under its
    // Target-Name.
    assertEquals("release 3.2", Files.readString(new File(db, "release-notes.txt").toPath()));
    assertResets(0, 4);

    Process cli = JavaRun.command(FirmwarePackage.class.getName(), pkg.getPath(), host).start();
    // The CLI reads the FTP user and then the password from standard input, one per line.
    String out = finish(cli, Services.FTP_USER + "\n" + Services.FTP_PASSWORD + "\n");
    assertContains(out, "Listing of: " + pkg.getPath(), "irc.bin\tapplication/image\tfirmware\tVersion: 3.2",
        "Connecting: " + host, "Login: Password: Logged in.", "transfering 'irc.bin' to '/dev/fmwupd-primary'",
        "transfering 'index.html' to '/ffs/sys/www/room/index.html'", "IRC restart needed!\nBye.");
    assertPackageUploaded(0);
    // The CLI only reports that a restart is needed, so the count stays at 4.
    assertResets(0, 4);
    // Every upload in this test went to the first controller only.
    assertFalse(new File(ftp[1], "dev/fmwupd-primary").exists());
  }

  /**
   * J5: MultiInstall as CLI with the options id, then from the project manager's Install menu on
   * the selected rows, installs two databases on two controllers (the second by the entry's own
   * address; a third entry with the same address is refused): firmware package by FTP with the
   * install options' login, nodes, NVs, CP files and bindings, saved database, restarts; each log
   * file tells the steps.
   */
  @Test
  public void j5MultiInstall() throws Exception {
    File base = tmp.newFolder("site");
    // This path must match the firmware package attribute of the install options, which is
    // relative to basedir.
    firmwarePackage(new File(base, "fw/irc-3.2.jar"));
    File[] dbs = { db(new File(base, "db2"), 0), db(new File(base, "db3"), 1) };
    // The second database's own address has no controller behind it: the project entry's address wins.
    XmlDatabase second = new XmlDatabase(new FileStorage(dbs[1].getPath()));
    second.getIrcConfig().setAddressPort(1);
    second.saveAll();
    // The FTP login for the install is written into the options as the encoded PP.
    PP pp = new PP();
    pp.setUser(Services.FTP_USER);
    pp.setPassword(Services.FTP_PASSWORD);
    // The entry is appended twice. The second copy has the same address and must be refused as
    // multiple access.
    String entry3 = "<database dir=\"db3\" config=\"" + CONFIG + "\"><address host=\"" + HOSTS[1] + "\" port=\""
        + irc[1].getPort() + "\"/></database>";
    File doc = new File(base, "projectManager.xml");
    Files.writeString(doc.toPath(), "<projectManager><project basedir=\"" + base.getAbsolutePath() + "\"><name>Site</name>"
        + "<description>two rooms</description><database dir=\"db2\" config=\"" + CONFIG + "\"/>" + entry3 + entry3
        + "<install id=\"full\"><firmware package=\"fw/irc-3.2.jar\"/><ftp pp=\"" + pp.encode() + "\"/><process>" + PROCESS
        + "</process></install></project></projectManager>");
    // A log is named after the database folder and the config, plus "_" and the host when the
    // entry has its own address, e.g. "db3_IRC Controller REG IP-1111_127.0.0.3.log".
    File[] logs = { new File(base, "db2_" + CONFIG + ".log"), new File(base, "db3_" + CONFIG + "_" + HOSTS[1] + ".log") };

    Process cli = JavaRun.command(MultiInstall.class.getName(), doc.getPath(), "full").start();
    // Standard input is empty and closed. Both logs are appended so one assertContains covers the
    // CLI output and the logs.
    String out = finish(cli, "") + Files.readString(logs[0].toPath()) + Files.readString(logs[1].toPath());
    // These texts must match the program's output character for character.
    assertContains(out, "Selected options id: full", "#0 start for '" + new File(base, "db2") + "/" + CONFIG + "'",
        "#1 start for '" + HOSTS[1] + "'", "Multiple access to '" + HOSTS[1] + "' refused!", "MultiInstall for 'Site' finished sucessfully.");
    // Each run resets twice, once after firmwareUpload and once in the restart step, so this run
    // ends at 2 and the second at 4.
    assertInstalled(dbs, logs, 2);

    for (int i = 0; i < 2; i++) {
      // Nodes, NVs and the turnaround are cleared so the second install starts from empty
      // controllers. The reset count is kept.
      irc(i, "londeleteallnodes", "londeletenvall", "turnaroundclear");
      // The logs are deleted so assertInstalled reads only the second run's lines.
      logs[i].delete();
    }
    // This keeps a selection stored by an earlier run from carrying over into the project manager.
    CssResourceMan.getPreferencesFor(ProjectManApp.class).remove("selectedIndex");
    System.setProperty("project.basePath", doc.getPath());
    Gui.startMain(Main.class);
    ProjectManApp pm = window(ProjectManApp.class);
    JTable table = (JTable) Gui.field(Gui.field(pm, "projectPanel"), "dataTable");
    // There are three rows: db2, db3 and the duplicate db3 entry.
    Gui.waitFor(() -> table.getRowCount() == 3);
    Gui.onEdt(() -> {
      // All three rows are selected, so the duplicate is refused here too.
      table.selectAll();
      return null;
    });
    clickLater(menuItem(pm, ProjectManApp.class.getName() + "$ActionMultiInstall"));
    // The confirmation message is formatted with the number of selected rows.
    answer("MultiInstallConfirm", JOptionPane.YES_OPTION, 3);
    OutputMonitorDialog monitor = window(OutputMonitorDialog.class);
    // The monitor's first text component is polled for up to 120 seconds until the end line
    // appears.
    String shown = await(() -> Gui.onEdt(() -> Gui.all(monitor, JTextComponent.class).get(0).getText()), 120,
        "MultiInstall for 'Sub-project of Site' finished sucessfully.");
    assertContains(shown, "Multiple access to '" + HOSTS[1] + "' refused!", "#1 for '" + HOSTS[1] + "' was successfull.");
    assertInstalled(dbs, logs, 4);
  }

  // ---- J5 checks ----

  /** Each controller holds both nodes, the NVs, the CP file, the binding and the firmware; the saved database and the log agree. */
  void assertInstalled(File[] dbs, File[] logs, int resets) throws Exception {
    for (int i = 0; i < 2; i++) {
      assertContains(Files.readString(logs[i].toPath()), "Opening: " + dbs[i].getName() + "/" + CONFIG, "Executing: firmwareUpload",
          "FTP Connecting: " + HOSTS[i], "Logged in.", "storing 'notes.txt' to 'local:release-notes.txt'",
          "transfering 'irc.bin' to '/dev/fmwupd-primary'", "IRC restart called!", "Executing: install",
          "Procedure: createExtensionBlocks", "Procedure: createNVs", "Executing: writeCPs", "Writing CP file of ",
          "Executing: createBindings", "Executing: saveDB", "Saving: ", "Executing: restart", "On-line!",
          "Report closed with 0 problems.");
      assertPackageUploaded(i);
      assertEquals("release 3.2", Files.readString(new File(dbs[i], "release-notes.txt").toPath()));
      XmlDatabase db = new XmlDatabase(new FileStorage(dbs[i].getPath()));
      List<?> devices = db.getDeviceList();
      // Nodes are listed by subbus and index with NID and PID. For controller 1 the NIDs are
      // 00000000A100 and 00000000A101.
      assertEquals("0,0,0x" + nid(i, 0) + ",0x900015014C061906\r\n0,1,0x" + nid(i, 1) + ",0x900015014C061901\r\nOK",
          irc(i, "lonlistnodes"));
      // The saved database must agree with the controller's node indexes.
      assertEquals(0, ((DeviceInterface) devices.get(0)).getIndex());
      assertEquals(1, ((DeviceInterface) devices.get(1)).getIndex());
      assertContains(irc(i, "stat"), "Nodes: 2\r\nNVs: 6\r\n", "Resets: " + resets + "\r\n", "Orion: 2\r\n");
      // This returns the 4 CP bytes written to device 0 in db(): 0, 0x78, 0xFF, 0xF6 read back as
      // 0x0078FFF6.
      assertEquals("0,0,0x4100,4,0x0078FFF6\r\nOK", irc(i, "readmemory 0,0,0x4100,4"));
      int sw = point(db, "nvoSwitch").getIrcIndex();
      int lamp = point(db, "nviLamp").getIrcIndex();
      // Both points need IRC indexes and they must differ, or the binding check below proves
      // nothing.
      assertTrue(sw + " " + lamp, sw >= 0 && lamp >= 0 && sw != lamp);
      // A 2-byte value written to the switch output must reach the lamp input. Only the created
      // binding can carry it there.
      irc(i, "updatedatapoint " + sw + ",2,0xC801");
      assertTrue(irc(i, "requestdatapoint " + lamp).startsWith(lamp + ",2,0xC801,"));
    }
  }

  /**
   * This returns the first data point with the name in device order and fails the test when none
   * exists.
   */
  static DataPointInterface point(XmlDatabase db, String name) {
    for (Object d : db.getDeviceList()) {
      for (Object o : ((DeviceInterface) d).getObjectList()) {
        DataPointInterface dp = ((ObjectInterface) o).getDataPoint(name);
        if (dp != null) {
          return dp;
        }
      }
    }
    throw new AssertionError("no point " + name);
  }

  // ---- files, packages and databases ----

  static byte[] bytes(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }

  static File write(File f, byte[] content) throws Exception {
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), content);
    return f;
  }

  /**
   * A package: an IRC image (restart needed), a library, a web page in a folder still to be made,
   * and a note for the local database.
   */
  static File firmwarePackage(File jar) throws Exception {
    // The columns are entry name, Content-Type, Target-Dir, Target-Name (null keeps the entry
    // name) and content. A "local:" target goes into the database, not to the controller.
    String[][] entries = { { "irc.bin", "application/image", "/dev", "fmwupd-primary", "firmware image 3.2" },
        { "room.so", "application/dll", "/ffs/sys/dll", null, "library 3.2" },
        { "index.html", "text/html", "/ffs/sys/www/room", null, "<html>3.2</html>" },
        { "notes.txt", "text/plain", "local:", "release-notes.txt", "release 3.2" } };
    Manifest m = new Manifest();
    m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    for (String[] e : entries) {
      Attributes a = new Attributes();
      a.putValue("Content-Type", e[1]);
      a.putValue("Target-Dir", e[2]);
      if (e[3] != null) {
        a.putValue("Target-Name", e[3]);
      }
      // Only irc.bin is described as "firmware". The CLI listing checks this text.
      a.putValue("Description", e[0].equals("irc.bin") ? "firmware" : "part");
      a.putValue("Version", "3.2");
      m.getEntries().put(e[0], a);
    }
    jar.getParentFile().mkdirs();
    // The manifest passed here is written into the jar with the per-entry attributes the uploader
    // reads.
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), m)) {
      for (String[] e : entries) {
        out.putNextEntry(new JarEntry(e[0]));
        out.write(bytes(e[4]));
      }
    }
    return jar;
  }

  /** The package's three IRC entries arrived (and are removed, so the next upload shows anew); its local entry did not. */
  void assertPackageUploaded(int i) throws Exception {
    assertUploaded(i, "dev/fmwupd-primary", bytes("firmware image 3.2"));
    assertUploaded(i, "ffs/sys/dll/room.so", bytes("library 3.2"));
    assertUploaded(i, "ffs/sys/www/room/index.html", bytes("<html>3.2</html>"));
    // The local: entry must reach the controller under neither its entry name nor its target name.
    assertFalse(new File(ftp[i], "notes.txt").exists() || new File(ftp[i], "release-notes.txt").exists());
  }

  void assertUploaded(int i, String path, byte[] content) throws Exception {
    File f = new File(ftp[i], path);
    assertTrue("not uploaded: " + f, f.isFile());
    assertArrayEquals(path, content, Files.readAllBytes(f.toPath()));
    // A delete that fails fails the test, because a leftover file would let the next check pass
    // without an upload.
    assertTrue(f.delete());
  }

  void assertResets(int i, int count) throws Exception {
    // Stat lines end in CRLF. The line end also stops "Resets: 1" from matching "Resets: 12".
    assertContains(irc(i, "stat"), "Resets: " + count + "\r\n");
  }

  static String nid(int controller, int device) {
    // The result has 12 hex digits, with controller and device in the last two bytes, e.g. nid(1,
    // 0) = "00000000A100". The device must stay below 256.
    return String.format("00000000%02X%02X", 0xA0 + controller, device);
  }

  /** A template database on controller i: a LON I/O module switching a lamp actuator, and the I/O module's CPs changed. */
  File db(File dir, int i) throws Exception {
    dir.mkdirs();
    // Device 0 is the I/O module and device 1 the lamp actuator, which is the order the node
    // listing expects.
    XmlDatabase db = TemplateDb.create(dir, "LonIO", "LampActuator");
    db.getIrcConfig().setAddressHost(HOSTS[i]);
    db.getIrcConfig().setAddressPort(irc[i].getPort());
    for (int d = 0; d < 2; d++) {
      ((DeviceInterface) db.getDeviceList().get(d)).setNeuronID(nid(i, d));
    }
    ((DeviceInterface) db.getDeviceList().get(0)).getCpFile().setRawData(new byte[] { 0, 0x78, (byte) 0xFF, (byte) 0xF6 });
    for (Object t : db.getBindingTemplateList()) {
      // Every SwitchLamps template gets a binding holding every object it accepts.
      if (((BindingTemplateInterface) t).getFunction().equals("SwitchLamps")) {
        BindingInterface binding = db.createBinding((BindingTemplateInterface) t);
        for (Object d : db.getDeviceList()) {
          for (Object o : ((DeviceInterface) d).getObjectList()) {
            if (binding.accepts((ObjectInterface) o)) {
              binding.addObject((ObjectInterface) o);
            }
          }
        }
      }
    }
    db.saveAll();
    return dir;
  }

  // ---- controllers and programs ----

  /** Sends commands to stand-in i and returns the last reply, which must be OK. */
  String irc(int i, String... commands) throws Exception {
    return StandInCommand.send(HOSTS[i], irc[i].getPort(), commands);
  }

  /** Writes the input, waits up to two minutes for the end and returns the output. */
  static String finish(Process p, String input) throws Exception {
    p.getOutputStream().write(bytes(input));
    // Closing standard input gives the program end of input after the given lines.
    p.getOutputStream().close();
    // Reading the output before waitFor keeps the child from stalling on a full pipe.
    String out = JavaRun.readAll(p.getInputStream());
    assertTrue(out, p.waitFor(120, TimeUnit.SECONDS));
    return out;
  }

  /** Starts IrcFwUpload stand-alone on the host and file, clicks Apply and logs in. */
  static void upload(String host, File file) throws Exception {
    Gui.startMain(IrcFwUpload.class, host, file.getPath());
    apply(window(IrcFwUpload.class));
  }

  /** Clicks Apply and answers the FTP login with the controller's login. */
  static void apply(IrcFwUpload dialog) throws Exception {
    clickLater(button(dialog, rsc(IrcFwUpload.class, "btApply-text")));
    // The login is matched by its title formatted with the dialog's host, so it is this upload's
    // FTP login.
    String title = MessageFormat.format(rsc(IrcFwUpload.class, "loginTitle"), Gui.onEdt(() -> shown(dialog, JTextField.class).get(0).getText()));
    Window login = Gui.waitForWindow(w -> w instanceof PasswordDialog && title.equals(((JDialog) w).getTitle()));
    Gui.login(login, Services.FTP_USER, Services.FTP_PASSWORD);
  }

  /** Confirms the restart, acknowledges the install note when one is due, and waits for the upload window to close. */
  static void restart(String host, boolean install) throws Exception {
    answer("IrcRestartConfirm", JOptionPane.YES_OPTION, host);
    if (install) {
      // Only an image upload (.dl or package) brings up the install note.
      answer("IrcRestartWaitInstall", JOptionPane.OK_OPTION, host);
    }
    closed(IrcFwUpload.class);
  }

  static void closed(Class<? extends Window> type) throws Exception {
    // The wait ends once no showing window of the type is left. A disposed window no longer
    // counts.
    Gui.waitFor(() -> Arrays.stream(Window.getWindows()).noneMatch(w -> type.isInstance(w) && w.isShowing()));
  }

  /** Starts the configuration application on the database, logs in as admin and waits until it shows the controller online. */
  static MainConfigApp app(File db, String host) throws Exception {
    MainConfigApp app = Gui.startApp(db);
    CssResourceMan r = new CssResourceMan(MainConfigApp.class.getName());
    // The status text is built from the app's own resources, so it follows their wording.
    String online = MessageFormat.format(r.getString("lbConnectionStatus-text"), host, r.getString("lbConnectionStatus-online"));
    await(() -> Gui.onEdt(() -> Gui.texts(app)), 20, online);
    return app;
  }

  // ---- windows ----


  /** The laid-out button showing the text: some dialogs keep a first, zero-size set of controls. */
  static AbstractButton button(Window w, String text) throws Exception {
    return Gui.onEdt(() -> shown(w, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst()
        .orElseThrow(() -> new AssertionError("no button " + text)));
  }

  static <T extends Component> List<T> shown(Component root, Class<T> type) {
    List<T> found = new ArrayList<T>();
    for (T c : Gui.all(root, type)) {
      boolean laidOut = true;
      // The walk stops below the Window, so every container between the window and the control
      // must have a size.
      for (Component p = c; p != null && !(p instanceof Window); p = p.getParent()) {
        laidOut &= p.getWidth() > 0 && p.getHeight() > 0;
      }
      if (laidOut) {
        found.add(c);
      }
    }
    return found;
  }

  /** The menu item of the window's menu bar whose action is of the named class. */
  static JMenuItem menuItem(javax.swing.JFrame frame, String actionClass) throws Exception {
    return Gui.onEdt(() -> {
      // The list grows while it is walked, so submenus are searched after their parents. An index
      // loop is used because an iterator would fail on addAll during the walk.
      List<Component> items = new ArrayList<Component>(Arrays.asList(frame.getJMenuBar().getComponents()));
      for (int i = 0; i < items.size(); i++) {
        if (items.get(i) instanceof JMenu) {
          items.addAll(Arrays.asList(((JMenu) items.get(i)).getMenuComponents()));
        } else if (items.get(i) instanceof JMenuItem && ((JMenuItem) items.get(i)).getAction() != null
            && ((JMenuItem) items.get(i)).getAction().getClass().getName().equals(actionClass)) {
          return (JMenuItem) items.get(i);
        }
      }
      throw new AssertionError("no menu item for " + actionClass);
    });
  }

  static void menu(MainConfigApp app, String actionClass) throws Exception {
    clickLater(menuItem(app, actionClass));
  }

  /** Answers the message box of the key (its message formatted with the arguments) and returns its texts. */
  static String answer(String key, int option, Object... args) throws Exception {
    // The message comes from the key's resources and is formatted with the arguments before it is
    // searched for.
    String msg = MessageFormat.format(new CssResourceMan(key).getString("msg"), args);
    Window box;
    try {
      box = Gui.waitForWindow(w -> w instanceof JDialog && Gui.all(w, JOptionPane.class).stream()
          .anyMatch(p -> String.valueOf(p.getMessage()).contains(msg)));
    } catch (AssertionError ex) {
      // On timeout, the failure lists the texts of every showing option pane to show which box
      // appeared.
      throw new AssertionError(msg + " not shown; boxes: " + Gui.onEdt(() -> Arrays.stream(Window.getWindows())
          .filter(w -> w.isShowing() && !Gui.all(w, JOptionPane.class).isEmpty()).map(Gui::texts).reduce("", String::concat)));
    }
    return Gui.onEdt(() -> {
      // The texts are read before the box is disposed. The chosen option is set as the pane's
      // value.
      String texts = Gui.texts(box);
      Gui.all(box, JOptionPane.class).get(0).setValue(Integer.valueOf(option));
      box.dispose();
      return texts;
    });
  }

  static void assertContains(String text, String... parts) {
    for (String part : parts) {
      // Only presence is checked, not order.
      assertTrue("expected " + part + " in:\n" + text, text.contains(part));
    }
  }
}
