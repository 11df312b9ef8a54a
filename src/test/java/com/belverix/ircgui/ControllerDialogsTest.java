package com.belverix.ircgui;

import static com.belverix.Gui.answer;
import static com.belverix.Gui.await;
import static com.belverix.Gui.clickLater;
import static com.belverix.Gui.edt;
import static com.belverix.Gui.field;
import static com.belverix.Gui.rsc;
import static com.belverix.Gui.window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belverix.Gui;
import com.belverix.StandInCommand;
import com.belverix.TemplateDb;
import com.belverix.gui.CssResourceMan;
import com.belverix.irc.DataPointInterface;
import com.belverix.irc.DeviceInterface;
import com.belverix.irc.IpConfig;
import com.belverix.irc.IrcConfigInterface;
import com.belverix.irc.IrcListNodes;
import com.belverix.irc.ObjectInterface;
import com.belverix.irc.OnlineMonitor;
import com.belverix.irc.SubbusID;
import com.belverix.irc.XmlDatabase;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.IrcStandIn;

/**
 * The controller jobs (J3, J21, J22, J24, J25, J27, J28, J29) driven through their windows against
 * the controller stand-in on a free loopback port: what the window shows, and what the stand-in
 * holds afterwards, read back through its text commands.
 */
public class ControllerDialogsTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private static final String POLL_KEY = OnlineMonitor.class.getName() + ".pollInterval";
  private static final CssResourceMan APP = new CssResourceMan(MainConfigApp.class.getName());
  /**
   * The stand-alone statistics list this PID raw. Inside the app, PIDs appear as template names.
   */
  private static final String LAMP_PID = "900015014C061901";

  private IrcStandIn irc;
  private int port;

  @Before
  public void startController() throws Exception {
    // j21 asserts this 300 ms interval.
    System.setProperty(POLL_KEY, "300");
    irc = new IrcStandIn("127.0.0.1", 0, new File("template"));
    port = irc.getPort();
  }

  @After
  public void stopAll() throws Exception {
    irc.stop();
    System.clearProperty(POLL_KEY);
    System.clearProperty("project.basePath");
    Gui.closeWindows();
  }

  /** J24: the statistics window lists the stand-in's stat lines, stand-alone and from Tools / Statistics (PIDs as template names). */
  @Test
  public void j24Statistics() throws Exception {
    Gui.startMain(StatisticsDialog.class, "127.0.0.1", "" + port);
    StatisticsDialog alone = window(StatisticsDialog.class);
    // Stat lines are shown as table rows with the cells joined by " = ", as table() builds them.
    await(() -> table(alone), "Http port = 80\n", "Subbus support = ", "DLL = ", LAMP_PID, "Orion = 2\n", "Nodes = 0\n");
    edt(alone::dispose);

    MainConfigApp app = app(db());
    // The SD string is set after the app has started and must show in the statistics opened from
    // the app.
    irc("setnodesdstring 2,\"&3.4@;Room 7\"");
    menu(app, MainConfigApp.ActionIrcStat.class);
    // The owner tells the app's statistics window apart from any stand-alone one.
    Window inApp = Gui.waitForWindow(w -> w instanceof StatisticsDialog && w.getOwner() == app);
    await(() -> table(inApp), "DLL = DALI gateway, Lamp actuator, ", "&3.4@;Room 7\n", "Subbus support = ");
  }

  /** J29: the stand-alone IP window loads the stand-in's ipconfig, writes an edited host name, and shows the refusal of a non-loopback address. */
  @Test
  public void j29IpConfig() throws Exception {
    Gui.startMain(IpConfigDialog.class, "127.0.0.1", "" + port);
    IpConfigDialog dialog = window(IpConfigDialog.class);
    await(() -> table(dialog), " = 127.0.0.1\n", " = irc\n", " = " + port + "\n");
    editAndApply(dialog, IpConfig.HOSTNAME, "room-irc");
    // The reply keeps the address and mask and carries the new host name as its fifth field.
    await(() -> irc("ipconfig"), "0,127.0.0.1,255.0.0.0,(null),room-irc,");
    // A documentation address (RFC 5737) that only travels as text to the loopback stand-in, which refuses it.
    editAndApply(dialog, IpConfig.IP_ADDR, "192.0.2.10");
    // The refusal arrives as an IOException box that quotes the sent command and the ERROR reply.
    String error = answer("IOException");
    assertTrue(error, error.contains("ipconfig 0,192.0.2.10,") && error.contains("not allowed") && error.contains("ERROR"));
    // The refused write changes nothing, and the earlier host name stays.
    assertTrue(irc("ipconfig").startsWith("0,127.0.0.1,255.0.0.0,(null),room-irc,"));
  }

  /** J28: Options / Controller Settings, Apply all: main side, program ID model, CNIP and log settings reach the stand-in and the database. */
  @Test
  public void j28ControllerSettings() throws Exception {
    MainConfigApp app = app(db());
    menu(app, MainConfigApp.ActionIrcConfig.class);
    IrcConfigDialog dialog = window(IrcConfigDialog.class);
    edt(() -> {
      ((JComboBox<?>) field(dialog, "cbMainSide")).setSelectedItem(SubbusID.FT10);
      ((JSpinner) field(dialog, "spVersion")).setValue(5);
      String[][] texts = { { "tfCnipName", "room-7" }, { "tfCnipPort", "1700" }, { "tfCnipCfgHost", "127.0.0.1" },
          { "tfCnipCfgPort", "1701" }, { "tfFileSize", "20000" } };
      for (String[] t : texts) {
        ((JTextField) field(dialog, t[0])).setText(t[1]);
      }
      ((JCheckBox) field(dialog, "cbToFile")).setSelected(true);
      ((JCheckBox) field(dialog, "cbLogInfo")).setSelected(false);
    });
    // The model spinner's value 5 appears as the last byte of the program ID before Apply.
    assertEquals("90:00:15:01:4C:06:04:05", Gui.onEdt(() -> ((JTextField) field(dialog, "tfProgramID")).getText()));
    clickLater(field(dialog, "btApplyAll"));
    // Changing the main side brings up an info box, which is answered here.
    answer("MainSideChangeInfo");
    assertTrue(irc("mainside").startsWith("1\r\n"));
    await(() -> irc("stat"), "PID FTT10: 90:00:15:01:4C:06:04:05\r\n", "Orion: 2\r\n");
    assertEquals("127.0.0.1,1701,1700,room-7,0.0.0.0,0\r\nOK", irc("cnipconfig"));
    assertEquals("1,20000,0,1,1\r\nOK", irc("loggsetting"));
    IrcConfigInterface cfg = app.database.getIrcConfig();
    assertEquals(SubbusID.FT10, cfg.getMainSide());
    assertEquals(5, cfg.getProgramIdModel());
    assertEquals("room-7", cfg.getCnipName());
    assertEquals("1,20000,0,1,1", cfg.getLogConfig().format());
  }

  /** J25: Tools / Clear Controller deletes the stand-in's nodes and NVs, resets its self-documentation and clears the database indexes. */
  @Test
  public void j25ClearController() throws Exception {
    File db = db("LampActuator", "LonIO");
    // The setup preloads two nodes, two NVs and an SD string, so the clear has something to
    // remove.
    irc("lonaddnode 0,0,0x" + nid(0) + ",0x" + LAMP_PID, "lonaddnode 0,1,0x" + nid(1) + ",0x900015014C061906",
        "loncreatenv IN,2,95,nviLamp,\"@0|0;IRC(R00,0)\"", "loncreatenv OUT,2,95,nvoLampFb,\"@0|1;IRC(R00,1)\"",
        "setnodesdstring 2,\"@0|old\"");
    assertTrue(irc("stat").contains("Nodes: 2\r\nNVs: 2\r\n"));
    MainConfigApp app = app(db);
    // Before the clear, the database holds the indexes that db() gave it.
    assertTrue(indexes(app.database), indexes(app.database).startsWith("[0, 1] [0, 1, "));
    menu(app, MainConfigApp.ActionIrcClear.class);
    IrcClearDialog dialog = window(IrcClearDialog.class);
    click(dialog, "btStart-text");
    assertTrue(answer("OperationFinished").contains(rsc(IrcClearDialog.class, "title")));
    assertEquals("OK", irc("lonlistnodes"));
    assertEquals("OK", irc("lonlistnv"));
    await(() -> irc("stat"), "SD string: \"&3.4@;Svea IRC\"\r\n", "Orion: 2\r\n", "Nodes: 0\r\nNVs: 0\r\n");
    // After the clear, every device and NV index is -1.
    assertTrue(indexes(app.database), indexes(app.database).matches("\\[-1, -1\\] \\[-1(, -1)+\\]"));
  }

  /** J22: Tools / Node List shows the stand-in's nodes and NVs, marks a NID mismatch and a node missing from the database, and queries a device status. */
  @Test
  public void j22NodeList() throws Exception {
    File db = db("LampActuator", "LonIO");
    // Node 0 matches the database, node 1 has a different NID, and node 5 is absent from the
    // database. Node 0 gets state 4, which the status box shows.
    irc("lonaddnode 0,0,0x" + nid(0) + ",0x" + LAMP_PID, "lonaddnode 0,1,0x0000000000FF,0x900015014C061906",
        "lonaddnode 0,5,0x000000000077,0x900015014C061902", "loncreatenv IN,2,95,nviLamp,\"@0|0;IRC(R00,0)\"",
        "changedevicestate 0,0,3,4");
    MainConfigApp app = app(db);
    List<?> devices = app.database.getDeviceList();
    menu(app, MainConfigApp.ActionIrcDevices.class);
    ListNodesDialog dialog = window(ListNodesDialog.class);
    await(() -> Gui.onEdt(() -> rendered(dialog.tree)),
        "Lamp actuator (" + ((DeviceInterface) devices.get(0)).getHandle() + ") [ok]\nnviLamp (nviLamp)\n",
        "LON I/O module (" + ((DeviceInterface) devices.get(1)).getHandle() + ") [NID mismatch]\n",
        "[" + SubbusID.RS485 + "/5] NID:000000000077 PID:900015014C061902 [missing]\n");

    edt(() -> {
      for (int row = 0; row < dialog.tree.getRowCount(); row++) {
        Object user = ((DefaultMutableTreeNode) dialog.tree.getPathForRow(row).getLastPathComponent()).getUserObject();
        // The row of the node with index 0 is selected before the status action runs.
        if (user instanceof IrcListNodes.ListNode && ((IrcListNodes.ListNode) user).getIndex() == 0) {
          dialog.tree.setSelectionRow(row);
        }
      }
      // The action is invoked directly with no event while the selection set above is in place.
      dialog.aStatus.actionPerformed(null);
    });
    DeviceStatusBox box = window(DeviceStatusBox.class);
    assertTrue(box.getTitle(), box.getTitle().contains("NID:" + nid(0)));
    String values = Gui.onEdt(() -> Gui.all(box, JTextField.class).stream().map(JTextField::getText).collect(Collectors.joining("\n")));
    assertTrue(values, values.contains(rsc(DeviceStatusBox.class, "node_state-4") + " (4)"));
  }

  /** J27: the command terminal, stand-alone and from Tools / Terminal, sends what is typed and logs the reply (errors in red). */
  @Test
  public void j27CommandTerminal() throws Exception {
    Gui.startMain(CmdSenderDialog.class, "127.0.0.1", "" + port);
    CmdSenderDialog alone = window(CmdSenderDialog.class);
    assertTrue(alone.getTitle(), alone.getTitle().contains("127.0.0.1:" + port));
    send(alone, "echo hi there", "> echo hi there\nhi there\nOK\n");
    send(alone, "setnodesdstring 2,\"typed\"", "> setnodesdstring 2,\"typed\"\nOK\n");
    assertTrue(irc("stat").contains("SD string: \"typed\"\r\n"));
    send(alone, "nosuch 1", "unknown command nosuch");
    int at = log(alone).indexOf("unknown command");
    // The colour is read at the first character of the error text. The error must be drawn in red.
    Color colour = Gui.onEdt(() -> StyleConstants.getForeground(((StyledDocument) shown(alone, JTextPane.class).getDocument())
        .getCharacterElement(at).getAttributes()));
    assertEquals(Color.red, colour);
    edt(alone::dispose);

    MainConfigApp app = app(db());
    menu(app, MainConfigApp.ActionOpenTerminal.class);
    CmdSenderDialog terminal = window(CmdSenderDialog.class);
    assertTrue(terminal.getTitle(), terminal.getTitle().contains("TCP/IP 127.0.0.1:" + port));
    send(terminal, "stat", "> stat\nHttp port: 80\n", "Subbus support: 1 1 1");
  }

  /**
   * J21: the status bar shows the controller online (app() waits for it), the monitor polls at the
   * interval of -Dcom.belverix.irc.OnlineMonitor.pollInterval, and Tools / Check Connection reports
   * online, then offline after the stand-in stops.
   */
  @Test
  public void j21ConnectionStatus() throws Exception {
    MainConfigApp app = app(db());
    // The monitor takes its interval from the property set in startController.
    assertEquals(300, app.database.getOnlineMonitor().getPollInterval());
    menu(app, MainConfigApp.ActionCheckConnector.class);
    String box = answer("ConnectionStatusBox");
    assertTrue(box, box.contains(status("online")) && box.contains("127.0.0.1:" + port));
    irc.stop();
    menu(app, MainConfigApp.ActionCheckConnector.class);
    box = answer("ConnectionStatusBox");
    assertTrue(box, box.contains(status("offline")) && box.contains("127.0.0.1:" + port));
    // The monitor keeps polling (every 300 ms here) and the status bar stays offline.
    Thread.sleep(1000);
    await(() -> Gui.onEdt(() -> Gui.texts(app)), status("offline"));
  }

  /** J3: the project manager's table shows the database's controller online, and offline after the stand-in stops (aRefresh). */
  @Test
  public void j3ProjectTable() throws Exception {
    File db = db();
    File doc = new File(tmp.getRoot(), "projectManager.xml");
    // The document holds one project with one database, which becomes the table's first row.
    Files.writeString(doc.toPath(), "<projectManager><project basedir=\"" + tmp.getRoot().getAbsolutePath() + "\">"
        + "<name>Site</name><description>d</description><database dir=\"" + db.getName()
        + "\" config=\"IRC Controller REG IP-1111\"/></project></projectManager>");
    CssResourceMan.getPreferencesFor(ProjectManApp.class).remove("selectedIndex");
    System.setProperty("project.basePath", doc.getPath());
    Gui.startMain(Main.class);
    ProjectPanel panel = window(ProjectManApp.class).projectPanel;
    await(() -> Gui.onEdt(() -> row(panel)), "127.0.0.1:" + port + " | " + rsc(ProjectPanel.class, "online") + " | ");
    // The connection cell is drawn in the table's own colour while online. A different colour
    // counts as dirty.
    assertTrue(Gui.onEdt(() -> row(panel)).endsWith(" | drawn normal"));
    irc.stop();
    // The refresh button is found by its action, not by its text.
    edt(() -> Gui.all(panel, AbstractButton.class).stream().filter(b -> b.getAction() instanceof ProjectPanel.ActionRefresh)
        .findFirst().get().doClick());
    await(() -> Gui.onEdt(() -> row(panel)), " | " + rsc(ProjectPanel.class, "offline") + " | ", " | drawn dirty");
  }

  // ---- helpers ----

  /** Sends commands to the stand-in and returns the last reply. */
  private String irc(String... commands) throws Exception {
    return StandInCommand.send("127.0.0.1", port, commands);
  }

  private static String nid(int i) {
    // For example, nid(1) = "0000000000A1".
    return String.format("0000000000%02X", i + 0xA0);
  }

  /** A template database on the stand-in's port; device i gets index i, NID nid(i), and its NVs IRC indexes. */
  private File db(String... devices) throws Exception {
    File dir = tmp.newFolder();
    XmlDatabase db = TemplateDb.create(dir, devices);
    db.getIrcConfig().setAddressPort(port);
    int nv = 0;
    for (int i = 0; i < devices.length; i++) {
      DeviceInterface dev = (DeviceInterface) db.getDeviceList().get(i);
      dev.setIndex(i);
      dev.setNeuronID(nid(i));
      for (DataPointInterface dp : points(dev)) {
        // The counter runs across devices, so NV indexes are unique in the database: 0 to k-1 for
        // device 0, then k onwards.
        dp.setIrcIndex(nv++);
      }
    }
    db.saveAll();
    return dir;
  }

  private static List<DataPointInterface> points(DeviceInterface dev) {
    List<DataPointInterface> all = new ArrayList<DataPointInterface>();
    for (Object o : dev.getObjectList()) {
      for (Object dp : ((ObjectInterface) o).getDataPointList()) {
        all.add((DataPointInterface) dp);
      }
    }
    return all;
  }

  /** Starts the configuration application on the database, logs in and waits until the status bar shows the controller online. */
  private MainConfigApp app(File db) throws Exception {
    MainConfigApp app = Gui.startApp(db);
    await(() -> Gui.onEdt(() -> Gui.texts(app)), status("online"));
    return app;
  }

  private static String status(String state) {
    return MessageFormat.format(APP.getString("lbConnectionStatus-text"), "127.0.0.1", APP.getString("lbConnectionStatus-" + state));
  }

  /** Clicks, without waiting, the app's menu item of the action class. */
  private static void menu(MainConfigApp app, Class<?> action) throws Exception {
    edt(() -> {
      List<Component> items = new ArrayList<Component>();
      // The walk starts from the menus. Their items are appended while the list is walked, so the
      // index loop reaches nested items.
      for (int m = 0; m < app.getJMenuBar().getMenuCount(); m++) {
        items.add(app.getJMenuBar().getMenu(m));
      }
      for (int i = 0; i < items.size(); i++) {
        if (items.get(i) instanceof JMenu) {
          items.addAll(List.of(((JMenu) items.get(i)).getMenuComponents()));
        } else if (items.get(i) instanceof JMenuItem && action.isInstance(((JMenuItem) items.get(i)).getAction())) {
          // The click is only queued, so a modal window it opens cannot block this lambda on the
          // EDT.
          clickLater((JMenuItem) items.get(i));
          return;
        }
      }
      throw new AssertionError("no menu item for " + action);
    });
  }

  /** Clicks, without waiting, the laid-out button showing the text of the window's resource key. */
  private static void click(Window w, String key) throws Exception {
    String text = rsc(w.getClass(), key);
    clickLater(Gui.all(w, AbstractButton.class).stream().filter(b -> text.equals(b.getText()) && onScreen(b))
        .findFirst().orElseThrow(() -> new AssertionError("no button " + text)));
  }

  private static String table(Window w) throws Exception {
    return Gui.onEdt(() -> {
      StringBuilder buf = new StringBuilder();
      // A table whose rows are still to come has no height, so its viewport is what must be on screen.
      JTable t = Gui.all(w, JTable.class).stream().filter(c -> onScreen(c.getParent())).findFirst()
          .orElseThrow(() -> new AssertionError("no JTable on screen"));
      for (int row = 0; row < t.getRowCount(); row++) {
        for (int col = 0; col < t.getColumnCount(); col++) {
          // The cells of a row are joined by " = ", and the last cell ends the line, e.g. "Nodes =
          // 0\n".
          buf.append(t.getValueAt(row, col)).append(col + 1 < t.getColumnCount() ? " = " : "\n");
        }
      }
      return buf.toString();
    });
  }

  /** The device and NV IRC indexes of the database, e.g. "[0, 1] [0, 1, 2]". */
  private static String indexes(XmlDatabase db) {
    List<Integer> devices = new ArrayList<Integer>();
    List<Integer> nvs = new ArrayList<Integer>();
    for (Object d : db.getDeviceList()) {
      devices.add(((DeviceInterface) d).getIndex());
      for (DataPointInterface dp : points((DeviceInterface) d)) {
        nvs.add(dp.getIrcIndex());
      }
    }
    return devices + " " + nvs;
  }

  /** Types the value into the IP table's cell and clicks Apply. */
  private static void editAndApply(IpConfigDialog dialog, int row, String value) throws Exception {
    edt(() -> {
      JTable table = shown(dialog, JTable.class);
      // Column 1 holds the value. The row is one of IpConfig's row constants.
      table.editCellAt(row, 1);
      ((JTextField) table.getEditorComponent()).setText(value);
    });
    click(dialog, "btApply-text");
  }

  /** Types the command into the terminal's combo, clicks Send and waits for the parts in the log (CR dropped). */
  private static void send(CmdSenderDialog terminal, String command, String... parts) throws Exception {
    edt(() -> {
      JComboBox<?> input = shown(terminal, JComboBox.class);
      // Both the editor text and the selection are set, so Send takes the typed command.
      input.getEditor().setItem(command);
      input.setSelectedItem(command);
      Gui.withText(terminal, AbstractButton.class, rsc(CmdSenderDialog.class, "btSend-text")).doClick();
    });
    // Replies end in CRLF. The CRs are dropped so the parts can use "\n".
    await(() -> log(terminal).replace("\r", ""), parts);
  }

  private static String log(CmdSenderDialog terminal) throws Exception {
    return Gui.onEdt(() -> shown(terminal, JTextPane.class).getDocument().getText(0, shown(terminal, JTextPane.class).getDocument().getLength()));
  }

  /** The first component of the type that is really on screen: some dialogs keep a first, zero-size set of controls. */
  private static <T extends Component> T shown(Component root, Class<T> type) {
    return Gui.all(root, type).stream().filter(ControllerDialogsTest::onScreen).findFirst()
        .orElseThrow(() -> new AssertionError("no " + type.getSimpleName() + " on screen"));
  }

  private static boolean onScreen(Component c) {
    for (; c != null && !(c instanceof Window); c = c.getParent()) {
      // Any zero-size component up to the window rules the control out, as in the other tests.
      if (c.getWidth() == 0 || c.getHeight() == 0) {
        return false;
      }
    }
    return true;
  }

  /** Each tree row as rendered, with its device mark: [ok], [NID mismatch] or [missing] (grey). */
  private static String rendered(JTree tree) {
    for (int row = 0; row < tree.getRowCount(); row++) {
      // Expanding adds rows while the loop runs, so nested nodes are expanded too.
      tree.expandRow(row);
    }
    ListNodesDialog.ListNodeRenderer r = (ListNodesDialog.ListNodeRenderer) tree.getCellRenderer();
    StringBuilder buf = new StringBuilder();
    for (int row = 0; row < tree.getRowCount(); row++) {
      Object node = tree.getPathForRow(row).getLastPathComponent();
      // Each row is rendered unselected, expanded and without focus. The mark is decided by which
      // icon instance the renderer set.
      JLabel c = (JLabel) r.getTreeCellRendererComponent(tree, node, false, true, tree.getModel().isLeaf(node), row, false);
      Icon icon = c.getIcon();
      buf.append(c.getText()).append(icon == r.iconDevice ? " [ok]" : icon == r.iconDeviceFail ? " [NID mismatch]"
          : icon == r.iconDeviceMiss && r.colorMiss.equals(c.getForeground()) ? " [missing]" : "").append('\n');
    }
    return buf.toString();
  }

  /** The project table's first row, cells joined by " | ", and how its connection cell is drawn. */
  private static String row(ProjectPanel panel) {
    JTable t = panel.dataTable;
    StringBuilder buf = new StringBuilder();
    for (int col = 0; col < t.getColumnCount(); col++) {
      buf.append(t.getValueAt(0, col)).append(" | ");
    }
    // Column 4 is the connection cell. Its renderer is prepared to read the foreground it would
    // draw.
    Component cell = t.prepareRenderer(t.getCellRenderer(0, 4), 0, 4);
    return buf.append(cell.getForeground().equals(t.getForeground()) ? "drawn normal" : "drawn dirty").toString();
  }
}
