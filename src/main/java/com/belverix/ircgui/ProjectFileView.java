/*
 * Changes how a JFileChooser shows files, so that a directory holding a file whose name starts
 * with the project database or plugin file name appears as one non-traversable entry with its own
 * icon and type text. Names, descriptions and every other case come from a private JFileChooser.
 * Paths on drive A: never have their directory listed. getFilter supplies a filter that shows only
 * directories.
 */
package com.belverix.ircgui;

import com.belverix.gui.CssResourceMan;

import java.io.File;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

public class ProjectFileView extends FileView
{
  /**
   * A private chooser that provides the default name, description, icon and traversability.
   */
  JFileChooser parent = new JFileChooser();
  /**
   * Matched with startsWith, so a name such as "plugins.xml.bak" also marks the directory.
   */
  static final String dbFile = "IRC Controller REG IP-1111.xml";
  static final String pluginFile = "plugins.xml";
  CssResourceMan rsc;
  ImageIcon icon;
  public ProjectFileView() {
    this.parent = parent;
    rsc = new CssResourceMan(this.getClass().getName());
    icon = rsc.getIcon("icon");
  }
  public boolean isFloppy(File f) {
    return f.getAbsolutePath().toUpperCase().startsWith("A:");
  }
  public boolean isProjectDatabase(File f) {
    if (f.isDirectory()) {
      String[] list = f.list();
      // list returns null for an unreadable directory, which is then treated as an ordinary one.
      if (list == null) return false;
      for (int i=0; i < list.length; i++) {
        if (list[i].startsWith(dbFile) ||
            list[i].startsWith(pluginFile))
          return true;
      }
    }
    return false;
  }
  public String getName(File f) {
    return parent.getName(f);
  }
  public String getDescription(File f) {
    return parent.getDescription(f);
  }
  public Boolean isTraversable(File f) {
    // isFloppy is tested first, so the listing is skipped for A: paths. A project directory is
    // reported as not traversable, so the chooser does not open it.
    if (!isFloppy(f) && isProjectDatabase(f))
      return Boolean.FALSE;
    return new Boolean(parent.isTraversable(f));
  }
  public String getTypeDescription(File f) {
    if (!isFloppy(f) && isProjectDatabase(f))
      return rsc.getString("type-description");
    return parent.getTypeDescription(f);
  }
  public Icon getIcon(File f) {
    if (!isFloppy(f) && isProjectDatabase(f))
      return icon;
    return parent.getIcon(f);
  }
  public FileFilter getFilter() {
    return new Filter(this);
  }
  public static class Filter extends FileFilter
  {
    private final ProjectFileView owner;
    public Filter(ProjectFileView owner) {
      this.owner = owner;
    }
    public boolean accept(File f) {
      // Plain files are hidden, so only directories are listed.
      return f.isDirectory();
    }
    public String getDescription() {
      return owner.rsc.getString("type-description");
    }
  }
}
