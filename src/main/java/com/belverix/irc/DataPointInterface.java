/*
 * Declares a data point's identity, direction, owning object and value, held both as a string and
 * as raw bytes with a dirty flag, plus its IRC index and type details.
 */
package com.belverix.irc;

public interface DataPointInterface {
	
	public String getName();
	
	public String getDescription();
	
	public DataPointDirection getDirection();

	public String getHandle();

	public ObjectInterface getParent();

	public String getValue();
	
	public void setValue(String s);

	public byte[] getRawValue();
	
	public byte[] getDefaultRawValue();

	public void setRawValue(byte[] d);

	public boolean isDirty();

	public void setDirty(boolean state);
	
	/**
	 * DatabaseRecover sets this to -1 when no matching IRC network variable is found.
	 */
	public int getIrcIndex();
	
	public void setIrcIndex(int newIndex);
	
	public String getSnvtType();

	public String getUnvtType();

	public String getScptType();

	public String getUcptType();

	public int getSnvtIndex();

	public int getSize();

	public String getBaseType();

	public String getTypeSpec();

	public String getNvIndexString();
	
	public int getNvIndex();

	public String getMemberSpec();
	
}
