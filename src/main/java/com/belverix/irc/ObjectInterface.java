/*
 * Declares a device's functional object: identity, location and LM type, data points split into
 * inputs, outputs and configuration properties, lookup by name or handle, and parent device.
 */
package com.belverix.irc;

import java.util.List;

/**
 * ObjectInterface.
 */
public interface ObjectInterface
{
  public String getHandle();
  public String getName();
  public String getDescription();
  public int getLmType();
  public String getLocation();
  public void setLocation(String location);
  public List getDataPointList();
  public List getInputVariableList();
  public List getOutputVariableList();
  public List getConfigPropertyList();
  public DataPointInterface getDataPoint(String name);
  public DataPointInterface findDataPointHandle(String handle);
  public DeviceInterface getParent();
} // interface ObjectInterface
