/*
 * Declares a binding from one source data point to one destination data point, with accept checks
 * for a candidate at either end and a validity check.
 */
package com.belverix.irc;

/**
 * NvBindInterface.
 */
public interface NvBindInterface
{
  public DataPointInterface getSource();
  public void setSource(DataPointInterface source);
  public boolean acceptSource(DataPointInterface dp);
  public DataPointInterface getDestination();
  public void setDestination(DataPointInterface destination);
  public boolean acceptDestination(DataPointInterface dp);
  public boolean isValid();
} // interface NvBindInterface
