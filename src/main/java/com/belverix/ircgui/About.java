/*
 * Shows an information dialog whose title and message come from resource patterns, each formatted
 * with the same parameters: the application name, the version and a build number. If formatting
 * fails, the error goes to standard error and the raw pattern is shown instead. getBuildNumber is
 * static, so it can be called without a dialog.
 */
package com.belverix.ircgui;

import com.belverix.gui.CssResourceMan;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

import javax.swing.JOptionPane;

/**
 * The "About" box.
 */
public class About {
  Component parent;
  public static final String name = "IRC Configurator";
  public static final String version = "1.5";

  public About(Component parent) {
    this.parent = parent;
  }

  public void show() {
    CssResourceMan rsc = new CssResourceMan(this.getClass().getName());
    // Pattern argument {2}; it is 0 when no build number could be read.
    Integer bld = new Integer(getBuildNumber(this.getClass()));
    Object[] params = { name, version, bld };
    String msg = rsc.getString("msg");
    MessageFormat fmt = new MessageFormat(msg);
    try {
      msg = fmt.format(params);
    } catch (Exception ex) {
      System.err.println(ex);
    }
    String title = rsc.getString("title");
    fmt = new MessageFormat(title);
    try {
      title = fmt.format(params);
    } catch (Exception ex) {
      System.err.println(ex);
    }
    JOptionPane.showMessageDialog(parent, msg, title,
          JOptionPane.INFORMATION_MESSAGE, rsc.getIcon("icon"));
    
  }
  
  public static String getVersion() {
    return version;
  }
  
  public static String getName() {
    return name;
  }
  
  /**
   * The leading slash makes the resource path absolute, so it resolves from the classpath root
   * whatever class is passed. The result is 0 when the resource is missing, loading fails, the key
   * is absent or its value is not an integer.
   */
  public static int getBuildNumber(Class context) {
    int number = 0;
    String path = "/resources/build.number";
    InputStream is = context.getResourceAsStream(path);
    if (is != null) {
      Properties build = new Properties();
      try {
        build.load(is);
      } catch(IOException ioe) {
        System.err.println("No build number: " + ioe);
      } finally {
        // The stream is closed whether or not loading succeeded.
        try { is.close(); } catch (IOException ioe) {}
      }
      try {
        number = Integer.parseInt(build.getProperty("build.number"));
      } catch (Exception ex) {}
    }
    return number;
  }
  
}
