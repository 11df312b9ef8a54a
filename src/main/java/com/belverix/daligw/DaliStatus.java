/*
 * Wraps a device status byte as an int bit set. listBits collects the indices of bits 0 to 7 that
 * match a requested value, and getMessage joins their texts through getMsgImpl, which subclasses
 * override to name the bits.
 */
package com.belverix.daligw;

import com.belverix.util.NumberUtils;

public class DaliStatus
{
	int status;
	
	public DaliStatus(byte status_)
	{
		this.status = NumberUtils.unsignedByteToInt(status_);
	}
	
	public boolean getBit(int n)
	{
		return (status & (1<<n)) != 0;
	}
	
	/**
	 * Any set bit makes the base status not OK.
	 */
	public boolean isOk()
	{
		return status == 0;
	}
	
	/**
	 * For status 0x05, listBits(true) gives [0, 2] and listBits(false) gives [1, 3, 4, 5, 6, 7].
	 */
	public int[] listBits(boolean value)
	{
		int count = 0;
		int mask = 1;
		int [] buf = new int[8];
		
		for (int i=0; i<buf.length; ++i) {
			if ((status & mask) == 0) {
				if (value == false)
					buf[count++] = i;
			}
			else {
				if (value == true) 
					buf[count++] = i;
			}				
			mask <<= 1;
		}
		
		int [] ret = new int [count];
		System.arraycopy(buf, 0, ret, 0, count);
		return ret;
	}
	
	/**
	 * For status 0x05 with the base getMsgImpl, getMessage(true) returns "0, 2".
	 */
	public String getMessage(boolean value)
	{
		StringBuffer buf = new StringBuffer();
		int [] list = listBits(value);
		
		for (int i=0; i<list.length; ++i) 
		{
			if (i>0) 
				buf.append(", ");			
			buf.append(getMsgImpl(list[i]));
		}
		
		return buf.toString(); 
	}
	
	protected String getMsgImpl(int idx)
	{
		return Integer.toString(idx);
	}
	
	public String toString()
	{
		return getMessage(true);
	}
}
