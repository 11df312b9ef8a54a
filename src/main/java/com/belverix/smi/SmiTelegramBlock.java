/*
 * Represents one block of a telegram: a command followed by exactly as many value bytes as the
 * command defines, plus a flag telling whether further blocks follow. setValues enforces that
 * length, getValues hands out a copy, and getRawBytes packs the command byte, with the high bit
 * set when another block follows, ahead of the value bytes.
 */
package com.belverix.smi;

import com.belverix.util.NumberUtils;

public
class SmiTelegramBlock
{
    SmiCommand
        command;

    byte[]
        valueBytes;

    /**
     * Defaults to true, so only the three-argument constructor can mark a block as followed by
     * others.
     */
    boolean
        lastBlock = true;

    public SmiTelegramBlock (SmiCommand command)
    {
        this.command = command;
        // A zero-filled buffer of the command's fixed length; setValues copies into it and never
        // resizes it.
        valueBytes = new byte[command.getValueBytesLength()];
    }

    public SmiTelegramBlock (SmiCommand command, byte[] data)
    {
        this(command);
        setValues(data);
    }

    public SmiTelegramBlock (SmiCommand command, byte[] data, boolean lastBlock)
    {
        this(command);
        setValues(data);
        this.lastBlock = lastBlock;
    }

    public String toString ()
    {
        return new StringBuffer()
            .append(command)
            .append(valueBytes.length > 0
                ? new StringBuffer()
                    .append(" 0x")
                    .append(NumberUtils.byteArrayToHexString(valueBytes))
                    .toString()
                : "")
            .append(lastBlock ? " last" : "")
            .toString();
    }

    /**
     * @return command of this block
     */
    public SmiCommand getCommand ()
    {
        return command;
    }

    /**
     * @param data the value bytes, must match the value length of the command
     */
    public void setValues (byte[] data)
    {
        // A null array throws NullPointerException here rather than IllegalArgumentException.
        if (valueBytes.length == data.length)
        {
            System.arraycopy(data, 0, valueBytes, 0, data.length);
        }
        else
            throw new IllegalArgumentException(new StringBuffer()
                .append("array length (")
                .append(data.length)
                .append(") does not match command value length (")
                .append(valueBytes.length)
                .append(")")
                .toString());
    }

    /**
     * @return array of the value bytes as passed by {@link #setValues(byte[])}
     */
    public byte[] getValues ()
    {
        byte[]
            buf = new byte[valueBytes.length];
        System.arraycopy(valueBytes, 0, buf, 0, valueBytes.length);

        return buf;
    }

    /**
     * @return telegram block in binary format
     */
    public byte[] getRawBytes ()
    {
        // high bit set if another block follows
        byte
            lastMask = (byte)(lastBlock ? 0x00 : 0x80);

        byte[]
            buf = new byte[valueBytes.length + 1];

        // Example: a command raw of 0x12 in a block followed by another gives 0x92.
        buf[0] = (byte)(lastMask | command.getRaw());

        System.arraycopy(valueBytes, 0, buf, 1, valueBytes.length);

        return buf;
    }
}
