/*
 * Holds the bytes of a status reply as a diagnosis array, built either from raw bytes or from a
 * text form, and turns them into a short readable message. Byte 0 must be an acknowledge for the
 * reply to count as valid, and bytes 1 to 4 then select the direction and motor parts of the text.
 */
package com.belverix.smi;

import com.belverix.util.NumberUtils;

import java.util.StringTokenizer;

public
class SmiStatus
{
    /**
     * One acknowledge byte.
     */
    public static final byte
        ACK = (byte)0xff;

    /**
     * One non-acknowledge byte.
     */
    public static final byte
        NACK = (byte)0xe0;

    public SmiStatus (byte[] raw)
    {
        // Copies the input so later changes to the caller's array do not alter this status.
        diagnosis = new byte[raw.length];
        System.arraycopy(raw, 0, diagnosis, 0, raw.length);
    }

    public SmiStatus (String spec)
    {
        // Uppercasing first lets both a 0x prefix and lowercase a/n tokens match.
        spec = spec.toUpperCase();
        if (spec.startsWith("0X"))
        {
            diagnosis = NumberUtils.parseHexBytes(spec.substring(2));
        }
        else
        {
            StringTokenizer
                lex = new StringTokenizer(spec, ", ");

            // The array is sized by the token count, and a token starting with neither A nor N
            // leaves its byte at zero, e.g. "ack, nack, x" gives {0xFF, 0xE0, 0x00}.
            diagnosis = new byte[lex.countTokens()];
            for (int    i = 0;
                        i < diagnosis.length && lex.hasMoreTokens();
                        i++)
            {
                String
                    token = lex.nextToken();

                if (token.startsWith("A"))
                    diagnosis[i] = (byte)0xff;
                else if (token.startsWith("N"))
                    diagnosis[i] = (byte)0xe0;
            }
        }
    }

    public String toString ()
    {
        return getMessage();
    }

    public String getMessage ()
    {
        StringBuffer buf = new StringBuffer();

        if (diagnosis.length >= 5)
        {
            if (isInvalid())
            {
                buf.append("invalid response");
            }
            else
            {
                // Example: {FF, E0, FF, FF, FF} gives "drives UP motor OK"; if byte 4 is neither
                // value, the trailing space after the direction is removed by the final trim.
                if (diagnosis [3] == (byte)0xff)
                {
                    buf.append("drives");
                    if (diagnosis [1] == (byte)0xe0)
                        buf.append(" UP");
                    if (diagnosis [2] == (byte)0xe0)
                        buf.append(" DOWN");
                    buf.append(" ");
                }
                if (diagnosis [4] == (byte)0xff)
                    buf.append("motor OK");
                else if (diagnosis [4] == (byte)0xe0)
                    buf.append("motor ERROR");
            }
        }
        else
        {
            buf.append("ERROR");
        }

        return buf.toString().trim();
    }

    /**
     * @return the response to the status command is not of the expected format
     */
    public boolean isInvalid ()
    {
        // A first byte other than ACK is invalid, and so is a reply whose bytes 1 to 3 are all
        // ACK.
        return diagnosis.length < 5
            || diagnosis [0] != (byte)0xff
            || (diagnosis [1] == (byte)0xff
            &&  diagnosis [2] == (byte)0xff
            &&  diagnosis [3] == (byte)0xff);
    }

// Members

    byte[]
        diagnosis;
}
