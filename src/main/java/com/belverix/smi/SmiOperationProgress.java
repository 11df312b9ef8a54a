package com.belverix.smi;

import com.belverix.util.NumberUtils;

import java.util.StringTokenizer;

/**
 * Contains a progress response of a blocking response like a <code>TO_POS</code> command.
 * <br/> <code>TO_POS, 100.0%</code>
 *
 */
public
class SmiOperationProgress
{
    String
        name = "";

    double
        value = 0.0;

    /**
     * Build an empty progress message.
     * @see #parse(String)
     */
    public SmiOperationProgress ()
    {
    }

    /**
     * Build a progress message from a string.
     * @see #parse(String)
     * @param spec given progress message in one line format from server.
     */
    public SmiOperationProgress (String spec)
    {
        parse(spec);
    }

    /**
     * @return progress message as in request
     */
    public String toString ()
    {
        return new StringBuffer()
            .append(getName())
            .append(",")
            .append(getValue())
            .append("%")
            .toString();
    }

    /**
     * Get the progress from the one line message.
     * Looks for first comma.
     * @param spec given progress message in one line format from server.
     */
    public void parse (String spec)
    {
        // Splits on both ',' and '%', so "TO_POS, 100.0%" gives "TO_POS" and " 100.0".
        StringTokenizer
            lex = new StringTokenizer(spec, ",%");

        // Missing parts keep their earlier values; an unparsable number keeps the earlier value
        // too.
        if (lex.hasMoreTokens())
            name = lex.nextToken();

        if (lex.hasMoreTokens())
            value = NumberUtils.parseDouble(lex.nextToken().trim(), value);
    }

    /**
     * @return name of the command as in request of progress message
     */
    public String getName ()
    {
        return name;
    }

    /**
     * @return the value of the given percentage
     */
    public double getValue ()
    {
        return value;
    }

    /**
     * @return the value of the given percentage as integer within 0 .. 100
     */
    public int getIntValue ()
    {
        // Rounds first, then clamps: 100.6 gives 100 and -0.4 gives 0.
        int
            v = (int)(Math.round(value));

        if (v < 0)
            v = 0;

        if (v > 100)
            v = 100;

        return v;
    }
}
