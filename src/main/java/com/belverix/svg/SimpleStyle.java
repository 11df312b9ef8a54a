package com.belverix.svg;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Style container and parser.
 * <p>
 * Internally, only strings are stored. Call the 'get'-methods to parse them.
 */
public class SimpleStyle {
    Properties style;

    // Additional named colors, looked up by name in parseColor
    public static final Color silver = new Color(0xc0, 0xc0, 0xc0);
    public static final Color navy = new Color(0x00, 0x00, 0x80);
    public static final Color aqua =  Color.cyan;
    public static final Color teal = new Color(0x00, 0x80, 0x80);
    public static final Color maroon = new Color(0x80, 0x00, 0x00);
    public static final Color orange = new Color(0xff, 0xa5, 0x00);
    public static final Color olive = new Color(0x80, 0x80, 0x00);
    public static final Color purple = new Color(0x80, 0x00, 0x80);
    public static final Color fuchsia = Color.magenta;
    public static final Color lime = Color.green;
    public static final Color green = new Color(0x00, 0x80, 0x00);

    // Define some units for the conversion
    private static String[] UNIT_NAMES = { "px", "pt", "pc", "mm", "cm", "in" };
    /**
     * Scale factors into user units at 90 per inch: 1in = 90, 1cm = 90 / 2.54 = 35.43307, 1pt = 90
     * / 72 = 1.25, 1pc = 12pt = 15.
     */
    private static double[] UNIT_SCALE = { 1.0, 1.25, 15.0, 3.543307, 35.43307, 90.0};

    // Lazily resolved classes for the named color lookup
    static Class simpleStyleClass;
    static Class colorClass;

    /**
     * Constructor (empty style).
     */
    public SimpleStyle () {
        style = new Properties ();
    }

    /**
     * Constructor with style.
     *
     * @param spec Specification of the style to be used.
     */
    public SimpleStyle (String spec) {
        this ();
        parse (spec);
    }

    /**
     * String representation.
     */
    public String toString () {
        StringBuffer buf = new StringBuffer ();

        for (Enumeration e = style.keys(); e.hasMoreElements(); ) {
            String key = e.nextElement().toString();
            String val = getProperty (key);

            if (val != null && val.length() > 0) {
                buf.append (key);
                buf.append (':');
                buf.append (val);

                // The separator depends on the next key existing, so a following empty value can
                // leave a trailing ';'.
                if (e.hasMoreElements()) {
                    buf.append(';');
                }
            }
        }

        return buf.toString();
    }

    /**
     * Parse some input string.
     *
     * @param text String to be parsed.
     */
    public void parse (String text) {
        if (text == null) {
            return;
        }

        // Split into semicolon-separated items
        StringTokenizer lex = new StringTokenizer (text, ";");

        while (lex.hasMoreTokens()) {
            String token = lex.nextToken ();
            // Consisting of key: value
            int split = token.indexOf(':');

            // A colon at position 0 has no key and falls into the else branch, storing the whole
            // token as a key with an empty value.
            if (split > 0) {
                String key = token.substring (0, split);
                String val = token.substring (split + 1);
                // Later items overwrite earlier ones with the same key.
                style.setProperty (key.trim(), val.trim());

            } else {
                style.setProperty (token.trim(), "");
            }
        }
    }

    /**
     * Get a property value.
     *
     * @param name Name of the property to be returned.
     *
     * @return Value of the specified property.
     */
    public String getProperty (String name) {
        return style.getProperty (name);
    }

    /**
     * Get a color value.
     *
     * @param name Name of the property to be returned.
     *
     * @return Value of the specified property decoded as a color.
     */
    public Color getColor (String name) {
        return parseColor (getProperty (name));
    }

    /**
     * Get a integer value.
     *
     * @param name Name of the property to be returned.
     *
     * @return Value of the specified property parsed as an integer.
     */
    public int getInt (String name) {
        try {
            return Integer.parseInt (extractDigits (getProperty(name)));
        } catch (Exception x) {
            // Fall through to the default value
        }

        // Missing and unparsable values both give 0, so they cannot be told apart from an explicit
        // 0.
        return 0;
    }

    /**
     * Get a double value.
     *
     * @param name Name of the property to be returned.
     *
     * @return Value of the specified property parsed as a double.
     */
    public double getDouble (String name) {
        try {
            return Double.parseDouble (extractDigits (getProperty(name)));
        } catch (Exception x) {
            // Fall through to the default value
        }

        return 0.0;
    }

