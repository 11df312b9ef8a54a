package com.belverix.irc;

import com.belverix.event.EditListener;
import com.belverix.util.NumberUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/** An utility class with useful algorithms around the database: Device
  * searches and classifications, type searches and so on.
  */
public class DatabaseUtils {

  /** Given database interface. */
  DatabaseInterface database;

  // =========================================================================
  // SECTION Standard methods
  //
  /** Create a utilities object for the given database. */
  public DatabaseUtils(DatabaseInterface db) {
    // A null database is allowed; most lookups then return null, zero or -1 instead of failing.
    database = db;
  }

  // =========================================================================
  // SECTION Deviceless Device (DD) Management
  //
  /** Clear all off the given DDs' NIDs. */
  public void clearDeviceNids(List devices) {
    for (Iterator i=devices.iterator(); i.hasNext(); ) {
      DeviceInterface dev = (DeviceInterface)i.next();
      dev.setNeuronID("");
    }
    // The database is notified only if it listens for edits, and once per call rather than once
    // per device.
    if (database instanceof EditListener) {
      ((EditListener)database).editPerformed(this);
    }
  }

  /** Clear all off the given devices' indexes. */
  public void clearDeviceIndexes(List devices) {
    for (Iterator i=devices.iterator(); i.hasNext(); ) {
      DeviceInterface dev = (DeviceInterface)i.next();
      // -1 marks the device as unresolved, matching the rule that an index below zero means no
      // index assigned.
      dev.setIndex(-1);
      clearNvIndexes(dev);
    }
    if (database instanceof EditListener) {
      ((EditListener)database).editPerformed(this);
    }
  }

  /** Clear NV indexes. */
  public void clearNvIndexes(DeviceInterface dev) {
    List objList = dev.getObjectList();
    for (Iterator i=objList.iterator(); i.hasNext(); ) {
      ObjectInterface obj = (ObjectInterface)i.next();
      List nvList = obj.getDataPointList();
      for (Iterator j=nvList.iterator(); j.hasNext(); ) {
        DataPointInterface nv = (DataPointInterface)j.next();
        // Only assigned indexes are reset, so unassigned ones keep whatever negative value they
        // had.
        if (nv.getIrcIndex() >= 0) {
          nv.setIrcIndex(-1);
        }
      }
    }
  }

  /** Return true, if the deviceless device has an NID. */
  public static boolean hasNid(DeviceInterface dev) {
    String nid=dev.getNeuronID();
    // A NID made of blanks counts as missing.
    return (nid != null) && (nid.trim().length() > 0);
  }

  /** Look for a corresponding device. Corresponding means same index and
    * program ID. If there is none, the first unresolved device without NID
    * and with the same program ID is returned.
    */
  public DeviceInterface lookForDevice(String index, String pid) {
    DeviceInterface resultFirst=null, resultSecond=null;
    if (database != null) {
      // Both forms of a program ID are accepted because device IDs are stored double dotted.
      pid = expandPID(pid);
      List devices = database.getDeviceList();
      for (Iterator i = devices.iterator(); i.hasNext(); ) {
        DeviceInterface dev = (DeviceInterface)i.next();
        if (pid.equals(dev.getProgramID())) {
          // The first unresolved device without an NID is kept as fallback, but the scan continues
          // in case a later device matches the index exactly.
          if ( (resultSecond == null)
            && (dev.getIndex() < 0)
            && (!hasNid(dev))
          ) {
            resultSecond = dev;
          }
          // Index is compared as text, so "3" matches device index 3 while "03" or " 3" never
          // match.
          if (index.equals(""+dev.getIndex())) {
            resultFirst = dev;
            break;
          }
        }
      }
    }
    // An exact index match wins over the fallback; with no database or no match at all the result
    // is null.
    return (resultFirst != null) ? resultFirst : resultSecond;
  }
  // ----------------------------------------------------------------------

  // =========================================================================
  // SECTION Implicit Templates
  //

  /** Cached device templates. */
  List deviceTemplates = null;

  /** Deliver the list of device templates. */
  public List getDeviceTemplateList() {
    // The template list is fetched once and cached; later changes in the database are not seen
    // until deviceTemplates is reset to null.
    if ( (database != null)
      && (deviceTemplates == null)
    ) {
      deviceTemplates = database.getDeviceTemplateList();
    }
    return deviceTemplates;
  }

  /** Look for a device template with given program ID. */
  public DeviceTemplateInterface lookForDeviceTemplate(String pid) {
    if (database != null) {
      pid = expandPID(pid);
      List templates = getDeviceTemplateList();
      for (Iterator i=templates.iterator(); i.hasNext(); ) {
        DeviceTemplateInterface tpl = (DeviceTemplateInterface)i.next();
        if (pid.equals(tpl.getProgramID())) {
          return tpl;
        }
      }
    }
    return null;
  }

