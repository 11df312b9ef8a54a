/*
 * Packs a user name and password into a hex signature and unpacks it. encode XORs the Cp1250 bytes
 * of user|password|, padded with random bytes up to BLOCK, with a random key and writes each
 * result next to its key byte. decode XORs the pairs back and splits the text at the separator.
 */
package com.belverix.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.StringTokenizer;

/** Encodes a user name and password into a hex signature and decodes it back. */
public class PP {

  private char   separator = '|';
  private int    BLOCK     = 32;
  private String ENCODING  = "Cp1250";

  private String user;
  private String password;

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String encode() {
    Random rand = new Random();
    byte[] open = new byte[BLOCK];
    rand.nextBytes(open);
    // The trailing separator ends the password before the random padding, so decode can ignore the
    // padding as an extra token.
    String src = (new StringBuffer())
      .append(user)
      .append(separator)
      .append(password)
      .append(separator)
      .toString();
    try {
      ByteArrayOutputStream os     = new ByteArrayOutputStream();
      OutputStreamWriter    writer = new OutputStreamWriter(os, ENCODING);
      writer.write(src);
      writer.flush();
      byte[] buf = os.toByteArray();
      // The encoded text must fit in BLOCK bytes; longer text makes arraycopy throw.
      System.arraycopy(buf, 0, open, 0, buf.length);
    } catch (IOException ex) { }
    byte[] key = new byte[BLOCK];
    rand.nextBytes(key);
    StringBuffer buf = new StringBuffer();
    // Each byte gives four hex digits, cipher then key, so the result is always 128 characters.
    for (int i = 0; i < key.length; i++) {
      int enc = open[i] ^ key[i];
      buf.append(encodeByte(enc));
      buf.append(encodeByte(key[i]));
    }
    return buf.toString().toUpperCase();
  }

  public void decode(String str) {
    byte[] key = new byte[BLOCK];
    byte[] open = new byte[BLOCK];
    int    q    = 0;
    for (int i = 0; i < key.length; i++) {
      int enc = decodeByte(str.substring(q, q+2));
      key[i]  = (byte)decodeByte(str.substring(q+2, q+4));
      open[i] = (byte)(enc ^ key[i]);
      q += 4;
    }
    String src = new String(open);
    try {
      ByteArrayInputStream is     = new ByteArrayInputStream(open);
      BufferedReader       reader = new BufferedReader(new InputStreamReader(is, ENCODING));
      // Only the text up to the first line break is kept.
      src = reader.readLine();
    } catch (IOException ex) {
      System.err.println(ex);
    }
    // Only the first two tokens are read; if one is missing, that field keeps its earlier value.
    StringTokenizer lex = new StringTokenizer(src, ""+separator);
    try {
      user     = lex.nextToken();
      password = lex.nextToken();
    } catch (NoSuchElementException ex) {
    }
  }

  protected static String encodeByte(int b) {
    // Masking keeps only the low eight bits, so a negative byte such as (byte)0xA5 gives high 10
    // and low 5, that is "a5".
    int high = (b & 0xf0) >> 4;
    int low  =  b & 0x0f;
    return (new StringBuffer())
      .append(Integer.toString(high, 16))
      .append(Integer.toString(low,  16))
      .toString();
  }

  protected static int decodeByte(String str) {
    int high = 0;
    int low  = 0;
    try {
      // A non-hex digit leaves that half at zero.
      high = Integer.parseInt(str.substring(0, 1), 16);
      low  = Integer.parseInt(str.substring(1, 2), 16);
    } catch (NumberFormatException ex) {
    }
    return (high << 4) | low;
  }

  public static void main(String[] args) {
    PP pp = new PP();
    pp.setUser(args[0]);
    pp.setPassword(args[1]);
    System.out.println("Source:   "+pp.getUser()+" "+pp.getPassword());
    String enc = pp.encode();
    System.out.println("PP sign:\n"+enc);
    pp = new PP();
    pp.decode(enc);
    System.out.println("Autotest: "+pp.getUser()+" "+pp.getPassword());
  }

}
