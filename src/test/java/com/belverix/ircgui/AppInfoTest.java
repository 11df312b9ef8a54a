package com.belverix.ircgui;

import static org.junit.Assert.assertTrue;

import com.belverix.Gui;
import com.belverix.gui.CssResourcePane;
import com.belverix.gui.Help;
import com.belverix.test.SystemInfo;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Test;

/** J36: About, Help contents, memory usage and system information, as the main windows' Help menu shows them. */
public class AppInfoTest {

  /** Shows a modal box from the event thread and returns the texts it shows, then closes it. */
  static String boxTexts(Runnable show) throws Exception {
    SwingUtilities.invokeLater(show);
    Window box = Gui.waitForWindow(w -> w instanceof JDialog && !Gui.all(w, JOptionPane.class).isEmpty());
    String texts = Gui.onEdt(() -> Gui.texts(box));
    Gui.onEdt(() -> {
      box.dispose();
      return null;
    });
    return texts;
  }

  @Test
  public void aboutHelpMemoryAndSystemInfo() throws Exception {
    JFrame app = Gui.onEdt(() -> new JFrame("IRC"));

    String about = boxTexts(() -> new About(app).show());
    assertTrue(about, about.contains(About.getName()) && about.contains(About.getVersion()));
    assertTrue(about, about.contains("" + About.getBuildNumber(About.class)) && About.getBuildNumber(About.class) > 0);

    String memory = boxTexts(() -> CssResourcePane.showMessage(app, "MemoryUsageBox",
        new Long[] { Long.valueOf(4096000), Long.valueOf(1024000), Long.valueOf(3072000) }));
    assertTrue(memory, memory.contains("4") && !memory.contains("{"));

    Help help = Gui.onEdt(() -> {
      Help h = new Help();
      h.show();
      return h;
    });
    Gui.waitFor(() -> Gui.all(help, JEditorPane.class).get(0).getDocument().getLength() > 100);
    assertTrue(help.getTitle() != null && help.getWidth() > 200);
    Gui.onEdt(() -> {
      help.dispose();
      return null;
    });

    OutputMonitorDialog system = Gui.onEdt(() -> {
      OutputMonitorDialog d = new OutputMonitorDialog(app, false);
      d.setTitle("System");
      d.appendText(new SystemInfo().toString());
      d.show();
      return d;
    });
    String shown = Gui.onEdt(() -> Gui.all(system, JTextComponent.class).get(0).getText());
    assertTrue(shown, shown.contains("java.version = " + System.getProperty("java.version")));
    String buttons = Gui.onEdt(() -> Gui.texts(system));
    assertTrue(buttons, !buttons.contains("null"));
    Gui.onEdt(() -> {
      system.dispose();
      app.dispose();
      return null;
    });
  }
}
