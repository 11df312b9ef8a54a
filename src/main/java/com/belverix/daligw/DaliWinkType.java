/*
 * Defines the four wink commands, each with a name and a byte code, as the only instances the
 * private constructor allows. Lookups match the name ignoring case, or the exact code. They return
 * null for an unknown name or code.
 */
package com.belverix.daligw;

public class DaliWinkType
{
	private String name;
	private byte value;
	
	private DaliWinkType(String name, byte value) 
	{
		this.name = name;
		this.value = value;
	}
	
	public String toString() { return name; }
	public String getName() { return name; }
	public byte getValue() { return value; }
	
	public static final DaliWinkType TIMER = 
	new DaliWinkType("TIMER", (byte)0x00);
	public static final DaliWinkType START = 
	new DaliWinkType("START", (byte)0x01);
	public static final DaliWinkType STOP = 
	new DaliWinkType("STOP", (byte)0x02);
	public static final DaliWinkType STOPALL = 
	new DaliWinkType("STOPALL", (byte)0x03);
	
	/**
	 * Both lookups search this array in this order.
	 */
	private static final DaliWinkType[] PRIVATE_VALUES = {
		TIMER, START, STOP, STOPALL
	};
	
	public static DaliWinkType get(String name)
	{
		for (int i=0; i<PRIVATE_VALUES.length; ++i) 
		{
			if (PRIVATE_VALUES[i].name.equalsIgnoreCase(name)) 
				return PRIVATE_VALUES[i];
		}
		return null;
	}
		
	public static DaliWinkType get(byte value)
	{
		for (int i=0; i<PRIVATE_VALUES.length; ++i) 
		{
			if (PRIVATE_VALUES[i].value == value) 
				return PRIVATE_VALUES[i];
		}
		return null;
	}
	
	/**
	 * Narrowing keeps only the low 8 bits, so 0x103 becomes 0x03 and returns STOPALL.
	 */
	public static DaliWinkType get(int value)
	{
		return get((byte)value);
	}
}