  /** Look for a device template with given subbus address and program ID. The
    * subbus address just filter the category of the template.
    */
  public DeviceTemplateInterface lookForDeviceTemplate(SubbusID sid, String pid) {
    if (database != null) {
      // The category must match exactly; a template with a matching program ID but other category
      // is skipped.
      String category=sid.getCategory();
      pid = expandPID(pid);
      List templates = getDeviceTemplateList();
      for (Iterator i=templates.iterator(); i.hasNext(); ) {
        DeviceTemplateInterface tpl = (DeviceTemplateInterface)i.next();
        if ( (category.equals(tpl.getCategory()))
          && (pid.equals(tpl.getProgramID()))
        ) {
          return tpl;
        }
      }
    }
    return null;
  }

  /** Get the device template with the given cached device template name (not
    * the name as value from getName, this is the filename).
    */
  public DeviceTemplateInterface getDeviceTemplate(String name) {
    if (database != null) {
      List templates = getDeviceTemplateList();
      for (Iterator i=templates.iterator(); i.hasNext(); ) {
        DeviceTemplateInterface tpl = (DeviceTemplateInterface)i.next();
        if (name.equals(tpl.getFilename())) {
          return tpl;
        }
      }
    }
    return null;
  }
  // ----------------------------------------------------------------------

  /** Expand a single dotted program id into a double dotted one. The double
    * dotted one is used from DDs and templates. The method also handles null
    * and empty.
    */
  public String expandPID(String pid) {
    // Null becomes the empty string so that callers can call equals on the result without a null
    // check.
    if (pid == null) {
      return "";
    } else if (pid.indexOf(':') < 0) {
      return NumberUtils.doubleDotter(pid);
    } else {
      return pid;
    }
  }

  // =========================================================================
  // SECTION Multiple Deviceless Device (DD) import
  //

  /** Return true, if given list of devices has any unresolved devices. The
    * entries in the list must be DDs.
    */
  public boolean hasUnresolved(List devices) {
    for (Iterator i = devices.iterator(); i.hasNext(); ) {
      DeviceInterface dev = (DeviceInterface)i.next();
      if (dev.getIndex() < 0) {
        return true;
      }
    }
    return false;
  }

  /** Return the index of the first unresolved device. The entries in the list
    * must be DDs. The function works empty saver for the return value.
    */
  public int indexOfFirstUnresolved(List devices) {
    // The result is one past the last index seen before the first unresolved device without NID,
    // so an empty list or an unresolved first device gives 0.
    int lastIndex=-1;
    for (Iterator i = devices.iterator(); i.hasNext(); ) {
      DeviceInterface dev = (DeviceInterface)i.next();
      if ( (dev.getIndex() < 0)
        && (!hasNid(dev))
      ) {
        break;
      } else {
        // Devices that are unresolved but carry an NID are passed over, yet their index of -1
        // still resets lastIndex, so the next call result can drop back to 0.
        lastIndex = dev.getIndex();
      }
    }
    return lastIndex + 1;
  }
  // ----------------------------------------------------------------------

  // =========================================================================
  // SECTION Device stats
  //
  /** Return the list of non-internal devices. */
  public List getNoninternalDevices() {
    Vector list=new Vector();
    if (database != null) {
      List devices = database.getDeviceList();
      for (Iterator i = devices.iterator(); i.hasNext(); ) {
        DeviceInterface dev = (DeviceInterface)i.next();
        SubbusID sid = dev.getSubbusId();
        // Virtual subbus devices count as internal and are left out; the result is a new list,
        // empty when there is no database.
        if (!sid.isVirtual()) {
          list.add(dev);
        }
      }
    }
    return list;
  }

  /** Count the devices referring to the given template.
    * @param template The template; for null the count is zero.
    */
  public int countDevices(DeviceTemplateInterface template) {
    int count=0;
    if ( (database != null)
      && (template != null)
    ) {
      String ref = template.getFilename();
      List devices = database.getDeviceList();
      for (Iterator i = devices.iterator(); i.hasNext(); ) {
        DeviceInterface dev = (DeviceInterface)i.next();
        // Devices are tied to a template by the template's filename, not its display name.
        if (ref.equals(dev.getTemplateRef())) {
          count++;
        }
      }
    }
    return count;
  }

  /** Count NVs. This function just returns the number of defined NVs in the
    * selected device.
    */
  public static int countNvs(DeviceInterface dev) {
    int count=0;
    for (Iterator o = dev.getObjectList().iterator(); o.hasNext(); ) {
      ObjectInterface obj=(ObjectInterface)o.next();
      for (Iterator p = obj.getDataPointList().iterator(); p.hasNext(); ) {
        DataPointInterface dp=(DataPointInterface)p.next();
        // Only data points whose direction is an NV are counted; CPs and others are skipped.
        if (dp.getDirection().isNV()) {
          count++;
        }
      }
    }
    return count;
  }

