package com.belverix.irc;

/** Device template interface.
  */
public interface DeviceTemplateInterface {

  /** Get the display name. */
  public String getName();

  /** Get the template file's name (without leading path). */
  public String getFilename();

  /** Get a useful description. */
  public String getDescription();

  /** Get the program id. */
  public String getProgramID();

  /** Get the associated subbus category. */
  public String getCategory();

  /** Get the according CP file. */
  public CpFileInterface getCpFile();

  /** Get the max allowed use count for this device. */
  public int getMaxCount();
} // DeviceTemplateInterface
