package com.belverix.gui;

import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;

/** A window that shows an image in the middle of the screen while a program starts. */
public class SplashScreen extends JWindow {

  /** Shows the image at the classpath path. */
  public void setResourceImage(String path) {
    URL url = getClass().getResource(path);
    // An image missing from the classpath leaves the window empty, unsized and not centred.
    if (url != null) {
      getContentPane().add(new JLabel(new ImageIcon(url)));
      pack();
      setLocationRelativeTo(null);
    }
  }

  /** Removes the splash; calling it again does nothing. */
  public void close() {
    dispose();
  }
}
