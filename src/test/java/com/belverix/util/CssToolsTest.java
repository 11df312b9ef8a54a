/*
 * Exercises the style converters Xml2Css, Css2Xml and CssCompare through their main methods. The
 * first test turns an XML style file into CSS, reads that CSS with CssProperties and converts it
 * back to XML. It then repeats the round trip with xml.lang set to de, writing into the same
 * back.xml, and checks that both languages are present. The second test captures System.out while
 * CssCompare compares two CSS files and checks the report.
 */
package com.belverix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belverix.xml.Loader;
import com.belverix.xml.Walker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

/** J45: Xml2Css, Css2Xml and CssCompare as command lines. */
public class CssToolsTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * One tag covers the cases to check: a value with a comma, colon and braces, a German
   * translation, a number with a unit, an empty value, and a value without any language.
   */
  static final String SOURCE =
      "<styles><tag name=\"com.belverix.ircgui.About\">"
    + "<key name=\"title\"><value xml:lang=\"en\">About, {0}: the suite</value>"
    + "<value xml:lang=\"de\">Info</value></key>"
    + "<key name=\"width\"><value xml:lang=\"en\">120px</value></key>"
    + "<key name=\"empty\"><value xml:lang=\"en\"></value></key>"
    + "<key name=\"icon\"><value>/resources/about.gif</value></key>"
    + "</tag></styles>";

  @Test
  public void xmlToCssToXmlKeepsTagsKeysLanguagesAndQuoting() throws Exception {
    File xml = tmp.newFile("src.xml");
    Files.writeString(xml.toPath(), SOURCE);
    File css = new File(tmp.getRoot(), "en.css");
    File back = new File(tmp.getRoot(), "back.xml");

    Xml2Css.main(new String[] { xml.getPath(), css.getPath() });
    CssProperties props = new CssProperties();
    try (FileInputStream in = new FileInputStream(css)) {
      props.load(in);
    }
    Properties about = props.getTag("com.belverix.ircgui.About");
    // The text with punctuation and the path come out quoted, while "120px" and the empty value
    // stay bare.
    assertEquals("\"About, {0}: the suite\"", about.getProperty("title"));
    assertEquals("120px", about.getProperty("width"));
    assertEquals("", about.getProperty("empty"));
    assertEquals("\"/resources/about.gif\"", about.getProperty("icon"));

    Css2Xml.main(new String[] { css.getPath(), back.getPath() });
    // The German pass writes into the same back.xml, and the English values must still be there
    // afterwards for the title check below to pass. The property is cleared in finally so that
    // later tests do not see it.
    System.setProperty("xml.lang", "de");
    try {
      File de = new File(tmp.getRoot(), "de.css");
      Xml2Css.main(new String[] { xml.getPath(), de.getPath() });
      Css2Xml.main(new String[] { de.getPath(), back.getPath() });
    } finally {
      System.clearProperty("xml.lang");
    }

    Element tag = Walker.getSubElement(new Loader().load(back).getDocumentElement(),
        "tag", "name", "com.belverix.ircgui.About");
    Element title = Walker.getSubElement(tag, "key", "name", "title");
    assertEquals("About, {0}: the suite",
        Walker.getText(Walker.getSubElement(title, "value", "xml:lang", "en")));
    assertEquals("Info", Walker.getText(Walker.getSubElement(title, "value", "xml:lang", "de")));
    Element icon = Walker.getSubElement(Walker.getSubElement(tag, "key", "name", "icon"), "value");
    // The value without a language keeps no xml:lang attribute and appears only once after both
    // passes.
    assertEquals("", icon.getAttribute("xml:lang"));
    assertEquals("/resources/about.gif", Walker.getText(icon));
    assertEquals(null, Walker.getNextNamesake(icon));
  }

  @Test
  public void cssCompareReportsMissingKeyAndTag() throws Exception {
    File ref = tmp.newFile("ref.css");
    // The quoted ";" inside y must not split the value. The tested file lacks key y and tag b, and
    // the missing tag counts as one problem, so the total is 2.
    Files.writeString(ref.toPath(),
        "/* reference */\na {\n  x: 1;\n  y: \"two; three\";\n}\nb {\n  z: ;\n}\n");
    File tested = tmp.newFile("tested.css");
    Files.writeString(tested.toPath(), "a {\n  x: 1;\n}\n");
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // System.out is swapped for a buffer and restored in finally, even if CssCompare throws.
    System.setOut(new PrintStream(out, true));
    try {
      CssCompare.main(new String[] { ref.getPath(), tested.getPath() });
    } finally {
      System.setOut(old);
    }
    String report = out.toString();
    assertTrue(report, report.contains("Missing key \"y\" in tag \"a\""));
    assertTrue(report, report.contains("Missing tag \"b\""));
    assertTrue(report, report.contains("Problem count: 2"));
  }
}
