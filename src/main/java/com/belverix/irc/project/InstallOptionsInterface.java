package com.belverix.irc.project;

/**
 * Options for firmware install specific for a project.
 */
public interface InstallOptionsInterface 
{

  /**
   * @return Parent project.
   */
  public ProjectInterface getProject();

  /**
   * @return Name of the firmware package to load.
   */
  public String getFirmwarePackage();
  
  /**
   * Set name of firmware package to load.
   */
  public void setFirmwarePackage(String firmwarePackage);
  
  /** 
   * @return Full path of firmware package.
   */
  public String getFirmwarePackagePath();

  /** 
   * @return Instructions for processing it.
   */
  public String getProcessInstructions();

  /** 
   * Set the processing instructions.
   */
  public void setProcessInstructions(String instructions);

  /** 
   * @return FTP options login if any.
   */
  public String getFtpLogin();

  /** 
   * Set ftp login.
   */
  public void setFtpLogin(String login);

  /** 
   * @return FTP options password if any.
   */
  public String getFtpPassword();

  /** 
   * Set the ftp password.
   */
  public void setFtpPassword(String password);

  /** 
   * @return True when all options are provided.
   */  
  public boolean hasFtpOptions();

  /** 
   * Clear both, login and password.
   */
  public void clearFtpOptions();

}
