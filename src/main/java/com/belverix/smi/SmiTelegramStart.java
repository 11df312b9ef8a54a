package com.belverix.smi;

public
class SmiTelegramStart
{
    SmiAddress
        address;

    SmiCommandType
        commandType;

    SmiResponseFormat
        responseFormat;

    /**
     * Bit 0x80 of the start byte, set only through setRaw.
     */
    SlaveStart
        slave = new SlaveStart(false);

    /**
     * Default constructor including a request for the standard format.
     * @param address address of device
     * @param type type of SMI telegram
     */
    public SmiTelegramStart (SmiAddress address, SmiCommandType type)
    {
        this(address, type, SmiResponseFormat.STANDARD);
    }

    /**
     * Basic constructor.
     * @param address address of device
     * @param type type of SMI telegram
     * @param format request of format of response
     */
    public SmiTelegramStart (SmiAddress address, SmiCommandType type, SmiResponseFormat format)
    {
        this.address = address;
        commandType = type;
        responseFormat = format;
    }

    /**
     * Create a telegram start object from a raw byte.
     * @param raw raw byte format
     */
    public SmiTelegramStart (byte raw)
    {
        setRaw(raw);
    }

    public String toString ()
    {
        return new StringBuffer()
            .append(responseFormat)
            .append(" ")
            .append(commandType)
            .append(" ")
            .append(address)
            .toString();
    }

    public boolean equals (Object obj)
    {
        // Two starts are equal when they give the same raw byte, even if built from different
        // objects.
        return obj instanceof SmiTelegramStart
            && getRaw() == ((SmiTelegramStart)obj).getRaw();
    }

    public int hashCode ()
    {
        // Depends on the address alone, which keeps equal objects with equal hash codes only while
        // equal raw bytes imply equal addresses.
        return address.hashCode();
    }

    /**
     * Byte value according to the appropriate command values bits.
     * @see #setRaw(byte)
     */
    public byte getRaw ()
    {
        // The four masks are combined by OR, so each part must use bits the others leave clear or
        // the start byte cannot be decoded again.
        return (byte)(
            responseFormat.getMask()
            | commandType.getMask()
            | address .getRaw()
            | slave   .getRaw());
    }

    /**
     * Set data according to the appropriate command values bits.
     * @param raw result value from command evaluation.
     * @see #getRaw()
     */
    public void setRaw (byte raw)
    {
        // Every part is decoded from the same byte, and decoding rounds the byte back to getRaw.
        address        = SmiAddress.decode(raw);
        commandType    = SmiCommandType.decodeMask(raw);
        responseFormat = SmiResponseFormat.decodeMask(raw);
        slave          .decode(raw);
    }

// Accessors
// - - - - -
    /**
     * @return the address associated with this command
     */
    public SmiAddress getAddress ()
    {
        return address;
    }

    public void setAddress (SmiAddress address)
    {
        this.address = address;
    }

    public  SmiCommandType getCommandType ()
    {
        return commandType;
    }

    public void setCommandType (SmiCommandType commandType)
    {
        this.commandType = commandType;
    }

    public SmiResponseFormat getResponseFormat ()
    {
        return responseFormat;
    }

    public void setResponseFormat (SmiResponseFormat responseFormat)
    {
        this.responseFormat = responseFormat;
    }

// Constants
// - - - - -
    public static final SmiTelegramStart
        STX = new SmiTelegramStart((byte)0xef);

    class SlaveStart
    {
        byte
            raw;

        public SlaveStart (boolean value)
        {
            if (value)
                raw = (byte)0x80;
            else
                raw = (byte)0x00;
        }

        public byte getRaw ()
        {
            return raw;
        }

        public void decode (byte data)
        {
            raw = (byte)(data & 0x80);
        }

        public boolean getValue ()
        {
            return (raw != 0);
        }
    }
}
