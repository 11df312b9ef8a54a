/*
 * Keeps a project's base directory, name and description in fields with defaults; the base
 * directory starts as the user.home system property, or "." when that is unset.
 */
package com.belverix.irc.project;

import java.util.List;
import java.util.Vector;

/**
 * Simple project definition.
 */
public class AbstractProject implements ProjectInterface
{

  /** 
   * Base directory.
   */
  String baseDir = System.getProperty("user.home", ".");

  /** 
   * Project name.
   */
  String name = "new";

  /**
   * Project description.
   */
  String description = "empty";

  public String getBaseDir()
  {
    return baseDir;
  }

  public List getDatabaseInfoList()
  {
    // A new empty Vector is returned on each call, so entries added to it are not kept.
    return new Vector();
  }

  public String getDescription()
  {
    return description;
  }

  public InstallOptionsInterface getInstallOptions()
  {
    return null;
  }

  public InstallOptionsInterface getInstallOptions(String id)
  {
    return null;
  }

  public String getName()
  {
    return name;
  }

  public void setBaseDir(String baseDir)
  {
    this.baseDir = baseDir;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public ProjectManInterface getParent()
  {
    return null;
  }

  /**
   * No entry is created: callers receive null, and removeDatabaseInfo does nothing.
   */
  public DatabaseInfoInterface addDatabaseInfo()
  {
    return null;
  }
  
  public void removeDatabaseInfo(DatabaseInfoInterface info)
  {
  }

}
