package com.belverix.smi;

/**
 * Closed set of two instances, so identity comparison is enough to tell them apart.
 */
public class SmiCommandType
{
    private final String  name;
    private final boolean value;
    private final byte    mask;
    
    private SmiCommandType(String name, boolean value, byte mask)
    {
        this.name  = name;
        this.value = value;
        this.mask  = mask;
    }
    
    public String toString()
    {
        return name;
    }
    
    public boolean getValue()
    {
        return value;
    }
    
    public byte getMask()
    {
        return mask;
    }
    
    //************************************************************MNEMONIC
    public static final SmiCommandType WRITE = new SmiCommandType("WRITE", false, (byte)0x00);
    /**
     * The READ mask 0x20 is the same bit as SmiCommand.BL_BYTE.
     */
    public static final SmiCommandType READ  = new SmiCommandType("READ",  true,  (byte)0x20);
    
    //=======================================================FACTORY
    private static final SmiCommandType[] PRIVATE_VALUES =
    {
        WRITE, READ
    };
    
    /**Get command type by name (case insensitive). This is the inverse function of toString
     * @param name command type name
     * @return the type or <code>null</code> if invalid */
    public static SmiCommandType getType(String name)
    {
        for (int i = 0; i < PRIVATE_VALUES.length; i++)
        {
            if (PRIVATE_VALUES[i].name.equalsIgnoreCase(name))
            {
                return PRIVATE_VALUES[i];
            }
        }
        return null;
    }
    
    /**Decode command type from mask
     * @param raw data byte
     * @return READ if the read bit is set, otherwise WRITE */
    public static SmiCommandType decodeMask(byte raw)
    {
        // Only bit 5 is tested, so a byte-length block mask also decodes as READ.
        if ((raw & 0x20) != 0)
        {
            return READ;
        }
        else
        {
            return WRITE;
        }
    }
}
