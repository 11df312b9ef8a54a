package com.belverix.ircgui;

import static com.belverix.Gui.answer;
import static com.belverix.Gui.window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belverix.Gui;
import com.belverix.TemplateDb;
import com.belverix.gui.CssResourceMan;
import com.belverix.irc.DatabaseInterface;
import com.belverix.irc.DeviceInterface;
import com.belverix.irc.FileStorage;
import com.belverix.irc.SubbusID;
import com.belverix.irc.TcpipCommandConnector;
import com.belverix.irc.XmlDatabase;
import com.belverix.smi.SmiManufacturer;
import com.belverix.util.NumberUtils;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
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
 * J16, commissioning the SMI line behind the SMI gateway, against the controller stand-in (three
 * motors at addresses 0..2 and one spare): what the lookup window shows and what the stand-in's
 * line (smi 0,LIST / DEV_CFG_GET) and the gateway's CP file (readmemory at 0x4100) hold.
 */
public class SmiJobsTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private static final String NID = "0000000000C1";

  private IrcStandIn irc;
  private int port;
  private final List<DatabaseInterface> databases = new ArrayList<DatabaseInterface>();

  @Before
  public void startController() throws Exception {
    // Shortens the online poll so status changes show within the awaits. It is set before anything
    // starts and cleared in stopAll.
    System.setProperty("com.belverix.irc.OnlineMonitor.pollInterval", "300");
    irc = new IrcStandIn("127.0.0.1", 0, new File("template"));
    port = irc.getPort();
  }

  @After
  public void stopAll() throws Exception {
    irc.stop();
    System.clearProperty("com.belverix.irc.OnlineMonitor.pollInterval");
    // Each monitor is halted so it does not keep polling after the test.
    for (DatabaseInterface db : databases) {
      db.getOnlineMonitor().halt();
    }
    Gui.closeWindows();
  }

  /**
   * J16 stand-alone (SmiLookupDialog dbDir SMI_0): scan, wink, drive a motor down, stop, up and
   * stop all (broadcast telegram) seen through get status, name and group, replace of a failed
   * motor and the error when no new motor is left, remove and add by manufacturer and slave ID;
   * on closing, names and groups go to the gateway's CP file and the database.
   */
  @Test
  public void j16StandAlone() throws Exception {
    File dir = db();
    Gui.startMain(SmiLookupDialog.class, dir.getPath(), "SMI_0");
    SmiLookupDialog d = window(SmiLookupDialog.class);
    databases.add(d.database);
    // The stand-alone main does not start the online monitor; its first check would say offline.
    Gui.waitFor(d.database::isOnline);
    lookup(d, SmiLookupDialog.ActionSmiScan.class, "[2, 1, 0]");

    select(d, 1);
    act(d, SmiLookupDialog.ActionSmiWink.class);
    // Winking leaves the motor stopped; the regular expression anchors on the end of the line.
    await(() -> motor(1), ",STOP,OK,1$");

    drive(d, 1, d.btDown);
    status(d, 1, "drives DOWN motor OK");
    // Half a second of driving down moves the motor's third LIST value past 50.
    Thread.sleep(500);
    drive(d, 1, d.btStop);
    status(d, 1, "motor OK");
    assertTrue(motor(1), Double.parseDouble(motor(1).split(",")[2]) > 50);
    drive(d, 1, d.btUp);
    status(d, 1, "drives UP motor OK");
    drive(d, -1, d.btStop);
    // With DOTALL and \A, the lookahead rejects any reply in which some line is still UP or DOWN.
    await(() -> irc("smi 0,LIST"), "\\A(?!.*,(UP|DOWN),).*OK$");
    status(d, 1, "motor OK");

    Gui.onEdt(() -> {
      table(d).setValueAt("Blind east", viewRow(d, 1), SmiLookupDialog.DeviceTableModel.NAME_COL);
      table(d).setValueAt(Boolean.TRUE, viewRow(d, 1), SmiLookupDialog.DeviceTableModel.REF_COL + 3);
      return null;
    });

    // Taken before the fault, so the replace is seen to leave a different configuration at address
    // 2.
    String failed = config(2);
    irc("smi 0,FAULT,2");
    status(d, 2, "motor ERROR");
    act(d, SmiLookupDialog.ActionSmiReplace.class);
    await(() -> config(2), "^(?!" + failed + "$)2,0x");
    status(d, 2, "motor OK");
    // The previous replace used the only spare, so this one must fail.
    act(d, SmiLookupDialog.ActionSmiReplace.class);
    String box = answer("ReplaceDaliDeviceProblem");
    assertTrue(box, box.contains("API call 'DEV_REPLACE' failed in function 'SMI_DEV_REPLACE' error code: No such device on the line"));

    String removed = config(0);
    select(d, 0);
    act(d, SmiLookupDialog.ActionSmiRemove.class);
    answer("RemoveDaliDeviceConfirm");
    await(() -> addresses(d), "^\\[2, 1\\]$");
    // The removed motor stays on the line with no address, shown as "-".
    await(() -> irc("smi 0,LIST"), "(^|\n)-," + removed + ",");
    addDrive(d, removed);
    await(() -> config(0), "^" + removed + "$");
    status(d, 0, "motor OK");

    SwingUtilities.invokeLater(d::dispose);
    answer("WriteSmiTablesConfirm");
    // The first 32 hex digits (16 bytes) are skipped; the written name is expected after them.
    String cp = await(() -> cpFile(), "^.{32}426C696E642065617374");
    // Two hex digits per byte: bytes 258 and 259 are characters 516 to 519.
    assertEquals("0008", cp.substring(2 * (256 + 2), 2 * (256 + 4)));
    await(() -> NumberUtils.byteArrayToHexString(gateway(load(dir)).getCpFile().getRawData()), "^" + cp + "$");
  }

  /**
   * J16 from the configuration application (line lookup on the gateway device): recover finds the
   * motors, a removed motor comes back by a recover, adding a drive that is not on the line shows
   * the SMI error with function and code, reset line takes every address; the cleared names reach
   * the gateway's CP file.
   */
  @Test
  public void j16FromMainConfigPanel() throws Exception {
    MainConfigApp app = app(db());
    databases.add(app.database);
    Gui.onEdt(() -> {
      DefaultMutableTreeNode root = (DefaultMutableTreeNode) app.configPanel.objectTree.getTree().getModel().getRoot();
      for (java.util.Enumeration<?> e = root.depthFirstEnumeration(); e.hasMoreElements(); ) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
        // Found by identity, so only the tree node holding the gateway device itself is selected.
        if (node.getUserObject() == gateway(app.database)) {
          app.configPanel.objectTree.getTree().setSelectionPath(new TreePath(node.getPath()));
        }
      }
      return null;
    });
    SwingUtilities.invokeLater(() -> app.configPanel.aLineLookup.actionPerformed(null));
    SmiLookupDialog d = window(SmiLookupDialog.class);
    // Opened from the configuration panel, so the dialog belongs to the app.
    assertTrue(d.getOwner() == app);
    lookup(d, SmiLookupDialog.ActionSmiRecover.class, "[2, 1, 0]");

    select(d, 1);
    act(d, SmiLookupDialog.ActionSmiRemove.class);
    answer("RemoveDaliDeviceConfirm");
    await(() -> irc("smi 0,LIST"), "(^|\n)-,");
    lookup(d, SmiLookupDialog.ActionSmiRecover.class, "[2, 1, 0]");

    // Manufacturer 5 with a slave ID absent from the line makes DEV_ADD fail.
    addDrive(d, "5,0x00ABCDEF");
    String box = answer("SmiIOException");
    assertTrue(box, box.contains("The SMI command DEV_ADD failed in function SMI_DEV_ADD.<br>Error: No such device on the line"));

    act(d, SmiLookupDialog.ActionSmiClear.class);
    answer("ClearStartConfirm");
    // A reset leaves all three motors on the line without addresses.
    await(() -> irc("smi 0,LIST"), "\\A-,.*\n-,.*\n-,.*OK$");
    await(() -> addresses(d), "^\\[\\]$");
    SwingUtilities.invokeLater(d::dispose);
    answer("WriteSmiTablesConfirm");
    String cp = await(() -> cpFile(), "^006F7420696E20757365(00){6}006F74.*006F74");
    assertEquals(cp, NumberUtils.byteArrayToHexString(gateway(app.database).getCpFile().getRawData()));
  }

  // ---- helpers ----

  /** A template database with the SMI gateway (index 0) on the stand-in's port, and the gateway node in the stand-in. */
  private File db() throws Exception {
    File dir = tmp.newFolder();
    XmlDatabase db = TemplateDb.create(dir, "SmiGateway");
    db.getIrcConfig().setAddressPort(port);
    DeviceInterface gw = gateway(db);
    gw.setIndex(0);
    gw.setNeuronID(NID);
    db.saveAll();
    irc("lonaddnode " + SubbusID.SMI_0.getIndex() + ",0,0x" + NID + ",0x900015014C061905");
    return dir;
  }

  private static DeviceInterface gateway(DatabaseInterface db) {
    return (DeviceInterface) db.getDeviceList().get(0);
  }

  private static XmlDatabase load(File dir) throws Exception {
    XmlDatabase db = new XmlDatabase(new FileStorage(dir.getPath()));
    db.loadDevices();
    return db;
  }

  /** The gateway's CP value file on the stand-in, as hex. */
  private String cpFile() throws Exception {
    // The fifth comma field is cut at the first CRLF; its first two characters are then dropped.
    return irc("readmemory " + SubbusID.SMI_0.getIndex() + ",0,0x4100,288").split(",")[4].split("\r\n")[0].substring(2);
  }

  /** Sends a command to the stand-in and returns its reply. */
  private String irc(String command) throws Exception {
    TcpipCommandConnector c = new TcpipCommandConnector("127.0.0.1", port);
    try {
      return c.command(command);
    } finally {
      c.close();
    }
  }

  /** The stand-in's "manufacturer,0xSLAVE" of the motor at the address, or its error. */
  private String config(int address) throws Exception {
    return irc("smi 0,DEV_CFG_GET," + address).split("\r\n")[0];
  }

  /** The stand-in's LIST line of the motor at the address, without the address. */
  private String motor(int address) throws Exception {
    for (String line : irc("smi 0,LIST").split("\r\n")) {
      if (line.startsWith(address + ",")) {
        return line.substring(line.indexOf(',') + 1);
      }
    }
    // "none" keeps await polling instead of failing on a missing line.
    return "none";
  }

  /** Runs a scan or recover and checks that each row shows the stand-in's motor at its address. */
  private void lookup(SmiLookupDialog d, Class<?> action, String addresses) throws Exception {
    act(d, action);
    answer("OperationFinished");
    assertEquals(addresses, addresses(d));
    for (int a = 0; a < 3; a++) {
      await(row(d, a), "^" + Pattern.quote(shown(config(a))) + " \\| .* \\| motor OK$");
    }
  }

  /** Type and slave ID columns as the table shows a "manufacturer,0xSLAVE" configuration. */
  private static String shown(String config) {
    String[] c = config.split(",");
    // For example, "3,0x0A1B2C3D" becomes manufacturer 3's name followed by " | 0x0a1b2c3d".
    return SmiManufacturer.getManufacturer(Integer.parseInt(c[0])) + " | 0x" + c[1].substring(2).toLowerCase();
  }

  /** Selects the row, reads the status and waits until the row shows it. */
  private void status(SmiLookupDialog d, int address, String status) throws Exception {
    select(d, address);
    act(d, SmiLookupDialog.ActionSmiGetStatus.class);
    await(row(d, address), "^" + Pattern.quote(shown(config(address))) + " \\| .* \\| " + status + "$");
  }

  /** Picks the address (-1 broadcast) in the command bar and clicks the drive button. */
  private static void drive(SmiLookupDialog d, int address, AbstractButton button) throws Exception {
    Gui.onEdt(() -> {
      // Index 0 is the broadcast entry, so an address's index is address + 1.
      d.cbAddress.setSelectedIndex(address + 1);
      return null;
    });
    SwingUtilities.invokeLater(button::doClick);
  }

  /** Add drive, answered with manufacturer and slave ID of a "manufacturer,0xSLAVE" configuration. */
  private static void addDrive(SmiLookupDialog d, String config) throws Exception {
    act(d, SmiLookupDialog.ActionSmiAdd.class);
    SmiDeviceAddDialog add = window(SmiDeviceAddDialog.class);
    Gui.onEdt(() -> {
      String[] c = config.split(",");
      Gui.all(add, JComboBox.class).get(0).setSelectedItem(SmiManufacturer.getManufacturer(Integer.parseInt(c[0])));
      Gui.all(add, JTextField.class).get(0).setText(c[1].substring(2));
      // The click is queued, so this event-thread call returns before any error box the click may
      // open.
      SwingUtilities.invokeLater(Gui.withText(add, AbstractButton.class, new CssResourceMan(SmiDeviceAddDialog.class.getName())
          .getString("btOk-text"))::doClick);
      return null;
    });
  }

  /** Clicks, without waiting, the toolbar button of the action class. */
  private static void act(Window w, Class<?> action) throws Exception {
    AbstractButton b = Gui.onEdt(() -> Gui.all(w, AbstractButton.class).stream().filter(x -> action.isInstance(x.getAction()))
        .findFirst().orElseThrow(() -> new AssertionError("no button for " + action)));
    SwingUtilities.invokeLater(b::doClick);
  }

  private static JTable table(SmiLookupDialog d) {
    return Gui.all(d, JTable.class).get(0);
  }

  private static int viewRow(SmiLookupDialog d, int address) {
    JTable t = table(d);
    for (int r = 0; r < t.getRowCount(); r++) {
      // Column 0 holds the address as an Integer; -1 is returned when no row has it.
      if (Integer.valueOf(address).equals(t.getValueAt(r, 0))) {
        return r;
      }
    }
    return -1;
  }

  private static void select(SmiLookupDialog d, int address) throws Exception {
    Gui.onEdt(() -> {
      int r = viewRow(d, address);
      table(d).setRowSelectionInterval(r, r);
      return null;
    });
  }

  /** The addresses of the table rows, e.g. "[2, 1, 0]". */
  private static String addresses(SmiLookupDialog d) throws Exception {
    return Gui.onEdt(() -> {
      List<Object> a = new ArrayList<Object>();
      for (int r = 0; r < table(d).getRowCount(); r++) {
        a.add(table(d).getValueAt(r, 0));
      }
      return a.toString();
    });
  }

  /** Type, slave ID, name and status of the row of the address, e.g. "elero GmbH (3) | 0x0a1b2c3d | not in use | motor OK". */
  private static Callable<String> row(SmiLookupDialog d, int address) {
    return () -> Gui.onEdt(() -> {
      int r = viewRow(d, address);
      // "no row" keeps await polling while the table is being rebuilt.
      if (r < 0) {
        return "no row";
      }
      StringBuilder buf = new StringBuilder();
      for (int col = 1; col <= SmiLookupDialog.DeviceTableModel.STATUS_COL; col++) {
        buf.append(col > 1 ? " | " : "").append(table(d).getValueAt(r, col));
      }
      return buf.toString();
    });
  }

  /** Polls the text until the regular expression is found in it, and returns it. */
  private static String await(Callable<String> text, String regex) throws Exception {
    // With DOTALL, '.' spans lines, and find matches anywhere in the text.
    Pattern p = Pattern.compile(regex, Pattern.DOTALL);
    long end = System.currentTimeMillis() + 20000;
    while (true) {
      String last = text.call();
      if (p.matcher(last).find()) {
        return last;
      }
      // The text is always read at least once before the 20 s limit is checked.
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("expected /" + regex + "/ in:\n" + last);
      }
      Thread.sleep(100);
    }
  }

  /** Starts the configuration application on the database, logs in as admin and waits until its database sees the controller online. */
  private static MainConfigApp app(File db) throws Exception {
    MainConfigApp app = Gui.startApp(db);
    Gui.waitFor(() -> app.database != null && app.database.isOnline());
    return app;
  }
}
