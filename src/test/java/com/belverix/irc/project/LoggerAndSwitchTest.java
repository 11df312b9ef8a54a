/*
 * Runs jobs end to end against an IrcStandIn controller. Each test starts from a template database
 * with a lamp actuator, a light sensor and a universal switch, which the InstallProcedure program
 * installs from a child JVM. The J35 test opens the configuration application and configures the
 * switch through UniversalSwitchPlugin, using synthetic mouse events and a java.awt.Robot drag. It
 * then compares the bytes that readmemory shows with the expected CP file. The J42 test runs two
 * logger mains as child processes and checks that the rolling CSV files and the bin100 archive
 * hold the same records in the same order. The J43 test runs the iLonSupport export on the same
 * logger configuration and compares its XML with the NVs listed by IrcStandIn. The helpers rely on
 * the fields that install sets.
 */
package com.belverix.irc.project;

import static com.belverix.Gui.clickLater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belverix.Gui;
import com.belverix.JavaRun;
import com.belverix.StandInCommand;
import com.belverix.TemplateDb;
import com.belverix.gui.CssResourceMan;
import com.belverix.irc.DataPointInterface;
import com.belverix.irc.DeviceInterface;
import com.belverix.irc.FileStorage;
import com.belverix.irc.ObjectInterface;
import com.belverix.irc.XmlDatabase;
import com.belverix.ircgui.MainConfigApp;
import com.belverix.ircgui.MainConfigPanel;
import com.belverix.ircgui.ObjectTreePanel;
import com.belverix.ircplugin.ButtonPanel;
import com.belverix.ircplugin.IconPanel;
import com.belverix.ircplugin.UniversalSwitchPlugin;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

import standin.IrcStandIn;

/**
 * Jobs on a database from ./template installed into the controller stand-in (InstallProcedure):
 * J35 universal switch plugin, J42 data logger (CSV and BIN100), J43 i.LON export.
 */
public class LoggerAndSwitchTest {

  /**
   * This root holds the database folder, hall.xml, the csv and bin outputs, the export's config
   * folder and the logger process output files.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * A new controller is started before each test and stopped after it.
   */
  IrcStandIn standIn;
  /**
   * This is the folder InstallProcedure reads and writes; load and the logger configuration also
   * point at it.
   */
  File dir;
  /**
   * This database is reloaded after the install, so the NV indexes and handles that point() and
   * getIrcIndex return come from the installed state.
   */
  XmlDatabase db;

  /** A database with a lamp, a light sensor and a universal switch, installed by InstallProcedure. */
  @Before
  public void install() throws Exception {
    // The actual port is always read back with getPort for the database address and every command.
    standIn = new IrcStandIn("127.0.0.1", 0, new File("template"));
    dir = tmp.newFolder("db");
    XmlDatabase fresh = TemplateDb.create(dir, "LampActuator", "LightSensor", "UniversalSwitch");
    // Neuron IDs follow the list order through %02X, so the third device gets 0A0000000003.
    int nid = 1;
    for (Object d : fresh.getDeviceList()) {
      ((DeviceInterface) d).setNeuronID(String.format("0A00000000%02X", nid++));
    }
    // The database address must point at this controller before saving, because the child process
    // reads it from the saved files.
    fresh.getIrcConfig().setAddressPort(standIn.getPort());
    fresh.getGuiConfig().setProperty("autoUpdate", "true");
    // The files must be saved before the child JVM opens the folder.
    fresh.saveAll();
    String out = JavaRun.run("", "com.belverix.irc.InstallProcedure", dir.getPath());
    // The whole output is the failure message. Success needs "Bye." and neither "problem" nor
    // "IOE".
    assertTrue(out, out.contains("Bye.") && !out.contains("problem") && !out.contains("IOE"));
    db = load();
    // The third device, which the J35 test uses as the switch, keeps its Neuron ID and gets subbus
    // index 0.
    assertEquals("0A0000000003 0", ((DeviceInterface) db.getDeviceList().get(2)).getNeuronID() + " "
        + ((DeviceInterface) db.getDeviceList().get(2)).getSubbusId().getIndex());
    // The first send only builds the failure message; the second is the one checked.
    assertTrue(send("lonlistnodes"), send("lonlistnodes").contains("0A0000000003"));
  }