  /** Compute the index of the device inside the database with respect to the
    * subbus address.
    */
  public int computeDeviceOrderIndex(DeviceInterface device) {
    return computeDeviceOrderIndex(device, device.getSubbusId());
  }

  /** Compute the index of the device inside the database. The method returns
    * -1 when there is no database or no device. A null subbus in the formal
    * arguments affects no subbus address filter.
    */
  public int computeDeviceOrderIndex(DeviceInterface device, SubbusID sid) {
    int index=-1;
    if ( (database != null)
      && (device != null)
    ) {
      List devices = database.getDeviceList();
      for (Iterator i = devices.iterator(); i.hasNext(); ) {
        DeviceInterface dev = (DeviceInterface)i.next();
        // The subbus filter compares by reference, not by equals, so only the very same SubbusID
        // object counts.
        if ( (sid == null)
          || (dev.getSubbusId() == sid)
        ) {
          // The counter is raised before the identity test, so the device itself is counted: the
          // first matching device yields 0.
          index++;
        }
        if (dev == device) {
          return index;
        }
      }
    }
    // Reaching here means the device was not found, and the count of matching devices minus one is
    // returned, not -1.
    return index;
  }

  // =========================================================================
  // SECTION Database cleanup
  //

  /** Remove all devices from database. */
  public void removeAllDevices() {
    if (database != null) {
      // The list is copied first because removeDevice may change the database's own list while it
      // is being iterated.
      Vector devices = new Vector(database.getDeviceList());
      for (Iterator i = devices.iterator(); i.hasNext(); ) {
        DeviceInterface dev = (DeviceInterface)i.next();
        database.removeDevice(dev);
      }
    }
  }

  // =========================================================================
  // SECTION CP file management
  //

  /** Change the dirty state of the CP parameters inside a device. */
  public static void setCpDirty(DeviceInterface dev, boolean dirty) {
    List objList = dev.getObjectList();
    for (Iterator i=objList.iterator(); i.hasNext(); ) {
      setCpDirty((ObjectInterface)i.next(), dirty);
    }
  }

  /** Change the dirty state of the CP parameters inside a object. */
  public static void setCpDirty(ObjectInterface obj, boolean dirty) {
    List nvList = obj.getDataPointList();
    for (Iterator j=nvList.iterator(); j.hasNext(); ) {
      DataPointInterface dp = (DataPointInterface)j.next();
      if (dp.getDirection() == DataPointDirection.CP) {
        dp.setDirty(dirty);
      }
    }
  }

  /** Return true, if a device has dirty CPs. */
  public static boolean hasCpDirty(DeviceInterface dev) {
    boolean dirty=false;
    List objList = dev.getObjectList();
    for (Iterator i=objList.iterator(); i.hasNext(); ) {
      // The search stops at the first object with a dirty CP.
      dirty |= hasCpDirty((ObjectInterface)i.next());
      if (dirty) {
        break;
      }
    }
    return dirty;
  }

  /** Return true, if an object has dirty CPs. */
  public static boolean hasCpDirty(ObjectInterface obj) {
    boolean dirty=false;
    List nvList = obj.getDataPointList();
    for (Iterator j=nvList.iterator(); j.hasNext(); ) {
      DataPointInterface dp = (DataPointInterface)j.next();
      if (dp.getDirection() != DataPointDirection.CP) {
        continue;
      }
      dirty |= dp.isDirty();
      if (dirty) {
        break;
      }
    }
    return dirty;
  }

  /** Restore the default values of the CPs of the given object. The dirty
    * flag isn't affected by this operation.
    */
  public static void restoreDefaultCPs(ObjectInterface obj) {
    List nvList = obj.getDataPointList();
    for (Iterator j=nvList.iterator(); j.hasNext(); ) {
      DataPointInterface dp = (DataPointInterface)j.next();
      if (dp.getDirection() == DataPointDirection.CP) {
        dp.setRawValue(dp.getDefaultRawValue());
      }
    }
  }

  /** Restore a CP file containing default values for the given device. The
    * method does nothing, when the template file for this device isn't
    * available. The CPs of all the objects in the given device are marked
    * dirty.
    */
  public static void restoreDefaultCPs(DeviceInterface dev) {
    CpFileInterface cpFile = dev.getCpFile();
    CpFileInterface defFile = dev.getTemplateCpFile();
    if ( (cpFile != null)
      && (defFile != null)
    ) {
      // The device's CP file is overwritten with the template defaults, so every CP is marked
      // dirty to have it written back.
      cpFile.setRawData(defFile.getRawData());
      setCpDirty(dev, true);
    }
  }
  // ----------------------------------------------------------------------
} // DatabaseUtils
