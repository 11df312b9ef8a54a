/*
 * Builds a template database in a temporary folder, then opens the template list dialog and the
 * device firmware list dialog on it in turn. For each dialog it reads the first table as text and
 * checks for expected entries. rows waits for the table to fill, then reads its cells on the event
 * thread.
 */
package com.belverix.ircgui;

import static org.junit.Assert.assertTrue;

import com.belverix.Gui;
import com.belverix.TemplateDb;

import java.awt.Window;

import javax.swing.JTable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** J11 and J12: the template list and the application image list of a database made from the template. */
public class TemplateListsTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  static String rows(Window w) throws Exception {
    JTable table = Gui.all(w, JTable.class).get(0);
    Gui.waitFor(() -> table.getRowCount() > 0);
    // waitFor returns once any row exists; the pause gives a table still being filled time to
    // finish before it is read.
    Thread.sleep(500);
    return Gui.onEdt(() -> {
      StringBuilder buf = new StringBuilder();
      for (int r = 0; r < table.getRowCount(); r++) {
        for (int c = 0; c < table.getColumnCount(); c++) {
          buf.append(table.getValueAt(r, c)).append('|');
        }
        buf.append('\n');
      }
      return buf.toString();
    });
  }

  @Test
  public void listTemplatesAndApplicationImages() throws Exception {
    TemplateDb.create(tmp.getRoot());
    Gui.startMain(TemplateListDialog.class, tmp.getRoot().getPath());
    Window templates = Gui.waitForWindow(w -> w instanceof TemplateListDialog);
    String list = rows(templates);
    assertTrue(list, list.contains("Lamp actuator") && list.contains("SMI gateway") && list.contains("DALI_0"));
    // The dialog is disposed on the event thread before the next dialog is started.
    Gui.onEdt(() -> {
      templates.dispose();
      return null;
    });

    Gui.startMain(DeviceFwListDialog.class, tmp.getRoot().getPath());
    Window images = Gui.waitForWindow(w -> w instanceof DeviceFwListDialog);
    String apps = rows(images);
    assertTrue(apps, apps.contains("LampActuator.nxe|IRC|Lamp actuator"));
    Gui.onEdt(() -> {
      images.dispose();
      return null;
    });
  }
}
