package com.belverix.smi;

import com.belverix.irc.CommandFailedException;
import com.belverix.util.NumberUtils;
import com.belverix.util.StringUtils;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Parse and translate API exception messages.
 * <br/>Parses strings as returned from either {@link IOException#getMessage()} or
 * {@link CommandFailedException#getResponse()} or {@link CommandFailedException#getRequest()}.
 *
 */
public
class SmiExceptionParser
{
    /**
     * Set by parseRequest; stays null when the request given was null, which is what hasRequest
     * reports.
     */
    String
        command;

    /**
     * Both are set only by parseErrorNumber; function holds 16 bits, code holds 8 bits.
     */
    int
        function,
        code;

    boolean
        hasResponse = false;

    /**
     * {@link #parse(String, String)} without an initial parameter.
     */
    public SmiExceptionParser ()
    {
    }

    /**
     * @param ioe the exception to parse
     */
    public SmiExceptionParser (IOException ioe)
    {
        // A failed command carries request and response separately; any other IOException supplies
        // its message as both.
        if (ioe instanceof CommandFailedException)
        {
            CommandFailedException    cfe = (CommandFailedException)ioe;
            parse(cfe.getRequest(), cfe.getResponse());
        }
        else
            parse(ioe.getMessage(), ioe.getMessage());
    }

    public String toString ()
    {
        return new StringBuffer()
            .append("Call \'")
            .append(command)
            .append("\' failed in ")
            .append(function)
            .append(" code 0x")
            .append(Integer.toString(code, 16).toUpperCase())
            .toString();
    }

    /**
     * @return an error message to be displayed (not too nerd)
     */
    public String getMessage ()
    {
        StringBuffer    buf = new StringBuffer();

        buf.append("API call \'");
        buf.append(command);
        buf.append("\' failed");
        if (hasResponse())
        {
            buf.append(" in function \'");
            buf.append(getFunctionName());
            buf.append("\' error code: ");
            buf.append(getErrorCodeName());
        }

        return buf.toString();
    }

    /**
     * @return an API command sent that failed
     */
    public String getApiCommand ()
    {
        return command;
    }

    /**
     * @return the function of the failing call.
     */
    public int getFunction ()
    {
        return function;
    }

    /**
     * @return the function name of the function of the failing call, <i>empty</i> if no response is available
     */
    public String getFunctionName ()
    {
        // A function of 0 is still looked up, but is marked with a leading "???".
        if (hasResponse())
        {
            if (getFunction() > 0)
                return getFunctionName(getFunction());
            else
                return new StringBuffer()
                    .append("??? ")
                    .append(getFunctionName(getFunction()))
                    .toString();
        }
        else
            return "";
    }

    /**
     * @return the error code of the response
     */
    public int getErrorCode ()
    {
        return code;
    }

    /**
     * @return the name of the error code, <i>empty</i> if no response is available
     * <br/> errno.h for codes
     */
    public String getErrorCodeName ()
    {
        if (hasResponse())
            return getCodeName(getErrorCode());
        else
            return "";
    }

    /**
     * @return if a request is available
     */
    public boolean hasRequest ()
    {
        return (command != null);
    }

    /**
     * @return if response data are available
     */
    public boolean hasResponse ()
    {
        return (hasResponse);
    }

    /**
     * Parse both request and response and store data in this object.
     * @param request request message
     * @param response response message
     */
    public void parse (String request, String response)
    {
        parseRequest(request);
        parseResponse(response);
    }

    /**
     * @param request request message
     */
    public void parseRequest (String request)
    {
        // A null request leaves any command from an earlier parse unchanged.
        if (request == null)
            return;

        StringTokenizer
            lex = new StringTokenizer(request, ",");

        // With at least two comma-separated tokens the first is skipped and the second is the
        // command; with one token it is the command; a string of only commas is kept whole.
        if (lex.countTokens() >= 2)
        {
            lex.nextToken();    // machine nr.
            command = lex.nextToken();
        }
        else if (lex.hasMoreTokens())
        {
            command = lex.nextToken();
        }
        else
            command = request;
    }

    /**
     * @param response response message
     */
    public void parseResponse (String response)
    {
        // A null response leaves hasResponse and the earlier values unchanged.
        if (response == null)
            return;

        char[]
            buf = response.toCharArray();

        // start stays 0 when no whitespace comes before the word, so a word at the very beginning
        // is taken whole.
        int
            end = -1,
            start = 0;

        // take the last word before the last line feed
        for (int  i = response.lastIndexOf('\n');
                  i >= 0;
                  i--)
        {
            // Scans backwards from the last line feed: first skips trailing whitespace to find the
            // end, then stops at the whitespace before the word. With no line feed the loop never
            // runs and nothing is parsed.
            if (end < 0)
            {
                if (!Character.isWhitespace(buf[i]))
                    end = i + 1;
            }
            else
            {
                if (Character.isWhitespace(buf[i]))
                {
                    start = i + 1;
                    break;
                }
            }
        }

        if (end >= 0 && start >= 0 && start < end)
        {
            String
                num = response.substring(start, end);

            // Text that does not parse gives 0, which still marks a response as present.
            parseErrorNumber(NumberUtils.parseInt(num, 0));
        }
    }

    /**
     * Parse one error number.
     * <br/> Function from the bits above the low byte, code from the low byte.
     * @param number raw number
     */
    public void parseErrorNumber (int number)
    {
        // Example: 0x012345 gives function 0x0123 and code 0x45; bits above 24 are dropped.
        function = (number >> 8) & 0xffff;
        code = number & 0xff;
        hasResponse = true;
    }

    /**
     * @param c char to test
     * @return the value is an extended hex digit
     */
    public static boolean isHexDigit (char c)
    {
        // Counts 'x' and 'X' as hex digits so that a "0x" prefix passes the per-character test.
        return ('A' <= c && c <= 'F') || ('a' <= c && c <= 'f')
            || c == 'x' || c == 'X';
    }

    /**
     * @param c char to test
     * @return the value is a decimal digit
     */
    public static boolean isDecDigit (char c)
    {
        // '-' counts as a decimal digit, so "-12" passes, but so do "1-2" and "-".
        return ('0' <= c && c <= '9') || (c == '-');
    }

    /**
     * @param c char to test
     * @return the value is a decimal digit or an extended hex digit
     */
    public static boolean isHexDecDigit (char c)
    {
        return (isHexDigit(c) || isDecDigit(c));
    }

    /**
     * @param s string to test
     * @return the string is a decimal number or a hex number
     */
    public static boolean isHexNumber (String s)
    {
        if (s == null)
            return false;

        boolean
            hex = false;

        char[]
            buf = s.toCharArray();

        for (int i = 0; i < buf.length; i++)
        {
            if (!isHexDecDigit(buf[i]))
                return false;

            hex |= isHexDigit(buf[i]);
        }

        // Any hex letter, or an 'x', requires the string to begin with "0x"; "ff" fails and "0xff"
        // passes. An empty string returns true.
        if (hex)
            return s.toLowerCase().startsWith("0x");
        else
            return true;
    }

    static String
        EEXT_PREFIX = "EEXT_";

    static String
        errnoExtPath = "/resources/errno_ext.h";

    static String
        errCodePath = "/resources/errno.h";

    static ErrnoExt
        errnoExt = null,
        errCode = null;

    static Object
        errnoLock = new Object();

    /**
     * Loads both tables once under one lock; later calls only check for null.
     */
    static void initErrno ()
    {
        synchronized (errnoLock)
        {
            if (errnoExt == null)
                errnoExt = new ErrnoExt(errnoExtPath);

            if (errCode == null)
                errCode = new ErrnoExt(errCodePath);
        }
    }

    // gets name of function from function number
    public static String getFunctionName (int function)
    {
        initErrno();

        // An empty table falls back to the plain decimal number.
        if (errnoExt.getDefinitionCount() > 0)
        {
            ErrnoExt.Definition
                def = errnoExt.getLowBound(function);

            if (def != null)
            {
                String
                    name = def.name;

                if (name.startsWith(SmiExceptionParser.EEXT_PREFIX))
                    name = name.substring(SmiExceptionParser.EEXT_PREFIX.length());

                // add the distance to the nearest lower definition
                if (def.value < function)
                    name += "+" + (function - def.value);

                return name;
            }
        }

        return Integer.toString(function);
    }

    // returns string of given error code
    public static String getCodeName (int code)
    {
        initErrno();

        if (errCode.getDefinitionCount() > 0)
        {
            ErrnoExt.Definition
                def = errCode.getDefinition(code);

            if (def != null)
            {
                String
                    name = def.comment;

                // Prefers the comment of the definition over its name; a blank comment falls back
                // to the name.
                if (name == null || name.trim().length() == 0)
                    name = def.name;

                if (name.startsWith("/"))
                {
                    // dox...
                    name = StringUtils.unquote(name, '/');
                    name = StringUtils.unquote(name, '/');
                    name = StringUtils.unquote(name, '*');
                }

                return name.trim();
            }
        }

        // An unknown code is shown in upper case hex, for example 0x1A.
        return new StringBuffer()
            .append("0x")
            .append(Integer.toString(code, 16).toUpperCase())
            .toString();
    }
}
