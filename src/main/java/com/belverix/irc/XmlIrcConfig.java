/*
 * Reads and writes IRC client settings kept in one DOM element, through an ElementAdapter. The
 * settings are stored as attributes, as child text and in a nested "cnip" element. Every setter
 * changes the DOM first and then calls parent.editPerformed(this), so the owning XmlDatabase is
 * told only after the new value is in place. Getters parse the stored strings and fall back to
 * built-in defaults when a value is absent or blank. getProgramID and getCnipSpec can also write
 * into the DOM while reading, without that notification.
 */
package com.belverix.irc;

import com.belverix.lon.ProgramID;
import com.belverix.util.NumberUtils;
import com.belverix.xml.ElementAdapter;
import com.belverix.xml.Walker;

import org.w3c.dom.Element;

/**
 * IRC client and program configuration.
 * Configuration specified within an XML database.
 */
public class XmlIrcConfig implements IrcConfigInterface {

  /**
   * Owner database instance.
   */
  XmlDatabase parent;

  /**
   * Internal specification as DOM element.
   */
  ElementAdapter spec;

  /** 
   * Default program ID pattern used when none is configured.
   */
  public static final String DEF_PID_PATTERN = "90:00:15:01:4C:06:19:00";

  /**
   * Create configuration access.
   */
  public XmlIrcConfig(XmlDatabase parent, org.w3c.dom.Element spec)
  {
    this.parent = parent;
    this.spec = new ElementAdapter(spec);
  }  

  public String getAddressHost() {
    return spec.getAttribute("address", "host");
  }

  public int getAddressPort() {
    // Reads the port attribute of the "address" child; 7 is the fallback handed to
    // NumberUtils.parseInt for a missing or unparsable value.
    return NumberUtils.parseInt(spec.getAttribute("address", "port"), 7);
  }

  public void setAddressHost(String host) {
    spec.setAttribute("address", "host", host);
    parent.editPerformed(this);
  }

  public void setAddressPort(int port) {
    // Ports are stored as decimal text, which getAddressPort parses back.
    spec.setAttribute("address", "port", port+"");
    parent.editPerformed(this);
  }

  public boolean isSerialPortEnabled() {
    String active = spec.getAttribute("serial", "enable");
    // Matches case-insensitively, so "TRUE" also counts; a missing attribute or any other text
    // means disabled. setSerialPortEnabled writes "true" or "false", which round-trips.
    return ((active!=null) && active.toLowerCase().equals("true"));
  }

  public void setSerialPortEnabled(boolean enable) {
    spec.setAttribute("serial", "enable", enable+"");
    parent.editPerformed(this);
  }

  public String getSerialPortName() {
    return spec.getAttribute("serial", "name");
  }

  public void setSerialPortName(String name) {
    spec.setAttribute("serial", "name", name);
    parent.editPerformed(this);
  }


  public IpConfig getIpConfig() {
    // Without stored "ip_config" text, an IpConfig from its no-argument constructor is returned
    // and is not written back.
    if (spec.hasText("ip_config"))
      return new IpConfig(spec.getText("ip_config"));
    return new IpConfig();
  }

  public void setIpConfig(IpConfig ipConfig) {
    spec.setText("ip_config", ipConfig.format());
    parent.editPerformed(this);
  }

  public LogConfig getLogConfig() {
    if (spec.hasText("log_config"))
      return new LogConfig(spec.getText("log_config"));

    // With no stored log settings, a fresh LogConfig with a 50000 log file size is returned but
    // not saved.
    LogConfig cfg = new LogConfig();
    cfg.setLogFileSize(50000);
    return cfg;
  }

  public void setLogConfig(LogConfig logConfig) {
    spec.setText("log_config", logConfig.format());
    parent.editPerformed(this);
  }

  public boolean isOffline() {
    // Offline mode is tied to the presence of the "offline" attribute, even an empty one; only
    // setOfflineFile(null) turns it off.
    return (getOfflineFile() != null);
  }

  public String getOfflineFile() {
    if (spec.hasAttribute("offline"))
      return spec.getAttribute("offline");
    return null;    
  }

  public void setOfflineFile(String filepath) {
    if (filepath == null) {
      // Removing the attribute rather than blanking it is what makes isOffline return false again.
      spec.element.removeAttribute("offline");
    }
    else {
      spec.setAttribute("offline", filepath);
    }
    parent.editPerformed(this);
  }

  public SubbusID getMainSide() {
    String main = spec.getAttribute("mainside", "sid");
    // The stored value is the category written by setMainSide; SubbusID.getID turns it back into
    // an ID, and getProgramID copes with a null result.
    return SubbusID.getID(main);
  }

