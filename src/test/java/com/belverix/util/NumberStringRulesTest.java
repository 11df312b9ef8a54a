/*
 * Checks the NumberUtils, StringUtils and StrictTokenizer helpers with fixed inputs and expected
 * outputs. The expected values set the conventions that other code relies on. Surrounding
 * whitespace is ignored, and null, empty or unreadable text gives the default. Hex text is upper
 * case, and group bit masks are big-endian.
 */
package com.belverix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.BitSet;
import java.util.Properties;

import org.junit.Test;

/** The number, hex, bit and string rules that the DALI and SMI handling rests on. */
public class NumberStringRulesTest {

  @Test
  public void parsingFallsBackToTheDefaultAndReadsHexIds() {
    assertEquals(7, NumberUtils.parseInt(" 7\r\n", 0));
    assertEquals(-1, NumberUtils.parseInt(null, -1));
    assertEquals(27111, NumberUtils.parseInt("", 27111));
    assertEquals(0x1A2B, NumberUtils.parseInt("0x00001A2B", 0));
    // A hex text is read as 32 bits, so 0xFFFFFFFF wraps to -1 rather than falling back to the
    // default.
    assertEquals(-1, NumberUtils.parseInt("0xFFFFFFFF", 0));
    assertEquals((byte) -1, NumberUtils.parseByte("-1", (byte) 0));
    assertEquals(1.0, NumberUtils.parseDouble("x", 1.0), 0.0);
  }

  @Test
  public void hexTextIsUpperCaseAndParsingStopsAtTheFirstNonHexDigit() {
    assertEquals("0A", NumberUtils.byteToHexString(10));
    assertEquals("FF", NumberUtils.byteToHexString((byte) -1));
    assertEquals("00C42CFF", NumberUtils.byteArrayToHexString(new byte[] { 0, (byte) 0xC4, 0x2C, -1 }));
    assertArrayEquals(new byte[] { 0, (byte) 0xC4, 0x2C, -1 }, NumberUtils.parseHexBytes("00c42cFF"));
    // Reading stops at ")" after "0A"; "null" starts with a non-hex letter, so it gives an empty
    // array.
    assertArrayEquals(new byte[] { 0x0A }, NumberUtils.parseHexBytes("0A)"));
    assertArrayEquals(new byte[0], NumberUtils.parseHexBytes("null"));
    assertEquals("90:00:15:01:4C:06:19:00", NumberUtils.doubleDotter("900015014C061900"));
    // 200 - 256 = -56, and reading 0x80 as unsigned gives 128.
    assertEquals((byte) -56, NumberUtils.intToUnsignedByte(200));
    assertEquals(128, NumberUtils.unsignedByteToInt((byte) 0x80));
  }

  @Test
  public void groupMasksAreBigEndianAndExportOverwrites() {
    BitSet groups = new BitSet();
    // The last byte holds bits 0 to 7, so 0x01 sets bit 0. 0x08 in the first byte is bit 3 of the
    // high byte, which gives 8 + 3 = 11.
    NumberUtils.scanBits(groups, new byte[] { 0x08, 0x01 });
    assertTrue(groups.get(11) && groups.get(0));
    assertEquals(2, groups.cardinality());
    NumberUtils.scanBits(groups, new byte[] { 0x00, 0x01 });
    assertEquals("a set bit that the data has as 0 is cleared", 1, groups.cardinality());
    groups.set(11);
    byte[] old = new byte[] { (byte) 0xFF, (byte) 0xFF };
    // Every bit of the array is overwritten: FF FF becomes 08 01, because bits 11 and 0 are the
    // only set bits.
    NumberUtils.exportBits(groups, old);
    assertArrayEquals(new byte[] { 0x08, 0x01 }, old);
    // Within 16 bits, bit i moves to 15 - i, so 0 goes to 15 and 11 goes to 4.
    BitSet reversed = NumberUtils.reverseBits(groups, 16);
    assertTrue(reversed.get(15) && reversed.get(4));
    assertEquals(BitSet.valueOf(new byte[] { 0x05 }), NumberUtils.unsignedByteToBitSet((byte) 5));
  }

  @Test
  public void stringRules() {
    // Each listed character separates tokens, and the adjacent \r and \n give no empty token
    // between them.
    assertArrayEquals(new String[] { "12", "4", "0x0A0B", "99", "OK" },
        StringUtils.split("12,4,0x0A0B,99\r\nOK", ",\r\n\0"));
    assertEquals("0200", StringUtils.fill("200", 4, '0'));
    // Pads on the left to the width; a longer text is returned unchanged.
    assertEquals("12345", StringUtils.fill("12345", 4, '0'));
    assertEquals("a<BR>b", StringUtils.replace("a\r\nb", "\r\n", "<BR>"));
    assertNull(StringUtils.replace(null, "x", "y"));
    assertEquals("9000150100000000", StringUtils.omitChars("90:00:15:01:00:00:00:00", ":"));
    assertNull(StringUtils.omitChars(null, ":"));
    // The first call strips the slashes from both ends; the second call finds no '*' and changes
    // nothing.
    assertEquals("comment", StringUtils.unquote(StringUtils.unquote("/comment/", '/'), '*'));
    assertEquals("a", StringUtils.unquote("\"a\""));
    assertEquals("12", StringUtils.extractExtension("nciSetpoint-12", '-'));
    assertEquals("abc", StringUtils.extractExtension("abc", '.'));
    Properties p = new Properties(System.getProperties());
    p.setProperty("value", "5");
    // p falls back to the system properties, and an unknown ${missing} expands to an empty string.
    assertEquals("5,,x", StringUtils.expand("${value},${missing},x", p));
    // The comparison ignores case, so these texts give 1.0; a null text gives 0.
    assertEquals(1.0f, StringUtils.similarity("0a;FF", "0A;ff"), 0.0f);
    assertEquals(0.0f, StringUtils.similarity(null, "x"), 0.0f);
    assertEquals(3, StringUtils.count("a\nb\nc\n", '\n'));
  }

  @Test
  public void strictTokenizerKeepsEmptyFields() {
    // Unlike StringTokenizer, adjacent delimiters and a trailing delimiter each yield an empty
    // token.
    StrictTokenizer lex = new StrictTokenizer("1,,x,", ",");
    StringBuilder seen = new StringBuilder();
    while (lex.hasMoreTokens()) {
      seen.append('[').append(lex.nextToken()).append(']');
    }
    assertEquals("[1][][x][]", seen.toString());
  }
}
