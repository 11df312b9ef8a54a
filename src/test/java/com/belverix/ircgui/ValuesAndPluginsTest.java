package com.belverix.ircgui;

import static com.belverix.Gui.answer;
import static com.belverix.Gui.await;
import static com.belverix.Gui.clickLater;
import static com.belverix.Gui.rsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belverix.Gui;
import com.belverix.JavaRun;
import com.belverix.StandInCommand;
import com.belverix.TemplateDb;
import com.belverix.gui.CssResourceMan;
import com.belverix.irc.DataPointInterface;
import com.belverix.irc.DeviceInterface;
import com.belverix.irc.ObjectInterface;
import com.belverix.irc.OnlineMonitor;
import com.belverix.irc.XmlDatabase;
import com.belverix.ircplugin.LampActuatorPlugin;
import com.belverix.ircplugin.LightSensorPlugin;
import com.belverix.util.NumberUtils;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SpinnerListModel;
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
 * Data-point values and the device plugins (J31, J33, J34) against the controller stand-in: a
 * template database installed by InstallProcedure, opened in the configuration application, views
 * opened as the main panel's Browse/Info/Configure do; what the views show and what the stand-in
 * holds afterwards.
 */
public class ValuesAndPluginsTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private static final String POLL_KEY = OnlineMonitor.class.getName() + ".pollInterval";

  private IrcStandIn irc;
  private MainConfigApp app;
  private final List<Window> seen = new ArrayList<Window>();

  /** Stand-in, database of four devices installed into it by the program's own InstallProcedure, application logged in and online. */
  @Before
  public void install() throws Exception {
    // Set before the application starts and cleared in stopAll, so other tests keep the default.
    System.setProperty(POLL_KEY, "300");
    irc = new IrcStandIn("127.0.0.1", 0, new File("template"));
    File dir = tmp.newFolder("db");
    XmlDatabase db = TemplateDb.create(dir, "LampActuator", "LightSensor", "UniversalSwitch", "LonIO");
    db.getIrcConfig().setAddressPort(irc.getPort());
    for (int i = 0; i < 4; i++) {
      ((DeviceInterface) db.getDeviceList().get(i)).setNeuronID("0A00000000B" + i);
    }
    db.getGuiConfig().setProperty("pollInterval", "300");
    // With these off, the tables change only through the request and update buttons the tests
    // click.
    db.getGuiConfig().setProperty("autoUpdate", "false");
    db.getGuiConfig().setProperty("autoRequest", "false");
    db.saveAll();
    String out = JavaRun.run("", "com.belverix.irc.InstallProcedure", dir.getPath());
    // The install must have saved the database, ended normally and printed no IOE.
    assertTrue(out, out.contains("Saving database") && out.contains("Bye.") && !out.contains("IOE"));
    // One line of the reply is not a node. The other four are the installed devices.
    assertEquals(4, irc("lonlistnodes").split("\n").length - 1);

    app = Gui.startApp(dir);
    CssResourceMan main = new CssResourceMan(MainConfigApp.class.getName());
    // The expected status is built from the same resources as the label, so the check works in any
    // language.
    String online = MessageFormat.format(main.getString("lbConnectionStatus-text"), "127.0.0.1", main.getString("lbConnectionStatus-online"));
    await(() -> Gui.onEdt(() -> Gui.texts(app)), online);
  }

  /** Disables the views (which ends their polling threads), closes the windows, stops the stand-in. */
  @After
  public void stopAll() throws Exception {
    Gui.onEdt(() -> {
      for (Window w : Window.getWindows()) {
        // An empty content pane has no component 0, so such frames are skipped.
        if (w instanceof JFrame && ((JFrame) w).getContentPane().getComponentCount() > 0) {
          ((JFrame) w).getContentPane().getComponent(0).setEnabled(false);
        }
      }
      return null;
    });
    Gui.closeWindows();
    irc.stop();
    System.clearProperty(POLL_KEY);
  }

  /**
   * J31: object views' data-point tables (LonIO counter, light sensor channel, switch occupancy):
   * request, monitor, edit and update (SNVT_switch, SNVT_lux), the inspector's value tree with its
   * range check and enum list, and an unknown type (a UCPT) shown and taken as hex.
   */
  @Test
  public void j31DataPointValues() throws Exception {
    ObjectInterface counter = object("LonIO", "counter");
    int count = ircIndex(counter, "nvoCount"), reset = ircIndex(counter, "nviReset");
    // 0x002A is 42, the value row 0 must show after the request.
    irc("updatedatapoint " + count + ",2,0x002A");
    DataPointPanel nvs = ((DefaultObjectView) open(counter, app.configPanel.aBrowse)).nvPanel;
    selectRows(nvs, 0, 1);
    click(nvs, nvs.aDpRequest);
    // Row 1 (nviReset) still holds its initial "0.0 0".
    await(() -> column(nvs, 1), "42\n0.0 0\n");

    edit(nvs.dataTable, 1, "100.0 1");
    assertEquals("0000", value(reset));
    selectRows(nvs, 1);
    click(nvs, nvs.aDpUpdate);
    // SNVT_switch counts in 0.5 % steps: 100.0 gives 200 = 0xC8, and state 1 gives 01.
    await(() -> value(reset), "C801");

    click(nvs, nvs.aInspect);
    DataPointInspector inspector = (DataPointInspector) Gui.waitForWindow(w -> w instanceof DataPointInspector);
    JTree tree = inspector.treePanel.getTree();
    assertEquals("100.0 1", Gui.onEdt(() -> Gui.all(inspector, JTextField.class).get(0).getText()));
    editTreeValue(tree, "value", "150");
    // 150 is above the range's 100. The message box must name both numbers.
    String refused = answer("NumberOutOfRange");
    assertTrue(refused, refused.contains("150") && refused.contains("100"));
    editTreeValue(tree, "value", "50");
    Gui.waitFor(() -> "50.0 1".equals(Gui.all(inspector, JTextField.class).get(0).getText()));
    clickLater(Gui.withText(inspector, AbstractButton.class, rsc(DataPointInspector.class, "btApply-text")));
    // Apply in the inspector writes into the table's edit column (2), not the device.
    await(() -> column(nvs, 2), "50.0 1\n");
    click(nvs, nvs.aDpUpdate);
    // 50.0 gives 100 = 0x64, state 01.
    await(() -> value(reset), "6401");

    click(nvs, nvs.aMonitor);
    // While monitored, the new value shows without a request: 0x0457 is 1111.
    irc("updatedatapoint " + count + ",2,0x0457");
    await(() -> column(nvs, 1), "1111\n50.0 1\n");
    click(nvs, nvs.aMonitor);

    ObjectInterface sensor = object("LightSensor", "sensor[0]");
    DataPointPanel lux = ((DefaultObjectView) open(sensor, app.configPanel.aInfo)).nvPanel;
    // 500 is 0x01F4.
    edit(lux.dataTable, 0, "500");
    selectRows(lux, 0);
    click(lux, lux.aDpUpdate);
    await(() -> value(ircIndex(sensor, "nviLSfieldCalib")), "01F4");
    selectRows(lux, 0, 1);
    click(lux, lux.aDpRequest);
    // The measured lux varies, so the regex turns any number in row 1 into a fixed text await can
    // match.
    await(() -> column(lux, 1).replaceAll("^500\n\\d+\n$", "both read"), "both read");
    int shown = Integer.parseInt(Gui.onEdt(() -> lux.dataTable.getValueAt(1, 1).toString()));
    // Integer bounds: 500*400/450 = 444 and 500*450/400 = 562.
    assertTrue("lux " + shown, shown >= 500 * 400 / 450 && shown <= 500 * 450 / 400);

    ObjectInterface occupancy = object("UniversalSwitch", "occupancy");
    // 0x02 must show as OC_BYPASS. The list below is OC_NUL first, so item i stands for raw value
    // i-1.
    irc("updatedatapoint " + ircIndex(occupancy, "nvoOccupancy") + ",1,0x02");
    DefaultObjectView occView = (DefaultObjectView) open(occupancy, app.configPanel.aInfo);
    DataPointPanel occ = occView.nvPanel;
    selectRows(occ, 0);
    click(occ, occ.aDpRequest);
    await(() -> column(occ, 1), "OC_BYPASS\n");
    click(occ, occ.aInspect);
    DataPointInspector enumInspector = (DataPointInspector) Gui.waitForWindow(w -> w instanceof DataPointInspector && w != inspector);
    JTree enumTree = enumInspector.treePanel.getTree();
    String ids = Gui.onEdt(() -> {
      // The enum type has a single value node, so the first editable node is the one to edit.
      enumTree.startEditingAtPath(leaf(enumTree, null));
      JComboBox<?> combo = Gui.all(enumTree, JComboBox.class).get(0);
      String all = "";
      for (int i = 0; i < combo.getItemCount(); i++) {
        all += combo.getItemAt(i) + " ";
      }
      combo.setSelectedItem("OC_STANDBY");
      // An enum pick needs no range check, so editing is stopped directly here.
      enumTree.stopEditing();
      return all;
    });
    assertEquals("OC_NUL OC_OCCUPIED OC_UNOCCUPIED OC_BYPASS OC_STANDBY ", ids);
    assertEquals("OC_STANDBY 03", Gui.onEdt(() -> Gui.all(enumInspector, JTextField.class).get(0).getText() + " "
        + Gui.all(enumInspector, JTextField.class).get(1).getText()));

    // A UCPT the catalog does not know: shown as hex, a typed hex value goes into the value file.
    DataPointPanel cps = occView.cpPanel;
    // The catalog does not know this type, so the raw byte is shown in hex.
    assertEquals("0xFE", Gui.onEdt(() -> cps.dataTable.getValueAt(0, 1)));
    edit(cps.dataTable, 0, "0x03");
    selectRows(cps, 0);
    click(cps, cps.aDpUpdate);
    // The typed byte must arrive at offset 109 past 0x4100 in the memory of the object's device.
    await(() -> memory(occupancy.getParent(), 0x4100 + 109, 1), "03");
  }

  /** J33: the lamp actuator plugin (Browse on the lamp object) switches nviLamp on and off and its feedback icon follows nvoLampFb. */
  @Test
  public void j33LampActuatorPlugin() throws Exception {
    ObjectInterface lamp = object("LampActuator", "lamp");
    LampActuatorPlugin plugin = (LampActuatorPlugin) open(lamp, app.configPanel.aBrowse);
    JSpinner state = Gui.all(plugin, JSpinner.class).get(0);
    JLabel feedback = Gui.all(plugin, JLabel.class).get(0);
    // Each step holds the spinner text key, the hex both NVs must reach, and the name of the icon
    // field.
    for (String[] step : new String[][] { { "state-on", "C801", "iconOn" }, { "state-off", "0000", "iconOff" } }) {
      String text = rsc(LampActuatorPlugin.class, step[0]);
      Gui.onEdt(() -> {
        // Spinner items are matched by their shown text, which comes from the resources.
        for (Object item : ((SpinnerListModel) state.getModel()).getList()) {
          if (item.toString().equals(text)) {
            state.setValue(item);
          }
        }
        return null;
      });
      await(() -> value(ircIndex(lamp, "nviLamp")), step[1]);
      await(() -> value(ircIndex(lamp, "nvoLampFb")), step[1]);
      // The icons are private fields, so they are read by reflection and compared by identity.
      Object icon = field(plugin, LampActuatorPlugin.class, step[2]);
      Gui.waitFor(() -> feedback.getIcon() == icon);
    }
    Gui.onEdt(() -> {
      Gui.all(plugin, JSlider.class).get(0).setValue(50);
      return null;
    });
    // Slider 50 is 50 %, that is 100 half-percent steps = 0x64, state 01.
    await(() -> value(ircIndex(lamp, "nviLamp")), "6401");
    await(() -> value(ircIndex(lamp, "nvoLampFb")), "6401");
  }

  /**
   * J34: the light sensor plugin (Configure on the device) shows the live lux; a calibration value
   * sent sets the sensor's gain, and after the apply confirmation the gain read back from the CP
   * file shows in the CP table; an edited CP is written with the whole CP file on Apply.
   */
  @Test
  public void j34LightSensorPlugin() throws Exception {
    DeviceInterface dev = device("LightSensor");
    LightSensorPlugin plugin = (LightSensorPlugin) open(dev, app.configPanel.aConfigure);
    List<JTextField> fields = Gui.all(plugin, JTextField.class);
    JTextField current = fields.get(0), calib = fields.get(1), gain = fields.get(2), maxSend = fields.get(3);
    // Initial CP values as held in the CP file.
    assertEquals("0x00010001 0x0258", Gui.onEdt(() -> gain.getText() + " " + maxSend.getText()));
    // Before calibration the live lux reads 400 to 459.
    Gui.waitFor(() -> current.getText().matches("4[0-5]\\d"));
    Gui.waitFor(() -> calib.getText().equals("0"));

    Gui.onEdt(() -> {
      calib.setText("600");
      return null;
    });
    clickLater(Gui.withText(plugin, AbstractButton.class, rsc(LightSensorPlugin.class, "btSendCalib-text")));
    // 600 is 0x0258.
    await(() -> value(ircIndex(object("LightSensor", "sensor[0]"), "nviLSfieldCalib")), "0258");
    // The device gain read here is kept as text for the later checks.
    String deviceGain = await(() -> memory(dev, 0x4100, 4), "0258");
    // Integer bounds: 600*400/450 = 533 and 600*450/400 = 675.
    Gui.waitFor(() -> lux(current) >= 600 * 400 / 450 && lux(current) <= 600 * 450 / 400);

    SwingUtilities.invokeLater(plugin::canClose); // what closing the plugin's window asks (see report)
    String asked = answer("CalibrationApplyConfirm");
    assertTrue(asked, asked.contains(dev.toString()));
    // After confirmation the gain field shows the device's gain and the wait cursor is gone.
    Gui.waitFor(() -> gain.getText().equals("0x" + deviceGain) && idle(plugin));

    // Apply reads the CP file, keeps the typed CPs but takes the gains from the device, and writes the file back.
    Gui.onEdt(() -> {
      // This typed gain must be replaced by the device gain. The typed max send must survive.
      gain.setText("0x00020001");
      maxSend.setText("0x0064");
      return null;
    });
    clickLater(Gui.withText(plugin, AbstractButton.class, rsc(LightSensorPlugin.class, "btApply-text")));
    // 0x0064 is stored at 0x4104, right after the four gain bytes.
    await(() -> memory(dev, 0x4104, 2), "0064");
    Gui.waitFor(() -> gain.getText().equals("0x" + deviceGain) && idle(plugin));
    // The whole 20-byte CP file on the device equals the file held in memory.
    assertEquals(NumberUtils.byteArrayToHexString(dev.getCpFile().getRawData()), memory(dev, 0x4100, 20));
    assertEquals(deviceGain + "0064", memory(dev, 0x4100, 6));
  }

  // ---- helpers ----

  /** The plugin's apply thread shows the wait cursor on the window while it runs. */
  private static boolean idle(Component view) {
    return SwingUtilities.getWindowAncestor(view).getCursor().getType() == java.awt.Cursor.DEFAULT_CURSOR;
  }

  private static int lux(JTextField f) {
    // The fallback of -1 is below every band the tests accept, so an empty or unparsable field
    // fails the check.
    return NumberUtils.parseInt(f.getText(), -1);
  }

  private String irc(String command) throws Exception {
    // Carriage returns are dropped so replies compare with '\n'-only text.
    return StandInCommand.send("127.0.0.1", irc.getPort(), command).replace("\r", "");
  }

  /** The stand-in's value of a controller NV, in hex. */
  private String value(int ircIndex) throws Exception {
    // The third comma field of the reply, with its "0x" prefix cut off.
    return irc("requestdatapoint " + ircIndex).split(",")[2].substring(2);
  }

  /** Bytes of the device's memory on the stand-in, in hex. */
  private String memory(DeviceInterface dev, int address, int length) throws Exception {
    // The reply is split on commas and newlines. The fifth field holds the bytes, after its "0x"
    // prefix is cut off.
    return irc("readmemory " + dev.getSubbusId().getIndex() + "," + dev.getIndex() + ",0x" + Integer.toHexString(address) + "," + length)
        .split("[,\n]")[4].substring(2);
  }

  private DeviceInterface device(String template) {
    for (Object d : app.database.getDeviceList()) {
      // The first device made from that template is returned.
      if (((DeviceInterface) d).getTemplateRef().equals(template)) {
        return (DeviceInterface) d;
      }
    }
    throw new AssertionError("no device " + template);
  }

  private ObjectInterface object(String template, String handle) {
    return app.database.findObjectHandle(device(template).getHandle() + "." + handle);
  }

  private static int ircIndex(Object object, String name) {
    DataPointInterface dp = ((ObjectInterface) object).getDataPoint(name);
    // A negative index means the point has no controller NV.
    assertTrue(name + " has no IRC index", dp.getIrcIndex() >= 0);
    return dp.getIrcIndex();
  }

  /** Selects the device, object or point in the main panel's tree, runs the view action and returns the view of the new frame. */
  private Component open(Object target, MainConfigPanel.ViewAction action) throws Exception {
    Gui.onEdt(() -> {
      DefaultMutableTreeNode root = (DefaultMutableTreeNode) app.configPanel.objectTree.getTree().getModel().getRoot();
      for (java.util.Enumeration<?> e = root.depthFirstEnumeration(); e.hasMoreElements(); ) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
        // Nodes are matched by identity, not equals.
        if (node.getUserObject() == target) {
          app.configPanel.objectTree.getTree().setSelectionPath(new TreePath(node.getPath()));
        }
      }
      return null;
    });
    // Run later so a dialog the action opens cannot block the test thread.
    SwingUtilities.invokeLater(() -> action.actionPerformed(null));
    // Only a frame not opened before, and already filled, counts as the new view.
    Window frame = Gui.waitForWindow(w -> w instanceof JFrame && w != app && !seen.contains(w)
        && ((JFrame) w).getContentPane().getComponentCount() > 0);
    seen.add(frame);
    return ((JFrame) frame).getContentPane().getComponent(0);
  }

  private static void selectRows(DataPointPanel panel, int from, int... to) throws Exception {
    Gui.onEdt(() -> {
      // Inclusive range; with no second argument, only row "from" is selected.
      panel.dataTable.setRowSelectionInterval(from, to.length > 0 ? to[0] : from);
      return null;
    });
  }

  /** Clicks, without waiting, the toolbar button of the panel's action. */
  private static void click(Component root, Action action) {
    for (AbstractButton b : Gui.all(root, AbstractButton.class)) {
      if (b.getAction() == action) {
        // clickLater, so a dialog the action shows does not block the test.
        clickLater(b);
        return;
      }
    }
    throw new AssertionError("no button for " + action);
  }

  /** Types the text into the table's cell editor and ends the edit, as a user does. */
  private static void edit(JTable table, int row, String text) throws Exception {
    Gui.onEdt(() -> {
      // Column 2 is the table's edit column.
      table.editCellAt(row, 2);
      ((JTextField) table.getEditorComponent()).setText(text);
      table.getCellEditor().stopCellEditing();
      return null;
    });
  }

  /** The column's cells, one a line. */
  private static String column(DataPointPanel panel, int col) throws Exception {
    return Gui.onEdt(() -> {
      StringBuilder buf = new StringBuilder();
      for (int row = 0; row < panel.dataTable.getRowCount(); row++) {
        buf.append(panel.dataTable.getValueAt(row, col)).append('\n');
      }
      return buf.toString();
    });
  }

  /** The path of the value node below the member of that name (null: the first value node). */
  private static TreePath leaf(JTree tree, String member) {
    DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
    for (java.util.Enumeration<?> e = root.depthFirstEnumeration(); e.hasMoreElements(); ) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
      Object parent = node.getParent() == null ? null : ((DefaultMutableTreeNode) node.getParent()).getUserObject();
      if (ValueTreePanel.isPathEditable(new TreePath(node.getPath()))
          && (member == null || parent instanceof ValueTreePanel.TreeMember && ((ValueTreePanel.TreeMember) parent).name.equals(member))) {
        return new TreePath(node.getPath());
      }
    }
    throw new AssertionError("no value node " + member);
  }

  /** Edits the member's value in the inspector's tree; ending the edit may show a message box, so it is done later. */
  private static void editTreeValue(JTree tree, String member, String text) throws Exception {
    Gui.onEdt(() -> {
      tree.startEditingAtPath(leaf(tree, member));
      Gui.all(tree, JTextField.class).get(0).setText(text);
      return null;
    });
    SwingUtilities.invokeLater(tree::stopEditing);
  }

  private static Object field(Object owner, Class<?> type, String name) throws Exception {
    java.lang.reflect.Field f = type.getDeclaredField(name);
    // The fields read are not public.
    f.setAccessible(true);
    return f.get(owner);
  }
}
