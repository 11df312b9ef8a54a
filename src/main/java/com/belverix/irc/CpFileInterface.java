/*
 * Declares a CP file's raw byte image, read or replaced whole or per data point, with its size and
 * owning device.
 */
package com.belverix.irc;

public interface CpFileInterface {
	
	
	public int getSize();

	public byte[] getRawData();
	
	public void setRawData(byte[] d) throws IllegalArgumentException;

	public byte[] getRawData(DataPointInterface n) throws IllegalArgumentException;
	
	public void setRawData(DataPointInterface n, byte[] d) throws IllegalArgumentException;

	public DeviceInterface getParent();
	
}
