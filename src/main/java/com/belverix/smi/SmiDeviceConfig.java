/*
 * Stores a device type as manufacturer ID and slave ID. The text form "manufID,0x<slave hex>" is
 * written by `toString` and read back by `parse`.
 */
package com.belverix.smi;

import com.belverix.util.NumberUtils;

import java.util.StringTokenizer;

public class SmiDeviceConfig
{
    int manufID;
    int slaveID;

    public SmiDeviceConfig()
    {
    }

    public SmiDeviceConfig(String spec) {
      parse(spec);
    }

    /**
     * Erzeuge die Darstellung des Ger&auml;tetyps in der Datenbank.
     *
     * @return die Datenbankrepr&auml;sentation
     */
    public String toString()
    {
        // The slave ID is written as the hex of its four bytes, most significant first, after a
        // "0x" prefix.
        return manufID + ",0x" + getSlaveIDStringHex();
    }

    public boolean equals(Object obj)
    {
        return obj instanceof SmiDeviceConfig &&
                ((SmiDeviceConfig)obj).manufID == manufID &&
                ((SmiDeviceConfig)obj).slaveID == slaveID;
    }

    public int hashCode()
    {
        // Uses only manufID, which stays consistent with equals.
        return manufID;
    }

    /**
     * Erzeuge aus der Datenbankrepr&auml;sentiation die Typparameter.<p>
     */
    public void parse(String spec)
    {
        // Fields are not reset first, so a missing token leaves the current value, and each field
        // is passed as the second argument to parseInt.
        StringTokenizer lex = new StringTokenizer(spec, ",");
        if (lex.hasMoreTokens())
        {
            manufID = NumberUtils.parseInt(lex.nextToken().trim(), manufID);
        }
        if (lex.hasMoreTokens())
        {
            slaveID = NumberUtils.parseInt(lex.nextToken().trim(), slaveID);
        }
    }

    public int getManufacturerID()
    {
        return manufID;
    }

    public int getSlaveID()
    {
        return slaveID;
    }

    public String getSlaveIDStringHex()
    {
        byte buf[] = new byte[4];
        int temp = slaveID;
        for (int i = buf.length - 1; i >= 0; i--)
        {
            // Example: slaveID 0x1A2B3C4D fills the buffer as 1A, 2B, 3C, 4D. Negative values keep
            // all four bytes because only the low eight bits are taken each round.
            buf[i] = (byte)(temp & 0xFF);
            temp >>= 8;
        }
        return NumberUtils.byteArrayToHexString(buf);
    }

    public void setManufacturerID(int manufID)
    {
        this.manufID = manufID;
    }

    public void setSlaveID(int slaveID)
    {
        this.slaveID = slaveID;
    }

    public boolean isEmpty()
    {
        // Both IDs at 0 is the state a default-constructed configuration starts in.
        return manufID == 0 && slaveID == 0;
    }
}
