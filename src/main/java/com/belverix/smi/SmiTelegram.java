package com.belverix.smi;

import com.belverix.util.Debug;
import com.belverix.util.NumberUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public
class SmiTelegram
{
    SmiTelegramStart
        start;

    SmiTelegramBlock[]
        blocks;

    /**
     * This constructor is provided for multiblock telegrams.
     */
    protected SmiTelegram (SmiTelegramStart start, SmiTelegramBlock[] blocks)
    {
        this.start = start;
        this.blocks = blocks;
    }

    /**
     * This constructor is provided for only-one-block telegrams.
     */
    protected SmiTelegram (SmiTelegramStart start, SmiTelegramBlock block)
    {
        this.start = start;
        blocks = new SmiTelegramBlock[]{block};
    }

    /**
     * Create a command with no values.
     * @param address address of device to send telegram to
     * @param command SMI command to issue
     */
    public SmiTelegram (SmiAddress address, SmiCommand command)
    {
        start = new SmiTelegramStart(address, command.getType());
        blocks = new SmiTelegramBlock[1];
        blocks [0] = new SmiTelegramBlock(command);
    }

    /**
     * Create a command with values.
     * @param address address of device to send telegram to
     * @param command SMI command to issue
     * @param data the value bytes of the command
     */
    public SmiTelegram (SmiAddress address, SmiCommand command, byte[] data)
    {
        this(address, command);
        // The data length must equal the value length of the command, otherwise setValues throws.
        blocks [0].setValues(data);
    }

    public String toString ()
    {
        StringBuffer
            buf = new StringBuffer();

        buf.append(start);
        for (int i = 0; i < blocks.length; i++)
        {
            // Always true, so a space also comes before the first block.
            if (i >= 0)
                buf.append(" ");

            buf.append(blocks[i]);
        }
        return buf.toString();
    }

    /**
     * Generate a telegram ready to drive the rollers to a position.
     * @param address address of the roller to drive to a position
     * @param dec decimal value of position to drive to
     * @return new telegram object
     */
    public static SmiTelegram createDriveToPosition (SmiAddress address, int dec)
    {
        byte[]
            data = new byte[SmiCommand.PPOS_W.getValueBytesLength()];

        // big endian
        for (int    i = data.length - 1;
                    i >= 0;
                    i--)
        {
            data [i] = (byte)(dec & 0xff);
            dec >>= 8;
        }

        return new SmiTelegram(address, SmiCommand.PPOS_W, data);
    }

    /**
     * Create a parameterwrite telegram with a given offset to the beginning of a potential 16 bit word
     * @param address address to send to
     * @param offset offset to potential start of data
     * @param data data to write, must have length 1, 2 or 4
     * @return new telegram object
     * @throws IllegalArgumentException if the data length is invalid
     */
    public static SmiTelegram createParamWrite (SmiAddress address, int offset, byte[] data)
    {
        SmiCommand
            command = null;

        if (data != null)
        {
            switch (data.length)
            {
                case 1:
                    command = SmiCommand.PAR_WERT1;
                    break;
                case 2:
                    command = SmiCommand.PAR_WERT2;
                    break;
                case 4:
                    command = SmiCommand.PAR_WERT4;
                    break;
            }
        }

        if (command == null)
            throw new IllegalArgumentException("invalid data length");

        SmiTelegramStart
            start = new SmiTelegramStart(address, command.getType());

        // The offset block comes first and is marked as followed by another; only the data block
        // is last.
        SmiTelegramBlock
            addrBlock = new SmiTelegramBlock(SmiCommand.PAR_ADR, new byte[]{NumberUtils.intToUnsignedByte(offset)}, false);

        SmiTelegramBlock
            dataBlock = new SmiTelegramBlock(command, data, true);

        return new SmiTelegram(start, new SmiTelegramBlock[]{addrBlock, dataBlock});
    }

    /**
     * The array will be filled with the start byte, the blocks and the checksum.
     * @return array of raw bytes ready for sending out
     */
    public byte[] getRawBytes ()
    {
        ByteArrayOutputStream
            buf = new ByteArrayOutputStream();

        try
        {
            buf.write(NumberUtils.unsignedByteToInt(start.getRaw()));
            for (int i = 0; i < blocks.length; i++)
            {
                buf.write(blocks[i].getRawBytes());
            }
            // The checksum covers the start byte and every block, and is appended last.
            buf.write(checksum(buf.toByteArray()));
        }
        catch (IOException ioe)
        {
            Debug.error(ioe);
        }

        return buf.toByteArray();
    }

    /**
     * Calculation of checksum.
     * @param data data without end bytes (checksum, stop, response)
     */
    public static byte checksum (byte[] data)
    {
        int
            sum = 0;

        for (int i = 0; i < data.length; i++)
        {
            // Bytes are added as signed values, so 0xFF counts as -1; the sum stays within -254 to
            // 254.
            sum = (sum + data[i]) % 255;

        }

        // The negated sum, so the data plus the checksum adds up to 0 modulo 255.
        return (byte)(-sum);
    }
}
