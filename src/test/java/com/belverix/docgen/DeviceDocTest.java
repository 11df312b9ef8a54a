/*
 * Runs DeviceDoc's main on template files and checks what it prints. The run helper writes a
 * one-object lamp template into a temporary folder, selects the object and export method through
 * system properties, and may point nvDetail.pattern at a pattern file. The capture helper then
 * swaps System.out for a buffer while main runs. The properties are cleared after each test so no
 * setting carries over.
 */
package com.belverix.docgen;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import com.belverix.xml.Loader;
import com.belverix.xml.Walker;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** J44: DeviceDoc lists the variables and properties of a template's objects, the shipped ones included. */
public class DeviceDocTest {

  /**
   * A fresh folder per test; newFile throws if the name already exists, so the test that calls run
   * three times deletes and recreates the folder between calls.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @After
  public void clearProperties() {
    System.clearProperty("object.handle");
    System.clearProperty("export.method");
    System.clearProperty("nvDetail.pattern");
  }

  String run(String method, String pattern) throws Exception {
    File template = tmp.newFile("lamp.xml");
    Files.writeString(template.toPath(), "<device><name>Lamp</name>"
        + "<program_id>90:00:15:01:4C:06:19:00</program_id><cpfile size=\"2\"/>"
        + "<object handle=\"lamp\" lmtype=\"3040\"><name>Lamp</name><interface>"
        + "<point handle=\"nviSwitch\" type=\"NVI\"><name>nviSwitch</name><description>Switch input</description>"
        + "<snvt index=\"95\">SNVT_switch</snvt><bt size=\"2\"/></point>"
        + "<point handle=\"nvoLux\" type=\"NVO\"><name>nvoLux</name><snvt index=\"79\">SNVT_lux</snvt><bt size=\"2\"/></point>"
        + "<point handle=\"cpA\" type=\"CP\"><name>cpA</name><scpt>SCPTdelay</scpt><bt size=\"1\"/></point>"
        + "<point handle=\"cpB\" type=\"CP\"><name>cpB</name><scpt>SCPTdelay</scpt><bt size=\"1\"/></point>"
        + "</interface></object></device>");
    System.setProperty("object.handle", "lamp");
    System.setProperty("export.method", method);
    if (pattern != null) {
      File file = tmp.newFile("pattern.txt");
      Files.writeString(file.toPath(), pattern);
      System.setProperty("nvDetail.pattern", file.getPath());
    }
    return capture(template);
  }

  @Test
  public void documentsEveryShippedTemplate() throws Exception {
    // The path is relative to the working directory, and a file is skipped unless its name ends in
    // .xml and its text holds a device element.
    for (File file : new File("template").listFiles()) {
      String xml = Files.readString(file.toPath());
      if (!file.getName().endsWith(".xml") || !xml.contains("<device>")) {
        continue;
      }
      Document doc = new Loader().load(file);
      for (Element obj = Walker.getSubElement(doc.getDocumentElement(), "object"); obj != null;
           obj = Walker.getNextNamesake(obj)) {
        System.setProperty("object.handle", obj.getAttribute("handle"));
        String out = "";
        // Both listings are joined because the object's first point may be a variable or a
        // property.
        for (String method : new String[] { "listVariables", "listProperties" }) {
          System.setProperty("export.method", method);
          out += capture(file);
        }
        Element first = Walker.getSubElement(Walker.getSubElement(obj, "interface"), "point");
        String name = Walker.getText(Walker.getSubElement(first, "name"));
        // Only the first point of the interface is checked, and only as the start of a varname
        // entry, so an array entry such as cpA[2] still matches.
        assertTrue(file + " " + obj.getAttribute("handle") + ": " + out, out.contains("<varname>" + name));
      }
    }
  }

  String capture(File template) throws Exception {
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Autoflush pushes each printed line into the buffer; the finally block restores the real
    // stream even when main throws.
    System.setOut(new PrintStream(out, true));
    try {
      DeviceDoc.main(new String[] { template.getPath() });
    } finally {
      System.setOut(old);
    }
    return out.toString();
  }

  @Test
  public void listsVariablesPropertyArraysAndDetails() throws Exception {
    String vars = run("listVariables", null);
    assertTrue(vars, vars.contains("<entry><varname>nviSwitch</varname></entry>"));
    // The second variable is expected under its type name SNVT_lux rather than nvoLux, and after
    // nviSwitch.
    assertTrue(vars, vars.indexOf("nviSwitch") < vars.indexOf("<varname>SNVT_lux</varname>"));

    tmp.delete();
    tmp.create();
    String props = run("listProperties", null);
    // cpA and cpB share type and size, and are expected as the single entry cpA[2], with cpB not
    // named at all.
    assertTrue(props, props.contains("<varname>cpA[2]</varname>") && !props.contains("cpB"));

    tmp.delete();
    tmp.create();
    String details = run("listVariableDetails", "${name}: ${short.description} = ${default.value}");
    assertTrue(details, details.contains("nviSwitch: Switch = 0.0 0 [%]"));
    assertTrue(details, details.contains("nvoLux: Illuminance = 0 [lux]"));
  }
}
