package com.belverix.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/** Accepts folders and the files whose names end with the extension (".jar"). */
public class ExtensionFileFilter extends FileFilter {

  String extension;
  String description;

  public ExtensionFileFilter(String extension, String description) {
    this.extension = extension.toLowerCase();
    this.description = description;
  }

  public boolean accept(File f) {
    // Case is ignored, so "Tool.JAR" passes ".jar"; folders pass so the user can browse into them.
    return f.isDirectory() || f.getName().toLowerCase().endsWith(extension);
  }

  public String getDescription() {
    return description;
  }
}
