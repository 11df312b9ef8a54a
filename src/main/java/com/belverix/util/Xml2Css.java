package com.belverix.util;

import com.belverix.xml.Loader;
import com.belverix.xml.Walker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/** Stylesheet XML manager utility class.
  * Conbverts the xml definition into a css file.
  * <pre>
  * > java com.belverix.util.Xml2Css Stylesheet.xml Stylesheet.css
  * </pre>
  *
  * <pre>
  * Input:
  *
  * &lt;styles&gt;
  *   &lt;tag name="button"&gt;
  *     &lt;key name="background"&gt;
  *       &lt;value&gt;#cfcfcf&lt;/value&gt;
  *     &lt;/key&gt;
  *     &lt;key name="width"&gt;
  *       &lt;value&gt;120px&lt;/value&gt;
  *     &lt;/key&gt;
  *     &lt;key name="height"&gt;
  *       &lt;value&gt;60px&lt;/value&gt;
  *     &lt;/key&gt;
  *   &lt;/tag&gt;
  * &lt;/styles&gt;
  * </pre>
  *
  * <pre>
  * Output:
  *
  * button {
  *   background: #cfcfcf;
  *   width: 120px;
  *   height: 60px;
  * }
  * </pre> */
public class Xml2Css {

  /** The current (selected) locale language. */
  String language;

  /** The source document. */
  Document source;

  /** The DOM loader. */
  Loader loader;

  /** Source file path is mandatory. */
  public Xml2Css(String sourcePath) throws IOException {
    // "en" is the default; the xml.lang system property, when set, overrides it.
    language = "en";
    loader   = new Loader();
    try {
      source = loader.load(new File(sourcePath));
    } catch (SAXException sex) {
      throw new IOException(sex.getMessage());
    }
    // check eventual system property:
    language = System.getProperty("xml.lang", language);
  }

  /** Exports the CSS file to the given destination path. */
  public void exportCss(String destPath) throws IOException {
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(destPath);
      PrintStream out = new PrintStream(fos);
      exportTags(out, source.getDocumentElement());
    } finally {
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException ex) {
        }
      }
    }
  }

  protected void exportTags(PrintStream out, Element root) {
    Element item = Walker.getSubElement(root, "tag");
    while (item != null) {
      out.println(item.getAttribute("name")+" {");
      exportProperties(out, item);
      item = Walker.getNextNamesake(item);
      out.println('}');
    }
  }

  /**
   * Each "key" element becomes one "name: value;" line inside the rule of its tag.
   */
  protected void exportProperties(PrintStream out, Element elem) {
    Element item = Walker.getSubElement(elem, "key");
    while (item != null) {
      // When no value element is found, the line is printed as "  name:;".
      out.print("  "+item.getAttribute("name")+":");
      exportValue(out, item);
      item = Walker.getNextNamesake(item);
      out.println(';');
    }
  }

  protected void exportValue(PrintStream out, Element elem) {
    // hierarchical value search for the given localized branch:
    String  langSpec = language;
    // Lookup order for language "en-US": value with xml:lang "en-US", then "en", then the lookup
    // without any language.
    Element valElem  = Walker.getSubElement(elem, "value", "xml:lang", langSpec);
    if (valElem == null) {
      int index = langSpec.indexOf('-');
      if (index >= 0) {
        // cut-out language specification without area:
        langSpec = langSpec.substring(0, index);
        // attempt to re-search for a less-specified value:
        valElem  = Walker.getSubElement(elem, "value", "xml:lang", langSpec);
      }
    }
    if (valElem == null) {
      // search again for default value:
      valElem =  Walker.getSubElement(elem, "value");
    }
    // export value:
    if (valElem != null) {
      String value = Walker.getText(valElem);
      // A whitespace-only value is printed as empty.
      if (value != null && value.trim().length() == 0) {
        value = "";
      }
      // Example: url(graphics/button-bg.png) contains '/', so it is passed through
      // StringUtils.quote.
      if (containsProhibited(value)) {
        value = StringUtils.quote(value);
      }
      out.print(" "+value);
    }
  }

  /**
   * Any one of these characters in a value makes it quoted.
   */
  static char[] prohibited = new char[] { ' ', ',', '{', '/', ';', ':', '*', '}' };

  /** NOTE: Maybe this is not correct.
    *       It seems that even the space-containing
    *       definitions are allowed despite of official documentation ?
    *       We need here commas around the URL: url(graphics/button-bg.png) */
  protected boolean containsProhibited(String str) {
    if (str == null || str.length() == 0) {
      return false;
    } else if (str.startsWith("\"") && str.endsWith("\"")) {
      return false;
    } else {
      for (int i = 0; i < prohibited.length; i++) {
        if (str.indexOf(prohibited[i]) >= 0) {
          return true;
        }
      }
      return false;
    }
  }

  public static void usage() {
    System.out.println("Usage:");
    System.out.println("> java com.belverix.util.Xml2Css <source.xml> <destination.css>");
  }

  public static void main(String[] args) {
    // Arguments after the second are ignored.
    if (args.length >= 2) {
      try {
        System.out.println(Xml2Css.class.getName());
        System.out.println("Transforming "+args[0]+" to "+args[1]);
        Xml2Css xml = new Xml2Css(args[0]);
        xml.exportCss(args[1]);
      } catch (IOException ioe) {
        System.err.println("IOE: "+ioe.getMessage());
      }
    } else {
      usage();
    }
  }

}
