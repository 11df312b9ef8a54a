package com.belverix.util;

import java.util.StringTokenizer;

/** Parses the time interval with the unit suffix
    into the number of milliseconds. */
public class TimeIntervalParser {

  /** Here are the unit expressions for milliseconds. */
  public static String[] MILLISECOND = new String[] { "ms", "millisecond", "milliseconds" };

  /** Here are the unit expressions for seconds. */
  public static String[] SECOND = new String[] { "s", "sec", "second", "seconds" };

  /** Here are the unit expressions for minutes. */
  public static String[] MINUTE = new String[] { "m", "min", "minute", "minutes" };

  /** Here are the unit expressions for hours. */
  public static String[] HOUR = new String[] { "h", "hour", "hours" };

  /** Here are the unit expressions for days. */
  public static String[] DAY = new String[] { "day", "days" };

  /**
   * Rows here and entries of TIME_TABLE are matched by index, so both arrays must keep the same
   * order and length.
   */
  public static String[][] STRING_TABLE = new String[][] {
    MILLISECOND,
    SECOND,
    MINUTE,
    HOUR,
    DAY
  };

  public static long[] TIME_TABLE = new long[] {
    1L,                    // ms
    1000L,                 // 1,000 ms = 1 s
    1000L * 60L,           // 60,000 ms= 60 s= 1 min
    1000L * 60L * 60L,     // 3,600,000 ms = 60 min
    1000L * 60L * 60L * 24 // 86,400,000 ms = 24 h
  };

  /** Finds the unit multiplier based of the givel unit string.
    * @return the multiplier expression: milliseconds == 1 */
  public static long findUnit(String unit) {
    // No unit means milliseconds. Matching ignores case, and "m" is minutes, not milliseconds.
    if (unit == null || unit.trim().length() == 0) {
      return 1L; // by default - millisecond unit
    } else {
      unit = unit.toLowerCase();
      for (int u = 0; u < STRING_TABLE.length; u++) {
        for (int i = 0; i < STRING_TABLE[u].length; i++) {
          if (unit.equals(STRING_TABLE[u][i])) {
            return TIME_TABLE[u];
          }
        }
      }
      // An unknown unit also falls back to milliseconds instead of failing.
      return 1L; // default
    }
  }

  /** Parses the value in the given unit into the milliseconds.
    * The {@link NumberUtils#parseDouble} is used for parsing.
    * @return the milliseconds time interval */
  public static long parse(String value, String unit) {
    double val = NumberUtils.parseDouble(value, 0.0d);
    long   unt = findUnit(unit);
    // Example: "1.5" with "h" gives round(1.5 * 3,600,000) = 5,400,000 ms.
    return Math.round(val * unt);
  }

  /** Parses the string with optional number and units.
    * If the unit string is present, it is paresd by "parse(value, unit)" method.
    * Else the value string is parsed by the same method. */
  public static long parse(String valueWithUnit) {
    String value = valueWithUnit;
    String unit  = null;
    StringTokenizer lex = new StringTokenizer(valueWithUnit);
    // Only "number unit" separated by whitespace is split; tokens after the second are ignored,
    // and a single token such as "90s" goes to parse whole with no unit.
    if (lex.countTokens() >= 2) {
      value = lex.nextToken();
      unit  = lex.nextToken();
    }
    return parse(value, unit);
  }

}