    /**
     * Extract digits as possessed by a numerical value.
     */
    public static String extractDigits (String text) {
        if (text == null) {
            return null;
        }

        StringBuffer buf = new StringBuffer (text.length());
        char[] carr = text.toCharArray();

        // Stops at the first character outside the number set, so "12.5mm" gives "12.5"; a leading
        // space gives an empty string.
        for (int i = 0; i < carr.length && "+-0123456789.eE".indexOf (carr[i])  >= 0; i++) {
            buf.append (carr[i])  ;
        }

        return buf.toString();
    }

    /**
     * Parse a color value.
     *
     * @param text Color specification to be parsed.
     *
     * @return Color which has been encoded.
     */
    public static Color parseColor (String text) {
        if (text == null || text.trim().length() == 0) {
            return Color.gray;
        }

        if (text.startsWith("#")) {
            if (text.length() == 4) {
                // Short form expands each digit: "#f80" becomes "#ff8800".
                text = '#' + doubleChar (text.substring (1));
            }

            // Color.decode throws NumberFormatException for malformed hex; that is not caught
            // here.
            return Color.decode (text);

        } else if (text.indexOf('(') >= 0) {
            try {
                StringTokenizer lex = new StringTokenizer (text, "(, )");
                // Drops the function name, e.g. "rgb" in "rgb(255, 0, 0)".
                lex.nextToken();

                int red = parseRgbElement (lex.nextToken());
                int green = parseRgbElement (lex.nextToken());
                int blue = parseRgbElement (lex.nextToken());

                return new Color (red, green, blue);
            } catch (Exception x) {
                return Color.gray;
            }

        } else {
            // Try SimpleStyle constants
            try {
                if (simpleStyleClass == null) {
                    simpleStyleClass = classForName ("com.belverix.svg.SimpleStyle");
                }

                // Public static Color fields of this class are looked up by the exact text, so
                // names are case-sensitive.
                Field field = simpleStyleClass.getField (text);

                Object obj = field.get (null);

                if (obj instanceof Color) {
                    return (Color) obj;
                }

            } catch (Exception x) {
                // Ignore - maybe another class
            }

            // Try java.awt.Color constants
            try {
                if (colorClass == null) {
                    colorClass = classForName ("java.awt.Color");
                }

                Field field = colorClass.getField (text);

                Object obj = field.get (null);

                if (obj instanceof Color) {
                    return (Color) obj;
                }

            } catch (Exception x) {
                // Ignore - whatever it was...
            }

            return Color.gray;
        }
    }

    /**
     * Double a character sequence.
     */
    protected static String doubleChar (String text) {
        char[] src = text.toCharArray();
        StringBuffer buf = new StringBuffer (2 * src.length);

        for (int i = 0; i < src.length; i++) {
            buf.append (src[i]);
            buf.append (src[i]);
        }

        return buf.toString();
    }

    /**
     * Parse an rgb element (i.e. '200' or '80%').
     *
     * @param text Input string.
     *
     * @return Resulting value (in the range 0 ... 255)
     */
    protected static int parseRgbElement (String text) {
        int retval = 0;

        if (text.endsWith("%")) {
            // Percent maps onto 0..255 with integer division: "80%" gives 80 * 255 / 100 = 204.
            retval = Integer.parseInt (text.substring (0, text.length() - 1)) * 0xff / 100;
        } else {
            retval = Integer.parseInt (text);
        }

        // Out-of-range values are clamped rather than rejected.
        if (retval < 0) {
            retval = 0;
        }

        if (retval > 0xff) {
            retval = 0xff;
        }

        return retval;
    }

    /**
     * Parse the value of the 'stroke-linecap' property.
     */
    protected static int parseLineCap (String text) {
        int retval = BasicStroke.CAP_BUTT;

        if (text != null) {
            text = text.trim();

            if (text.equals("round")) {
                retval = BasicStroke.CAP_ROUND;
            } else if (text.equals("square")) {
                retval = BasicStroke.CAP_SQUARE;
            }
        }

        return retval;
    }

