package com.belverix.gui;

import java.awt.Color;

import javax.swing.JButton;

/** Colour helpers of the colour buttons. */
public class JColorButton extends JButton {

  /** The bitwise exclusive or of the red, green and blue parts. */
  public static Color xor(Color a, Color b) {
    // The mask drops alpha, so the result is always opaque.
    return new Color((a.getRGB() ^ b.getRGB()) & 0xFFFFFF);
  }
}
