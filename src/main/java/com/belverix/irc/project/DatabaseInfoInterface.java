package com.belverix.irc.project;

import com.belverix.irc.DatabaseInterface;

import java.io.IOException;

/**
 * Generic device database information.
 */
public interface DatabaseInfoInterface
{

  /**
   * @return Parent project.
   */
  public ProjectInterface getParent();

  /**
   * @return Base directory for all file names. Manages the parent directory and leads to
   * the absolute path of this database.
   */
  public String getBaseDir();
  
  /**
   * @return Name of the directory specific to this database inside the projects base directory.
   */
  public String getDirectoryName();

  /**
   * Set name of the directory specific to this database.
   */
  public void setDirectoryName(String dir);

  /**
   * @return Name of the configuration file name under the given directory.
   */
  public String getConfigName();
  
  /**
   * Set name of the configuration file for that database.
   */
  public void setConfigName(String config);
  
  /**
   * @return True if this database is connected/connectable to a device.
   */
  public boolean hasAddress();
  
  /**
   * @return IP address host name part if any.
   */
  public String getAddressHost();
  
  /**
   * Set IP address host name part.
   */
  public void setAddressHost(String address);
  
  /**
   * @return IP address port number if any.
   */
  public int getAddressPort();

  /**
   * Set IP address port number.
   */
  public void setAddressPort(int address);
  
  /**
   * Clear both host and port reference.
   */
  public void clearAddress();
  
  /**
   * Establish connection to database.
   * @return Database connection
   */
  public DatabaseInterface openDatabase() throws IOException;
  
  /**
   * Provide install options if any and implemented.
   * 
   * @return Unconfigured or incomplete options.
   */
  public InstallOptionsInterface getInstallOptions();

  
}
