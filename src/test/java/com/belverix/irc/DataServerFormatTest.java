/*
 * Builds data points from an in-memory device template and checks DataServer's format and unformat
 * in both directions, for a point of a known type and for one whose values are shown and read as
 * hex.
 */
package com.belverix.irc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.belverix.xml.Loader;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.w3c.dom.Document;

/** DataServer turns raw values into text and back, through the type catalog or as hex. */
public class DataServerFormatTest {

  static final String TEMPLATE = "<device><name>Test</name><program_id>90:00:15:01:4C:06:19:00</program_id>"
      + "<object handle=\"obj\" lmtype=\"3\"><name>Obj</name><interface>"
      + "<point handle=\"nviSwitch\" type=\"NVI\"><name>nviSwitch</name><snvt index=\"95\">SNVT_switch</snvt><bt size=\"2\"/></point>"
      + "<point handle=\"nviRaw\" type=\"NVI\"><name>nviRaw</name><snvt index=\"0\">SNVT_unknown</snvt><bt size=\"3\"/></point>"
      + "</interface></object></device>";

  /**
   * Builds a device over the parsed template with an empty device element and returns the first
   * object's point of that name; an unknown name fails with the name as message.
   */
  DataPointInterface point(String name) throws Exception {
    Document doc = new Loader().load(new ByteArrayInputStream(TEMPLATE.getBytes()), null);
    ExtensionDevice dev = new ExtensionDevice(doc.createElement("device"),
        new ExtensionDeviceTemplate(doc.getDocumentElement(), "test"));
    ObjectInterface obj = (ObjectInterface) dev.getObjectList().get(0);
    for (Object dp : obj.getDataPointList()) {
      if (((DataPointInterface) dp).getName().equals(name)) {
        return (DataPointInterface) dp;
      }
    }
    throw new AssertionError(name);
  }

  @Test
  public void switchValueRoundTrips() throws Exception {
    DataServer server = new DataServer(null);
    DataPointInterface dp = point("nviSwitch");
    // The first byte counts half-steps, so 201 gives 100.5; the second is signed, so 0xFF prints
    // as -1. Unformat reverses this, turning 50.0 into 100.
    assertEquals("100.5 1", server.format(dp, new byte[] { (byte) 201, 1 }));
    assertEquals("0.0 -1", server.format(dp, new byte[] { 0, (byte) 0xFF }));
    assertArrayEquals(new byte[] { (byte) 100, 1 }, server.unformat(dp, "50.0 1"));
  }

  @Test
  public void unknownTypeShowsAndTakesHex() throws Exception {
    DataServer server = new DataServer(null);
    DataPointInterface dp = point("nviRaw");
    assertEquals("0x0102FF", server.format(dp, new byte[] { 1, 2, -1 }));
    // Short hex input is right-aligned and zero-padded to the point's three bytes, and lower-case
    // digits are accepted.
    assertArrayEquals(new byte[] { 0, 0, 0x0A }, server.unformat(dp, "0x0A"));
    assertArrayEquals(new byte[] { 0x0A, 0x0B, 0x0C }, server.unformat(dp, "0x0a0b0c"));
  }
}
