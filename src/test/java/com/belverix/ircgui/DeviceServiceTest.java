package com.belverix.ircgui;

import static com.belverix.Gui.answer;
import static com.belverix.Gui.await;
import static com.belverix.Gui.clickLater;
import static com.belverix.Gui.edt;
import static com.belverix.Gui.rsc;
import static com.belverix.Gui.window;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belverix.Gui;
import com.belverix.StandInCommand;
import com.belverix.TemplateDb;
import com.belverix.irc.DeviceInterface;
import com.belverix.irc.FileStorage;
import com.belverix.irc.XmlDatabase;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.IrcStandIn;

/**
 * Device jobs against the controller stand-in, driven through the configuration application's
 * windows: the plug-and-play lookup (J14) and the service tab of the device view (J23). Each
 * checks what the windows show, the database, and the stand-in's state read back through its
 * text commands.
 */
public class DeviceServiceTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private static final String POLL_KEY = "com.belverix.irc.OnlineMonitor.pollInterval";
  private static final String LAMP_PID = "900015014C061901";
  private static final String SENSOR_PID = "900015014C061902";
  /** The application of the lamp node before "write application": an older one. */
  private static final String OLD_LAMP_PID = "900015014C0619F0";

  private IrcStandIn irc;
  private int port;

  @Before
  public void startController() throws Exception {
    System.setProperty(POLL_KEY, "300");
    irc = new IrcStandIn("127.0.0.1", 0, new File("template"));
    port = irc.getPort();
  }

  @After
  public void stopAll() throws Exception {
    irc.stop();
    System.clearProperty(POLL_KEY);
    Gui.closeWindows();
  }

  /**
   * J14: Tools / Extension Lookup, Start: the two unresolved devices get index and NID from the
   * service pins pressed on the stand-in; Set Unresolved (confirmed) clears them; Scan IRC takes
   * them back from the nodes the controller knows, including one re-added there with a new NID.
   */
  @Test
  public void j14PlugAndPlayLookup() throws Exception {
    File dir = db(false, "LampActuator", "LightSensor");
    // The service pins are pressed before the application starts, so Start finds them waiting.
    irc.getController().pressServicePin("LampActuator", "0A0000000011");
    irc.getController().pressServicePin("LightSensor", "0A0000000012");
    MainConfigApp app = app(dir);
    // An unresolved device has index -1 and a null NID, which devices() prints as empty, hence the
    // double space.
    assertEquals("-1  -1 ", devices(app.database));

    ExtensionLookupDialog lookup = openLookup(app);
    assertEquals("null |  | 90:00:15:01:4C:06:19:01 | Lamp actuator\nnull |  | 90:00:15:01:4C:06:19:02 | Light sensor\n",
        rows(lookup));
    clickLater(Gui.withText(lookup, AbstractButton.class, rsc(ExtensionLookupDialog.class, "btStart-text")));
    answer("OperationFinished", 0);
    Gui.waitFor(() -> !lookup.isShowing());
    assertEquals("0 0A0000000011 1 0A0000000012", devices(app.database));
    // The controller lists the nodes in index order, each with the NID from its service pin and
    // its template's program ID.
    assertEquals("0,0,0x0A0000000011,0x" + LAMP_PID + "\r\n0,1,0x0A0000000012,0x" + SENSOR_PID + "\r\nOK", irc("lonlistnodes"));
    // The predecessor of the second device was put online before its service pin was awaited.
    assertEquals(4, nodeState(0));

    ExtensionLookupDialog again = openLookup(app);
    edt(() -> Gui.all(again, JTable.class).get(0).selectAll());
    clickLater(actionButton(again, ExtensionLookupDialog.ActionSetUnresolved.class));
    // The confirmation has to name the count of the 2 selected devices.
    assertTrue(answer("SetUnresolvedConfirm", JOptionPane.YES_OPTION).contains(" 2 "));
    Gui.waitFor(() -> devices(app.database).equals("-1  -1 "));
    assertTrue(rows(again), rows(again).startsWith("null |  | "));

    // The sensor is re-added on the controller with a NID the database has not seen. Scan IRC has
    // to take that NID.
    irc("lonaddnode 0,1,0x0A00000000B2,0x" + SENSOR_PID);
    clickLater(actionButton(again, ExtensionLookupDialog.ActionScanIrc.class));
    await(() -> devices(app.database), "0 0A0000000011 1 0A00000000B2");
    await(() -> rows(again), "0 | 0A0000000011 | ", "1 | 0A00000000B2 | ");
    clickLater(Gui.withText(again, AbstractButton.class, rsc(ExtensionLookupDialog.class, "btClose-text")));
    menu(app, MainConfigApp.ActionSaveDB.class);
    // A fresh load from disk proves the values were saved, not just held in memory.
    await(() -> devices(new XmlDatabase(new FileStorage(dir.getPath()))), "0 0A0000000011 1 0A00000000B2");
  }

  /**
   * J23: the device view opened from the device tree, Service tab: wink, configure, bind, set
   * state, query status, write application (LampActuator.nxe) and replace for the lamp actuator;
   * read and write the CP file for the light sensor; then File / Save.
   */
  @Test
  public void j23DeviceService() throws Exception {
    File dir = db(true, "LampActuator", "LightSensor");
    // Node 0 starts with the older program ID, so the write of the application is visible as the
    // change to LAMP_PID.
    irc("lonaddnode 0,0,0x" + nid(0) + ",0x" + OLD_LAMP_PID, "lonaddnode 0,1,0x" + nid(1) + ",0x" + SENSOR_PID);
    MainConfigApp app = app(dir);
    DeviceInterface lamp = device(app, 0);
    DeviceInterface sensor = device(app, 1);

    JFrame view = openView(app, lamp, app.configPanel.aConfigure);
    run(view, "btSendWink");
    assertTrue(irc("stat").contains("Winks: 1\r\n"));
    run(view, "btConfigDevice");
    run(view, "btBindDatapoint");
    setState(view, "application reset");
    setState(view, "change state: hard offline");
    assertEquals(6, nodeState(0));
    // Byte 10 is 0x14 = 20 after the hard offline, which the status box shows as " (20)".
    assertEquals(0x14, status(0)[10]);
    clickLater(button(view, "btQueryStatus"));
    DeviceStatusBox box = window(DeviceStatusBox.class);
    String shown = Gui.onEdt(() -> Gui.all(box, JTextField.class).stream().map(JTextField::getText).collect(Collectors.joining("\n")));
    assertTrue(shown, shown.contains(rsc(DeviceStatusBox.class, "node_state-6") + " (6)") && shown.contains(" (20)"));
    edt(box::dispose);
    setState(view, "clear status");
    assertEquals(0, status(0)[10]);

    clickLater(button(view, "btWriteApp"));
    DeviceFwListDialog images = window(DeviceFwListDialog.class);
    Gui.waitFor(() -> Gui.all(images, JTable.class).get(0).getRowCount() == 1);
    edt(() -> Gui.all(images, JTable.class).get(0).setRowSelectionInterval(0, 0));
    clickLater(Gui.withText(images, AbstractButton.class, rsc(DeviceFwListDialog.class, "btSelect-text")));
    answer("UploadApplicationConfirm", JOptionPane.YES_OPTION);
    await(() -> irc("lonlistnodes"), "0,0,0x" + nid(0) + ",0x" + LAMP_PID + "\r\n");
    await(() -> irc("readmemory 0,0,0x4000,24"), "0,0,0x4000,24,0x101112131415161718191A1B1C1D1E1FA5A5A5A5A5A5A5A5\r\nOK");
    await(() -> "state " + nodeState(0) + ";", "state 4;");

    // The new service pin must be pending before the replace starts, because the replace takes the
    // NID from it.
    irc.getController().pressServicePin("LampActuator", "0A00000000C1");
    clickLater(button(view, "btReplaceDevice"));
    answer("ReplaceDeviceConfirm", JOptionPane.YES_OPTION);
    Gui.waitFor(() -> "0A00000000C1".equals(lamp.getNeuronID()));
    await(() -> irc("lonlistnodes"), "0,0,0x0A00000000C1,0x" + LAMP_PID + "\r\n");
    await(() -> "state " + nodeState(0) + ";", "state 4;");
    edt(view::dispose);

    byte[] cp = new byte[20];
    for (int i = 0; i < cp.length; i++) {
      cp[i] = (byte) (0x31 + i);
    }
    irc("writememory 0,1,0x4100,20,0x" + hex(cp) + ",1");
    JFrame sensorView = openView(app, sensor, app.configPanel.aInfo);
    edt(() -> {
      JTabbedPane tabs = Gui.all(sensorView, JTabbedPane.class).get(0);
      tabs.setSelectedIndex(tabs.indexOfTab(rsc(DefaultDeviceView.class, "serviceTab-title")));
    });
    clickLater(button(sensorView, "btReadCpFile"));
    Gui.waitFor(() -> Arrays.equals(cp, sensor.getCpFile().getRawData()));
    // Zeroing the node's memory means the later read can only show cp again if the view wrote it
    // back.
    irc("writememory 0,1,0x4100,20,0x" + hex(new byte[20]) + ",1");
    clickLater(button(sensorView, "btWriteCpFile"));
    await(() -> irc("readmemory 0,1,0x4100,20"), "0,1,0x4100,20,0x" + hex(cp) + "\r\nOK");

    menu(app, MainConfigApp.ActionSaveDB.class);
    // The lamp keeps index 0 with the NID from the replace, and the sensor keeps nid(1).
    await(() -> devices(new XmlDatabase(new FileStorage(dir.getPath()))), "0 0A00000000C1 1 " + nid(1));
    XmlDatabase saved = new XmlDatabase(new FileStorage(dir.getPath()));
    assertArrayEquals(cp, ((DeviceInterface) saved.getDeviceList().get(1)).getCpFile().getRawData());
  }

  // ---- helpers ----

  /** Sends commands to the stand-in and returns the last reply. */
  private String irc(String... commands) throws Exception {
    return StandInCommand.send("127.0.0.1", port, commands);
  }

  /** The 15 status bytes of node 0,idx (reset cause at 10, node state at 11). */
  private byte[] status(int idx) throws Exception {
    String reply = irc("getdevicestatus 0," + idx);
    // Status bytes run from the first "0x" to the first carriage return.
    String h = reply.substring(reply.indexOf("0x") + 2, reply.indexOf('\r'));
    byte[] b = new byte[h.length() / 2];
    for (int i = 0; i < b.length; i++) {
      b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
    }
    return b;
  }

  private int nodeState(int idx) throws Exception {
    return status(idx)[11] & 0xFF;
  }

  private static String hex(byte[] b) {
    StringBuilder buf = new StringBuilder();
    for (byte x : b) {
      buf.append(String.format("%02X", x & 0xFF));
    }
    return buf.toString();
  }

  private static String nid(int i) {
    // nid(0) is "0A00000000A0" and nid(1) is "0A00000000A1", distinct from the NIDs used by the
    // service pins.
    return String.format("0A00000000%02X", i + 0xA0);
  }

  /** A template database on the stand-in's port; resolved, device i gets index i and NID nid(i). */
  private File db(boolean resolved, String... templates) throws Exception {
    File dir = tmp.newFolder();
    XmlDatabase db = TemplateDb.create(dir, templates);
    db.getIrcConfig().setAddressPort(port);
    for (int i = 0; resolved && i < templates.length; i++) {
      ((DeviceInterface) db.getDeviceList().get(i)).setIndex(i);
      ((DeviceInterface) db.getDeviceList().get(i)).setNeuronID(nid(i));
    }
    db.saveAll();
    return dir;
  }

  private static DeviceInterface device(MainConfigApp app, int i) {
    return (DeviceInterface) app.database.getDeviceList().get(i);
  }

  /** Index and NID of each device, e.g. "0 0A0000000011 1 0A0000000012". */
  private static String devices(XmlDatabase db) {
    List<String> parts = new ArrayList<String>();
    for (Object d : db.getDeviceList()) {
      parts.add(((DeviceInterface) d).getIndex() + " " + ((DeviceInterface) d).getNeuronID());
    }
    // The replace removes every "null", so a device without a NID shows an empty field.
    return String.join(" ", parts).replace("null", "");
  }

  /** Starts the configuration application on the database, logs in as admin and waits until the controller shows online. */
  private MainConfigApp app(File db) throws Exception {
    MainConfigApp app = Gui.startApp(db);
    Gui.waitFor(() -> app.database != null && app.database.isOnline());
    return app;
  }

  /** Tools / Extension Lookup. */
  private static ExtensionLookupDialog openLookup(MainConfigApp app) throws Exception {
    menu(app, MainConfigApp.ActionExtensionLookup.class);
    return (ExtensionLookupDialog) Gui.waitForWindow(w -> w instanceof ExtensionLookupDialog && w.isShowing());
  }

  /** The lookup table's rows, cells joined by " | ". */
  private static String rows(ExtensionLookupDialog dialog) throws Exception {
    return Gui.onEdt(() -> {
      JTable t = Gui.all(dialog, JTable.class).get(0);
      StringBuilder buf = new StringBuilder();
      for (int row = 0; row < t.getRowCount(); row++) {
        for (int col = 0; col < t.getColumnCount(); col++) {
          buf.append(t.getValueAt(row, col)).append(col + 1 < t.getColumnCount() ? " | " : "\n");
        }
      }
      return buf.toString();
    });
  }

  /** Selects the device in the configuration panel's tree and runs the view action, as the tree's menu does; returns the view's frame. */
  private static JFrame openView(MainConfigApp app, DeviceInterface dev, MainConfigPanel.ViewAction action) throws Exception {
    edt(() -> {
      DefaultMutableTreeNode root = (DefaultMutableTreeNode) app.configPanel.objectTree.getTree().getModel().getRoot();
      for (java.util.Enumeration<?> e = root.depthFirstEnumeration(); e.hasMoreElements(); ) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
        // Nodes are matched by identity. If the device appears more than once, the last node found
        // stays selected.
        if (node.getUserObject() == dev) {
          app.configPanel.objectTree.getTree().setSelectionPath(new TreePath(node.getPath()));
        }
      }
    });
    // The view action is queued so that a modal box it may open does not block the EDT call above.
    SwingUtilities.invokeLater(() -> action.actionPerformed(null));
    return (JFrame) Gui.waitForWindow(w -> w instanceof JFrame && w != app && !Gui.all(w, DefaultDeviceView.class).isEmpty());
  }

  /** The view's service button of the resource key (without "-text"). */
  private static AbstractButton button(Window view, String key) {
    return Gui.withText(view, AbstractButton.class, rsc(DefaultDeviceView.class, key + "-text"));
  }

  /** Clicks a service button and waits for the worker it started; fails with the windows shown if it does not end. */
  private static void run(Window view, String key) throws Exception {
    // A worker is a non-daemon thread named "Thread-…" that did not exist before the click. Each
    // one gets 20 s, and exactly one is expected.
    Set<Thread> before = Thread.getAllStackTraces().keySet();
    Gui.click(button(view, key));
    int workers = 0;
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (!before.contains(t) && !t.isDaemon() && t.getName().startsWith("Thread-")) {
        workers++;
        t.join(20000);
        if (t.isAlive()) {
          throw new AssertionError(key + " did not end; showing: " + Gui.onEdt(() -> Arrays.stream(Window.getWindows())
              .filter(Window::isShowing).map(Gui::texts).collect(Collectors.joining(" / "))));
        }
      }
    }
    assertEquals(key + " workers", 1, workers);
  }

  /** Chooses the state or message in the Device state box and clicks Set State. */
  private static void setState(Window view, String item) throws Exception {
    edt(() -> {
      JComboBox<?> box = Gui.all(view, JComboBox.class).get(0);
      for (int i = 0; i < box.getItemCount(); i++) {
        if (box.getItemAt(i).toString().equals(item)) {
          box.setSelectedIndex(i);
        }
      }
      // If no item equals the text, the box keeps its old selection and this assertion fails.
      assertEquals(item, box.getSelectedItem().toString());
    });
    run(view, "btSetStatus");
  }

  /** Clicks, without waiting, the app's menu item of the action class. */
  private static void menu(MainConfigApp app, Class<?> action) throws Exception {
    edt(() -> {
      List<Component> items = new ArrayList<Component>();
      for (int m = 0; m < app.getJMenuBar().getMenuCount(); m++) {
        items.add(app.getJMenuBar().getMenu(m));
      }
      // The list grows while it is walked, giving a breadth-first search through nested menus. The
      // first item whose action is of the class is clicked.
      for (int i = 0; i < items.size(); i++) {
        if (items.get(i) instanceof JMenu) {
          items.addAll(List.of(((JMenu) items.get(i)).getMenuComponents()));
        } else if (items.get(i) instanceof JMenuItem && action.isInstance(((JMenuItem) items.get(i)).getAction())) {
          // clickLater keeps a modal box opened by the item from blocking this EDT call.
          clickLater((JMenuItem) items.get(i));
          return;
        }
      }
      throw new AssertionError("no menu item for " + action);
    });
  }

  private static AbstractButton actionButton(Component root, Class<?> action) {
    return Gui.all(root, AbstractButton.class).stream().filter(b -> action.isInstance(b.getAction())).findFirst()
        .orElseThrow(() -> new AssertionError("no button for " + action));
  }
}
