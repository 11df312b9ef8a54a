/*
 * Tests the SVG code in two ways. The first builds a path element in memory and reads the outline
 * that SvgShape makes from it through a PathIterator. The second writes an SVG file, starts
 * JSvgPanel as a separate process and counts red pixels in screen captures. The second test needs
 * a visible display and polls for up to twenty seconds.
 */
package com.belverix.svg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belverix.JavaRun;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** J50: the SVG viewer opens a file and paints it. */
public class JSvgPanelTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** Relative curve points count from the segment start, "5-5" is two numbers, a matrix adds to a translate. */
  @Test
  public void pathsFollowRelativePointsAndTransformLists() throws Exception {
    org.w3c.dom.Element path = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .newDocument().createElement("path");
    // Trace: M sets the start to (10,10). The relative c gives controls (15,10) and (20,15) and
    // ends at (20,20). l5-5 goes on to (25,15). Both transforms add (5,5), which gives the
    // expected string.
    path.setAttribute("d", "M10 10c5 0 10 5 10 10l5-5");
    path.setAttribute("transform", "translate(5 0) matrix(1 0 0 1 0 5)");
    StringBuilder points = new StringBuilder();
    float[] c = new float[6];
    for (PathIterator i = new SvgShape(path).getShape().getPathIterator(null); !i.isDone(); i.next()) {
      // A cubic segment fills six coordinates and the other segments used here fill two, so only
      // the coordinates each segment sets are appended.
      for (int k = 0; k < 2 * (i.currentSegment(c) == PathIterator.SEG_CUBICTO ? 3 : 1); k++) {
        points.append(Math.round(c[k])).append(' ');
      }
    }
    assertEquals("15 15 20 15 25 20 25 25 30 20 ", points.toString());
  }

  @Test
  public void paintsTheDrawing() throws Exception {
    File svg = tmp.newFile("drawing.svg");
    Files.writeString(svg.toPath(), "<svg width=\"400\" height=\"300\">"
        + "<rect x=\"20\" y=\"20\" width=\"300\" height=\"200\" style=\"fill:#ff0000; stroke:#000000\"/>"
        + "</svg>");
    Process viewer = JavaRun.command("com.belverix.svg.JSvgPanel", svg.getPath()).start();
    try {
      BufferedReader out = new BufferedReader(new InputStreamReader(viewer.getInputStream()));
      String line;
      // Waits for the viewer's "Size:" line so that capturing starts only after the file was read;
      // if the output ends first, line is null and the assertion below fails.
      while ((line = out.readLine()) != null && !line.startsWith("Size:")) {
      }
      assertTrue("no size printed", line != null);
      int red = 0;
      long end = System.currentTimeMillis() + 20000;
      // Samples every second pixel in each direction, so a fully visible 300x200 rectangle gives
      // about 15000 hits; the 10000 threshold allows part of it to be covered.
      while (red < 10000 && System.currentTimeMillis() < end) {
        Thread.sleep(500);
        BufferedImage screen = new Robot().createScreenCapture(
            new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));
        red = 0;
        for (int x = 0; x < screen.getWidth(); x += 2) {
          for (int y = 0; y < screen.getHeight(); y += 2) {
            // Masking off alpha and comparing with pure red leaves out the black stroke and any
            // blended edge pixels.
            if ((screen.getRGB(x, y) & 0xFFFFFF) == 0xFF0000) {
              red++;
            }
          }
        }
      }
      assertTrue("red pixels seen: " + red, red >= 10000);
    } finally {
      // Destroying in finally stops the viewer process even when an assertion fails.
      viewer.destroy();
    }
  }
}