  @After
  public void stop() throws Exception {
    // Windows left open by the GUI test are closed before the controller goes away.
    Gui.closeWindows();
    standIn.stop();
  }

  XmlDatabase load() throws Exception {
    // Each call reads the folder anew, so the last wait of the J35 test sees what the application
    // saved.
    XmlDatabase loaded = new XmlDatabase(new FileStorage(dir.getPath()));
    loaded.loadDevices();
    return loaded;
  }

  String send(String command) throws Exception {
    return StandInCommand.send("127.0.0.1", standIn.getPort(), command);
  }

  /** The bytes readmemory shows for the device's CP value file at 0x4100. */
  byte[] valueFile(DeviceInterface dev) throws Exception {
    // It reads as many bytes as the database's CP file holds, from the device's index on
    // controller 0.
    String reply = send("readmemory 0," + dev.getIndex() + ",0x4100," + dev.getCpFile().getRawData().length);
    // The hex runs from after the last ",0x" up to the first whitespace, so a reply ending in
    // ",0x0078FFF6" followed by CRLF and OK gives "0078FFF6".
    String hex = reply.substring(reply.lastIndexOf(",0x") + 3).trim().split("\\s")[0];
    // Two hex digits make one byte, so "0078FFF6" gives 4 bytes.
    byte[] b = new byte[hex.length() / 2];
    for (int i = 0; i < b.length; i++) {
      // Parsing as an int and casting lets "FF" become the byte -1 instead of failing.
      b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    }
    return b;
  }

  DataPointInterface point(String template, String object, String name) {
    for (Object d : db.getDeviceList()) {
      if (((DeviceInterface) d).getTemplateRef().equals(template)) {
        // Only the first device of the template is searched, and the object handle is the device
        // handle plus "." plus the object name.
        return db.findObjectHandle(((DeviceInterface) d).getHandle() + "." + object).getDataPoint(name);
      }
    }
    // No device of that template means an AssertionError naming the template.
    throw new AssertionError(template);
  }

  // ------------------------------------------------------------------ J35

  /** Starts the configuration application on the database as its users do and logs in as admin. */
  MainConfigApp startApp() throws Exception {
    MainConfigApp app = Gui.startApp(dir);
    // The online text comes from the same resource bundle as the label, so it matches in any
    // language.
    String online = new CssResourceMan(MainConfigApp.class.getName()).getString("lbConnectionStatus-online");
    Gui.waitFor(() -> Gui.texts(app).contains(online));
    return app;
  }

