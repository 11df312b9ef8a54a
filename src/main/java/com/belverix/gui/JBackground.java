/*
 * Paints the panel normally, then tiles the set image from the top-left corner across it.
 */
package com.belverix.gui;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

/** A panel that tiles an image behind its children. */
public class JBackground extends JPanel {

  Image image;

  public void setBackgroundImage(Image image) {
    this.image = image;
    repaint();
  }

  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    if (image != null) {
      int w = image.getWidth(this);
      int h = image.getHeight(this);
      // The sizes are negative while the image is still unknown, and a step of zero or less would
      // never end the loops.
      if (w > 0 && h > 0) {
        for (int x = 0; x < getWidth(); x += w) {
          for (int y = 0; y < getHeight(); y += h) {
            g.drawImage(image, x, y, this);
          }
        }
      }
    }
  }
}
