/*
 * Declares a binding over many data points, split into source and destination lists, with an
 * acceptance check and a type reference.
 */
package com.belverix.irc;

import java.util.List;

/**
 * NvMultiBindInterface.
 */
public interface NvMultiBindInterface
{
  public void addDataPoint(DataPointInterface dp);
  public void removeDataPoint(DataPointInterface dp);
  public boolean acceptDataPoint(DataPointInterface dp);
  public List getSourceList();
  public List getDestinationList();
  public DataPointInterface getTypeReference();
} // interface NvMultiBindInterface