    /**
     * Parse the value of the 'stroke-linejoin' property.
     */
    protected static int parseLineJoin (String text) {
        int retval = BasicStroke.JOIN_MITER;

        if (text != null) {
            text = text.trim();

            if (text.equals("round")) {
                retval = BasicStroke.JOIN_ROUND;
            } else if (text.equals("bevel")) {
                retval = BasicStroke.JOIN_BEVEL;
            }
        }

        return retval;
    }

    /**
     * Parse a dash array specification.
     *
     * @param text Input string.
     *
     * @return array of floats for Java2D's BasicStroke.
     */
    protected static float[] parseDashArray (String text) {
        // Reuses the path tokenizer so both commas and whitespace separate dash lengths.
        PathTokenizer lex = new PathTokenizer (text);
        Vector tokens = new Vector();

        while (lex.hasMoreTokens()) {
            tokens.add (lex.nextToken());
        }

        float[] buf = new float[tokens.size()];

        for (int i = 0; i < buf.length; i++) {
            buf[i] = parseLength ((String) tokens.get (i));
        }

        return buf;
    }

    /**
     * Parse a single token.
     * <p>
     * Things like "width", "height", "x", "y", "r", ... could contain a number with
     * a trailing unit like "5mm" or "3.4cm".
     *
     * @param text Input string.
     *
     * @return the token as a float, scaled by its unit when found.
     */
    protected static float parseLength (String text) {
        try {
            // A text with no digits, e.g. "none", makes parseDouble fail and gives 0; a null text
            // throws NullPointerException, which is not caught.
            return (float) (Double.parseDouble (extractDigits (text))
                        * parseUnit (text));
        } catch (NumberFormatException nfe) {
            return 0f;
        }
    }

    /**
     * Extract a unit (one of mm, cm, in ...)
     */
    public static String extractUnit (String spec) {
        if (spec == null) {
            return null;
        }

        // Look for 'mm', 'cm', 'in' ... after the last digit or space
        char[] src = spec.toCharArray();
        int uBegin = 0;

        for (int i = src.length - 1; i >= 0; i--) {
            // Scans back to the last digit or space; everything after it is the unit, so "5.3mm"
            // gives "mm" and "2.5e3" gives "".
            if (Character.isDigit (src[i]) || Character.isSpaceChar (src[i])) {
                uBegin = i + 1;
                break;
            }
        }

        return spec.substring (uBegin).trim();
    }

    /**
     * Parse a unit, returning a unit scale factor.
     * <p>
     * Supported units are 'px', 'mm', 'cm', 'in', 'pt', 'pc'.
     *
     * @param spec The string including the scale factor - such as '5.3mm' or '0.7in'.
     *
     * @return scale factor
     */
    public static double parseUnit (String spec) {
        String unit = extractUnit (spec);

        if (unit != null && unit.length() > 0) {
            // Compare with all units
            for (int i = 0; i < UNIT_NAMES.length; i++) {
                if (unit.equals (UNIT_NAMES[i])) {
                    return UNIT_SCALE[i];
                }
            }
        }

        // Default: user units (px)
        return UNIT_SCALE[0];
    }

    /**
     * Parse the 'text-anchor' value.
     */
    protected static int parseTextAnchor (String text) {
        // Anchor codes: 0 start, 1 middle, 2 end.
        int retval = 0;

        if (text != null) {
            text = text.trim();

            if (text.equals("middle")) {
                retval = 1;
            } else if (text.equals("end")) {
                retval = 2;
            }
        }

        return retval;
    }

    /**
     * Parse the font style.
     */
    protected static int parseFontStyle (String text) {
        int retval = Font.PLAIN;

        if (text != null) {
            text = text.trim();

            if (text.equals("italic") || text.equals("oblique")) {
                retval = Font.ITALIC;
            }
        }

        return retval;
    }

    /**
     * Parse the font weight
     */
    protected static int parseFontWeight (String text) {
        int retval = Font.PLAIN;

        if (text != null) {
            text = text.trim();

            // Only names starting with "bold" count; numeric weights such as "700" stay plain.
            if (text.startsWith("bold")) {
                retval = Font.BOLD;
            }
        }

        return retval;
    }

    // Load a class by name, reporting a missing class as an error
    static Class classForName (String className) {
        try {
            return Class.forName (className);
        } catch (ClassNotFoundException ex) {
            // A missing class is turned into an Error, which the Exception handlers in parseColor
            // do not catch.
            throw new NoClassDefFoundError (ex.getMessage());
        }
    }
}
