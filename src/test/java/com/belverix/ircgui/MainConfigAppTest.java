/*
 * Drives MainConfigApp and ExtensionSelectorMain through their Swing windows. Each test builds a
 * database folder with TemplateDb and starts the application, then clicks menu items or buttons
 * found by their resource texts and answers the dialogs through Gui.answer. It then checks both
 * the in-memory database and the XML files saved in the folder. The helpers menu, menuItem, button
 * and actionButton find components, while selectNode, rowPoint and handleOf find model objects;
 * settle and Gui.waitFor keep the test thread in step with the event thread. Clicks and actions
 * are queued with clickLater or invokeLater because they open dialogs that the test thread must
 * still be free to answer, and windows left open are closed after each test.
 */
package com.belverix.ircgui;

import static com.belverix.Gui.answer;
import static com.belverix.Gui.clickLater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belverix.Gui;
import com.belverix.TemplateDb;
import com.belverix.gui.CssResourceMan;
import com.belverix.irc.BindingInterface;
import com.belverix.irc.DataPointInterface;
import com.belverix.irc.DeviceInterface;
import com.belverix.irc.FileStorage;
import com.belverix.irc.NvMultiBindInterface;
import com.belverix.irc.ObjectInterface;
import com.belverix.irc.PluginCommand;
import com.belverix.irc.XmlDatabase;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The configuration application's jobs that need no controller, driven through its window:
 * menus clicked, dialogs answered (J7, J8, J9, J10, J13, J20, J30, J36 and the plugin views).
 */
