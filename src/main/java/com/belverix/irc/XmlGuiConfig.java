package com.belverix.irc;

import com.belverix.xml.ElementAdapter;
import com.belverix.xml.Walker;

import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Element;

/**
 * Abstract Gui configuration data encoded in XML.
 */
public class XmlGuiConfig implements GuiConfigInterface {

  /**
   * Parent database instance.
   */
  XmlDatabase parent;

  /** 
   * XML element describing this configuration.
   */
  ElementAdapter spec;

  /** 
   * Table of all configuration properties.
   */
  Hashtable table = new Hashtable(); 

  /** 
   * Instantiate configuration. 
   */
  public XmlGuiConfig(XmlDatabase parent, org.w3c.dom.Element spec)
  {
    this.parent = parent;
    this.spec = new ElementAdapter(spec);
    // Each "property" child becomes one table entry keyed by its name attribute; a later duplicate
    // name replaces the earlier entry in the table, while both elements stay in the DOM.
    for (org.w3c.dom.Element item = Walker.getSubElement(spec, "property");
      item != null; item = Walker.getNextNamesake(item))
      {
      Property prop = new Property(item);
      table.put(prop.getName(), prop);
      }
  }

  /** 
   * Get a configuration property. 
   */
  public String getProperty(String key) {
    return getProperty(key, null);
  }

  /** 
   * Get a configuration property. 
   */
  public String getProperty(String key, String defaultValue) {
    // A key not in the table yields defaultValue, which is null through the one-argument overload.
    Property prop = (Property) table.get(key);
    if (prop != null) {
      return prop.getValue();
      }
    return defaultValue;
  }

  /** 
   * Set a configuration property.
   */
  public String setProperty(String key, String value) {
    String oldValue = null;
    Property prop = (Property) table.get(key);
    if (prop == null) {
      // An unknown key gets a new "property" element appended to the spec, so the table and the
      // DOM stay in step.
      org.w3c.dom.Element item = spec.element.getOwnerDocument().createElement("property");
      item.setAttribute("name", key);
      spec.element.appendChild(item);
      prop = new Property(item);
      table.put(key, prop);
      }
    else {
      oldValue = prop.getValue();
      }
    prop.setValue(value);
    // Every set reports to the parent database, even when the new value equals the old one.
    parent.editPerformed(this);
    // Null when the key was new.
    return oldValue;
  }

  /** 
   * List all defined configuration properties.
   */
  public Enumeration propertyNames() {
    return table.keys();
  }

  /** 
   * Gui Configuration Property inner class.
   */
  class Property {
    /**
     * Internal DOM element holding the property.
     */
    org.w3c.dom.Element elem;

    /** 
     * Create property wrapper. 
     */
    public Property(org.w3c.dom.Element elem) {
      this.elem = elem;
    }

    public String getName() {
      return elem.getAttribute("name");
    }
     
    public String getValue() {
      return elem.getAttribute("value");
    }
     
    public void setValue(String val) {
      elem.setAttribute("value", val);
    }
    
    public String toString() {
      return getName() + " = " + getValue();
    }
  }

}
