package com.belverix.util;

/** Splits a string at delimiter characters like StringTokenizer, but
  * returns the empty tokens between adjacent delimiters too, so fields
  * keep their positions: "1,,x" gives "1", "" and "x". */
public class StrictTokenizer {

  String text;
  String delims;
  int position;

  public StrictTokenizer(String text, String delims) {
    this.text = text;
    this.delims = delims;
    this.position = 0;
  }

  public boolean hasMoreTokens() {
    return position <= text.length();
  }

  public String nextToken() {
    if (!hasMoreTokens()) {
      throw new java.util.NoSuchElementException();
    }
    int end = position;
    while (end < text.length() && delims.indexOf(text.charAt(end)) < 0) {
      end++;
    }
    String token = text.substring(position, end);
    position = end+1;
    return token;
  }
}
