package com.belverix.irc;

import static com.belverix.Gui.answer;
import static com.belverix.Gui.edt;
import static com.belverix.Gui.field;
import static com.belverix.Gui.rsc;
import static com.belverix.Gui.window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belverix.Gui;
import com.belverix.JavaRun;
import com.belverix.StandInCommand;
import com.belverix.TemplateDb;
import com.belverix.gui.CssResourceMan;
import com.belverix.irc.xif.XifGenerator;
import com.belverix.ircgui.CpManagerDialog;
import com.belverix.ircgui.CreateBindingsDialog;
import com.belverix.ircgui.InstallProcedureDialog;
import com.belverix.ircgui.IrcConfigDialog;
import com.belverix.ircgui.MainConfigApp;
import com.belverix.util.NumberUtils;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.IrcStandIn;

/**
 * Installing the configuration (J17), the CP files (J18) and the turnaround bindings (J19), each
 * through its own entry point (the InstallProcedure command line, the configuration application's
 * Tools menu) against the controller stand-in on a free loopback port; checked in what the program
 * shows and writes, and in what the stand-in holds afterwards, read back through its text commands.
 */
public class InstallJobsTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Read by OnlineMonitor. It is set before each start and cleared afterwards, so other tests in
   * the JVM see its default.
   */
  private static final String POLL_KEY = OnlineMonitor.class.getName() + ".pollInterval";
  private static final CssResourceMan APP = new CssResourceMan(MainConfigApp.class.getName());
  /**
   * Order matters: db() gives each device its Neuron ID and CP bytes by position, and the CP
   * manager rows follow the same order.
   */
  private static final String[] ALL = { "LonIO", "LampActuator", "LightSensor", "DaliGateway", "SmiGateway" };

  private IrcStandIn irc;
  private int port;

  @Before
  public void startController() throws Exception {
    System.setProperty(POLL_KEY, "300");
    // Port 0 picks a free loopback port, and db() writes the bound one into each database.
    irc = new IrcStandIn("127.0.0.1", 0, new File("template"));
    port = irc.getPort();
  }

  /**
   * Closes the message boxes first (a worker may show one while holding the lock that closing its
   * dialog waits for), then the windows, then the stand-in.
   */
  @After
  public void stopAll() throws Exception {
    edt(() -> {
      for (Window w : Window.getWindows()) {
        if (!Gui.all(w, JOptionPane.class).isEmpty()) {
          w.dispose();
        }
      }
    });
    // Gives the workers released by the closed message boxes time to finish before their dialogs
    // are closed.
    Thread.sleep(300);
    Gui.closeWindows();
    irc.stop();
    System.clearProperty(POLL_KEY);
  }

  /**
   * J17: InstallProcedure on the command line (with -Dinstall.cps and -Dinstall.binds, then again
   * with -Dinstall.fix), then Tools / Install from the application, whose offer to write the CP
   * files is taken; a duplicate NID is asked about and answering No stops the installation.
   */
  @Test
  public void j17Install() throws Exception {
    File dir = db(ALL);
    bind(dir, "LonIO.nvoSwitch", "LampActuator.nviLamp");
    String out = install(dir, "-Dinstall.cps", "-Dinstall.binds");
    // The CP write must come right after the database is saved, and the bindings must be created
    // as well.
    assertTrue(out, out.contains("Saving database\n### writeCPs\n") && out.contains("### createBindings\n"));
    XmlDatabase db = load(dir);
    assertInstalled(db);
    assertCpsInMemory(db);
    assertTurnaround(db, "LonIO.nvoSwitch", "LampActuator.nviLamp");

    // -Dinstall.fix only restarts and reconfigures: a node unknown to the database stays.
    irc("lonaddnode 0,9,0x0A00000000FF,0x900015014C061901", "setstack 0");
    install(dir, "-Dinstall.fix");
    await(() -> irc("lonlistnodes"), "0,9,0x0A00000000FF,");
    await(() -> irc("stat"), "Orion: 2\r\n");

    // Empties the controller so that the application's run installs everything itself.
    irc("londeleteallnodes", "londeletenvall", "turnaroundclear", "setnodesdstring 2,\"\"");
    MainConfigApp app = app(db(ALL));
    menu(app, MainConfigApp.ActionInstallProcedure.class);
    InstallProcedureDialog dialog = window(InstallProcedureDialog.class);
    click(dialog, InstallProcedureDialog.class, "btStart-text");
    answer("InstallProcedureFinished", JOptionPane.YES_OPTION);
    // One operation per device, in ALL order; the second row is expected as skip.
    runCpManager("write", "skip", "write", "write", "write");
    Gui.waitFor(() -> button(dialog, InstallProcedureDialog.class, "btClose-text") != null);
    await(() -> log(dialog), rsc(InstallProcedureDialog.class, "progress-configOrion"),
        rsc(InstallProcedureDialog.class, "progress-createNVs"));
    assertInstalled(database(app));
    assertCpsInMemory(database(app));
    edt(dialog::dispose);

    DeviceInterface light = device(database(app), "LightSensor");
    // Gives LightSensor the Neuron ID of LonIO, so the database holds a duplicate that the next
    // run asks about.
    edt(() -> light.setNeuronID(device(database(app), "LonIO").getNeuronID()));
    // A node that clearing the controller would remove. Finding it afterwards shows the run
    // stopped before clearing.
    irc("lonaddnode 0,9,0x0A00000000FF,0x900015014C061901");
    menu(app, MainConfigApp.ActionInstallProcedure.class);
    InstallProcedureDialog again = window(InstallProcedureDialog.class);
    click(again, InstallProcedureDialog.class, "btStart-text");
    String question = answer("InstallProblemNidUnique", JOptionPane.NO_OPTION);
    // The question names the device holding the duplicate ID.
    assertTrue(question, question.contains(light.toString()));
    Gui.waitFor(() -> button(again, InstallProcedureDialog.class, "btClose-text") != null);
    assertFalse(log(again), log(again).contains(rsc(InstallProcedureDialog.class, "progress-clearDevices")));
    String nodes = irc("lonlistnodes");
    assertTrue(nodes, nodes.contains("0,9,0x0A00000000FF,"));
  }

  /** J18: Tools / CP files: write all, write only the dirty device after a CP edit, read all back. */
  @Test
  public void j18CpFiles() throws Exception {
    File dir = db("LonIO", "LampActuator", "LightSensor");
    install(dir);
    MainConfigApp app = app(dir);
    XmlDatabase db = database(app);

    cpManager(app, MainConfigApp.ActionCpManagerWrite.class, "write", "skip", "write");
    assertCpsInMemory(db);

    // Any CP edit marks the device dirty; here every byte becomes 0xC3.
    DataPointInterface cp = cpPoint(device(db, "LightSensor"));
    edt(() -> cp.setValue("0x" + "C3".repeat(cp.getSize())));
    DeviceInterface lonIo = device(db, "LonIO");
    String lonIoMemory = "readmemory 0," + lonIo.getIndex() + ",0x4100,4";
    // Overwrites LonIO's CP memory, so a write to any non-dirty device would show up as changed
    // bytes here.
    irc("writememory 0," + lonIo.getIndex() + ",0x4100,4,0xEEEEEEEE,1");
    cpManager(app, MainConfigApp.ActionCpManagerDirty.class, "skip", "skip", "write");
    assertFalse(DatabaseUtils.hasCpDirty(device(db, "LightSensor")));
    assertTrue(irc(lonIoMemory).contains(",0xEEEEEEEE\r\n"));
    // Puts LonIO's database bytes back so that the all-devices check below holds again.
    irc("writememory 0," + lonIo.getIndex() + ",0x4100,4,0x" + NumberUtils.byteArrayToHexString(lonIo.getCpFile().getRawData()) + ",1");
    assertCpsInMemory(db);

    // Reading back clears the dirty mark (set here without changing a byte) and changes no CP byte.
    DataPointInterface lonIoCp = cpPoint(lonIo);
    // Setting the same raw value marks the point dirty without changing a byte.
    edt(() -> lonIoCp.setRawValue(lonIoCp.getRawValue()));
    // A snapshot taken to show that reading back leaves every CP byte as it was.
    byte[][] before = cps(db);
    cpManager(app, MainConfigApp.ActionCpManagerRead.class, "read", "skip", "read");
    assertFalse(DatabaseUtils.hasCpDirty(lonIo));
    assertTrue(Arrays.deepEquals(before, cps(db)));
  }

  /**
   * J19: Tools / Create Bindings turns the database's NV binding into a controller turnaround; with
   * the controller set offline to a file (Options / Controller Settings), the commands go into that file.
   */
  @Test
  public void j19TurnaroundBindings() throws Exception {
    File dir = db("LonIO", "LampActuator");
    bind(dir, "LonIO.nvoSwitch", "LampActuator.nviLamp");
    install(dir);
    MainConfigApp app = app(dir);
    XmlDatabase db = database(app);

    int src = point(db, "LonIO.nvoSwitch").getIrcIndex();
    int dst = point(db, "LampActuator.nviLamp").getIrcIndex();
    assertTrue(src + " " + dst, src >= 0 && dst >= 0 && src != dst);
    // Before any binding exists, a write to the source must leave the destination at 0x0000.
    irc("updatedatapoint " + src + ",2,0xC801");
    assertTrue(irc("requestdatapoint " + dst).startsWith(dst + ",2,0x0000,"));
    createBindings(app);
    assertTurnaround(db, "LonIO.nvoSwitch", "LampActuator.nviLamp");

    irc("turnaroundclear");
    File offline = new File(tmp.getRoot(), "offline-commands.txt");
    menu(app, MainConfigApp.ActionIrcConfig.class);
    IrcConfigDialog settings = window(IrcConfigDialog.class);
    edt(() -> {
      ((JCheckBox) field(settings, "cbOffline")).setSelected(true);
      ((JTextField) field(settings, "tfOfflineFile")).setText(offline.getPath());
      // Clicked later so that the edt block returns before OK closes the dialog.
      SwingUtilities.invokeLater(((AbstractButton) field(settings, "btOk"))::doClick);
    });
    // "---" in place of the host, with the offline state, shows that the settings took effect.
    await(() -> Gui.onEdt(() -> Gui.texts(app)), status("---", "offline"));
    createBindings(app);
    String commands = Files.readString(offline.toPath());
    // In offline mode the turnaround commands sit between ircgounconfig and ircgoconfig in the
    // file.
    assertTrue(commands, commands.matches("(?s).*\nircgounconfig \\d+\nturnaroundclear\nturnaround " + src + "," + dst + "\nircgoconfig \\d+\n.*"));
    // The destination keeps the 0x6401 from the earlier check, because the turnaround was cleared
    // and the offline run sent nothing to the controller.
    irc("updatedatapoint " + src + ",2,0x0000");
    assertTrue(irc("requestdatapoint " + dst).startsWith(dst + ",2,0x6401,"));
  }

  // ---- helpers: database and stand-in ----

  /**
   * A template database on the stand-in's port whose non-virtual devices have Neuron IDs, and whose
   * CP files differ from the templates' (which the stand-in's new nodes hold).
   */
  private File db(String... devices) throws Exception {
    File dir = tmp.newFolder();
    XmlDatabase db = TemplateDb.create(dir, devices);
    db.getIrcConfig().setAddressPort(port);
    for (int i = 0; i < devices.length; i++) {
      DeviceInterface dev = (DeviceInterface) db.getDeviceList().get(i);
      if (!dev.getSubbusId().isVirtual()) {
        // Position i gives the Neuron ID 0A00000000A0 plus i, so the first device gets ...A0 and
        // the third ...A2. Virtual devices get none.
        dev.setNeuronID(String.format("0A00000000%02X", 0xA0 + i));
      }
      if (dev.getCpFile() != null) {
        byte[] cp = new byte[dev.getCpFile().getSize()];
        for (int b = 0; b < cp.length; b++) {
          // Device i holds 0x10*(i+1)+b, so the first starts 10 11 12 and the second 20 21 22. The
          // cast wraps past 0xFF.
          cp[b] = (byte) (0x10 * (i + 1) + b);
        }
        dev.getCpFile().setRawData(cp);
      }
    }
    db.saveAll();
    return dir;
  }

  private static XmlDatabase load(File dir) throws Exception {
    XmlDatabase db = new XmlDatabase(new FileStorage(dir.getPath()));
    db.loadDevices();
    return db;
  }

  /** Adds an NV binding ("Template.point" to "Template.point") to the database folder. */
  private static void bind(File dir, String source, String destination) throws Exception {
    XmlDatabase db = load(dir);
    db.getBindingList(); // loaded first, as the application does: createBinding adds to a loaded list
    for (Object t : db.getBindingTemplateList()) {
      if (((BindingTemplateInterface) t).getFunction().equals("NvBind")) {
        NvMultiBindInterface b = (NvMultiBindInterface) db.createBinding((BindingTemplateInterface) t);
        b.addDataPoint(point(db, source));
        b.addDataPoint(point(db, destination));
      }
    }
    // Exactly one NvBind binding template must exist, or the count differs from 1.
    assertEquals(1, db.getBindingList().size());
    db.saveAll();
  }

  /** J17: a database that fails to load stops InstallProcedure before it clears the nodes. */
  @Test
  public void j17InstallStopsWhenTheDatabaseFailsToLoad() throws Exception {
    File dir = db(ALL);
    irc("lonaddnode 0,9,0x0A00000000FF,0x900015014C061901", "setstack 0");
    // Removing one device file makes the database fail to load.
    assertTrue(new File(dir, "LampActuator.xml").delete());
    String out = JavaRun.run("", "com.belverix.irc.InstallProcedure", dir.getPath());
    assertFalse(out, out.contains("Bye."));
    // The extra node survives, so the nodes were never cleared.
    assertTrue(irc("lonlistnodes").contains("0,9,0x0A00000000FF,"));
  }

  /** Runs InstallProcedure on the folder in a JVM of its own and returns its output. */
  private static String install(File dir, String... options) throws Exception {
    List<String> args = new ArrayList<String>(Arrays.asList(options));
    // Options come first because they are JVM options; the class and folder follow them.
    args.addAll(List.of("com.belverix.irc.InstallProcedure", dir.getPath()));
    String out = JavaRun.run("", args.toArray(new String[0]));
    // "Bye." marks a finished run, and IOE or problem in the output counts as a failure.
    assertTrue(out, out.contains("Bye.") && !out.contains("IOE") && !out.contains("problem"));
    return out;
  }

  private static DeviceInterface device(DatabaseInterface db, String template) {
    for (Object d : db.getDeviceList()) {
      if (((DeviceInterface) d).getTemplateRef().equals(template)) {
        return (DeviceInterface) d;
      }
    }
    throw new AssertionError("no device " + template);
  }

  /** The data point "Template.name" of the database. */
  private static DataPointInterface point(DatabaseInterface db, String ref) {
    // For "Template.name", the first device of that template is taken, and within it the first
    // object holding that name.
    String[] p = ref.split("\\.");
    for (Object o : device(db, p[0]).getObjectList()) {
      DataPointInterface dp = ((ObjectInterface) o).getDataPoint(p[1]);
      if (dp != null) {
        return dp;
      }
    }
    throw new AssertionError("no point " + ref);
  }

  private static DataPointInterface cpPoint(DeviceInterface dev) {
    for (Object o : dev.getObjectList()) {
      for (Object dp : ((ObjectInterface) o).getDataPointList()) {
        // Returns the first CP point of the first object that has one.
        if (((DataPointInterface) dp).getDirection() == DataPointDirection.CP) {
          return (DataPointInterface) dp;
        }
      }
    }
    throw new AssertionError("no CP in " + dev);
  }

  /** The stand-in holds every device as a node, every NV with the database's IRC index, and the database's program ID and self-documentation. */
  private void assertInstalled(XmlDatabase db) throws Exception {
    String nodes = irc("lonlistnodes");
    for (Object o : db.getDeviceList()) {
      DeviceInterface dev = (DeviceInterface) o;
      assertTrue(dev + " " + dev.getIndex(), dev.getIndex() >= 0);
      String line = dev.getSubbusId().getIndex() + "," + dev.getIndex() + ",0x" + dev.getNeuronID() + ",0x"
          + dev.getProgramID().replace(":", "") + "\r\n";
      assertTrue(line + " in\n" + nodes, nodes.contains(line));
    }
    // The reply has one line more than there are devices.
    assertEquals(nodes, db.getDeviceList().size() + 1, nodes.split("\r\n").length);

    XifGenerator xif = new XifGenerator(db);
    xif.build();
    String nvs = irc("lonlistnv");
    List<?> expected = xif.getNvList();
    // Guards against an NV list so short that the loop would prove little.
    assertTrue(expected.size() > 10);
    for (Object o : expected) {
      XifGenerator.NV nv = (XifGenerator.NV) o;
      DataPointInterface dp = nv.getDataPoint();
      DeviceInterface dev = dp.getParent().getParent();
      String line = dp.getIrcIndex() + "," + dev.getSubbusId().getIndex() + "," + dev.getIndex() + "," + dp.getNvIndex() + ","
          + (dp.getDirection() == DataPointDirection.NVO ? "OUT" : "IN") + "," + dp.getSize() + ",";
      // The first NV line has no CRLF before it.
      assertTrue(line + " in\n" + nvs, nvs.contains("\r\n" + line) || nvs.startsWith(line));
      assertTrue(nvs, nvs.contains(nv.getProgramName() + ",\"" + nv.getSelfDoc() + "\"\r\n"));
    }
    // The reply has one line more than there are NVs.
    assertEquals(nvs, expected.size() + 1, nvs.split("\r\n").length);
    String stat = irc("stat");
    assertTrue(stat, stat.contains("PID CNIP: " + xif.getProperty("xif.programId") + "\r\n"));
    assertTrue(stat, stat.contains("SD string: \"" + xif.getIrcSelfDoc() + "\"\r\n"));
    assertTrue(stat, stat.contains("Orion: 2\r\n"));
  }

  /** The value file in each device's memory holds the database's CP bytes. */
  private void assertCpsInMemory(XmlDatabase db) throws Exception {
    for (Object o : db.getDeviceList()) {
      DeviceInterface dev = (DeviceInterface) o;
      if (dev.getCpFile() != null) {
        byte[] cp = dev.getCpFile().getRawData();
        StringBuilder memory = new StringBuilder();
        // Reads at most 64 bytes per command from 0x4100. For example, 150 bytes take reads at
        // 0x4100, 0x4140 and 0x4180, the last for 22 bytes.
        for (int at = 0; at < cp.length; at += 64) {
          int n = Math.min(64, cp.length - at);
          String reply = irc("readmemory " + dev.getSubbusId().getIndex() + "," + dev.getIndex() + ",0x"
              + Integer.toHexString(0x4100 + at).toUpperCase() + "," + n);
          // Keeps only the hex after the last ",0x" of the first reply line.
          memory.append(reply.split("\r\n")[0].replaceAll("^.*,0x", ""));
        }
        // Replies show hex in uppercase.
        assertEquals(dev.toString(), NumberUtils.byteArrayToHexString(cp).toUpperCase(), memory.toString());
      }
    }
  }

  private static byte[][] cps(XmlDatabase db) {
    List<byte[]> all = new ArrayList<byte[]>();
    for (Object d : db.getDeviceList()) {
      CpFileInterface cp = ((DeviceInterface) d).getCpFile();
      // A null for a device without a CP file keeps positions aligned with the device list for
      // deepEquals.
      all.add(cp == null ? null : cp.getRawData());
    }
    return all.toArray(new byte[0][]);
  }

  /** A value written to the source NV's IRC index arrives at the destination's. */
  private void assertTurnaround(XmlDatabase db, String source, String destination) throws Exception {
    int src = point(db, source).getIrcIndex();
    int dst = point(db, destination).getIrcIndex();
    irc("updatedatapoint " + src + ",2,0x6401");
    String value = irc("requestdatapoint " + dst);
    assertTrue(src + " -> " + value, value.startsWith(dst + ",2,0x6401,"));
  }

  /** Sends commands to the stand-in and returns the last reply. */
  private String irc(String... commands) throws Exception {
    return StandInCommand.send("127.0.0.1", port, commands);
  }

  // ---- helpers: windows ----

  /** Starts the configuration application on the database, logs in and waits until it shows the controller online. */
  private MainConfigApp app(File db) throws Exception {
    MainConfigApp app = Gui.startApp(db);
    await(() -> Gui.onEdt(() -> Gui.texts(app)), status("127.0.0.1", "online"));
    return app;
  }

  private static XmlDatabase database(MainConfigApp app) throws Exception {
    return field(app, "database");
  }

  private static String status(String host, String state) {
    // The label text filled with the host and the localized state word, as the application shows
    // it.
    return MessageFormat.format(APP.getString("lbConnectionStatus-text"), host, APP.getString("lbConnectionStatus-" + state));
  }

  private static void cpManager(MainConfigApp app, Class<?> action, String... ops) throws Exception {
    menu(app, action);
    runCpManager(ops);
  }

  /** Checks each row's operation in the CP manager, starts it and waits for the finish. */
  private static void runCpManager(String... ops) throws Exception {
    CpManagerDialog dialog = window(CpManagerDialog.class);
    String shown = Gui.onEdt(() -> {
      JTable t = Gui.all(dialog, JTable.class).get(0);
      StringBuilder buf = new StringBuilder();
      for (int row = 0; row < t.getRowCount(); row++) {
        // Column 2 shows each row's operation.
        buf.append(t.getValueAt(row, 2)).append(' ');
      }
      return buf.toString();
    });
    StringBuilder expected = new StringBuilder();
    for (String op : ops) {
      expected.append(rsc(CpManagerDialog.class, "op-" + op)).append(' ');
    }
    assertEquals(expected.toString(), shown);
    click(dialog, CpManagerDialog.class, "btStart-text");
    // The finish message names the dialog, which then closes itself.
    assertTrue(answer("OperationFinished", JOptionPane.OK_OPTION).contains(dialog.getTitle()));
    Gui.waitFor(() -> !dialog.isShowing());
  }

  private static void createBindings(MainConfigApp app) throws Exception {
    menu(app, MainConfigApp.ActionCreateBindings.class);
    CreateBindingsDialog dialog = window(CreateBindingsDialog.class);
    click(dialog, CreateBindingsDialog.class, "btStart-text");
    assertTrue(answer("OperationFinished", JOptionPane.OK_OPTION).contains(dialog.getTitle()));
    Gui.waitFor(() -> !dialog.isShowing());
  }

  /** Clicks, without waiting, the app's menu item of the action class. */
  private static void menu(MainConfigApp app, Class<?> action) throws Exception {
    edt(() -> {
      List<Component> items = new ArrayList<Component>();
      for (int m = 0; m < app.getJMenuBar().getMenuCount(); m++) {
        // Menus are walked breadth-first: each submenu appends its items to the list being
        // scanned.
        items.add(app.getJMenuBar().getMenu(m));
      }
      for (int i = 0; i < items.size(); i++) {
        if (items.get(i) instanceof JMenu) {
          items.addAll(List.of(((JMenu) items.get(i)).getMenuComponents()));
        } else if (items.get(i) instanceof JMenuItem && action.isInstance(((JMenuItem) items.get(i)).getAction())) {
          JMenuItem item = (JMenuItem) items.get(i);
          assertTrue(action + " disabled", item.isEnabled());
          // Clicked later so that a modal dialog opened by the action does not block this edt
          // call.
          SwingUtilities.invokeLater(item::doClick);
          return;
        }
      }
      throw new AssertionError("no menu item for " + action);
    });
  }

  /** Clicks, without waiting, the showing button with the text of the resource key. */
  private static void click(Window w, Class<?> owner, String key) throws Exception {
    AbstractButton b = Gui.onEdt(() -> button(w, owner, key));
    if (b == null) {
      throw new AssertionError("no button " + rsc(owner, key));
    }
    // Clicked later for the same reason, since the click may open a modal dialog.
    SwingUtilities.invokeLater(b::doClick);
  }

  /** The showing button with the text of the resource key, or null (call on the event thread). */
  private static AbstractButton button(Window w, Class<?> owner, String key) {
    String text = rsc(owner, key);
    // Only showing buttons count, so btClose-text is found only once the run shows it.
    return Gui.all(w, AbstractButton.class).stream().filter(c -> text.equals(c.getText()) && c.isShowing()).findFirst().orElse(null);
  }

  private static String log(InstallProcedureDialog dialog) throws Exception {
    return Gui.onEdt(() -> Gui.all(dialog, JTextArea.class).get(0).getText());
  }

  /** Polls the text until it contains every part, and fails with the last text. */
  private static String await(Callable<String> text, String... parts) throws Exception {
    // 30 is passed to Gui.await as its limit.
    return Gui.await(text, 30, parts);
  }
}
