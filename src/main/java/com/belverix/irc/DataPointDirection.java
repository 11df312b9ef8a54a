/*
 * Defines four fixed direction constants, each with a name that toString returns and a shorter
 * alias, and finds them case-insensitively by either one; isNV is true only for NVI and NVO.
 */
package com.belverix.irc;

public class DataPointDirection {

	private final String name;
	private final String alias;
	
	protected DataPointDirection(String name, String alias) {
		this.name = name;
		this.alias = alias;
	}
		
	public String toString() {
		return name;
	}
	
	public String getAlias() {
		return alias;
	}
	
	public boolean isNV() {
		return this == NVI || this == NVO;  
	}
	
	public final static DataPointDirection NVI = new DataPointDirection("NVI", "IN");
	public final static DataPointDirection NVO = new DataPointDirection("NVO", "OUT");
	public final static DataPointDirection CP = new DataPointDirection("CP", "P");
	public final static DataPointDirection CONST = new DataPointDirection("CONST", "C");
	
	private final static DataPointDirection[] PRIVATE_VALUES = { NVI, NVO, CP, CONST };
	
	/**
	 * Returns null for an unknown name, and also for a null name, because equalsIgnoreCase returns
	 * false for null.
	 */
	public static DataPointDirection getDirection(String name) {
		for (int i=0; i < PRIVATE_VALUES.length; i++)
			if (PRIVATE_VALUES[i].name.equalsIgnoreCase(name)) 
				return PRIVATE_VALUES[i];
		// not found
		return null;
	}
	
	public static DataPointDirection findAlias(String alias) {
		for (int i=0; i < PRIVATE_VALUES.length; i++)
			if (PRIVATE_VALUES[i].alias.equalsIgnoreCase(alias)) 
				return PRIVATE_VALUES[i];
		// not found
		return null;		
	}

}
