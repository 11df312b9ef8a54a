package com.belverix.daligw;

import com.belverix.util.NumberUtils;

/**
	DALI Address
*/

public class DaliAddress {
	int address;
	boolean group;
	byte rawAddr;

	public static final DaliAddress BROADCAST = createBroadcast();
	
	public static final int SHORT_ADDRESS_SPACE = 64;

	private DaliAddress(int address, boolean group, byte rawAddr) {
		this.address = address;
		this.group = group;
		this.rawAddr = rawAddr;
	}

	/**
		Get raw address
		@param selector indicates whether this raw address is to be transmitted
		with a command frame (selector bit set), or an arc power control frame
		(selector bit clear)
	 */
	public byte getRaw(boolean selector) {
		byte raw = rawAddr;
		// The selector is bit 0 of the address byte; every stored rawAddr keeps it clear, so
		// OR-ing 1 is enough to mark a command frame.
		if (selector)
			raw |= 1;
		return raw;
	}
	
	public int getShortAddress() {
		return address;
	}

	/**
		Converts to string (for debugging purposes only)
	 */
	public String toString() {
		return "0x" + NumberUtils.byteToHexString(rawAddr);
	}
	
	
	/**
	 * Equality compares only the raw byte, so two addresses are equal when they would put the same
	 * address byte on the bus.
	 */
	public boolean equals(Object obj) {
		return obj instanceof DaliAddress && rawAddr == ((DaliAddress)obj).rawAddr;
	}
	
	
	public int hashCode() {
		return address;
	}
	
	
	/**
	 * Short address 5 gives raw byte 0x0A (shifted left one place to leave bit 0 for the
	 * selector); 63 gives 0x7E.
	 */
	public static DaliAddress createShort(int addr) {
		if (0 <= addr && addr < SHORT_ADDRESS_SPACE)
			return new DaliAddress(addr, false, 
						NumberUtils.intToUnsignedByte(addr << 1));
		else	
			throw new IllegalArgumentException("Address out of range 0..63");
	}

	public static DaliAddress createGroup(int addr) {
		return createSpecial(0x80, addr);
	}

	/**
	 * Broadcast is flagged as a group and its raw byte is 0xFE; its short address is 0xFE as well,
	 * not 0..63.
	 */
	public static DaliAddress createBroadcast() {
		return new DaliAddress(0xFE, true, NumberUtils.intToUnsignedByte(0xFE));
	}

	public static DaliAddress createSpecial_01(int addr) {
		return createSpecial(0xA0, addr);
	}

	public static DaliAddress createSpecial_10(int addr) {
		return createSpecial(0xC0, addr);
	}

	/**
	 * Group 3 under 0x80 gives 0x86; addresses outside 0..15 throw.
	 */
	private static DaliAddress createSpecial(int start, int addr) {
		if (0 <= addr && addr < 16)
			return new DaliAddress(addr, true, 
						NumberUtils.intToUnsignedByte(start | (addr << 1)));
		else	
			throw new IllegalArgumentException("Address out of range 0..15");
	}
}
