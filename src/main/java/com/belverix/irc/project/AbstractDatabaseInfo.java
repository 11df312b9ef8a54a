/*
 * Holds the location of one device database (a directory and a configuration name) plus an
 * optional network address, and opens it as an XmlDatabase. Relative directories are resolved
 * against the parent project's base directory. The address counts as set only while host is
 * non-null. copyTo and copyFrom move directory, configuration and address between instances,
 * clearing the target's address when the source has none. findDirectoryName and findConfigName
 * look for names not yet used on disk.
 */
package com.belverix.irc.project;

import com.belverix.irc.DatabaseInterface;
import com.belverix.irc.FileStorage;
import com.belverix.irc.IpConfig;
import com.belverix.irc.XmlDatabase;
import com.belverix.util.Debug;
import com.belverix.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Low level database info.
 */
public class AbstractDatabaseInfo implements DatabaseInfoInterface
{

  /**
   * Parent project.
   */
  private ProjectInterface parent;

  /** 
   * Subdirectory name.
   */
  private String dir;
  
  /**
   * Configuration name.
   */
  private String config;

  /** 
   * Host name.
   */
  private String host;
  
  /** 
   * Host port.
   */
  private int port;

  public AbstractDatabaseInfo()
  {
  }

  public AbstractDatabaseInfo(String dir, String config)
  {
    this(dir, config, null);
  }

  public AbstractDatabaseInfo(String dir, String config, ProjectInterface parent)
  {
    this.dir = dir;
    this.config = config;
    this.parent = parent;
  }

  public String toString()
  {
    // Gives, for example, "db/main connected to host:4000"; the address part appears only when a
    // host is set.
    String buf = getDirectoryName() + "/" + getConfigName();
    if (hasAddress())
      buf += " connected to " + getAddressHost() + ":" + getAddressPort();
    return buf;
  }

  public String getBaseDir()
  {
    // Without a parent the directory name is returned unresolved, and an absolute directory is
    // used as is. Otherwise, for a parent base /home/u and directory proj, the result is
    // /home/u/proj.
    if (parent == null)
      return getDirectoryName();
    File name = new File(getDirectoryName());
    if (name.isAbsolute())
      return getDirectoryName();
    return (new File(parent.getBaseDir(), getDirectoryName())).getAbsolutePath();
  }

  public String getConfigName()
  {
    return config;
  }

  public String getDirectoryName()
  {
    return dir;
  }

  public void setConfigName(String config)
  {
    this.config = config;
  }

  public void setDirectoryName(String dir)
  {
    this.dir = dir;
  }

  public DatabaseInterface openDatabase() throws IOException
  {
    XmlDatabase database = null;
    String base = getBaseDir();
    String config = getConfigName();
    // A null or empty base directory opens nothing and returns null, so callers must check the
    // result.
    if ((base != null) && (base.length() > 0))
      {
      Debug.message(this, "Initializing storage: " + base);
      FileStorage storage = new FileStorage(base);
      // A non-empty configuration name selects that configuration; otherwise the one-argument
      // XmlDatabase constructor is used.
      if ((config != null) && (config.length() > 0))
        {
        Debug.message(this, "DB config name: " + config);
        database = new XmlDatabase(storage, config);
        }
      else
        {
        database = new XmlDatabase(storage);
        }
      // Devices are loaded before the database is returned.
      database.loadDevices();
      }
    return database;
  }

  public InstallOptionsInterface getInstallOptions()
  {
    return null;
  }

  public boolean hasAddress()
  {
    // Only host decides. port keeps its value after clearAddress, but it is hidden behind the
    // default port until a host is set again.
    return (host != null);
  }
  
  public String getAddressHost()
  {
    // A fixed fallback host is reported when none is set, while hasAddress stays false.
    if (host == null)
      return "192.168.1.111";
    return host;
  }
  
  public void setAddressHost(String addressHost)
  {
    this.host = addressHost;
  }
  
  public int getAddressPort()
  {
    if (host == null)
      return IpConfig.DEFAULT_PORT;
    return port;
  }
  
  public void setAddressPort(int addressPort)
  {
    this.port = addressPort;
  }
  
  public ProjectInterface getParent()
  {
    return parent;
  }
  
  public void clearAddress()
  {
    host = null;
  }
 

  public void copyTo(DatabaseInfoInterface info)
  {
    if (info != null)
      {
      info.setDirectoryName(getDirectoryName());
      info.setConfigName(getConfigName());
      // The address is copied only when set; otherwise the target's address is cleared so it
      // cannot keep an old one.
      if (hasAddress())
        {
        info.setAddressHost(getAddressHost());
        info.setAddressPort(getAddressPort());
        }
      else
        {
        info.clearAddress();
        }
      }
  }
  
  public void copyFrom(DatabaseInfoInterface info)
  {
    if (info != null)
      {
      setDirectoryName(info.getDirectoryName());
      setConfigName(info.getConfigName());
      if (info.hasAddress())
        {
        setAddressHost(info.getAddressHost());
        setAddressPort(info.getAddressPort());
        }
      else
        {
        clearAddress();
        }
      }
  }
  
  public String findDirectoryName()
  {
    String path = getDirectoryName();
    // Existence is checked under the parent project's base directory, or the working directory
    // when there is no parent, not under getBaseDir.
    String base = ".";
    if (parent != null)
      base = parent.getBaseDir();
    File dir = new File(base, path);
    if (!dir.exists())
     return path;
    // Tries the name with a suffix made from i, padded by StringUtils.fill to three characters
    // with '0', for i from 1 to 999, and returns the first that does not exist. If all are taken,
    // an underscore and the current time in milliseconds are appended.
    for (int i = 1; i < 1000; i++)
      {
      String temp = path + StringUtils.fill(Integer.toString(i), 3, '0');
      dir = new File(base, temp);
      if (!dir.exists())
        return temp;
      }
    return path + "_" + (new Date()).getTime();
  }

  public String findConfigName()
  {
    String path = getConfigName();
    String ext = ".xml";
    String base = getBaseDir();
    // Checks for the name plus .xml inside this database's own base directory, but returns the
    // name without the extension.
    File dir = new File(base, path+ext);
    if (!dir.exists())
     return path;
    for (int i = 1; i < 1000; i++)
      {
      String temp = path + StringUtils.fill(Integer.toString(i), 3, '0');
      dir = new File(base, temp+ext);
      if (!dir.exists())
        return temp;
      }
    return path + "_" + (new Date()).getTime();
  }
  
  public static String trimBase(String base, String path)
  {
    // Strips base and one following slash: base /a/b and path /a/b/c.xml give c.xml. A path not
    // starting with base comes back unchanged.
    if (path.startsWith(base))
      {
      path =  path.substring(base.length());
      if (path.startsWith("/"))
        path = path.substring(1);
      }
    return path;
  }


}
