/*
 * Defines a closed set of frame kinds, each with a name and a byte code. The private constructor
 * means only the four constants exist. Lookups by name (ignoring case) or by code return null when
 * nothing matches.
 */
package com.belverix.daligw;

public class DaliFrameType
{
	private String name;
	private byte value;
	
	private DaliFrameType(String name, byte value) 
	{
		this.name = name;
		this.value = value;
	}
	
	public String toString() { return name; }
	public String getName() { return name; }
	public byte getValue() { return value; }
	
	/**
	 * For normal DALI frames. 
	 */
	public static final DaliFrameType DALI = 
	new DaliFrameType("DT_DALI", (byte)0x00);
	/**
	 * ETAP frames.
	 */
	public static final DaliFrameType ETAP = 
	new DaliFrameType("DT_ETAP", (byte)0x01);
	/**
	 * OSRAM frames.
	 */
	public static final DaliFrameType OSRAM = 
	new DaliFrameType("DT_OSRAM", (byte)0x02);
	/**
	 * SVEA frames.
	 */  	
	public static final DaliFrameType SVEA = 
	new DaliFrameType("DT_SVEA", (byte)0x03);
	

	/**
	 * Both lookups search this array, so a new constant must be added here or it can never be
	 * found.
	 */
	private static final DaliFrameType[] PRIVATE_VALUES = {
		DALI, ETAP, OSRAM, SVEA
	};
	
	public static DaliFrameType get(String name)
	{
		for (int i=0; i<PRIVATE_VALUES.length; ++i) 
		{
			if (PRIVATE_VALUES[i].name.equalsIgnoreCase(name)) 
				return PRIVATE_VALUES[i];
		}
		return null;
	}
		
	public static DaliFrameType get(byte value)
	{
		for (int i=0; i<PRIVATE_VALUES.length; ++i) 
		{
			if (PRIVATE_VALUES[i].value == value) 
				return PRIVATE_VALUES[i];
		}
		return null;
	}
	
	/**
	 * Narrowing keeps only the low 8 bits, so 0x101 becomes 0x01 and returns ETAP.
	 */
	public static DaliFrameType get(int value)
	{
		return get((byte)value);
	}
}
