package com.belverix.gui;

import com.belverix.util.CssProperties;
import com.belverix.util.NumberUtils;
import com.belverix.util.StringUtils;

import java.awt.Color;
import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;

/** Texts, sizes, colours and icons of the windows, read from the resource
  * file /resources/irc.css (the format of {@link CssProperties}).
  * Each user reads the keys of its own tag, mostly its class name; quoted
  * values come back unquoted, and a missing key gives null (0 for getInt).
  * Icon values are classpath paths of images. */
public class CssResourceMan {

  /** The classpath path of the resource file. */
  public static final String RESOURCE = "/resources/irc.css";

  static CssProperties resources;

  /** The tag read, or null for the options resource, whose keys are "tag.key". */
  String tag;

  /** The options resource: keys such as "options.unsaved-warn" name their tag. */
  public CssResourceMan() {
    this(null);
  }

  public CssResourceMan(String tag) {
    this.tag = tag;
  }

  /**
   * Loaded once for all instances; a missing or unreadable file leaves the resources empty or
   * partly loaded, and it is not read again.
   */
  static synchronized CssProperties getResources() {
    if (resources == null) {
      resources = new CssProperties();
      InputStream in = CssResourceMan.class.getResourceAsStream(RESOURCE);
      try {
        if (in != null) {
          try {
            resources.load(in);
          } finally {
            in.close();
          }
        } else {
          System.err.println("Missing resource file "+RESOURCE);
        }
      } catch (IOException ex) {
        System.err.println("Resource file "+RESOURCE+": "+ex.getMessage());
      }
    }
    return resources;
  }

  /** The unquoted text of the key, or null when it is missing. */
  public String getString(String key) {
    String tagName = tag;
    if (tagName == null) {
      // The tag ends at the first dot: "options.unsaved-warn" reads key "unsaved-warn" of tag
      // "options", and a key without a dot gives null.
      int dot = key.indexOf('.');
      if (dot < 0) {
        return null;
      }
      tagName = key.substring(0, dot);
      key = key.substring(dot+1);
    }
    Properties props = getResources().getTag(tagName);
    String value = (props == null) ? null : props.getProperty(key);
    return (value == null) ? null : StringUtils.unquote(value);
  }

  /** The number of the value, or 0 when missing or invalid. */
  public int getInt(String key) {
    return NumberUtils.parseInt(getString(key), 0);
  }

  /** The image named by the key's classpath path, or null. */
  public ImageIcon getIcon(String key) {
    String path = getString(key);
    // The path is resolved on the classpath; an image that is not found gives null.
    URL url = (path == null) ? null : CssResourceMan.class.getResource(path);
    return (url == null) ? null : new ImageIcon(url);
  }

  public Image getIconImage(String key) {
    ImageIcon icon = getIcon(key);
    return (icon == null) ? null : icon.getImage();
  }

  /** A colour written as #rrggbb, or null. */
  public Color getColor(String key) {
    String value = getString(key);
    try {
      // Color.decode also takes decimal and 0x values; anything unparsable gives null instead of
      // an exception.
      return (value == null) ? null : Color.decode(value.trim());
    } catch (NumberFormatException ex) {
      return null;
    }
  }

  /** The user preferences of a class: a node named after the class in its package node. */
  public static Preferences getPreferencesFor(Class c) {
    String name = c.getName();
    // E.g. com.belverix.ircgui.MainConfigApp gets the node MainConfigApp below the node of package
    // com.belverix.ircgui.
    return Preferences.userNodeForPackage(c).node(name.substring(name.lastIndexOf('.')+1));
  }
}
