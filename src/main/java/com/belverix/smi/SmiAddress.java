/*
 * Represents a 4-bit bus address marked as either a device or a manufacturer address. In the raw
 * byte, bit 4 set means a device address and bit 4 clear means a manufacturer address. The
 * factories and `decode` keep only the low four bits, and `getRaw` rebuilds the byte.
 */
package com.belverix.smi;

import com.belverix.util.NumberUtils;

/**Device address.
 * Either simple device address or manufacturer address, each 0-15 */
public class SmiAddress
{
    boolean manufacturer = false;
    byte value;
    
    public static final int MAX_VALUE = 0xF;
    
    /**
     * Manufacturer code 0, so its raw byte is 0x00.
     */
    public static final SmiAddress BROADCAST = createManufacturer(0);
    
    //==========================================================CONSTRUTORS
    protected SmiAddress(int addr, boolean manf)
    {
        value = (byte)addr;
        manufacturer = manf;
    }
    
    //============================================================FACTORIES
    public static SmiAddress createAddress(int address)
    {
        // Example: `createAddress(0x13)` keeps only the low nibble, giving device address 3.
        return new SmiAddress(address & 0xF, false);
    }
    
    public static SmiAddress createManufacturer(int code)
    {
        return new SmiAddress(code & 0xF, true);
    }
    
    /**Decode data byte from SI telegram
     * @param raw data byte
     * @return address */
    public static SmiAddress decode(byte raw)
    {
        // Bits 5 to 7 are ignored. Example: 0x13 decodes to device address 3, and 0x05 to
        // manufacturer address 5.
        boolean man = (0x10 & raw) == 0;
        return new SmiAddress(raw & 0xF, man);
    }

    //==============================================================STANDARD
    public String toString()
    {
        return (manufacturer?'M':'A') + ":" + 
            Integer.toString(value,16).toUpperCase();
    }

    public boolean equals(Object obj)
    {
        if (obj instanceof SmiAddress)
        {
            SmiAddress addr = (SmiAddress)obj;
            return value == addr.value && manufacturer == addr.manufacturer;
        }
        else
        {
            return false;
        }
    }

    public int hashCode()
    {
        // Consistent with equals, because the string encodes both the manufacturer flag and the
        // value.
        return toString().hashCode();
    }
    
    //=================================================================LOGIC
    public byte getRaw()
    {
        if (manufacturer)
        {
            return value;
        }
        else
        {
            return (byte)(0x10 | value);
        }
    }
    
    public int getValue()
    {
        // Always 0 to 15 for addresses built through the factories or decode.
        return NumberUtils.unsignedByteToInt(value);
    }
    
    public boolean isManufacturer()
    {
        return manufacturer;
    }
}
