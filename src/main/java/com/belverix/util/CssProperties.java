package com.belverix.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/** Reads CSS property files as {@link Xml2Css} writes them:
  * <pre>
  * tag {
  *   key: value;
  *   other: "quoted; value";
  * }
  * </pre>
  * Keys and values are trimmed, values keep their double quotes, and
  * comments between slash-star and star-slash are skipped outside quotes.
  * A key without a value stores "". */
public class CssProperties {

  /** Tag name to its properties, in file order. */
  Map tags = new LinkedHashMap();

  /** Reads the tags of the stream in the platform charset, as Xml2Css
    * writes them, and adds them; a repeated tag merges. */
  public void load(InputStream in) throws IOException {
    // The whole stream is read into memory; the stream is left open for the caller.
    Reader reader = new InputStreamReader(in);
    StringBuffer text = new StringBuffer();
    char[] buf = new char[4096];
    int n;
    while ((n = reader.read(buf)) > 0) {
      text.append(buf, 0, n);
    }
    parse(stripComments(text.toString()));
  }

  /** The tag names in file order. */
  public Enumeration getTags() {
    return Collections.enumeration(tags.keySet());
  }

  /** The properties of a tag, or null when the tag is absent. */
  public Properties getTag(String tag) {
    return (Properties) tags.get(tag);
  }

  static String stripComments(String text) {
    StringBuffer buf = new StringBuffer();
    boolean quoted = false;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      // Comment marks inside quotes are kept as text, and quote marks inside a comment do not
      // toggle quoting.
      if (!quoted && text.startsWith("/*", i)) {
        int end = text.indexOf("*/", i+2);
        i = (end < 0) ? text.length() : end+1;
        continue;
      }
      if (c == '"') {
        quoted = !quoted;
      }
      buf.append(c);
    }
    return buf.toString();
  }

  void parse(String text) throws IOException {
    int pos = 0;
    while (true) {
      int open = text.indexOf('{', pos);
      if (open < 0) {
        // Text after the last block that has no '{' is an error; trailing whitespace is fine.
        if (text.substring(pos).trim().length() > 0) {
          throw new IOException("CSS: '{' expected after "+text.substring(pos).trim());
        }
        return;
      }
      String tag = text.substring(pos, open).trim();
      Properties props = getTag(tag);
      if (props == null) {
        props = new Properties();
        // A repeated tag reuses its Properties, so later keys overwrite earlier ones.
        tags.put(tag, props);
      }
      pos = parseBlock(text, open+1, props, tag);
    }
  }

  /** Parses "key: value;" entries up to the closing brace; returns the position after it. */
  int parseBlock(String text, int pos, Properties props, String tag) throws IOException {
    StringBuffer part = new StringBuffer();
    String key = null;
    boolean quoted = false;
    for (; pos < text.length(); pos++) {
      char c = text.charAt(pos);
      if (c == '"') {
        quoted = !quoted;
      } else if (!quoted && c == ':' && key == null) {
        key = part.toString().trim();
        part.setLength(0);
        continue;
      } else if (!quoted && (c == ';' || c == '}')) {
        if (key != null) {
          props.setProperty(key, part.toString().trim());
        } else if (part.toString().trim().length() > 0) {
          throw new IOException("CSS: ':' expected in tag "+tag+" at "+part.toString().trim());
        }
        key = null;
        part.setLength(0);
        if (c == '}') {
          return pos+1;
        }
        continue;
      }
      // Quote marks fall through to here, so values keep them.
      part.append(c);
    }
    throw new IOException("CSS: '}' missing for tag "+tag);
  }
}
