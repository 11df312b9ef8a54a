package com.belverix.irc.project;

import java.io.IOException;

/**
 * Low level database runtime analyser.
 */
public interface DatabaseAnalyserInterface
{

  /**
   * Database name.
   */
  public String getName();

  /**
   * Database description.
   */
  public String getDescription();

  /** 
   * Host name if any.
   */
  public String getHost();
  
  /** 
   * Host port number if any.
   */
  public int getPort();

  /** 
   * Device count.
   */
  public int getDeviceCount();

  /**
   * @return True if at least one device is changed.
   */
  public boolean hasDirtyDevice();

  /**
   * @return True if at least one control program is changed.
   */
  public boolean hasDirtyCp();

  /** 
   * @return True if a build task is available for this device file.
   */
  public boolean isCompleted();

  /**
   * Indicate whether the database is offline forced.
   */
  public boolean isOfflineForced();

  /**
   * Update information.
   */
  public void refresh() throws IOException;

}
