package com.belverix.util;

import java.util.Arrays;
import java.util.BitSet;

/** Number parsing, hex and bit conversions used throughout the suite.
  * Hex output is upper case without prefix or separators. */
public class NumberUtils {

  static final String HEX = "0123456789ABCDEF";

  /** Parses a decimal int, or hex with a "0x" prefix; gives def for null or bad input. */
  public static int parseInt(String s, int def) {
    if (s == null) {
      return def;
    }
    s = s.trim();
    try {
      if (s.startsWith("0x") || s.startsWith("0X")) {
        // Parsed as long and cut to int, so "0xFFFFFFFF" gives -1 instead of falling back to def.
        return (int) Long.parseLong(s.substring(2), 16);
      }
      return Integer.parseInt(s);
    } catch (NumberFormatException ex) {
      return def;
    }
  }

  public static long parseLong(String s, long def) {
    try {
      return Long.parseLong(s.trim());
    } catch (RuntimeException ex) {
      return def;
    }
  }

  public static short parseShort(String s, short def) {
    try {
      return Short.parseShort(s.trim());
    } catch (RuntimeException ex) {
      return def;
    }
  }

  public static byte parseByte(String s, byte def) {
    try {
      return Byte.parseByte(s.trim());
    } catch (RuntimeException ex) {
      return def;
    }
  }

  public static double parseDouble(String s, double def) {
    try {
      return Double.parseDouble(s.trim());
    } catch (RuntimeException ex) {
      return def;
    }
  }

  /** The low 8 bits of v, with no range check. */
  public static byte intToUnsignedByte(int v) {
    return (byte) v;
  }

  public static int unsignedByteToInt(byte b) {
    return b & 0xFF;
  }

  /** Two upper-case hex digits of the low byte, e.g. 10 gives "0A". */
  public static String byteToHexString(int b) {
    // Masking makes negative bytes work: -1 gives "FF".
    return ""+HEX.charAt((b >> 4) & 0x0F)+HEX.charAt(b & 0x0F);
  }

  /** Two hex digits per byte; null gives "null", an empty array "". */
  public static String byteArrayToHexString(byte[] data) {
    if (data == null) {
      return "null";
    }
    StringBuffer buf = new StringBuffer(data.length*2);
    for (int i = 0; i < data.length; i++) {
      buf.append(byteToHexString(data[i]));
    }
    return buf.toString();
  }

  /** Parses a run of hex digit pairs without prefix or separators, in either case.
    * Parsing stops at the first character that is not a hex digit, so "0A)"
    * gives one byte and "null" none; an odd last digit is ignored. */
  public static byte[] parseHexBytes(String hex) {
    int len = 0;
    while (len < hex.length() && Character.digit(hex.charAt(len), 16) >= 0) {
      len++;
    }
    // An odd count drops the last digit: "ABC" gives the single byte 0xAB.
    byte[] data = new byte[len/2];
    for (int i = 0; i < data.length; i++) {
      data[i] = (byte) ((Character.digit(hex.charAt(2*i), 16) << 4)
                        | Character.digit(hex.charAt(2*i+1), 16));
    }
    return data;
  }

  /** Expands a program id of plain hex digits into the double dotted form
    * with ':' between byte pairs, e.g. "9000150100000000" gives "90:00:15:01:00:00:00:00". */
  public static String doubleDotter(String hexPid) {
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < hexPid.length(); i += 2) {
      if (i > 0) {
        buf.append(':');
      }
      // An odd length leaves a single digit at the end: "ABC" gives "AB:C".
      buf.append(hexPid.substring(i, Math.min(i+2, hexPid.length())));
    }
    return buf.toString();
  }

  /** Overwrites the bits 0 to data.length*8-1 of bs from data, in place (0 clears, 1 sets);
    * bit i is bit (i%8) of data[len-1-i/8]. */
  public static void scanBits(BitSet bs, byte[] data) {
    for (int i = 0; i < data.length*8; i++) {
      // Big-endian byte order: for {0x01, 0x80}, bit 7 comes from 0x80 and bit 8 from 0x01. Bits
      // of bs from data.length*8 up are left as they are.
      bs.set(i, ((data[data.length-1-i/8] >> (i%8)) & 1) != 0);
    }
  }

  /** The inverse of scanBits: overwrites all bits of data from bs. */
  public static void exportBits(BitSet bs, byte[] data) {
    Arrays.fill(data, (byte) 0);
    // Bits of bs from data.length*8 up do not fit and are dropped.
    for (int i = 0; i < data.length*8; i++) {
      if (bs.get(i)) {
        data[data.length-1-i/8] |= (byte) (1 << (i%8));
      }
    }
  }

  /** A new BitSet with bit i set where bit n-1-i of bs is set, for i below n. */
  public static BitSet reverseBits(BitSet bs, int n) {
    BitSet result = new BitSet(n);
    // For n = 8, bit 0 moves to bit 7; bits of bs from n up are ignored.
    for (int i = 0; i < n; i++) {
      if (bs.get(n-1-i)) {
        result.set(i);
      }
    }
    return result;
  }

  /** Bit i of the result is bit i of b, least significant bit first. */
  public static BitSet unsignedByteToBitSet(byte b) {
    BitSet result = new BitSet(8);
    // E.g. 0x05 gives bits 0 and 2.
    scanBits(result, new byte[] { b });
    return result;
  }

  public static boolean isEqual(byte[] a, byte[] b) {
    return Arrays.equals(a, b);
  }
}
