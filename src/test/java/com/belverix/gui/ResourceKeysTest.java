/*
 * Reads the rows of the classpath file resource-keys.tsv and checks each against the shipped
 * resources. A key must be present. Depending on the row's access kind, it must then parse as a
 * positive int, an icon or a colour, or else format with the stated number of arguments. Problems
 * are collected, and one assertion reports them all.
 */
package com.belverix.gui;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Every (tag, key) that the code reads without a null check is in the shipped
  * resource file, and every MessageFormat text takes the arguments its callers pass. */
public class ResourceKeysTest {

  @Test
  public void everyKeyTheCodeReadsIsThereAndFormats() throws Exception {
    List<String> problems = new ArrayList<String>();
    BufferedReader in = new BufferedReader(new InputStreamReader(
        getClass().getResourceAsStream("/resource-keys.tsv"), "UTF-8"));
    for (String line; (line = in.readLine()) != null;) {
      if (line.startsWith("#")) {
        continue;
      }
      // Columns: resource name, access kind, key, and argument count, where - means the text is
      // not formatted.
      String[] f = line.split("\t");
      CssResourceMan rsc = new CssResourceMan(f[0]);
      int args = f[3].equals("-") ? -1 : Integer.parseInt(f[3]);
      List<String> keys = new ArrayList<String>();
      // A pane row covers its title and msg keys, which are always format-checked, with zero
      // arguments when the count is -.
      if (f[1].equals("pane")) {
        keys.addAll(Arrays.asList("title", "msg"));
        args = Math.max(args, 0);
      } else if (f[1].equals("CssResourceAction")) {
        keys.addAll(Arrays.asList("text", "tip", "icon"));
      } else {
        keys.add(f[2]);
      }
      for (String key : keys) {
        String where = f[0] + " / " + key;
        String value = rsc.getString(key);
        if (value == null) {
          problems.add("missing: " + where);
        } else if (f[1].equals("getInt") && rsc.getInt(key) <= 0) {
          problems.add("not a positive number: " + where + " = " + value);
        } else if ((f[1].startsWith("getIcon") || key.equals("icon")) && rsc.getIcon(key) == null) {
          problems.add("no image: " + where + " = " + value);
        } else if (f[1].equals("getColor") && rsc.getColor(key) == null) {
          problems.add("no colour: " + where + " = " + value);
        } else if (args >= 0) {
          Object[] values = new Object[args];
          Arrays.fill(values, Integer.valueOf(1));
          try {
            // Every argument is the Integer 1, and a placeholder whose index is not below args
            // stays as {n}, which the regex catches: "{0} of {1}" with one argument gives "1 of
            // {1}".
            String text = MessageFormat.format(value, values);
            if (text.matches("(?s).*\\{\\d.*")) {
              problems.add("argument not passed by the callers: " + where + " = " + value);
            }
          } catch (IllegalArgumentException ex) {
            problems.add("bad MessageFormat: " + where + " = " + value + ": " + ex.getMessage());
          }
        }
      }
    }
    assertTrue(String.join("\n", problems), problems.isEmpty());
  }
}
