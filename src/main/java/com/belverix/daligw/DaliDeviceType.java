package com.belverix.daligw;

import com.belverix.util.NumberUtils;

/**
 * Closed set of device types compared by identity; instances are only made here, except for the
 * unknown-code fallback below.
 */
public class DaliDeviceType
{
	private String name;
	private byte value;
	
	private DaliDeviceType(String name, byte value) 
	{
		this.name = name;
		this.value = value;
	}
	
	public String toString() { return name; }
	public String getName() { return name; }
	public byte getValue() { return value; }
	
	/**
	 * The standard ballast. This device type has a numeric value of 0x00.
	 */
	public static final DaliDeviceType STANDARD = 
		new DaliDeviceType("standard", (byte)0x00);
	
	/**
	 * The emergency lighting unit.
	 */
	public static final DaliDeviceType EMERGENCY_LIGHTING = 
		new DaliDeviceType("emergency-lighting", (byte)0x01);
	
	/**
	 * The ballast for HID (discharge) lamps.
	 */
	public static final DaliDeviceType HID_LAMP = 
		new DaliDeviceType("HID-lamp", (byte)0x02);
	
	/**
	 * The ballast for halogen lamps.
	 */
	public static final DaliDeviceType HALOGEN_LAMP = 
		new DaliDeviceType("halogen-lamp", (byte)0x03);
	
	/**
	 * The ballast for incandescent lamps.
	 */
	public static final DaliDeviceType INCANDESCEND_LAMP = 
		new DaliDeviceType("incandescend-lamp", (byte)0x04);
	
	/**
	 * A multisensor device visible in bus.
	 */
	public static final DaliDeviceType MULTISENSOR = 
		new DaliDeviceType("multisensor", NumberUtils.intToUnsignedByte(0xFE));
	

	/**
	 * Lookup order for get(); names and values are unique, so order does not change the result.
	 */
	private static final DaliDeviceType[] PRIVATE_VALUES = {
		STANDARD, EMERGENCY_LIGHTING, HID_LAMP,
		HALOGEN_LAMP, INCANDESCEND_LAMP, MULTISENSOR
	};
	
	/**
	 * Matching ignores case; returns null for an unknown or null name.
	 */
	public static DaliDeviceType get(String name)
	{
		for (int i=0; i<PRIVATE_VALUES.length; ++i) 
		{
			if (PRIVATE_VALUES[i].name.equalsIgnoreCase(name)) 
				return PRIVATE_VALUES[i];
		}
		return null;
	}
		
	public static DaliDeviceType get(byte value)
	{
		for (int i=0; i<PRIVATE_VALUES.length; ++i) 
		{
			if (PRIVATE_VALUES[i].value == value) 
				return PRIVATE_VALUES[i];
		}
		// An unknown code yields a fresh instance named "#" plus the signed value, for example
		// "#-3" for 0xFD, so it is never == to another lookup of the same code.
		return new DaliDeviceType("#"+value,value);
	}
	
	/**
	 * Only the low 8 bits are used, so 0x1FE and 0xFE both find MULTISENSOR.
	 */
	public static DaliDeviceType get(int value)
	{
		return get((byte)value);
	}
}
