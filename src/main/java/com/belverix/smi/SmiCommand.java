/*
 * Defines a fixed table of named bus commands. Each command pairs a code with a block-length mask
 * in bits 5 and 6, which gives the payload size: 0, 1, 2 or 4 bytes. `getRaw` ORs code and mask,
 * `decodeMask` finds a command by raw byte, `getCommand` finds it by name, and `iterator` walks
 * the table. The READ/WRITE type is stored but is not part of the raw byte. So STOP and DIAG_ALL
 * share 0x00, UP and SYN share 0x01, and POS1 and POS1_R share 0x03. For such a shared byte,
 * decoding returns whichever comes first in the table.
 */
package com.belverix.smi;

import java.util.Arrays;
import java.util.Iterator;

/**Single command of SMI telegram
 * The raw command is the command code combined with the
 * block length mask (bits 5-6) */
public class SmiCommand
{
    String name;
    SmiCommandType     type;
    byte code;
    byte blockLength;
    
    /**
     * These masks occupy bits 5 and 6 only, so ORing them with a code below 0x20 never collides
     * with the code bits.
     */
    static final byte BL_NOVALUE = (byte)0x00;
    static final byte BL_BYTE    = (byte)0x20;
    static final byte BL_WORD    = (byte)0x40;
    static final byte BL_DWORD   = (byte)0x60;

    //==========================================================CONSTRUTORS
    protected SmiCommand(String name, SmiCommandType type, int code, byte blockLength)
    {
        this.name         = name;
        this.code         = (byte)code;
        this.blockLength  = blockLength;
        this.type         = type;
    }
    
    //==============================================================STANDARD
    public String toString()
    {
        return name;
    }

    //=============================================================ACCESSORS
    public String getName()
    {
        return name;
    }
    
    public byte getCode()
    {
        return code;
    }
    
    public SmiCommandType getType()
    {
        return type;
    }
    
    /**How many payload bytes are attached to this (WRITE) command */
    public int getValueBytesLength()
    {
        // A command built with any other mask byte counts as having no payload.
        switch (blockLength)
        {
            case BL_DWORD:
                return 4;
            case BL_WORD:
                return 2;
            case BL_BYTE:
                return 1;
            default:
                return 0;
        }
    }
    
    /**Raw command including value length mask*/
    public byte getRaw()
    {
        // Example: POS1_W is 0x03 | 0x40 = 0x43, and PAR_WERT4 is 0x1F | 0x60 = 0x7F.
        return (byte)(code | blockLength);
    }
    
    //********************************************************BASIC COMMANDS
    public static final SmiCommand STOP      = new SmiCommand("STOP",     SmiCommandType.WRITE, 0x00,BL_NOVALUE);
    public static final SmiCommand UP        = new SmiCommand("UP",       SmiCommandType.WRITE, 0x01,BL_NOVALUE);
    public static final SmiCommand DOWN      = new SmiCommand("DOWN",    SmiCommandType.WRITE, 0x02,BL_NOVALUE);
    public static final SmiCommand UP_STEP   = new SmiCommand("UP_STEP",   SmiCommandType.WRITE, 0x01,BL_BYTE);
    public static final SmiCommand DOWN_STEP = new SmiCommand("DOWN_STEP", SmiCommandType.WRITE, 0x02,BL_BYTE);
    public static final SmiCommand POS1      = new SmiCommand("POS1",     SmiCommandType.WRITE, 0x03,BL_NOVALUE);
    public static final SmiCommand POS2      = new SmiCommand("POS2",     SmiCommandType.WRITE, 0x04,BL_NOVALUE);
    
    public static final SmiCommand POS1_R   = new SmiCommand("POS1_R", SmiCommandType.READ,  0x03, BL_NOVALUE);
    public static final SmiCommand POS2_R   = new SmiCommand("POS2_R", SmiCommandType.READ,  0x04, BL_NOVALUE);
    public static final SmiCommand POS1_W   = new SmiCommand("POS1_W", SmiCommandType.WRITE, 0x03, BL_WORD);
    public static final SmiCommand POS2_W   = new SmiCommand("POS2_W", SmiCommandType.WRITE, 0x04, BL_WORD);
    
    //********************************************************DIAGNOSIS COMMANDS
    public static final SmiCommand DIAG_ALL = new SmiCommand("DIAG_ALL", SmiCommandType.READ,  0x00, BL_NOVALUE);
    public static final SmiCommand SYN      = new SmiCommand("SYN",      SmiCommandType.READ,  0x01, BL_NOVALUE);
    public static final SmiCommand PPOS_W   = new SmiCommand("%POS_W",  SmiCommandType.WRITE, 0x05, BL_WORD);
    public static final SmiCommand PPOS_R   = new SmiCommand("%POS_R",  SmiCommandType.READ,  0x05, BL_NOVALUE);
    public static final SmiCommand GR_KEY   = new SmiCommand("GR_KEY",   SmiCommandType.READ,  0x0C, BL_WORD);
    
    /**
     * The three PAR_WERT commands share code 0x1F and differ only in payload length, giving raw
     * bytes 0x3F, 0x5F and 0x7F.
     */
    public static final SmiCommand PAR_ADR      = new SmiCommand("PAR_ADR",   SmiCommandType.WRITE, 0x1E, BL_BYTE);
    public static final SmiCommand PAR_WERT1    = new SmiCommand("PAR_WERT1", SmiCommandType.WRITE, 0x1F, BL_BYTE);
    public static final SmiCommand PAR_WERT2    = new SmiCommand("PAR_WERT2", SmiCommandType.WRITE, 0x1F, BL_WORD);
    public static final SmiCommand PAR_WERT4    = new SmiCommand("PAR_WERT4", SmiCommandType.WRITE, 0x1F, BL_DWORD);

    
    //=======================================================FACTORY
    private static final SmiCommand[] PRIVATE_VALUES =
    {
        STOP, UP, DOWN, UP_STEP, DOWN_STEP,
        POS1, POS2, POS1_R, POS2_R, POS1_W, POS2_W,
        DIAG_ALL, SYN, PPOS_W, PPOS_R, GR_KEY,
        PAR_ADR, PAR_WERT1, PAR_WERT2, PAR_WERT4
    };

    public static Iterator iterator()
    {
        // The list is a fixed-size view of the array, so the iterator's remove throws
        // UnsupportedOperationException.
        return Arrays.asList(PRIVATE_VALUES).iterator();
    }
    
    /**Get Command by name. This is the inverse function of getName
     * @param name command name
     * @return the command or <code>null</code> if invalid*/
    public static SmiCommand getCommand(String name)
    {
        // Upper-casing makes the lookup case-insensitive; a null name throws NullPointerException.
        name = name.toUpperCase();
        for (int i = 0; i < PRIVATE_VALUES.length; i++)
        {
            if (PRIVATE_VALUES[i].name.equals(name))
            {
                return PRIVATE_VALUES[i];
            }
        }
        return null;
    }
    
    /**Decode command from raw byte
     * @param raw raw command byte including value length mask; bit 7 is ignored
     * @return command or <code>null</code> if invalid */    
    public static SmiCommand decodeMask(byte raw)
    {
        // Example: 0x83 becomes 0x03, which matches POS1 before POS1_R because POS1 comes first in
        // the table.
        raw &= 0x7F;
        for (int i = 0; i < PRIVATE_VALUES.length; i++)
        {
            if (PRIVATE_VALUES[i].getRaw() == raw)
            {
                return PRIVATE_VALUES[i];
            }
        }
        return null;
    }
}
