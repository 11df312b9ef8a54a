package com.belverix.ircgui;

import static org.junit.Assert.assertTrue;

import com.belverix.Gui;

import java.awt.Window;

import org.junit.Test;

/** J27: the stand-alone command terminal opens for a loopback controller address. */
public class CmdSenderDialogTest {

  @Test
  public void opensWithItsAddressInTheTitle() throws Exception {
    new Thread(() -> CmdSenderDialog.main(new String[] { "127.0.0.1", "27999" })).start();
    Window dialog = Gui.waitForWindow(w -> w instanceof CmdSenderDialog);
    String texts = Gui.onEdt(() -> Gui.texts(dialog));
    assertTrue(texts, texts.contains("127.0.0.1") && !texts.contains("null"));
    assertTrue(dialog.getWidth() > 200 && dialog.getHeight() > 100);
    Gui.onEdt(() -> {
      dialog.dispose();
      return null;
    });
  }
}
