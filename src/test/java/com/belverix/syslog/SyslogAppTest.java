/*
 * Starts the SyslogApp window inside this JVM on a free UDP port passed through the syslog.port
 * property. It then drives the window with the Gui helpers and sends lines through the Syslog
 * client, which runs as a separate process. Table reads and field changes run on the event thread.
 * The steps build on each other: start the server, see a line arrive, set a text filter, then
 * switch the filter to match case. Each batch of sent lines ends with exit.
 */
package com.belverix.syslog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belverix.Gui;
import com.belverix.JavaRun;
import com.belverix.gui.CssResourceMan;

import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.Test;

/** J37: the syslog viewer receives what syslog.Syslog sends and filters its table. */
public class SyslogAppTest {

  /**
   * Compares the String.valueOf text of every cell by substring, so a null cell reads as "null"
   * and any cell may hold the match.
   */
  static boolean tableHas(JTable table, String text) {
    for (int row = 0; row < table.getRowCount(); row++) {
      for (int col = 0; col < table.getColumnCount(); col++) {
        if (String.valueOf(table.getValueAt(row, col)).contains(text)) {
          return true;
        }
      }
    }
    return false;
  }

  @Test
  public void receivesSentLinesAndFiltersThem() throws Exception {
    String port = "" + SyslogTest.freePort();
    // Set before main so that the app started below can see the port, and cleared in finally so
    // that later tests do not inherit it.
    System.setProperty("syslog.port", port);
    try {
      SyslogApp.main(new String[0]);
      Window app = Gui.waitForWindow(w -> w instanceof SyslogApp);
      String texts = Gui.onEdt(() -> Gui.texts(app));
      // The window texts must include the frame title, and no component may show the text "null".
      assertTrue(texts, texts.contains(((JFrame) app).getTitle()) && !texts.contains("null"));
      JTable table = Gui.all(app, JTable.class).get(0);
      // The fields are, in layout order: output file, filter, buffer size.
      JTextField filter = Gui.all(app, JTextField.class).get(1);

      CssResourceMan rsc = new CssResourceMan(SyslogApp.class.getName());
      // Buttons are found by their resource text, so the test follows whatever label
      // CssResourceMan gives.
      Gui.click(Gui.withText(app, JButton.class, rsc.getString("btStart-text")));
      // The server starts on its own thread; lines sent before it listens are lost, so send until one arrives.
      for (int i = 0; i < 20 && !Gui.onEdt(() -> tableHas(table, "alpha one")); i++) {
        JavaRun.run("alpha one\nexit\n", "-Dsyslog.port=" + port, "com.belverix.syslog.Syslog", "127.0.0.1");
        Thread.sleep(500);
      }
      assertTrue(Gui.onEdt(() -> tableHas(table, "alpha one")));

      Gui.onEdt(() -> {
        filter.setText("beta");
        return null;
      });
      Gui.click(Gui.withText(app, JButton.class, rsc.getString("btFilterSet-text")));
      // With the filter "beta", only "beta three" may be added. The assertions below also require
      // "alpha one", which arrived earlier, to stay in the table.
      JavaRun.run("alpha two\nbeta three\nexit\n", "-Dsyslog.port=" + port, "com.belverix.syslog.Syslog", "127.0.0.1");
      Gui.waitFor(() -> tableHas(table, "beta three"));
      assertFalse(Gui.onEdt(() -> tableHas(table, "alpha two")));
      assertTrue(Gui.onEdt(() -> tableHas(table, "alpha one")));

      // Ticking "match case" alone applies the field's pattern, now case-sensitive.
      JCheckBox matchCase = Gui.withText(app, JCheckBox.class, rsc.getString("cbMatchCase-text"));
      Gui.onEdt(() -> {
        // Unticking directly and then typing "BETA" means the click below ticks the box and
        // applies that pattern case-sensitively, so "beta five" is dropped and "BETA six" is
        // shown.
        matchCase.setSelected(false);
        filter.setText("BETA");
        return null;
      });
      Gui.click(matchCase);
      JavaRun.run("beta five\nBETA six\nexit\n", "-Dsyslog.port=" + port, "com.belverix.syslog.Syslog", "127.0.0.1");
      Gui.waitFor(() -> tableHas(table, "BETA six"));
      assertFalse(Gui.onEdt(() -> tableHas(table, "beta five")));
      // Stops the server and closes the window on the event thread before the port property is
      // cleared.
      Gui.onEdt(() -> {
        ((SyslogApp) app).cmStop();
        app.dispose();
        return null;
      });
    } finally {
      System.clearProperty("syslog.port");
    }
  }
}
