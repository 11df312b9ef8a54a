/*
 * Builds databases from the shipped templates with TemplateDb.create in a temporary folder. The
 * first test checks the template, binding-template and plugin lists and the address host. It then
 * reopens the folder through a new XmlDatabase over FileStorage to check that the devices and the
 * admin login were stored. The second test fills a SwitchLamps binding from the created devices
 * and counts the NV bindings it resolves.
 */
package com.belverix.irc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belverix.TemplateDb;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The shipped template database opens, lists its templates, plugins and bindings, and logs the README's user in. */
public class TemplateDatabaseTest {

  /**
   * Each test gets its own empty root folder, which holds the created database.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void opensWithItsTemplatesAndAdministrator() throws Exception {
    // Two devices are created: a LampActuator and then a LonIO.
    XmlDatabase db = TemplateDb.create(tmp.getRoot(), "LampActuator", "LonIO");
    List<String> names = new ArrayList<String>();
    for (Object t : db.getDeviceTemplateList()) {
      names.add(((DeviceTemplateInterface) t).getFilename());
    }
    // The template list has its own order, with LonIO before LampActuator, which is not the order
    // the devices were created in.
    assertEquals("[DaliGateway, LonIO, LampActuator, LightSensor, UniversalSwitch, SmiGateway]", names.toString());
    assertEquals(2, db.getBindingTemplateList().size());
    assertEquals(6, db.getPluginInfoList().size());
    assertEquals("127.0.0.1", db.getIrcConfig().getAddressHost());
    // The first device has a matching device application in the database.
    assertNotNull(db.findDeviceApplication((DeviceInterface) db.getDeviceList().get(0)));

    // A new XmlDatabase on the same folder sees only what was written to disk.
    XmlDatabase reopened = new XmlDatabase(new FileStorage(tmp.getRoot().getPath()));
    assertEquals(2, reopened.getDeviceList().size());
    // A wrong password is refused before the right one logs in; the level is read only after a
    // successful login.
    assertFalse(reopened.getUserIdentity().login("admin", "wrong".toCharArray()));
    assertTrue(reopened.getUserIdentity().login("admin", "admin".toCharArray()));
    assertEquals(UserLevel.ADMINISTRATOR, reopened.getUserIdentity().getUserLevel());
  }

  @Test
  public void bindingTemplatesBindTheShippedDevices() throws Exception {
    // Three devices are created, two of them lamps, so the binding can take more than one object
    // of the same template.
    XmlDatabase db = TemplateDb.create(tmp.getRoot(), "LonIO", "LampActuator", "LampActuator");
    // The last template whose function is "SwitchLamps" is chosen.
    BindingTemplateInterface lamps = null;
    for (Object t : db.getBindingTemplateList()) {
      if (((BindingTemplateInterface) t).getFunction().equals("SwitchLamps")) {
        lamps = (BindingTemplateInterface) t;
      }
    }
    // createBinding also adds the new binding to the database's binding list.
    BindingInterface binding = db.createBinding(lamps);
    assertEquals(1, db.getBindingList().size());
    // Every object of every device is offered, and only those that accepts takes are added.
    for (Object d : db.getDeviceList()) {
      for (Object o : ((DeviceInterface) d).getObjectList()) {
        if (binding.accepts((ObjectInterface) o)) {
          binding.addObject((ObjectInterface) o);
        }
      }
    }
    // Three objects across the three devices are accepted.
    assertEquals(3, binding.getObjectList().size());
    int resolved = 0;
    // Only NV bindings with both a source and a destination are counted.
    for (Object b : binding.resolveNvBindList()) {
      if (((NvBindInterface) b).getSource() != null && ((NvBindInterface) b).getDestination() != null) {
        resolved++;
      }
    }
    assertEquals(2, resolved);
  }
}
