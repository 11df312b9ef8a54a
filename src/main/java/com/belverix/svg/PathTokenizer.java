package com.belverix.svg;

/**
 * Simple parser for the path definitions in SVG.
 */
public class PathTokenizer {
    // Separators (whitespace and comma)
    String separators = " \t\r\n,";
    // Normal digits
    String digits = "0123456789";
    // Number parts: sign, decimal point, exponent
    String parts = "+-.eE";
    // Parsing data
    char[] data;
    int pointer;

    /**
     * Constructor.
     *
     * @param source Source string to be parsed.
     */
    public PathTokenizer(String source) {
        data = source.toCharArray();

        // Reset pointer
        pointer = 0;
    }

    /**
     * Skip all separators, but stop when running out of data.
     */
    private void skipSeparators() {
        while (pointer < data.length
                && separators.indexOf(data[pointer]) >= 0) {
            pointer++;
        }
    }

    /**
     * Do we have anything left to be parsed?
     * <p>
     * Note: this function skips all separators until the end of the data.
     *
     * @return true when there are more tokens, false otherwise (pointer at the end)
     */
    public boolean hasMoreTokens() {
        skipSeparators ();
        // Possibly reached the end of the data.
        return pointer < data.length;
    }

    /**
     * Get the next token, or null when no more tokens are available.
     *
     * @return string containing the next token - or null when no tokens are available anymore.
     */
    public String nextToken() {
        skipSeparators();

        if (pointer >= data.length) {
            return null;
        }

        StringBuffer buf = new StringBuffer();
        // One flag per entry in parts, so each of sign, decimal point and exponent letter is taken
        // at most once per number.
        int[] partCount = new int[parts.length()];

        // A number may start with a sign or a point, so the first character marks its part as
        // used.
        int pidx = parts.indexOf(data[pointer]);
        if (pidx >= 0) {
            partCount[pidx] = 1;
        }

        // Scan for number:
        // - collect digits + max 1 decimal point + 1 sign + 1 exponent
        if (digits.indexOf(data[pointer]) < 0
                && pidx < 0) {
            // Simple: return command char
            buf.append(data[pointer]);
            pointer++;

        } else {
            // Complex: collect number
            buf.append(data[pointer]);
            pointer++;

            // Continue appending while next char is a digit or a part
            while (pointer < data.length) {

                // Check the digits
                if (digits.indexOf(data[pointer]) >= 0) {
                    buf.append(data[pointer]);

                } else {
                    // Check the parts
                    pidx = parts.indexOf(data[pointer]);
                    // A repeated part ends the number: "1.5.5" yields "1.5" and then ".5", and
                    // "-3-4" yields "-3" and "-4".
                    // A sign inside a number is only taken directly after the exponent letter.
                    if (pidx >= 0 && partCount[pidx] == 0
                            && ((data[pointer] != '+' && data[pointer] != '-')
                                || "eE".indexOf(data[pointer - 1]) >= 0)) {
                        // Because each part is allowed only once, "1e-5-2" keeps "1e-5" but an
                        // exponent sign after a leading sign, as in "-1e-5", stops at "-1e".
                        buf.append(data[pointer]);
                        partCount[pidx] = 1;
                    } else {
                        // Neither a digit nor a part which changes state
                        break;
                    }
                }
                pointer++;
            }
        }

        return buf.toString();
    }

    /**
     * Does token denote a command?
     */
    public boolean isCommand(String token) {
        // A command is any single character that cannot start a number or separate tokens, so
        // letters other than e and E count.
        String exclude = separators + digits + parts;
        return token != null
            && token.length() == 1
            && exclude.indexOf(token) < 0;
    }
}
