package com.belverix.gui;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

/** An action that takes its name ("text"), tooltip ("tip"), icon ("icon"),
  * mnemonic ("mnemonic", first character) and accelerator ("accelerator",
  * in KeyStroke.getKeyStroke form such as "control S") from the resource tag
  * of its own class name, e.g. com.belverix.ircgui.MainConfigApp$ActionExit. */
public abstract class CssResourceAction extends AbstractAction {

  public CssResourceAction() {
    // The tag is the full class name, with $ before the name of a nested class.
    CssResourceMan rsc = new CssResourceMan(getClass().getName());
    String text = rsc.getString("text");
    // Without a text the class name is shown, so a missing resource stays visible.
    putValue(Action.NAME, (text == null) ? getClass().getName() : text);
    putValue(Action.SHORT_DESCRIPTION, rsc.getString("tip"));
    putValue(Action.SMALL_ICON, rsc.getIcon("icon"));
    String mnemonic = rsc.getString("mnemonic");
    if (mnemonic != null && mnemonic.length() > 0) {
      // The key codes of letters and digits are their upper-case characters.
      putValue(Action.MNEMONIC_KEY, Integer.valueOf(Character.toUpperCase(mnemonic.charAt(0))));
    }
    String accelerator = rsc.getString("accelerator");
    if (accelerator != null) {
      // A malformed accelerator string gives a null KeyStroke, and so no accelerator.
      putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(accelerator));
    }
  }

  /** The accelerator key, or null. */
  public KeyStroke getAccelerator() {
    return (KeyStroke) getValue(Action.ACCELERATOR_KEY);
  }
}
