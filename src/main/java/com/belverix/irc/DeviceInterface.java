package com.belverix.irc;

import java.util.List;

/** Device interface. Device is one equipment, which is situated invisible
  * behind a subbus address.
  */
public interface DeviceInterface {

  /** Get the Program ID (original double dotted string). */
  public String getProgramID();

  /** Get the Neuron ID. */
  public String getNeuronID();

  /** Set the Neuron ID as a string. */
  public void setNeuronID(String neuronId);

  /** Get the handle of the device, which can be used to identify the device
    * (or better: to access it).
    */
  public String getHandle();

  /** Get the index. A value below zero means that no index has been
    * assigned.
    */
  public int getIndex();

  /** Set the index. */
  public void setIndex(int index);

  /** Get the device name. */
  public String getName();

  /** Get the description. */
  public String getDescription();

  /** Set the description. */
  public void setDescription(String description);

  /** Get the template reference filename. */
  public String getTemplateRef();

  /** Get the category. */
  public String getCategory();

  /** Set the category. */
  public void setCategory(String category);

  /** Get the location. */
  public String getLocation();

  /** Set the location. */
  public void setLocation(String location);

  /** Get the subbus ID. */
  public SubbusID getSubbusId();

  /** Get a list of Objects.
    *
    * @return List with ObjectInterface objects.
    */
  public List getObjectList();

  /** Get the CP file associated with this device. */
  public CpFileInterface getCpFile();

  /** Get the template CP file associated with this device. */
  public CpFileInterface getTemplateCpFile();

  /** Get the parent database. */
  public DatabaseInterface getDatabase();
} // DeviceInterface
