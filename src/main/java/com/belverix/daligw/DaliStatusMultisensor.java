/*
 * Names the eight bits of a multisensor status byte. isOk always returns true, so a device holding
 * this status gets a message that starts with "OK", followed by the texts of its set bits.
 */
package com.belverix.daligw;

public class DaliStatusMultisensor extends DaliStatus
{	
	/**
	 * DI changed
	 */
	public static final int DI_CHANGE = 0;
	/**
	 * DI on
	 */
	public static final int DI_STATE_ON = 1;
	/**
	 * 2-nd group change
	 */
	public static final int SECOND_GROUP_CHANGE = 2;
	/**
	 * 1-st group change
	 */
	public static final int FIRST_GROUP_CHANGE = 3;
	public static final int UNUSED = 4;
	/**
	 * regulator active
	 */
	public static final int REGULATOR_ACTIVE = 5;
	/**
	 * light movement detected 
	 */
	public static final int MOVEMENT_LIGHT = 6;
	/**
	 * HVAC movement detected
	 */
	public static final int MOVEMENT_HVAC = 7;
	
	/**
	 * Entry 4 is empty because bit 4 is UNUSED, so a set bit 4 adds an empty item to the joined
	 * message.
	 */
	public static String[] MESSAGES = {
		"DI changed",
		"DI on",
		"2-nd group change",
		"1-st group change",
		"",
		"regulator active",
		"light movement detected",
		"HVAC movement detected",
	};
	
	int status;
	
	public DaliStatusMultisensor(byte status_)
	{
		super(status_);
	}
	
	public boolean isOk() { return true; }
	
	/**
	 * Indices outside the table fall back to the plain number.
	 */
	protected String getMsgImpl(int idx)
	{
		if (0<=idx && idx<MESSAGES.length)
			return MESSAGES[idx];
		else
			return Integer.toString(idx);
	}
}
