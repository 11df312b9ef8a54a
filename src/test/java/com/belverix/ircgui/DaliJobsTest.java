package com.belverix.ircgui;

import static com.belverix.Gui.answer;
import static com.belverix.Gui.edt;
import static com.belverix.Gui.window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belverix.Gui;
import com.belverix.JavaRun;
import com.belverix.StandInCommand;
import com.belverix.TemplateDb;
import com.belverix.daligw.DaliDeviceType;
import com.belverix.daligw.DaliInspector;
import com.belverix.gui.CssResourceMan;
import com.belverix.irc.DataPointInterface;
import com.belverix.irc.DeviceInterface;
import com.belverix.irc.FileStorage;
import com.belverix.irc.ObjectInterface;
import com.belverix.irc.XmlDatabase;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.IrcStandIn;

/**
 * The DALI jobs against the controller stand-in (4 ballasts on DALI line 0 and one spare): J15
 * commissioning in DaliLookupDialog, stand-alone and from the configuration application's line
 * lookup, and J32 the DALI inspector plugin with the extended and the plain connector. The
 * database is a copy of ./template with a DALI gateway that InstallProcedure installs into the
 * stand-in; the ballasts are read back through DALI queries written to the gateway's NVs.
 */
public class DaliJobsTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private static final String POLL_KEY = "com.belverix.irc.OnlineMonitor.pollInterval";
  private static final CssResourceMan INSPECTOR = new CssResourceMan(DaliInspector.class.getName());
  /** Offsets in the gateway's CP value file: 64 names of 16 bytes, 64 group masks, 16 adaptation tables of 21. */
  private static final int GROUPS = 1024, TABLES = 1152, CP_SIZE = 1488;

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
   * J15: stand-alone, scan, wink, off and get status, group matrix, adaptation table, replace (and
   * a refused second replace: no spare left), remove (and the refused status of the removed
   * address), recover, then close writing the CP file and saving the database; from the
   * application's line lookup, the stored devices and clear.
   */
  @Test
  public void j15DaliCommissioning() throws Exception {
    File db = installedDb();
    Gui.startMain(DaliLookupDialog.class, db.getPath(), "DALI_0");
    DaliLookupDialog d = window(DaliLookupDialog.class);
    // Every action below talks to the gateway, so nothing starts until the database is online.
    Gui.waitFor(() -> d.database.isOnline());

    act(d.aDaliScan);
    assertTrue(answer("OperationFinished").contains(d.getTitle()));
    assertEquals(Arrays.asList(0, 1, 2, 3), column(d, 0));
    // Only addresses 0 to 3 are expected. The spare ballast has no short address until a replace
    // takes it.
    for (int a = 0; a < 4; a++) {
      assertEquals(DaliDeviceType.get(query(a, 0x99)).getName(), column(d, 1).get(a));
      assertEquals("OK: lamp on, reset state", column(d, 3).get(a));
    }

    select(d, 0);
    act(d.aDaliWink);
    Gui.waitFor(() -> d.tableModel.getBlinker(0) != null);
    await(this::line, "ballast short=0 .* wink=on winks=1");
    act(d.aDaliWink);
    Gui.waitFor(() -> d.tableModel.getBlinker(0) == null);
    await(this::line, "ballast short=0 .* wink=off winks=1");

    edt(() -> d.btOff.doClick());
    await(this::levels, "0 0 0 0");
    select(d, 0, 1, 2, 3);
    act(d.aDaliGetStatus);
    await(() -> "" + column(d, 3), "\\[OK: reset state, OK: reset state, OK: reset state, OK: reset state\\]");

    // group 3 for addresses 1 and 2 (the stand-in is only queried while the dialog is idle),
    // then the adaptation table from their physical minimum levels
    edt(() -> table(d).setValueAt(Boolean.TRUE, 1, DaliLookupDialog.DeviceTableModel.REF_COL + 3));
    // A tick in group column 3 shows up as the mask 1 << 3 = 0x0008 in the line model.
    await(this::line, "short=1 .* groups=0008 ");
    edt(() -> table(d).setValueAt(Boolean.TRUE, 2, DaliLookupDialog.DeviceTableModel.REF_COL + 3));
    await(this::line, "short=2 .* groups=0008 ");
    assertEquals("8 8 0", query(1, 0xC0) + " " + query(2, 0xC0) + " " + query(2, 0xC1));
    // The adaptation table and the group members' minimum level are expected to come from the
    // higher of the two members' 0x9A answers.
    int groupMin = Math.max(query(1, 0x9A), query(2, 0x9A));
    act(d.aRecalcATable);
    // The action becoming disabled is taken as the sign that the recalculation has run.
    Gui.waitFor(() -> !d.aRecalcATable.isEnabled());
    await(() -> query(1, 0xA2) + " " + query(2, 0xA2), groupMin + " " + groupMin);

    String random = random(2);
    select(d, 2);
    act(d.aDaliReplace);
    // The spare stays in the line model until the replace has used it. Its disappearance is the
    // signal to go on.
    await(() -> line().contains("spare") ? "waiting" : "replaced", "replaced");
    assertTrue(!random.equals(random(2)));
    assertEquals(8, query(2, 0xC0));
    assertEquals(groupMin, query(2, 0xA2));
    // With the spare used up, a second replace has to fail with "No such device".
    act(d.aDaliReplace);
    assertTrue(answer("ReplaceDaliDeviceProblem").contains("Communication error on the DALI line: No such device on the line"));

    // a removed ballast keeps no group tick
    edt(() -> table(d).setValueAt(Boolean.TRUE, 3, DaliLookupDialog.DeviceTableModel.REF_COL + 5));
    // Group column 5 gives the mask 1 << 5 = 0x0020.
    await(this::line, "short=3 .* groups=0020 ");
    select(d, 3);
    act(d.aDaliRemove);
    answer("RemoveDaliDeviceConfirm");
    // A removed ballast keeps no short address in the line model, and its group tick must be
    // cleared as well.
    await(this::line, "ballast short=-1 ");
    await(() -> "" + column(d, DaliLookupDialog.DeviceTableModel.REF_COL + 5), "\\[false, false, false, false\\]");
    Gui.waitFor(() -> d.getCursor().getType() == Cursor.DEFAULT_CURSOR);
    assertEquals(-1, query(3, 0x91));
    act(d.aDaliGetStatus);
    assertTrue(answer("IOException").contains("Communication error on the DALI line: No device at this address"));

    // Recover restores addresses 0 to 3 and the group 3 ticks of rows 1 and 2 from what the dialog
    // already holds.
    act(d.aDaliRecover);
    answer("OperationFinished");
    assertEquals(Arrays.asList(0, 1, 2, 3), column(d, 0));
    assertEquals(Arrays.asList(false, true, true, false), column(d, DaliLookupDialog.DeviceTableModel.REF_COL + 3));
    edt(() -> table(d).setValueAt("Desk", 0, DaliLookupDialog.DeviceTableModel.NAME_COL));
    // This is read again after the replace, because closing recalculates the tables from the
    // ballasts now on the line.
    int tableMin = Math.max(query(1, 0x9A), query(2, 0x9A));

    // closing recalculates the tables, writes the CP file to the gateway and saves the database
    close(d);
    answer("RecalcAdaptTablesConfirm");
    answer("WriteAdaptTablesConfirm");
    Gui.waitFor(() -> !d.isShowing());
    // CP_SIZE is 64·16 + 64·2 + 16·21 = 1024 + 128 + 336 = 1488 bytes, read from 0x4100.
    byte[] cp = hex(await(() -> irc("readmemory 4,0,0x4100," + CP_SIZE), "0x.*"));
    assertEquals("Desk\0 ? ? ? \0", new String(cp, 0, 5) + " " + new String(cp, 16, 1) + " " + new String(cp, 32, 1) + " "
        + new String(cp, 48, 1) + " " + new String(cp, 64, 1));
    // Group masks are 2 bytes per short address, so address 1 starts at GROUPS + 2 and address 2
    // at GROUPS + 4.
    assertEquals("0008 0008", hex(cp, GROUPS + 2, 2) + " " + hex(cp, GROUPS + 4, 2));
    // Group 3's table starts at TABLES + 3·21 = 1215. Its first byte must be the recalculated
    // minimum and its last byte (offset 20) 0xFE.
    assertEquals(tableMin, cp[TABLES + 3 * 21] & 0xFF);
    assertEquals(0xFE, cp[TABLES + 3 * 21 + 20] & 0xFF);
    // The saved database has to agree with the gateway: short address 1's mask, and group 3's
    // table byte for byte as written to the CP file.
    await(() -> stored(db, 1), "^0008 .*", " " + hex(cp, TABLES + 3 * 21, 21) + "$");

    // from the configuration application: the stored devices, then clear the line
    MainConfigApp app = app(db);
    // Only the selection is made on the EDT. The lookup is queued with invokeLater, so a modal
    // window it opens does not block edt().
    edt(() -> {
      Gui.selectUser(app.configPanel.objectTree, app.database.getDeviceList().get(0));
      SwingUtilities.invokeLater(() -> app.configPanel.aLineLookup.actionPerformed(null));
    });
    DaliLookupDialog inApp = window(DaliLookupDialog.class);
    assertEquals(Arrays.asList(0, 1, 2, 3), column(inApp, 0));
    assertEquals("Desk", column(inApp, 2).get(0).toString().trim());
    act(inApp.aDaliClear);
    answer("ClearStartConfirm");
    // Any remaining "short=<digit>" turns the whole text into "addressed". The negative lookahead
    // therefore matches only once no ballast has an address.
    await(() -> line().replaceAll("(?s).*short=[0-9].*", "addressed"), "^(?!addressed)");
    Gui.waitFor(() -> inApp.getCursor().getType() == Cursor.DEFAULT_CURSOR);
    assertEquals(0, column(inApp, 0).size());
    assertEquals("255 -1", query(0x7F, 0x96) + " " + query(0, 0x91));
    close(inApp);
    answer("WriteAdaptTablesConfirm");
    // 0x4502 is 0x4100 + 1026 = GROUPS + 2. The 4 bytes read there are the masks of short
    // addresses 1 and 2, and both must be zero after the clear.
    await(() -> irc("readmemory 4,0,0x4100,1") + irc("readmemory 4,0,0x4502,4"), "0x00\r\n.*,0x00000000\r\n");
    assertEquals(0, gatewayPoint(app.database, "UCPTdaliDeviceName").getRawValue()[0]);
  }

  /**
   * J32: the inspector on the gateway object (connector "ex") and on the gateway device (plugins.xml
   * of the database changed to the plain connector): broadcast, group and short-address levels,
   * on, off, min, max, queries and the search of short addresses.
   */
  @Test
  public void j32DaliInspector() throws Exception {
    File db = installedDb();
    Path plugins = new File(db, "plugins.xml").toPath();
    // The regex replaces only the first connector value "ex" inside the DaliGateway device
    // element. The assertion below fails if the pattern no longer matches plugins.xml.
    String xml = Files.readString(plugins);
    Files.writeString(plugins, xml.replaceFirst(
        "(<device ref=\"DaliGateway\">[^/]*/>[^/]*/>\\s*<param name=\"connector\" value=\")ex", "$1plain"));
    assertTrue(!xml.equals(Files.readString(plugins)));
    MainConfigApp app = app(db);
    DeviceInterface gateway = (DeviceInterface) app.database.getDeviceList().get(0);
    // The object uses the extended connector, which writes a 3-byte frame starting 0x00FE. The
    // device uses the plain one, which writes 2 bytes starting 0xFE.
    inspect(app, gateway.getObjectList().get(0), 0, "3,0x00FE");
    inspect(app, gateway, 4, "2,0xFE");
  }

  /**
   * Opens the inspector on the selection and drives every tab; groupNr is the group it uses, frame
   * the size and start of the arc level frame its connector writes to nviDaliEx.
   */
  private void inspect(MainConfigApp app, Object selection, int groupNr, String frame) throws Exception {
    edt(() -> {
      Gui.selectUser(app.configPanel.objectTree, selection);
      SwingUtilities.invokeLater(() -> app.configPanel.aBrowse.actionPerformed(null));
    });
    // The inspector frame is recognised by containing a DaliInspector, not by its title.
    JFrame view = (JFrame) Gui.waitForWindow(w -> w instanceof JFrame && w != app && !Gui.all(w, DaliInspector.class).isEmpty());
    DaliInspector inspector = Gui.all(view, DaliInspector.class).get(0);
    JTabbedPane tabs = Gui.all(inspector, JTabbedPane.class).get(0);
    Component broadcast = tabs.getComponentAt(0), groups = tabs.getComponentAt(1), shorts = tabs.getComponentAt(2);

    edt(() -> Gui.all(broadcast, JSpinner.class).get(0).setValue(80));
    press(broadcast, "btArc-text");
    // The reply is index, size, then the data, so the frame prefix is followed by the level. 80 on
    // the spinner becomes 0xCB = 203.
    assertTrue(irc("requestdatapoint " + nv("nviDaliEx")).startsWith(nv("nviDaliEx") + "," + frame + "CB,"));
    // The expected levels here and below fit percent · 254 / 100 truncated: 80 → 203, 60 → 152, 50
    // → 127.
    await(this::levels, "203 203 203 203");
    press(broadcast, "btOff-text");
    await(this::levels, "0 0 0 0");
    press(broadcast, "btMin-text");
    // Min puts each ballast at its own 0xA2 answer, which can differ per ballast.
    await(this::levels, query(0, 0xA2) + " " + query(1, 0xA2) + " " + query(2, 0xA2) + " " + query(3, 0xA2));
    press(broadcast, "btMax-text");
    await(this::levels, "254 254 254 254");

    // search addresses 0 to 5: the four ballasts answer, each with its level and groups
    edt(() -> {
      Gui.all(shorts, JSpinner.class).get(1).setValue(6);
      Gui.withText(shorts, JButton.class, INSPECTOR.getString("btSearch-text")).doClick();
    });
    answer("OperationFinished");
    JTable found = Gui.all(shorts, JTable.class).get(0);
    assertEquals("0x00 100, 0x01 100, 0x02 100, 0x03 100", Gui.onEdt(() -> {
      List<String> rows = new ArrayList<String>();
      for (int r = 0; r < found.getRowCount(); r++) {
        rows.add(found.getValueAt(r, 0) + " " + found.getValueAt(r, 1));
      }
      return String.join(", ", rows);
    }));
    // group membership of addresses 0 and 2 in the table, then the group's rows
    edt(() -> {
      // Group columns start at column 2, so group n is column 2 + n.
      found.setValueAt(Boolean.TRUE, 0, 2 + groupNr);
      found.setValueAt(Boolean.TRUE, 2, 2 + groupNr);
    });
    // For group 0 the 0xC0 answer is expected to be 1; for group 4 it is 16.
    int mask = 1 << groupNr;
    await(() -> query(0, 0xC0) + " " + query(1, 0xC0) + " " + query(2, 0xC0), mask + " 0 " + mask);
    List<JButton> buttons = new ArrayList<JButton>();
    // Only buttons with text are counted. Each group has a row of 4 of them, so group n's row
    // starts at 4·n.
    Gui.all(groups, JButton.class).stream().filter(b -> !b.getText().isEmpty()).forEach(buttons::add);
    List<JButton> row = buttons.subList(4 * groupNr, 4 * groupNr + 4);
    JSpinner level = Gui.all(groups, JSpinner.class).get(groupNr);
    edt(() -> {
      level.setValue(60);
      row.get(2).doClick();
    });
    // Only members 0 and 2 change. Addresses 1 and 3 keep 254 from the Max step.
    await(this::levels, "152 254 152 254");
    edt(() -> row.get(1).doClick());
    await(this::levels, "0 254 0 254");
    edt(() -> {
      row.get(0).doClick();
      level.setValue(0);
      row.get(3).doClick();
    });
    await(() -> "" + Gui.onEdt(level::getValue), "100");
    assertEquals("254 254 254 254", levels());
    // a level typed for one short address
    edt(() -> found.setValueAt(Integer.valueOf(50), 1, 1));
    await(this::levels, "254 127 254 254");
    edt(() -> {
      found.setValueAt(Boolean.FALSE, 0, 2 + groupNr);
      found.setValueAt(Boolean.FALSE, 2, 2 + groupNr);
    });
    assertEquals("0 0 0", query(0, 0xC0) + " " + query(1, 0xC0) + " " + query(2, 0xC0));
    close(view);
    Gui.waitFor(() -> !view.isShowing());
  }

  // ---- the stand-in and the ballasts it holds ----

  /** A template database with a DALI gateway, installed into the stand-in by InstallProcedure. */
  private File installedDb() throws Exception {
    File dir = tmp.newFolder();
    XmlDatabase db = TemplateDb.create(dir, "DaliGateway");
    db.getIrcConfig().setAddressPort(port);
    db.saveAll();
    // InstallProcedure runs in a separate JVM. Its output is shown if the run did not reach
    // "Saving database".
    String out = JavaRun.run("", "com.belverix.irc.InstallProcedure", dir.getPath());
    assertTrue(out, out.contains("Saving database"));
    assertTrue(irc("lonlistnodes").startsWith("4,0,0x"));
    // The database is reloaded from disk, so an NV index of -1 there would mean the install did
    // not save the mapping.
    assertTrue(gatewayPoint(load(dir), "nviDaliEx").getIrcIndex() >= 0);
    return dir;
  }

  /** Sends commands to the stand-in and returns the last reply. */
  private String irc(String... commands) throws Exception {
    return StandInCommand.send("127.0.0.1", port, commands);
  }

  /** The IRC index of a gateway NV, from the stand-in's NV list. */
  private String nv(String name) throws Exception {
    String list = irc("lonlistnv 4,0");
    for (String line : list.split("\r\n")) {
      // The optional "_<n>" suffix accepts indexed copies of the NV name. The first matching line
      // wins.
      if (line.matches("\\d+,4,0,\\d+,\\w+,\\d+,\\d+," + name + "(_\\d+)?,.*")) {
        return line.substring(0, line.indexOf(','));
      }
    }
    throw new AssertionError("no NV " + name + " in " + list);
  }

  /** A DALI query written to nviDaliEx: the answer, or -1 when no ballast answers. */
  private int query(int shortAddress, int cmd) throws Exception {
    // The first data byte is shortAddress << 1 | 1. For example, query(2, 0xC0) writes "0x0005C0".
    String data = String.format("0x00%02X%02X", shortAddress << 1 | 1, cmd);
    String reply = irc("updatedatapoint " + nv("nviDaliEx") + ",3," + data, "requestdatapoint " + nv("nvoDali"));
    // Field 2 of the reply is the nvoDali value. Its first byte is 1 only when a ballast answered,
    // and its second byte is the answer.
    byte[] answer = hex(reply.split(",")[2]);
    return answer[0] == 1 ? answer[1] & 0xFF : -1;
  }

  private String levels() throws Exception {
    return query(0, 0xA0) + " " + query(1, 0xA0) + " " + query(2, 0xA0) + " " + query(3, 0xA0);
  }

  private String random(int shortAddress) throws Exception {
    return String.format("%02X%02X%02X", query(shortAddress, 0xC2), query(shortAddress, 0xC3), query(shortAddress, 0xC4));
  }

  /** What the ballasts of DALI line 0 hold, as the stand-in's line model describes them. */
  private String line() throws Exception {
    java.lang.reflect.Method m = irc.getController().getClass().getDeclaredMethod("daliLine", int.class);
    m.setAccessible(true);
    return m.invoke(irc.getController(), 4).toString();
  }

  /** The bytes of the last 0x field of a reply. */
  private static byte[] hex(String text) {
    // Only the last "0x" field is used, cut at its first non-hex character. For example,
    // "4,0,0x4100,1,0x00\r\nOK" gives {0}. An odd digit count drops the last nibble.
    String h = text.substring(text.lastIndexOf("0x") + 2).replaceAll("(?s)[^0-9A-Fa-f].*", "");
    byte[] b = new byte[h.length() / 2];
    for (int i = 0; i < b.length; i++) {
      b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
    }
    return b;
  }

  private static String hex(byte[] b, int from, int length) {
    StringBuilder buf = new StringBuilder();
    for (int i = from; i < from + length; i++) {
      buf.append(String.format("%02X", b[i] & 0xFF));
    }
    return buf.toString();
  }

  // ---- the database ----

  private static XmlDatabase load(File dir) throws Exception {
    XmlDatabase db = new XmlDatabase(new FileStorage(dir.getPath()));
    db.loadDevices();
    return db;
  }

  private static DataPointInterface gatewayPoint(XmlDatabase db, String name) {
    return ((ObjectInterface) ((DeviceInterface) db.getDeviceList().get(0)).getObjectList().get(0)).getDataPoint(name);
  }

  /** The saved group mask of a short address and the saved adaptation table of group 3. */
  private static String stored(File dir, int shortAddress) throws Exception {
    XmlDatabase db = load(dir);
    List<DataPointInterface> masks = new ArrayList<DataPointInterface>();
    for (Object dp : ((ObjectInterface) ((DeviceInterface) db.getDeviceList().get(0)).getObjectList().get(0)).getDataPointList()) {
      // The UCPTdaliGroups points are collected in list order, so list position is taken as the
      // short address.
      if (((DataPointInterface) dp).getName().equals("UCPTdaliGroups")) {
        masks.add((DataPointInterface) dp);
      }
    }
    // Object 4 of the gateway device is the one read as group 3's.
    ObjectInterface group3 = (ObjectInterface) ((DeviceInterface) db.getDeviceList().get(0)).getObjectList().get(4);
    byte[] mask = masks.get(shortAddress).getRawValue();
    byte[] table = group3.getDataPoint("UCPTadaptationTable").getRawValue();
    return hex(mask, 0, mask.length) + " " + hex(table, 0, table.length);
  }

  // ---- windows ----

  /** Starts the configuration application on the database, logs in as admin and waits until it is online. */
  private MainConfigApp app(File db) throws Exception {
    MainConfigApp app = Gui.startApp(db);
    Gui.waitFor(() -> app.database != null && app.database.isOnline());
    return app;
  }

  /** Runs a toolbar action as its button does, without waiting (it may open a modal box). */
  private static void act(Action action) {
    // The action is queued rather than run through edt() because it may open a modal box, which
    // answer() then handles.
    SwingUtilities.invokeLater(() -> action.actionPerformed(null));
  }

  private static void close(Window w) {
    // WINDOW_CLOSING runs the window's own close handling, including its confirmations, which
    // dispose() would skip.
    SwingUtilities.invokeLater(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
  }

  private static JTable table(DaliLookupDialog d) {
    return Gui.all(d, JTable.class).get(0);
  }

  private static void select(DaliLookupDialog d, int... rows) throws Exception {
    edt(() -> {
      // The old selection is cleared first, so the selection is exactly the given rows.
      table(d).clearSelection();
      for (int r : rows) {
        table(d).addRowSelectionInterval(r, r);
      }
    });
  }

  private static List<Object> column(DaliLookupDialog d, int col) throws Exception {
    return Gui.onEdt(() -> {
      List<Object> values = new ArrayList<Object>();
      for (int r = 0; r < table(d).getRowCount(); r++) {
        values.add(table(d).getValueAt(r, col));
      }
      return values;
    });
  }

  /** Clicks the inspector button of the resource key on a tab. */
  private static void press(Component tab, String key) throws Exception {
    edt(() -> Gui.withText(tab, JButton.class, INSPECTOR.getString(key)).doClick());
  }

  /** Polls the text until it matches every regular expression part, and fails with the last text. */
  private static String await(Callable<String> text, String... parts) throws Exception {
    // Each check gets 20 s, polling every 100 ms. Each part only has to be found somewhere, not
    // match the whole text.
    long end = System.currentTimeMillis() + 20000;
    while (true) {
      String last = text.call();
      if (Arrays.stream(parts).allMatch(p -> java.util.regex.Pattern.compile(p).matcher(last).find())) {
        return last;
      }
      // The deadline is checked after a fresh read, so the error shows the text from the last try.
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("expected " + Arrays.toString(parts) + " in:\n" + last);
      }
      Thread.sleep(100);
    }
  }
}
