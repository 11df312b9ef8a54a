/*
 * Keeps what is known about one DALI device: its address, type, display name, last status, group
 * membership as a 16-bit BitSet, and two minimum levels. The group mask moves in and out as a
 * two-byte array through NumberUtils. Equality and hashing use only the address, so two objects
 * with the same address count as the same device in hash collections.
 */
package com.belverix.daligw;

import com.belverix.util.NumberUtils;

import java.util.BitSet;

public class DaliDevice
{
	DaliAddress address;
	DaliDeviceType type;
	String name;
	
	/**
	 * The last known state of the device.
	 */
	DaliStatus status;
	/**
	 * The group association of the device.
	 */
	BitSet groups = new BitSet(16);
	/**
	 * The last known minLevel of the devices 
	 */
	byte minLevel = -1;
	/**
	 * Starts at -1, like minLevel, until setPhysicalMinLevel stores a value.
	 */
	byte physicalMinLevel = -1;
	
	
	public DaliDevice(DaliAddress addr, DaliDeviceType type, String name, DaliStatus status)
	{
		this.address = addr;
		this.type = type;
		this.name = name;
		this.status = status;
	}
	
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	
	public DaliDeviceType getType() { return type; }
	public void setType(DaliDeviceType type) { this.type = type; }
	/**
	 * Falls back to "?" when no type has been set.
	 */
	public String getTypeString()
	{
		if (type != null)
			return type.getName();
		else
			return "?";
	}
	
	public DaliAddress getAddress() { return address; }
	/**
	 * Delegates to the address, so a device built with a null address throws NullPointerException
	 * here.
	 */
	public int getShortAddress() { return address.getShortAddress(); }
	
	public DaliStatus getStatus() { return status; }
	public void setStatus(DaliStatus status) { this.status = status; }
	/**
	 * For example, a DaliStatusBallast with only the lamp-on bit set (0x04) counts as OK and
	 * yields "OK: lamp on". A null status yields "?".
	 */
	public String getStatusMessage()
	{
		String msg = "?";
		
		if (status != null)
		{
			if (status.isOk())
				msg = "OK";
			else
				msg = "ERROR";
			
			String buf = status.getMessage(true);
			if (buf != null && buf.length()>0)
				msg = msg+": "+buf;
		}
		
		return msg;
	}
	
	public BitSet getGroups() { return groups; }
	
	/**
	 * A null array leaves the current groups as they are.
	 */
	public void setGroupMask(byte[] data) 
	{
		if (data != null) {
			NumberUtils.scanBits(groups, data); 
		}
	}
	
	/**
	 * Allocates a fresh two-byte array on each call, one bit for each of the 16 groups.
	 */
	public byte[] getGroupMask() 
	{
		byte [] data = new byte [2];
		NumberUtils.exportBits(groups, data);
		return data;
	}
	
	public byte getMinLevel() { return minLevel; }
	public void setMinLevel(byte level) { minLevel = level; }

	public byte getPhysicalMinLevel() { return physicalMinLevel; }
	public void setPhysicalMinLevel(byte level) { physicalMinLevel = level; }

	/**
	 * Compares addresses only, so name, type, status and levels are ignored.
	 */
	public boolean equals(Object obj)
	{
		if (obj instanceof DaliDevice)
			return address.equals(((DaliDevice)obj).address);
		else
			return false;
	}

	public int hashCode()
	{
		return address.hashCode();
	}
}