  /** A mouse event of the first (or, as popup trigger, the third) button, as the component gets it from the system. */
  static void mouse(Component c, Point p, int id, int clicks, boolean popup) throws Exception {
    Gui.onEdt(() -> {
      // For a popup, the BUTTON3 mask and the popup-trigger flag are set; otherwise the event has
      // no modifiers and reports BUTTON1.
      c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), popup ? InputEvent.BUTTON3_DOWN_MASK : 0,
          p.x, p.y, clicks, popup, popup ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1));
      return null;
    });
  }

  /** The middle of the area where hovering shows the tooltip, e.g. "led 2" or an icon name. */
  static Point spot(JComponent c, String tip) throws Exception {
    // The scan moves a synthetic mouse over every second pixel on the EDT and keeps the bounding
    // box of the points that show the tooltip. For example, hits at (10,4) and (14,8) give a 5×5
    // box whose centre is (12,6).
    return Gui.onEdt(() -> {
      Rectangle area = null;
      for (int y = 0; y < c.getHeight(); y += 2) {
        for (int x = 0; x < c.getWidth(); x += 2) {
          c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, x, y, 0, false));
          if (tip.equals(c.getToolTipText())) {
            area = (area == null) ? new Rectangle(x, y, 1, 1) : area.union(new Rectangle(x, y, 1, 1));
          }
        }
      }
      if (area == null) {
        // No point showing the tooltip means an AssertionError naming it.
        throw new AssertionError("nowhere " + tip);
      }
      return new Point((int) area.getCenterX(), (int) area.getCenterY());
    });
  }

  /** Drags with the real mouse from a point of one component to a point of another. */
  static void drag(Component from, Point a, Component to, Point b) throws Exception {
    // Both points are converted to screen coordinates on the EDT, since Robot moves the system
    // pointer on the screen.
    Point sa = Gui.onEdt(() -> {
      Point p = new Point(a);
      SwingUtilities.convertPointToScreen(p, from);
      return p;
    });
    Point sb = Gui.onEdt(() -> {
      Point p = new Point(b);
      SwingUtilities.convertPointToScreen(p, to);
      return p;
    });
    Robot robot = new Robot();
    // Robot waits 30 ms after each event, and waitForIdle lets pending events run before the
    // press.
    robot.setAutoDelay(30);
    robot.waitForIdle();
    robot.mouseMove(sa.x, sa.y);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    for (int i = 1; i <= 20; i++) {
      // Twenty equal steps with integer division; step 20 lands exactly on sb.
      robot.mouseMove(sa.x + (sb.x - sa.x) * i / 20, sa.y + (sb.y - sa.y) * i / 20);
    }
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    // This lets the events from the release run before the caller reads the icon.
    robot.waitForIdle();
  }

  /** Name of the icon a layout button shows. */
  static String icon(ButtonPanel layout, String button) throws Exception {
    return Gui.onEdt(() -> {
      // getIcon returns null for a button without an icon, and that null is passed through instead
      // of a name.
      Object icon = layout.getIcon(layout.getButtonIndex("button", button));
      return icon == null ? null : IconPanel.getIconName((com.belverix.svg.SvgElement) icon);
    });
  }

  static void select(JComboBox<?> box, String item) throws Exception {
    Gui.onEdt(() -> {
      // The first item whose toString equals the text is selected; if none matches, an
      // AssertionError is thrown.
      for (int i = 0; i < box.getItemCount(); i++) {
        if (box.getItemAt(i).toString().equals(item)) {
          box.setSelectedIndex(i);
          return null;
        }
      }
      throw new AssertionError(item);
    });
  }

  /** Clicks Apply and waits until the stand-in's value file holds the expected bytes and the write has ended well. */
  void apply(UniversalSwitchPlugin plugin, DeviceInterface sw, byte[] expected) throws Exception {
    // The Apply button is found by its localized text and clicked through clickLater; the loop
    // below polls the controller.
    clickLater(Gui.withText(plugin, AbstractButton.class, new CssResourceMan(UniversalSwitchPlugin.class.getName()).getString("btApply-text")));
    // It polls readmemory every 200 ms for up to 20 s.
    long end = System.currentTimeMillis() + 20000;
    while (!Arrays.equals(expected, valueFile(sw)) && System.currentTimeMillis() < end) {
      Thread.sleep(200);
    }
    // This runs even after the time is up, and comparing hex strings puts both byte lists in the
    // failure message.
    assertEquals(hex(expected), hex(valueFile(sw)));
    // the blocker and the progress monitor close, and no error box stays
    Gui.waitFor(() -> Arrays.stream(Window.getWindows()).noneMatch(w -> w.isShowing() && w instanceof javax.swing.JDialog));
  }

  static String hex(byte[] b) {
    StringBuilder buf = new StringBuilder();
    for (byte x : b) {
      // Masking with 0xFF gives two uppercase digits, so (byte) 0xC8 prints "C8" rather than a
      // negative number.
      buf.append(String.format("%02X", x & 0xFF));
    }
    return buf.toString();
  }

  @Test
  public void universalSwitchPluginWritesFunctionSceneAndLedMapToTheSwitch() throws Exception {
    // The third device is the switch. expected starts as a copy of its database CP file, so later
    // edits leave the database's array alone.
    DeviceInterface sw = (DeviceInterface) db.getDeviceList().get(2);
    byte[] expected = sw.getCpFile().getRawData().clone();
    // Before the GUI is opened, the controller holds the same bytes as the database.
    assertEquals(hex(expected), hex(valueFile(sw)));
    MainConfigApp app = startApp();

    // Configure on the first switch object, from the device tree's popup menu
    JTree tree = Gui.all(app, ObjectTreePanel.class).get(0).getTree();
    // A depth-first search looks for the node whose object handle is the switch handle plus
    // ".switch[0]". Scrolling first makes the row's bounds fall inside the visible tree.
    Rectangle row = Gui.onEdt(() -> {
      DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
      for (java.util.Enumeration<?> e = root.depthFirstEnumeration(); e.hasMoreElements(); ) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
        if (node.getUserObject() instanceof ObjectInterface
            && ((ObjectInterface) node.getUserObject()).getHandle().equals(sw.getHandle() + ".switch[0]")) {
          tree.scrollPathToVisible(new TreePath(node.getPath()));
          return tree.getPathBounds(new TreePath(node.getPath()));
        }
      }
      throw new AssertionError("no switch[0] in the tree");
    });
    // A popup press is sent at the row's centre.
    mouse(tree, new Point((int) row.getCenterX(), (int) row.getCenterY()), MouseEvent.MOUSE_PRESSED, 1, true);
    // The first showing button in any window whose action is ActionConfigure is the item of the
    // popup menu just opened.
    AbstractButton configure = Gui.onEdt(() -> Arrays.stream(Window.getWindows()).flatMap(w -> Gui.all(w, AbstractButton.class).stream())
        .filter(b -> b.isShowing() && b.getAction() instanceof MainConfigPanel.ActionConfigure).findFirst().get());
    clickLater(configure);
    // The plugin opens in its own JFrame, with UniversalSwitchPlugin as the first component of the
    // content pane.
    JFrame frame = (JFrame) Gui.waitForWindow(w -> w instanceof JFrame && ((JFrame) w).getContentPane().getComponentCount() > 0
        && ((JFrame) w).getContentPane().getComponent(0) instanceof UniversalSwitchPlugin);
    UniversalSwitchPlugin plugin = (UniversalSwitchPlugin) frame.getContentPane().getComponent(0);

    // The layout SVG and the functions INI of the database are loaded; the DB's maps show their icons
    ButtonPanel layout = Gui.all(plugin, ButtonPanel.class).get(0);
    IconPanel icons = Gui.all(plugin, IconPanel.class).get(0);
    // The three combo boxes are taken by position: objects, functions, then scenes.
    List<JComboBox> boxes = Gui.all(plugin, JComboBox.class);
    JComboBox<?> objects = boxes.get(0);
    JComboBox<?> functions = boxes.get(1);
    JComboBox<?> scenes = boxes.get(2);
    assertEquals(8, layout.getButtonCount());
    assertEquals("led", layout.getButtonType(layout.getButtonIndex("led", "3")));
    // (the ENGLISH names of the INI sections, or the section names when the JVM's language is not "en")
    assertTrue(Gui.onEdt(() -> {
          List<String> names = new ArrayList<String>();
          for (int i = 0; i < functions.getItemCount(); i++) {
            names.add(functions.getItemAt(i).toString());
          }
          return names + " " + functions.getSelectedItem();
        }).matches("\\[Switch on/off, Dimming, Toggle, One-button dimming, Push button.*\\] Switch on/off"));
    // Before any change, buttons 0 and 1 show SET_ON and SET_OFF and button 2 has no icon.
    assertEquals("SET_ON SET_OFF null", icon(layout, "0") + " " + icon(layout, "1") + " " + icon(layout, "2"));

    // Function "Dimming", the up/down icon dragged onto button 2, LED 2 double-clicked, Apply
    select(functions, "Dimming");
    // Selecting Dimming alone changes the icon of button 0.
    assertEquals("SET_UP", icon(layout, "0"));
    // (the drop comes back through the X server, later than the drag; a press before the frame is on screen is lost: drag again)
    for (int i = 0; i < 3 && !"SET_UPDOWN".equals(icon(layout, "2")); i++) {
      drag(icons, spot(icons, "SET_UPDOWN"), layout, spot(layout, "button 2"));
      for (long end = System.currentTimeMillis() + 3000; !"SET_UPDOWN".equals(icon(layout, "2")) && System.currentTimeMillis() < end; ) {
        Thread.sleep(100);
      }
    }
    assertEquals("SET_UPDOWN", icon(layout, "2"));
    mouse(layout, spot(layout, "led 2"), MouseEvent.MOUSE_CLICKED, 2, false);
    // These 21 bytes replace offsets 1 through 21 of expected, and byte 0 keeps its value.
    byte[] dimming = { 0x00, 0x01, 0x04, 0x07, 0x00, 0x02, 0x05, 0x00, 0x05, 0x00, 0x03, 0x00, 0x00, (byte) 0xC8, 0x02,
                       (byte) 0xA0, 0x00, 0x60, 0x00, (byte) 0xA0, 0x00 };
    System.arraycopy(dimming, 0, expected, 1, dimming.length);
    apply(plugin, sw, expected);

    // The scene object: button 3 recalls scene 7 (the other buttons keep "none")
    select(objects, "Scene");
    // Button 3 is clicked first so that the scene chosen next applies to it.
    mouse(layout, spot(layout, "button 3"), MouseEvent.MOUSE_CLICKED, 1, false);
    select(scenes, "7");
    assertTrue(Gui.onEdt(() -> layout.getIcon(layout.getButtonIndex("button", "3")) != null));
    byte[] scene = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x00, 0x07 };
    // These eight bytes replace offsets 85 through 92 of expected.
    System.arraycopy(scene, 0, expected, 85, scene.length);
    apply(plugin, sw, expected);

    // and the database's CP file, once saved
    clickLater(Arrays.stream(app.getJMenuBar().getMenu(0).getMenuComponents()).filter(c -> c instanceof AbstractButton)
        .map(c -> (AbstractButton) c).filter(b -> b.getText() != null && b.getText().equals(
            new CssResourceMan(MainConfigApp.class.getName() + "$ActionSaveDB").getString("text"))).findFirst().get());
    // Each try reloads the folder, so the wait ends only once the saved CP file of the third
    // device equals expected.
    Gui.waitFor(() -> hex(expected).equals(hex(((DeviceInterface) load().getDeviceList().get(2)).getCpFile().getRawData())));
  }

  // ------------------------------------------------------------------ J42 and J43

  /** F3: the lamp input on change, the first sensor's lux on change and every 2 s, and a point that does not exist. */
  File loggerConfig() throws Exception {
    // CSV files named hall0.csv, hall1.csv and so on hold at most 4 records each. The bin100
    // archive uses num 7, which gives log7.arc. The third point's handle matches no device.
    File config = new File(tmp.getRoot(), "hall.xml");
    Files.writeString(config.toPath(), "<logger><name>hall</name><description>Hall lighting</description>"
        + "<database dir=\"" + dir + "\"><address host=\"127.0.0.1\" port=\"" + standIn.getPort() + "\"/></database>"
        + "<output format=\"csv\" file=\"" + new File(tmp.getRoot(), "csv/hall{0}.csv") + "\" maxrecords=\"4\" maxlogs=\"50\">"
        + "<time format=\"yyyy-MM-dd HH:mm:ss.SSS\"/><line format=\"${time};${index};${raw};${value};${point};${device}\"/></output>"
        + "<output format=\"bin100\" maxrecords=\"3\" dir=\"" + new File(tmp.getRoot(), "bin") + "\" num=\"7\"/>"
        + "<point handle=\"" + point("LampActuator", "lamp", "nviLamp").getHandle() + "\">"
        + "<pollinterval unit=\"ms\">300</pollinterval><logchange>true</logchange></point>"
        + "<point handle=\"" + point("LightSensor", "sensor[0]", "nvoLSluxLevel").getHandle() + "\">"
        + "<pollinterval unit=\"s\">0.5</pollinterval><loginterval unit=\"s\">2</loginterval><logchange>true</logchange></point>"
        + "<point handle=\"NoDevice.lamp.nviLamp-0\"><pollinterval>1000</pollinterval></point></logger>");
    return config;
  }

  /** The CSV lines of each file in its order, files from the first given on; each but the last is full. */
  List<String> csvLines(int firstFile) throws Exception {
    List<String> lines = new ArrayList<String>();
    // The files are assumed to be named hall0 to hallN-1 without gaps, where N is the number of
    // files in the folder.
    int files = new File(tmp.getRoot(), "csv").list().length;
    for (int i = firstFile; i < files; i++) {
      List<String> part = Files.readAllLines(new File(tmp.getRoot(), "csv/hall" + i + ".csv").toPath());
      // maxrecords is 4, so each file but the last must hold exactly 4 lines, and the last must
      // hold at least one.
      assertTrue(i + ": " + part, part.size() == 4 || (i == files - 1 && part.size() > 0));
      lines.addAll(part);
    }
    return lines;
  }

  /** The archive's records as "time;index;raw", read in the layout BinLogWriter documents. */
  List<String> archive() throws Exception {
    List<String> records = new ArrayList<String>();
    File bin = new File(tmp.getRoot(), "bin");
    // The archive folder must hold only the file for num 7.
    assertEquals("[log7.arc]", Arrays.toString(bin.list()));
    SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    try (DataInputStream in = new DataInputStream(new FileInputStream(new File(bin, "log7.arc")))) {
      while (in.available() > 0) {
        assertEquals(0, in.readInt());
        // The second int is seconds, read unsigned; the third is divided by 1000 and added as
        // milliseconds. For example, 1 and 250000 give 1250 ms.
        long ms = (in.readInt() & 0xFFFFFFFFL) * 1000 + in.readInt() / 1000;
        assertEquals(0, in.readShort());
        int index = in.readShort();
        assertEquals(0, in.readShort());
        // A short gives the data length; the data bytes follow and are read in full.
        byte[] data = new byte[in.readShort()];
        in.readFully(data);
        StringBuilder raw = new StringBuilder();
        for (byte b : data) {
          raw.append(String.format("%02X", b & 0xFF));
        }
        // The time pattern matches the CSV time format, so a record equals the first three CSV
        // fields.
        records.add(time.format(new Date(ms)) + ";" + index + ";" + raw);
      }
    }
    return records;
  }

  /** Runs a logger main until the test has done its part, then stops it as a service manager does (SIGTERM). */
  void runLogger(Class<?> main, File config, Runnable during) throws Exception {
    // Counting the files already present gives the name of this run's first file; a missing folder
    // gives hall0.csv.
    String[] before = new File(tmp.getRoot(), "csv").list();
    File first = new File(tmp.getRoot(), "csv/hall" + (before == null ? 0 : before.length) + ".csv");
    Process p = JavaRun.command(main.getName(), config.getPath())
        .redirectOutput(new File(tmp.getRoot(), main.getSimpleName() + ".out")).start();
    long end = System.currentTimeMillis() + 20000;
    // The logger counts as running once its first file has content, or once 20 s have passed.
    while (first.length() == 0 && System.currentTimeMillis() < end) {
      Thread.sleep(100);
    }
    during.run();
    p.destroy();
    // The process must end within 20 s of destroy.
    assertTrue(p.waitFor(20, TimeUnit.SECONDS));
  }

  static void sleep(long ms) {
    // The interrupt is rethrown unchecked so a Runnable lambda can call sleep.
    try {
      Thread.sleep(ms);
    } catch (InterruptedException ex) {
      throw new RuntimeException(ex);
    }
  }

  @Test
  public void loggerWritesRollingCsvAndBin100ArchiveAndStopsCleanly() throws Exception {
    // These IRC indexes are what the index field of each CSV line holds.
    int lamp = point("LampActuator", "lamp", "nviLamp").getIrcIndex();
    int lux = point("LightSensor", "sensor[0]", "nvoLSluxLevel").getIrcIndex();
    File config = loggerConfig();
    runLogger(XmlLoggerConfig.class, config, () -> {
      // The three values are written 1200 ms apart, which is several lamp polls of 300 ms apart;
      // each reply must end with OK.
      for (String value : new String[] { "C801", "6401", "0000" }) {
        try {
          assertTrue(send("updatedatapoint " + lamp + ",2,0x" + value).endsWith("OK"));
        } catch (Exception ex) {
          throw new RuntimeException(ex);
        }
        sleep(1200);
      }
    });
    List<String> lines = csvLines(0);
    List<String> records = archive();
    // More than 4 lines means at least one rollover to a second file, and the archive has one
    // record per CSV line.
    assertTrue(lines.toString(), lines.size() > 4 && lines.size() == records.size());
    List<String> lampRaw = new ArrayList<String>();
    List<String> luxRaw = new ArrayList<String>();
    for (int i = 0; i < lines.size(); i++) {
      String[] f = lines.get(i).split(";");
      // The first three fields of each line equal the archive record at the same position, so both
      // outputs keep the same order.
      assertEquals(records.get(i), f[0] + ";" + f[1] + ";" + f[2]);
      // The value field must be filled and not be raw hex.
      assertFalse(lines.get(i), f[3].isEmpty() || f[3].startsWith("0x"));
      (f[1].equals("" + lamp) ? lampRaw : luxRaw).add(f[2]);
      // A line with any other index must be the lux point, with its own point name and device.
      assertTrue(lines.get(i), f[1].equals("" + lamp) ? lines.get(i).endsWith(";nviLamp;Lamp actuator")
          : f[1].equals("" + lux) && lines.get(i).endsWith(";nvoLSluxLevel;Light sensor"));
    }
    // the stand-in stamps an NV's first read (Controller.requestDataPoint), so its first poll may log 0000
    assertEquals("[C801, 6401, 0000]", lampRaw.subList(lampRaw.size() - 3, lampRaw.size()).toString());
    // At most one extra lamp record is allowed, and it must be a leading 0000.
    assertTrue(lampRaw.toString(), lampRaw.size() == 3 || lampRaw.size() == 4 && lampRaw.get(0).equals("0000"));
    // Raw lux values parsed as hex must lie between 400 and 450, and at least two must differ.
    assertTrue(luxRaw.toString(), luxRaw.size() >= 3 && luxRaw.stream().distinct().count() >= 2
        && luxRaw.stream().allMatch(r -> Integer.parseInt(r, 16) >= 400 && Integer.parseInt(r, 16) <= 450));

    // Counting the existing files lets csvLines read only what the second run writes.
    int files = new File(tmp.getRoot(), "csv").list().length;
    runLogger(Logger.class, config, () -> sleep(2500));
    List<String> more = csvLines(files);
    // In the second run only the lux point changes; lamp lines may appear but only with raw 0000,
    // the value left by the first run.
    assertTrue(more.toString(), more.stream().filter(l -> l.endsWith(";nvoLSluxLevel;Light sensor")).count() >= 2
        && more.stream().allMatch(l -> l.endsWith(";nvoLSluxLevel;Light sensor") || l.matches(".*;" + lamp + ";0000;.*")));
    // The second run appends to the same archive: the old records stay at its start, and the total
    // grows by the new CSV lines.
    assertEquals(records, archive().subList(0, records.size()));
    assertEquals(records.size() + more.size(), archive().size());
  }

  /** The element texts of the children named tag under each element named item. */
  static List<String> texts(Element root, String item, String tag) {
    List<String> found = new ArrayList<String>();
    for (int i = 0; i < root.getElementsByTagName(item).getLength(); i++) {
      // getElementsByTagName searches all descendants, not only direct children, and only the
      // first match under each item is taken.
      found.add(((Element) root.getElementsByTagName(item).item(i)).getElementsByTagName(tag).item(0).getTextContent());
    }
    return found;
  }

  @Test
  public void iLonExportWritesDataServerAndLoggerConfigOfThePoints() throws Exception {
    // The export reads the same hall.xml as the logger, and its console output serves as the
    // failure message.
    String out = JavaRun.run("", "com.belverix.irc.project.iLonSupport", loggerConfig().getPath());
    File config = new File(tmp.getRoot(), "config");
    String[] written = config.list();
    // Sorting makes the comparison independent of the order list returns.
    Arrays.sort(written);
    assertEquals(out, "[DP_NVL.xml, DataLogger.xml]", Arrays.toString(written));
    Element logger = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new File(config, "DataLogger.xml")).getDocumentElement();
    Element nvl = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new File(config, "DP_NVL.xml")).getDocumentElement();
    assertEquals("iLONDataLogger iLONDataServer", logger.getTagName() + " " + nvl.getTagName());
    assertEquals("[hall] [Hall lighting] [LF_BINARY]", texts(logger, "Log", "UCPTfbName") + " "
        + texts(logger, "Log", "UCPTdescription") + " " + texts(logger, "Log", "UCPTlogFormat"));
    // Only the two points that exist in the database are exported, with indexes 0 and 1.
    assertEquals("[0, 1]", texts(logger, "Point", "UCPTindex").toString());
    assertEquals("[NVL_nviLamp_R0, NVL_nvoLSluxLevel_R1[0]]", texts(logger, "Point", "UCPTpointName").toString());
    // Poll rates are in seconds, so 300 ms becomes 0.3.
    assertEquals("[0.3, 0.5]", texts(logger, "Point", "UCPTpollRate").toString());
    // The lux point's loginterval of 2 s becomes 2.0, and the lamp, which has none, gets 0.0.
    assertEquals("[0.0, 2.0]", texts(logger, "Point", "UCPTlogMinDeltaTime").toString());

    // every NV the install created on the stand-in, with its index, direction and size
    List<String> standInNvs = new ArrayList<String>();
    for (String line : send("lonlistnv").split("\r?\n")) {
      // Only lines starting with digits are NV rows; fields 0, 4 and 5 give index, direction and
      // size.
      if (line.matches("\\d+,.*")) {
        String[] f = line.split(",");
        standInNvs.add(f[0] + " DIR_" + f[4] + " " + f[5]);
      }
    }
    List<String> exported = new ArrayList<String>();
    List<String> index = texts(nvl, "NVL", "UCPTindex");
    for (int i = 0; i < index.size(); i++) {
      exported.add(index.get(i) + " " + texts(nvl, "NVL", "UCPTdirection").get(i) + " " + texts(nvl, "NVL", "UCPTdpSize").get(i));
    }
    // The export must list every NV of the controller in the same order, with equal direction and
    // size.
    assertEquals(standInNvs, exported);
    // "*" matches any element, so this is the first element inside the first DpNVL.
    assertEquals("SCPTobjMajVer", ((Element) nvl.getElementsByTagName("DpNVL").item(0)).getElementsByTagName("*").item(0).getNodeName());
    // the logged points under their i.LON names and IRC indexes
    List<String> names = texts(nvl, "NVL", "UCPTpointName");
    List<String> formats = texts(nvl, "NVL", "UCPTformatDescription");
    // every point has a base type, and repeated objects (sensor[0], switch[1], ...) give distinct names
    List<String> baseTypes = texts(nvl, "NVL", "UCPTbaseType");
    assertTrue(baseTypes.toString(), baseTypes.stream().allMatch(t -> t.matches("BT_[A-Z]+(_[A-Z]+)?")));
    // The name count equals the distinct count, so no two NVs share a name.
    assertEquals(names.toString(), names.size(), names.stream().distinct().count());
    int lamp = point("LampActuator", "lamp", "nviLamp").getIrcIndex();
    int lux = point("LightSensor", "sensor[0]", "nvoLSluxLevel").getIrcIndex();
    // The position of the IRC index in the UCPTindex list selects the name and format of the same
    // NVL entry.
    assertEquals("NVL_nviLamp_R0 SNVT_switch", names.get(index.indexOf("" + lamp)) + " " + formats.get(index.indexOf("" + lamp)));
    assertEquals("NVL_nvoLSluxLevel_R1[0] SNVT_lux", names.get(index.indexOf("" + lux)) + " " + formats.get(index.indexOf("" + lux)));
  }
}
