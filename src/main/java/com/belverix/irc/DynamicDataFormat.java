package com.belverix.irc;

import com.belverix.lns.Cps;
import com.belverix.lns.Enums;
import com.belverix.lns.Nvs;
import com.belverix.lns.SimpleFormat;
import com.belverix.lns.TypeCatalog;
import com.belverix.lns.TypeHolder;
import com.belverix.lns.data.Aggregate;
import com.belverix.lns.data.Array;
import com.belverix.lns.data.HolderInterface;
import com.belverix.lns.data.NeuronInputStream;
import com.belverix.lns.data.NeuronOutputStream;
import com.belverix.lon.ProgramID;
import com.belverix.util.Debug;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/** Dynamic data format (scanf/printf).
  */
// ============================================================================
public class DynamicDataFormat
// ============================================================================
{
  /** Associated data server. */
  DataServer server;

  /** Scope used for the type lookups. */
  int scope=3;

  /** Create a formatter for the given data server. */
  public DynamicDataFormat(DataServer server) {
    this.server = server;
  }

  /** Format the given data point value. Without a data holder for the
    * datapoint the data server's emergency format is used.
    *
    * @param dp Datapoint (dynamic variable, ask for extractDataHolder()).
    * @param data Raw data (inside the relevant datapoint).
    */
  public String format(DataPointInterface dp, byte data[]) {
    HolderInterface holder = extractDataHolder(dp);
    if (holder != null) {
      NeuronInputStream nis = new NeuronInputStream(data);
      try {
	holder.readFrom(nis);
      } catch (IOException ioe) {
	Debug.message(this, "format: "+ioe);
      }
      // Formatting goes ahead even after a read error, so the holder may show partly read or
      // default values.
      SimpleFormat simple = new SimpleFormat(extractPid(dp), scope);
      return simple.format(holder);
    } else {
      // Without a resolvable type name the server's fallback formatting is used.
      return server.emergencyformat(dp, data);
    }
  } //format

  /** Unformat a textual representation of a datapoint value and return the
    * raw data. Without a data holder for the datapoint the data server's
    * emergency unformat is used.
    */
  public byte[] unformat(DataPointInterface dp, String value) {
    HolderInterface holder = extractDataHolder(dp);
    if (holder != null) {
      SimpleFormat simple = new SimpleFormat(extractPid(dp), scope);
      // The holder is filled by parsing and then serialized; a write error is only logged and the
      // bytes written so far are returned.
      simple.parse(value, holder);
      NeuronOutputStream nos = new NeuronOutputStream();
      try {
	holder.writeTo(nos);
      } catch (IOException ioe) {
	Debug.message(this, "unformat: "+ioe);
      }
      return nos.toByteArray();
    } else {
      return server.emergencyUnformat(dp, value);
    }
  } //unformat

  /** Extract the Program ID from a datapoint - if there isn't any, then
    * extract the default.
    */
  public ProgramID extractPid(DataPointInterface dp) {
    ProgramID pid = TypeCatalog.standardProgramID;
    // The program ID comes from the owning device; a data point without object or device falls
    // back to the standard program ID.
    if (dp.getParent() != null
      && dp.getParent().getParent() != null
    ) {
      DeviceInterface dev = dp.getParent().getParent();
      pid = new ProgramID(dev.getProgramID());
    }
    return pid;
  } //extractPid

  /** Extract root type from the given datapoint. */
  public String extractRootType(DataPointInterface dp) {
    // The first non-empty type name wins in the order SNVT, SCPT, UNVT, UCPT; the result may be
    // null or empty.
    String typeName = dp.getSnvtType();
    if (typeName == null
      || typeName.length() == 0
    ) {
      typeName = dp.getScptType();
    }
    if (typeName == null
      || typeName.length() == 0
    ) {
      typeName = dp.getUnvtType();
    }
    if (typeName == null
      || typeName.length() == 0
    ) {
      typeName = dp.getUcptType();
    }
    return typeName;
  } //extractRootType

  /** Extract data holder for the datapoint named type. */
  public HolderInterface extractDataHolder(DataPointInterface dp) {
    HolderInterface holder = null;
    ProgramID pid = extractPid(dp);
    String typeName = extractRootType(dp);
    if (typeName != null
      && typeName.length() > 0
    ) {
      // scope selects how widely types are looked up for this program ID; it is fixed at 3 for
      // every lookup here.
      holder = TypeHolder.createValueHolder(typeName, pid, scope);
    }
    return holder;
  } //extractDataHolder

  // == Extraction Methods to complement the DataPointInterface ===============
  //
  //----------------------------------------------------------------------

  /** Extract the name of the selected data point. */
  public String extractNameFromResource(DataPointInterface dp) {
    String name = null;
    ProgramID pid = extractPid(dp);
    // The lookup order here is UCPT, UNVT, SCPT, SNVT, the reverse of extractRootType, so user
    // types take precedence.
    String type = dp.getUcptType();
    if (filledString(type)
    ) {
      // User-defined types depend on the program ID and scope, while the standard SCPT and SNVT
      // catalogs are global.
      Cps cps = TypeCatalog.getUcpt(pid, scope);
      if (cps != null) {
	Cps.Type ucpt = cps.getType(type);
	if (ucpt != null) {
	  name = ucpt.getName();
	}
      }
    }
    type = dp.getUnvtType();
    // Later catalogs are tried only while no non-blank name has been found.
    if (!filledString(name)
      && filledString(type)
    ) {
      Nvs nvs = TypeCatalog.getUnvt(pid, scope);
      if (nvs != null) {
	Nvs.Type unvt = nvs.getType(type);
	if (unvt != null) {
	  name = unvt.getName();
	}
      }
    }
    type = dp.getScptType();
    if (!filledString(name)
      && filledString(type)
    ) {
      Cps cps = TypeCatalog.getScpt();
      if (cps != null) {
	Cps.Type scpt = cps.getType(type);
	if (scpt != null) {
	  name = scpt.getName();
	}
      }
    }
    type = dp.getSnvtType();
    if (!filledString(name)
      && filledString(type)
    ) {
      Nvs nvs = TypeCatalog.getSnvt();
      if (nvs != null) {
	Nvs.Type snvt = nvs.getType(type);
	if (snvt != null) {
	  name = snvt.getName();
	}
      }
    }
    return name;
  } //extractNameFromResource

  /** Extract the comment of the selected data point. */
  public String extractCommentFromResource(DataPointInterface dp) {
    String comment = null;
    ProgramID pid = extractPid(dp);
    String type = dp.getUcptType();
    if (filledString(type)
    ) {
      Cps cps = TypeCatalog.getUcpt(pid, scope);
      if (cps != null) {
	Cps.Type ucpt = cps.getType(type);
	if (ucpt != null) {
	  comment = ucpt.getComment();
	}
      }
    }
    type = dp.getUnvtType();
    if (!filledString(comment)
      && filledString(type)
    ) {
      Nvs nvs = TypeCatalog.getUnvt(pid, scope);
      if (nvs != null) {
	Nvs.Type unvt = nvs.getType(type);
	if (unvt != null) {
	  comment = unvt.getComment();
	}
      }
    }
    type = dp.getScptType();
    if (!filledString(comment)
      && filledString(type)
    ) {
      Cps cps = TypeCatalog.getScpt();
      if (cps != null) {
	Cps.Type scpt = cps.getType(type);
	if (scpt != null) {
	  comment = scpt.getComment();
	}
      }
    }
    type = dp.getSnvtType();
    if (!filledString(comment)
      && filledString(type)
    ) {
      Nvs nvs = TypeCatalog.getSnvt();
      if (nvs != null) {
	Nvs.Type snvt = nvs.getType(type);
	if (snvt != null) {
	  comment = snvt.getComment();
	}
      }
    }
    return comment;
  } //extractCommentFromResource

  /** Extract the unit of the selected data point. */
  public String extractUnitFromResource(DataPointInterface dp) {
    String unit = null;
    ProgramID pid = extractPid(dp);
    String type = dp.getUcptType();
    if (filledString(type)
    ) {
      Cps cps = TypeCatalog.getUcpt(pid, scope);
      if (cps != null) {
	Cps.Type ucpt = cps.getType(type);
	if (ucpt != null) {
	  unit = ucpt.getUnit();
	}
      }
    }
    type = dp.getUnvtType();
    if (!filledString(unit)
      && filledString(type)
    ) {
      Nvs nvs = TypeCatalog.getUnvt(pid, scope);
      if (nvs != null) {
	Nvs.Type unvt = nvs.getType(type);
	if (unvt != null) {
	  unit = unvt.getUnit();
	}
      }
    }
    type = dp.getScptType();
    if (!filledString(unit)
      && filledString(type)
    ) {
      Cps cps = TypeCatalog.getScpt();
      if (cps != null) {
	Cps.Type scpt = cps.getType(type);
	if (scpt != null) {
	  unit = scpt.getUnit();
	}
      }
    }
    type = dp.getSnvtType();
    if (!filledString(unit)
      && filledString(type)
    ) {
      Nvs nvs = TypeCatalog.getSnvt();
      if (nvs != null) {
	Nvs.Type snvt = nvs.getType(type);
	if (snvt != null) {
	  unit = snvt.getUnit();
	}
      }
    }
    return unit;
  } //extractUnitFromResource

  /** Extract the enumeration types (symbols) of the selected enumeration
    * type. The method does return null for all non enumeration types.
    */
  public List extractEnumListFromResource(DataPointInterface dp) {
    HolderInterface holder = extractDataHolder(dp);
    if (holder instanceof com.belverix.lns.data.Enum) {
      com.belverix.lns.data.Enum en = (com.belverix.lns.data.Enum)holder;
      SimpleFormat simple = new SimpleFormat(extractPid(dp), scope);
      Enums.Type type = simple.findEnumType(en.getSelector(), en.getRef());
      if (type != null) {
	// Null is also returned for an enumeration whose type cannot be found.
	return type.getOrderedIds();
      }
    }
    return null;
  } //extractEnumListFromResource

  /** Extract the range of the selected data point. */
  public String extractRangeFromResource(DataPointInterface dp) {
    return extractRangeFromResource(extractDataHolder(dp), extractPid(dp));
  } //extractRangeFromResource

  /** Extract the range from a data holder. Use this method for traversing
    * inside an Aggregate or Array.
    */
  protected String extractRangeFromResource(HolderInterface holder, ProgramID pid) {
    if (holder == null) {
      return "";
    } else if (holder instanceof com.belverix.lns.data.Enum) {
      com.belverix.lns.data.Enum en = (com.belverix.lns.data.Enum)holder;
      SimpleFormat simple = new SimpleFormat(pid, scope);
      Enums.Type type = simple.findEnumType(en.getSelector(), en.getRef());
      if (type != null) {
	StringBuffer buf = new StringBuffer();
	for (Iterator i = type.getOrderedIds().iterator(); i.hasNext(); ) {
	  buf.append(i.next());
	  if (i.hasNext()) {
	    buf.append(", ");
	  }
	}
	return buf.toString();
      } else {
	return "";
      }
    } else if (holder instanceof Aggregate) {
      StringBuffer buf = new StringBuffer();
      Aggregate ag = (Aggregate)holder;
      for (int i=0; i < ag.getChildCount(); i++) {
	Aggregate.Member member = ag.getMember(i);
	// Each aggregate member gives one line such as ".field: <0; 100>", lines separated by
	// newlines; nested aggregates add more lines.
	buf.append("."+member.getProgramName());
	buf.append(": ");
	buf.append(extractRangeFromResource(member.getHolder(), pid));
	if (i+1 < ag.getChildCount()) {
	  buf.append("\n");
	}
      }
      return buf.toString();
    } else if (holder instanceof Array) {
      Array ar = (Array)holder;
      if (ar.getSize() > 0) {
	// All items of an array share one type, so the range of the first item stands for the whole
	// array.
	return extractRangeFromResource(ar.getItem(0), pid);
      } else {
	return "";	// Empty array
      }
    } else {
      // Scalar types show their limits as "<min; max>", for example "<0; 255>".
      return "<"+holder.getMin()+"; "+holder.getMax()+">";
    }
  } //extractRangeFromResource
  // ----------------------------------------------------------------------

  /** Check, if the given string has non null non empty contents. This methods
    * works null saver.
    */
  protected boolean filledString(String str) {
    return (str != null) && (str.trim().length() > 0);
  } //filledString
} // DynamicDataFormat

// eof