  public void setMainSide(SubbusID sid) {
    spec.setAttribute("mainside", "sid", sid.getCategory());
    parent.editPerformed(this);
  }

  public short getProgramIdModel() {
    return NumberUtils.parseShort(spec.getAttribute("program_id", "model"), (short) 0);
  }

  public void setProgramIdModel(short model) {
    spec.setAttribute("program_id", "model", model+"");
    parent.editPerformed(this);
  }

  public void incrementProgramIdModel() {
    // ProgramID performs the increment on the full ID built from the stored pattern. Only the new
    // model number is stored, which also notifies the database.
    ProgramID pid = getProgramID();
    pid.incrementModelNumber();
    setProgramIdModel(pid.getModelNumber());
  }

  public ProgramID getProgramID() {
    String pattern = spec.getAttribute("program_id", "pattern");
    // A blank pattern is replaced by DEF_PID_PATTERN and written into the DOM so later reads see
    // it; this write does not call editPerformed.
    if (pattern.trim().length() == 0) {
      pattern = DEF_PID_PATTERN;
      spec.setAttribute("program_id", "pattern", pattern);
    }
    ProgramID pid = new ProgramID(pattern);
    // The stored model number, and the main side's channel type when one is set, override what the
    // pattern gives.
    pid.setModelNumber(getProgramIdModel());
    SubbusID sid = getMainSide();
    if (sid != null) {
      pid.setChannelType(sid.getChannelType());
    }
    return pid;
  }

  public SubbusSupport getSubbusSupport() {
    String buf = spec.getText("subbus_support");
    // Absent or blank text falls back to a fixed default string, which is parsed the same way as
    // stored text.
    if ((buf == null) || (buf.trim().length() == 0)) {
      return new SubbusSupport("1 1 1 1 1 1 1 1 0 0 0 0");
    }
    return new SubbusSupport(buf);
  }

  public void setSubbusSupport(SubbusSupport supp) {
    spec.setText("subbus_support", supp.format());
    parent.editPerformed(this);
  }
  
  
  // CNIP server configuration, kept in a "cnip" sub element
  
  protected ElementAdapter getCnipSpec() {
    // With a live element, a missing "cnip" child is created through setText with empty text and
    // then looked up again. So even a getter leaves that child in the DOM, without notifying the
    // database.
    if (spec.element != null) {
      org.w3c.dom.Element cnipElem = Walker.getSubElement(spec.element, "cnip");
      if (cnipElem == null) {
        spec.setText("cnip", "");
        cnipElem = Walker.getSubElement(spec.element, "cnip");
        }
      return new ElementAdapter(cnipElem);
      }
    // Without a backing element, a separate "cnip" element is made and not appended to spec, so
    // writes through it are not kept.
    return new ElementAdapter(ElementAdapter.createElement("cnip"));
  }

  public String getCnipName() {
    return getCnipSpec().getText("name");
  }
   
  public void setCnipName(String name) {
    getCnipSpec().setText("name", name);
    parent.editPerformed(this);
  }
  
  public int getCnipPort() {
    ElementAdapter cnip = getCnipSpec();
    String port = cnip.getAttribute("port");
    // DEF_CNIP_CLIENT_PORT comes from the implemented interface and is the fallback for a missing
    // or unparsable port.
    return NumberUtils.parseInt(port, DEF_CNIP_CLIENT_PORT);    
  }

  public void setCnipPort(int port) {
    getCnipSpec().setAttribute("port", port+"");
    parent.editPerformed(this);  
  }

  public String getCnipConfigServerHost() {  
    return getCnipSpec().getAttribute("cfg_server", "host");
  }

  public void setCnipConfigServerHost(String host) { 
    getCnipSpec().setAttribute("cfg_server", "host", host);
    parent.editPerformed(this);
  }
  
  public int getCnipConfigServerPort() {  
    String port = getCnipSpec().getAttribute("cfg_server", "port");
    return NumberUtils.parseInt(port, DEF_CNIP_CFGSRV_PORT);
  }

  public void setCnipConfigServerPort(int port) { 
    getCnipSpec().setAttribute("cfg_server", "port", port+"");
    parent.editPerformed(this);
  }
  
  
  
  public String getCnipNat() {
    String nat = getCnipSpec().getAttribute("nat", "host");
    if (nat.trim().length() == 0)
      nat = "0.0.0.0";
    return nat;
  }
  
  public void setCnipNat(String nat) {
    getCnipSpec().setAttribute("nat", "host", nat);
    parent.editPerformed(this);
  }
  
  
}