public class MainConfigAppTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Resource texts of the main application, read for menu item labels, the edited-title pattern
   * and the XIF file extension.
   */
  static final CssResourceMan APP = new CssResourceMan(MainConfigApp.class.getName());

  @After
  public void closeWindows() throws Exception {
    Gui.closeWindows();
  }

  /** Starts the application on the database as its users do and logs in. */
  MainConfigApp start(File db) throws Exception {
    return Gui.startApp(db);
  }

  static void login(String name, String password) throws Exception {
    Gui.login(Gui.window(PasswordDialog.class), name, password);
  }

  /**
   * Returns the first button below root whose text equals the given text exactly; the
   * AssertionError both fails a test that lacks the button and lets menu fall back from menu items
   * to buttons.
   */
  static AbstractButton button(Component root, String text) {
    for (AbstractButton b : Gui.all(root, AbstractButton.class)) {
      if (text.equals(b.getText())) {
        return b;
      }
    }
    throw new AssertionError("no button " + text);
  }

  /** Clicks later the menu item of the app's menu bar with the action text of the tag. */
  static void menu(MainConfigApp app, String actionTag) {
    // The tag is the name of an Action class; its 'text' resource is the label shown on its menu
    // item or, for actions that are not in the menus, on a button of the window, which is tried
    // when menuItem throws.
    String text = new CssResourceMan(actionTag).getString("text");
    try {
      clickLater(menuItem(app, text));
    } catch (AssertionError notInMenus) {
      clickLater(button(app, text));
    }
  }

  /** The item showing the text in the menus of the app's menu bar, submenus included. */
  static JMenuItem menuItem(MainConfigApp app, String text) {
    // Used as a work list: it starts with the top-level menus, and each JMenu's components are
    // appended when it is reached, so submenus at any depth are searched breadth first. The menus
    // themselves are matched too, which is how the look-and-feel JMenu is returned.
    List<Component> items = new ArrayList<Component>();
    for (int m = 0; m < app.getJMenuBar().getMenuCount(); m++) {
      items.add(app.getJMenuBar().getMenu(m));
    }
    for (int i = 0; i < items.size(); i++) {
      Component c = items.get(i);
      if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) {
        return (JMenuItem) c;
      }
      if (c instanceof javax.swing.JMenu) {
        items.addAll(java.util.Arrays.asList(((javax.swing.JMenu) c).getMenuComponents()));
      }
    }
    throw new AssertionError("no menu item " + text);
  }

  /**
   * Builds the binary name of a nested class, e.g. action("Exit") gives
   * com.belverix.ircgui.MainConfigApp$ActionExit, which menu passes to CssResourceMan as the
   * resource tag.
   */
  static String action(String name) {
    return MainConfigApp.class.getName() + "$Action" + name;
  }

  /**
   * Reads the configuration document of the database folder as text; the tests search it for the
   * elements a save must have written.
   */
  static String config(File db) throws Exception {
    return Files.readString(new File(db, "IRC Controller REG IP-1111.xml").toPath());
  }

  @Test
  public void loginLogoutAndChangePassword() throws Exception {
    File db = tmp.newFolder("db");
    TemplateDb.create(db, "LampActuator", "LonIO");
    Gui.startMain(MainConfigApp.class, db.getPath());
    // The wrong password brings up LoginFailed, answered with its first option, after which the
    // password dialog is filled again with the right one.
    login("admin", "wrong");
    answer("LoginFailed", 0);
    login("admin", "admin");
    MainConfigApp app = (MainConfigApp) Gui.waitForWindow(w -> w instanceof MainConfigApp);
    String status = Gui.onEdt(() -> Gui.texts(app));
    assertTrue(status, status.contains("Administrator"));

    menu(app, action("ChangePassword"));
    Window change = Gui.waitForWindow(w -> w instanceof PasswordDialog);
    // The three password fields are filled in order with the current password and twice with the
    // new one.
    Gui.onEdt(() -> {
      List<JPasswordField> fields = Gui.all(change, JPasswordField.class);
      fields.get(0).setText("admin");
      fields.get(1).setText("s3cret");
      fields.get(2).setText("s3cret");
      return null;
    });
    clickLater(button(change, new CssResourceMan(PasswordDialog.class.getName()).getString("btOk-text")));
    // Waits until users.xml no longer contains this fixed string, which shows the file was
    // rewritten; the new password is then checked on a fresh XmlDatabase read from disk, not on
    // the running app.
    Gui.waitFor(() -> Files.readString(new File(db, "users.xml").toPath()).indexOf("19a2854144b63a8f7617a6f225019b12") < 0);
    assertTrue(new XmlDatabase(new FileStorage(db.getPath())).getUserIdentity().login("admin", "s3cret".toCharArray()));

    menu(app, action("Logout"));
    login("admin", "s3cret");
    // After logout and a new login the app shows either a dialog or its window again, and database
    // must be loaded by then.
    Gui.waitFor(() -> !Gui.all(app, JDialog.class).isEmpty() || app.isShowing());
    assertNotNull(app.database);

    // Changes discarded at logout are gone for the next user.
    Gui.onEdt(() -> {
      // Moving the first device down marks the database modified; SaveConfirm answered with option
      // 1 at logout drops this change, so the next login reads the old order [LampActuator, LonIO]
      // from disk.
      app.database.moveDeviceDown((DeviceInterface) app.database.getDeviceList().get(0));
      return null;
    });
    menu(app, action("Logout"));
    answer("SaveConfirm", 1);
    login("admin", "s3cret");
    Gui.waitFor(() -> app.database != null && !app.database.isModified());
    assertEquals("[LampActuator, LonIO]", refs(app.database.getDeviceList()));
  }

  /**
   * Finds the first button whose Action is an instance of the given class, whatever label it
   * shows.
   */
  static AbstractButton actionButton(Component root, Class<?> action) {
    for (AbstractButton b : Gui.all(root, AbstractButton.class)) {
      if (action.isInstance(b.getAction())) {
        return b;
      }
    }
    throw new AssertionError("no button for " + action);
  }

  /** Waits until the event thread has handled what was queued before. */
  static void settle() throws Exception {
    // The sleep lets queued clicks and the work they trigger be posted; the empty onEdt task then
    // returns only after everything queued before it has run.
    Thread.sleep(200);
    Gui.onEdt(() -> null);
  }

  @Test
  public void composeDeviceListSaveCopyAndExitWithQuestion() throws Exception {
    File db = tmp.newFolder("db");
    TemplateDb.create(db);
    MainConfigApp app = start(db);

    menu(app, action("ExtensionSelector"));
    ExtensionSelectorDialog dialog = (ExtensionSelectorDialog) Gui.waitForWindow(w -> w instanceof ExtensionSelectorDialog);
    ExtensionSelectorPanel selector = dialog.selector;
    // Five additions, the DALI gateway twice: the fourth fills the list to four devices, the fifth
    // is refused with DeviceCountExceeded, and four devices remain.
    for (String name : new String[] { "Lamp actuator", "LON I/O module", "Light sensor", "DALI gateway", "DALI gateway" }) {
      Gui.onEdt(() -> {
        selectNode(selector.templatePanel.getTree(), name);
        return null;
      });
      clickLater(actionButton(dialog, ExtensionSelectorPanel.ActionAdd.class));
      settle();
    }
    answer("DeviceCountExceeded", 0);
    // The device list changes before the selector is saved, which shows additions go straight into
    // app.database.
    assertEquals(4, app.database.getDeviceList().size());

    Gui.onEdt(() -> {
      selectNode(selector.devicePanel.getTree(), "Light sensor");
      return null;
    });
    // Removing the light sensor after the confirmation and then moving LON I/O up one place turns
    // [LampActuator, LonIO, LightSensor, DaliGateway] into [LonIO, LampActuator, DaliGateway].
    clickLater(actionButton(dialog, ExtensionSelectorPanel.ActionRemove.class));
    answer("RemoveDeviceConfirm", 0);
    Gui.onEdt(() -> {
      selectNode(selector.devicePanel.getTree(), "LON I/O module");
      return null;
    });
    clickLater(actionButton(dialog, ExtensionSelectorPanel.ActionUp.class));
    settle();
    assertEquals("[LonIO, LampActuator, DaliGateway]", refs(app.database.getDeviceList()));
    // Saving the selector closes its dialog; the object tree of the main panel must then show all
    // three remaining devices.
    clickLater(button(dialog, new CssResourceMan(ExtensionSelectorMain.class.getName()).getString("btSave-text")));
    Gui.waitFor(() -> !dialog.isShowing());
    settle();
    String tree = Gui.onEdt(() -> treeText(app.configPanel.objectTree.getTree()));
    assertTrue(tree, tree.contains("LON I/O module") && tree.contains("Lamp actuator") && tree.contains("DALI gateway"));
    // The title-edit pattern gets 'db' for {0}, and everything up to and including 'db' is
    // removed, so only the pattern's text after the database name is compared with the end of the
    // title.
    assertTrue(app.getTitle(), app.getTitle().endsWith(APP.getString("title-edit").replace("{0}", "db").replaceAll(".*db", "")));

    menu(app, action("SaveDB"));
    Gui.waitFor(() -> config(db).contains("ref=\"LampActuator\""));
    // Saving clears the modified flag, so the later Exit asks only because of the move below.
    assertFalse(app.database.isModified());

    Gui.onEdt(() -> {
      // Moving the first device down turns [LonIO, LampActuator, DaliGateway] into [LampActuator,
      // LonIO, DaliGateway]; SaveDBCopy writes that unsaved order into the chosen folder, together
      // with template files such as LampActuator.nxe.
      app.database.moveDeviceDown((DeviceInterface) app.database.getDeviceList().get(0));
      return null;
    });
    File copy = new File(tmp.getRoot(), "copy");
    menu(app, action("SaveDBCopy"));
    Gui.choose(copy);
    Gui.waitFor(() -> new File(copy, "IRC Controller REG IP-1111.xml").exists());
    assertEquals("[LampActuator, LonIO, DaliGateway]", refs(new XmlDatabase(new FileStorage(copy.getPath())).getDeviceList()));
    assertTrue(new File(copy, "LampActuator.nxe").exists());

    menu(app, action("Exit"));
    // Answering SaveConfirm with option 2 keeps the window open with the edits still unsaved.
    answer("SaveConfirm", 2);
    settle();
    assertTrue(app.isShowing() && app.database.isModified());
    // A save that fails (the document and its backup are folders here) keeps the window and the edits.
    File doc = new File(db, "IRC Controller REG IP-1111.xml");
    File backup = new File(db, "IRC Controller REG IP-1111.xml~");
    byte[] saved = Files.readAllBytes(doc.toPath());
    Files.delete(doc.toPath());
    Files.deleteIfExists(backup.toPath());
    // mkdirs returns true only when it creates the folder, so this also checks that neither path
    // existed anymore.
    assertTrue(new File(doc, "x").mkdirs() && new File(backup, "x").mkdirs());
    // Exit asks canClose before it ends the program, which a test refuses, so its answer is read.
    CompletableFuture<Boolean> close = new CompletableFuture<Boolean>();
    // canClose runs on the event thread and shows SaveConfirm and then the IOException message, so
    // it is started with invokeLater and its result read through the future; the 20-second limit
    // stops a hanging dialog from hanging the test.
    SwingUtilities.invokeLater(() -> close.complete(app.canClose()));
    answer("SaveConfirm", 0);
    answer("IOException");
    assertFalse(close.get(20, TimeUnit.SECONDS));
    assertTrue(app.database.isModified());
    // The folders are removed and the saved bytes written back, so the next save can succeed.
    for (File dir : new File[] { doc, backup }) {
      Files.delete(new File(dir, "x").toPath());
      Files.delete(dir.toPath());
    }
    Files.write(doc.toPath(), saved);
    menu(app, action("Exit"));
    // This time option 0 of SaveConfirm saves; the cleared flag and the order read back from disk
    // show the edits reached the file.
    answer("SaveConfirm", 0);
    Gui.waitFor(() -> !app.database.isModified());
    assertEquals("[LampActuator, LonIO, DaliGateway]", refs(new XmlDatabase(new FileStorage(db.getPath())).getDeviceList()));
  }

  @Test
  public void standAloneSelectorSavesOnExit() throws Exception {
    File db = tmp.newFolder("db");
    TemplateDb.create(db);
    Gui.startMain(ExtensionSelectorMain.class, db.getAbsolutePath());
    ExtensionSelectorMain main = (ExtensionSelectorMain) Gui.waitForWindow(w -> w instanceof ExtensionSelectorMain);
    Gui.onEdt(() -> {
      selectNode(main.selector.templatePanel.getTree(), "Universal switch");
      return null;
    });
    clickLater(actionButton(main, ExtensionSelectorPanel.ActionAdd.class));
    settle();
    // exitForm is called directly on the event thread with a null event; no dialog is answered,
    // and the wait passes once the added UniversalSwitch is in the saved document.
    SwingUtilities.invokeLater(() -> main.exitForm(null));
    Gui.waitFor(() -> config(db).contains("ref=\"UniversalSwitch\""));
  }

  /**
   * Lists the template refs in list order, e.g. [LampActuator, LonIO], the form the order
   * assertions compare against.
   */
  static String refs(List<?> devices) {
    List<String> names = new ArrayList<String>();
    for (Object d : devices) {
      names.add(((DeviceInterface) d).getTemplateRef());
    }
    return names.toString();
  }

  /**
   * Joins the user objects of all nodes, one per line, in the post-order of depthFirstEnumeration,
   * so the root comes last; tests only search the text for names.
   */
  static String treeText(javax.swing.JTree tree) {
    StringBuilder buf = new StringBuilder();
    DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
    for (java.util.Enumeration<?> e = root.depthFirstEnumeration(); e.hasMoreElements(); ) {
      buf.append(((DefaultMutableTreeNode) e.nextElement()).getUserObject()).append('\n');
    }
    return buf.toString();
  }

  @Test
  public void exportXifAndImportTemplatePackage() throws Exception {
    File db = tmp.newFolder("db");
    TemplateDb.create(db, "LampActuator", "LonIO");
    MainConfigApp app = start(db);

    menu(app, action("ExportXif"));
    // Export first warns with XifExportWarning, answered with its first option, then asks for a
    // file; the written file is the chosen name with the XIF extension from the app's resources
    // added.
    answer("XifExportWarning", 0);
    Gui.choose(new File(tmp.getRoot(), "plant"));
    File xif = new File(tmp.getRoot(), "plant" + APP.getString("xif-extension"));
    Gui.waitFor(() -> xif.length() > 0);
    String text = Files.readString(xif.toPath());
    assertTrue(text, text.startsWith("File: " + xif.getName()) && text.contains("VAR nviLamp_000 0 "));

    File jar = new File(tmp.getRoot(), "templates.jar");
    // Builds a template package: the manifest section for dimmer.xml gives its content type,
    // target folder and the name it is installed under. The entry is the lamp actuator template
    // renamed to Dimmer, and the import shows up as Dimmer.xml in the database folder and as a
    // template named Dimmer.
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    Attributes entry = new Attributes();
    entry.putValue("Content-Type", "text/xml");
    entry.putValue("Target-Dir", "local:");
    entry.putValue("Target-Name", "Dimmer.xml");
    manifest.getEntries().put("dimmer.xml", entry);
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
      out.putNextEntry(new ZipEntry("dimmer.xml"));
      out.write(Files.readString(new File("template/LampActuator.xml").toPath())
          .replace("<name>Lamp actuator</name>", "<name>Dimmer</name>").getBytes("UTF-8"));
    }
    menu(app, action("ImportTemplates"));
    Gui.choose(jar);
    Gui.waitFor(() -> new File(db, "Dimmer.xml").exists());
    boolean found = false;
    for (Object t : app.database.getDeviceTemplateList()) {
      // Using |= keeps the result true once any template matches, without leaving the loop.
      found |= t.toString().startsWith("Dimmer");
    }
    assertTrue(found);
  }

  @Test
  public void editBindingsAndSave() throws Exception {
    File db = tmp.newFolder("db");
    TemplateDb.create(db, "LonIO", "LampActuator");
    MainConfigApp app = start(db);
    MainConfigPanel panel = app.configPanel;
    menu(app, action("ShowBindings"));
    settle();
    // After ShowBindings the split pane divider must sit more than 50 pixels left of the panel's
    // right edge.
    assertTrue(panel.splitPane.getDividerLocation() < panel.getWidth() - 50);

    // The action is invoked without a button; invokeLater keeps the test thread free to find and
    // fill the NewBindingDialog it opens.
    SwingUtilities.invokeLater(() -> panel.aNewBinding.actionPerformed(null));
    Window choice = Gui.waitForWindow(w -> w instanceof NewBindingDialog);
    Gui.onEdt(() -> {
      javax.swing.JComboBox<?> box = Gui.all(choice, javax.swing.JComboBox.class).get(0);
      // The loop does not stop at a match, so the last item whose text starts with 'NV binding' is
      // the one selected.
      for (int i = 0; i < box.getItemCount(); i++) {
        if (box.getItemAt(i).toString().startsWith("NV binding")) {
          box.setSelectedIndex(i);
        }
      }
      return null;
    });
    clickLater(button(choice, new CssResourceMan(NewBindingDialog.class.getName()).getString("btOk-text")));
    Gui.waitFor(() -> app.database.getBindingList().size() == 1);
    NvMultiBindInterface bind = (NvMultiBindInterface) app.database.getBindingList().get(0);

    DataPointInterface sw = app.database.findDataPointHandle(handleOf(app, "nvoSwitch"));
    DataPointInterface lamp = app.database.findDataPointHandle(handleOf(app, "nviLamp"));
    DataPointInterface temp = app.database.findDataPointHandle(handleOf(app, "nvoTemp"));
    // All three data points are dropped on the screen point of the new binding's row: the first
    // two drops are accepted and the third refused, so the binding ends with one source and one
    // destination.
    Point at = Gui.onEdt(() -> rowPoint(panel.bindingTree.getTree(), bind));
    assertTrue(Gui.onEdt(() -> panel.dropItem(sw, at)));
    assertTrue(Gui.onEdt(() -> panel.dropItem(lamp, at)));
    assertFalse(Gui.onEdt(() -> panel.dropItem(temp, at)));
    assertEquals(1, bind.getSourceList().size());
    assertEquals(1, bind.getDestinationList().size());
    menu(app, action("SaveDB"));
    // The saved document must reference the lamp point by its handle and contain the binding
    // element.
    Gui.waitFor(() -> config(db).contains("<point ref=\"" + lamp.getHandle() + "\"/>"));
    assertTrue(config(db).contains("<binding function=\"NvBind\">"));

    Gui.onEdt(() -> {
      // The binding is selected in the binding tree first because aRemoveBinding acts on the
      // selection.
      panel.bindingTree.selectForBinding((BindingInterface) bind);
      return null;
    });
    SwingUtilities.invokeLater(() -> panel.aRemoveBinding.actionPerformed(null));
    Gui.waitFor(() -> app.database.getBindingList().isEmpty());
    menu(app, action("SaveDB"));
    Gui.waitFor(() -> !config(db).contains("<binding function"));
  }

  /**
   * Returns the handle of the first data point with that name, searching the objects of each
   * device in list order; an unknown name fails the test.
   */
  static String handleOf(MainConfigApp app, String pointName) {
    for (Object d : app.database.getDeviceList()) {
      for (Object o : ((DeviceInterface) d).getObjectList()) {
        DataPointInterface dp = ((ObjectInterface) o).getDataPoint(pointName);
        if (dp != null) {
          return dp.getHandle();
        }
      }
    }
    throw new AssertionError(pointName);
  }

  /**
   * Returns a point 2 pixels inside the row of the node whose user object is that very instance.
   * When no visible row holds it, the rows are expanded and the search runs again.
   */
  static Point rowPoint(javax.swing.JTree tree, Object user) {
    for (int row = 0; row < tree.getRowCount(); row++) {
      Object node = tree.getPathForRow(row).getLastPathComponent();
      if (((DefaultMutableTreeNode) node).getUserObject() == user) {
        java.awt.Rectangle r = tree.getRowBounds(row);
        return new Point(r.x + 2, r.y + 2);
      }
    }
    tree.expandRow(0);
    for (int row = 0; row < tree.getRowCount(); row++) {
      // getRowCount is read on every pass, so rows revealed by an expansion are expanded too
      // during the same loop.
      tree.expandRow(row);
    }
    return rowPoint(tree, user);
  }

  @Test
  public void guiPropertiesHelpAndLookAndFeel() throws Exception {
    File db = tmp.newFolder("db");
    TemplateDb.create(db);
    MainConfigApp app = start(db);

    menu(app, action("GuiConfig"));
    Window props = Gui.waitForWindow(w -> w instanceof GuiConfigDialog);
    Gui.onEdt(() -> {
      JTable table = Gui.all(props, JTable.class).get(0);
      for (int row = 0; row < table.getRowCount(); row++) {
        // Column 0 holds the property name and column 1 its value; OK stores the edit in the
        // database's GUI configuration, and a save writes it out as a property element.
        if ("pollInterval".equals(table.getValueAt(row, 0))) {
          table.setValueAt("2500", row, 1);
        }
      }
      return null;
    });
    clickLater(button(props, new CssResourceMan(GuiConfigDialog.class.getName()).getString("btOk-text")));
    Gui.waitFor(() -> "2500".equals(app.database.getGuiConfig().getProperty("pollInterval")));
    menu(app, action("SaveDB"));
    Gui.waitFor(() -> config(db).contains("<property name=\"pollInterval\" value=\"2500\"/>"));

    clickLater(menuItem(app, APP.getString("aboutMenuItem-text")));
    // The About message must name the version, and the memory message is HTML; both are closed
    // with their first option.
    assertTrue(answer("com.belverix.ircgui.About", 0).contains(About.getVersion()));
    clickLater(menuItem(app, APP.getString("memoryMenuItem-text")));
    assertTrue(answer("MemoryUsageBox", 0).contains("<html>"));
    clickLater(menuItem(app, APP.getString("contentsMenuItem-text")));
    Gui.waitForWindow(w -> w instanceof com.belverix.gui.Help);
    clickLater(menuItem(app, APP.getString("systemMenuItem-text")));
    Window system = Gui.waitForWindow(w -> w instanceof OutputMonitorDialog);
    // The system dialog's first text component must list the Java system properties, java.version
    // among them.
    assertTrue(Gui.onEdt(() -> Gui.all(system, javax.swing.text.JTextComponent.class).get(0).getText()).contains("java.version"));
    // menuItem also returns menus, since they are matched as well; the first entry of this menu is
    // clicked, and the active look and feel must then carry its name.
    javax.swing.JMenu laf = (javax.swing.JMenu) menuItem(app, APP.getString("lafMenu-text"));
    JMenuItem metal = Gui.onEdt(() -> (JMenuItem) laf.getMenuComponent(0));
    clickLater(metal);
    Gui.waitFor(() -> javax.swing.UIManager.getLookAndFeel().getName().contains(metal.getText()));
  }

  @Test
  public void everyDeviceObjectAndPointOpensTheViewPluginsXmlNames() throws Exception {
    File db = tmp.newFolder("db");
    TemplateDb.create(db, "LampActuator", "LightSensor", "UniversalSwitch", "DaliGateway", "LonIO");
    MainConfigApp app = start(db);
    MainConfigPanel panel = app.configPanel;
    // Each row gives a device template ref, an object path below the device (null for the device
    // itself), a command or a data point name starting with 'nv', and the simple class name of the
    // first component of the frame that must open.
    String[][] expected = {
      { "LampActuator", "lamp", "browse", "LampActuatorPlugin" },
      { "LampActuator", "lamp", "info", "DefaultObjectView" },
      { "LightSensor", null, "configure", "LightSensorPlugin" },
      { "LightSensor", "sensor[0]", "browse", "LightSensorPlugin" },
      { "UniversalSwitch", "switch[0]", "configure", "UniversalSwitchPlugin" },
      { "UniversalSwitch", null, "info", "DefaultDeviceView" },
      { "DaliGateway", "gateway", "browse", "DaliInspector" },
      { "LonIO", null, "configure", "DefaultDeviceView" },
      { "LonIO", "temp", "binding", "DefaultObjectView" },
      { "LonIO", "temp", "nvoTemp", "DefaultDataPointView" },
    };
    for (String[] row : expected) {
      DeviceInterface dev = null;
      // The loop does not stop at a match, so with several devices of one ref the last one is
      // used.
      for (Object d : app.database.getDeviceList()) {
        if (((DeviceInterface) d).getTemplateRef().equals(row[0])) {
          dev = (DeviceInterface) d;
        }
      }
      Object target = dev;
      PluginCommand cmd = PluginCommand.INFO;
      if (row[1] != null) {
        // An object handle is the device handle plus '.' plus the object path, e.g. '.sensor[0]'
        // for the light sensor's first sensor object.
        target = app.database.findObjectHandle(dev.getHandle() + "." + row[1]);
      }
      // A name starting with 'nv' selects that data point of the object and keeps INFO as the
      // command; other names pick the command whose getCommand text equals them.
      if (row[2].startsWith("nv")) {
        target = ((ObjectInterface) target).getDataPoint(row[2]);
      } else {
        for (PluginCommand c : new PluginCommand[] { PluginCommand.INFO, PluginCommand.BROWSE,
            PluginCommand.CONFIGURE, PluginCommand.BINDING }) {
          if (c.getCommand().equals(row[2])) {
            cmd = c;
          }
        }
      }
      // Effectively final copies, because the lambdas below cannot use the reassigned target and
      // cmd.
      Object select = target;
      PluginCommand command = cmd;
      Gui.onEdt(() -> {
        Gui.selectUser(panel.objectTree, select);
        return null;
      });
      // Each command has its own view action on the panel; BINDING, the only one left, falls to
      // aBinding.
      MainConfigPanel.ViewAction act = command == PluginCommand.INFO ? panel.aInfo
          : command == PluginCommand.BROWSE ? panel.aBrowse
          : command == PluginCommand.CONFIGURE ? panel.aConfigure : panel.aBinding;
      SwingUtilities.invokeLater(() -> act.actionPerformed(null));
      // Waits for a JFrame other than the main window whose first content component has the
      // expected class name; disposing it afterwards keeps the next row's wait from matching this
      // frame.
      Window frame = Gui.waitForWindow(w -> w instanceof JFrame && w != app
          && ((JFrame) w).getContentPane().getComponentCount() > 0
          && ((JFrame) w).getContentPane().getComponent(0).getClass().getSimpleName().equals(row[3]));
      Gui.onEdt(() -> {
        frame.dispose();
        return null;
      });
    }
  }

  /** Selects the first device or template node of the tree whose text contains the name. */
  static void selectNode(javax.swing.JTree tree, String name) {
    DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
    // Post-order, so a matching descendant is found before its ancestor; contains lets a short
    // name match, and only device and template user objects count, which skips nodes of any other
    // kind.
    for (java.util.Enumeration<?> e = root.depthFirstEnumeration(); e.hasMoreElements(); ) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
      Object user = node.getUserObject();
      if ((user instanceof DeviceInterface || user instanceof com.belverix.irc.DeviceTemplateInterface)
          && user.toString().contains(name)) {
        tree.setSelectionPath(new TreePath(node.getPath()));
        return;
      }
    }
    throw new AssertionError("no node " + name);
  }
}
