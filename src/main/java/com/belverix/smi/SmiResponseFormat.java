/*
 * Fixed set of two response-format constants, each carrying a display name, a boolean flag and a
 * bit mask; callers pick one by case-insensitive name through getFormat or recover one from a raw
 * byte through decodeMask.
 */
package com.belverix.smi;

public class SmiResponseFormat
{
    private final String name;
    private final boolean    value;
    private final byte        mask;

    private SmiResponseFormat ( String name, boolean value, byte mask )
    {
        this.name = name;
        this.value = value;
        this.mask = mask;
    }

    public String toString ()
    {
        return name;
    }

    public boolean getValue ()
    {
        return value;
    }

    public byte getMask ()
    {
        return mask;
    }

    /**
     * DIAGNOSIS has a zero mask, so only the STANDARD bit 0x40 can be tested when decoding.
     */
    public static final SmiResponseFormat
        DIAGNOSIS = new SmiResponseFormat("DIAGNOSIS", false, (byte)0x00),
        STANDARD  = new SmiResponseFormat("STANDARD", true, (byte)0x40);

    private static final SmiResponseFormat[]
    PRIVATE_VALUES =
    {
        DIAGNOSIS,
        STANDARD,
    };

    /**
     * @param name the mnemonic description
     * @return the format object or null if not found
     */
    public static SmiResponseFormat getFormat (String name)
    {
        for (int i = 0; i < PRIVATE_VALUES.length; i++)
        {
            // A null name matches nothing, since equalsIgnoreCase returns false for null.
            if (PRIVATE_VALUES[i].name.equalsIgnoreCase(name))
                return PRIVATE_VALUES[i];
        }

        return null;
    }

    public static SmiResponseFormat decodeMask (byte raw)
    {
        // Only bit 0x40 is tested and all other bits are ignored, e.g. raw 0xC3 yields STANDARD
        // and raw 0x83 yields DIAGNOSIS.
        if ((raw & SmiResponseFormat.STANDARD.getMask()) != 0)
            return SmiResponseFormat.STANDARD;
        else
            return SmiResponseFormat.DIAGNOSIS;
    }
}
