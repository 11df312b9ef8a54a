package com.belverix;

import com.belverix.irc.DeviceTemplateInterface;
import com.belverix.irc.FileStorage;
import com.belverix.irc.XmlDatabase;

import java.io.File;
import java.util.Arrays;

/** Makes a new database from the shipped template folder, as the programs do, and adds devices. */
public class TemplateDb {

  /** Copies ./template into dir and adds one device of each named template; returns the saved database. */
  public static XmlDatabase create(File dir, String... templates) throws Exception {
    new FileStorage().copyDatabase(dir.getPath());
    XmlDatabase db = new XmlDatabase(new FileStorage(dir.getPath()));
    db.loadDevices();
    for (String name : templates) {
      DeviceTemplateInterface found = null;
      for (Object t : db.getDeviceTemplateList()) {
        if (((DeviceTemplateInterface) t).getFilename().equals(name)) {
          found = (DeviceTemplateInterface) t;
        }
      }
      if (found == null) {
        throw new IllegalArgumentException(name + " not in " + Arrays.toString(dir.list()));
      }
      db.addDevice(found);
    }
    db.saveAll();
    return db;
  }
}
