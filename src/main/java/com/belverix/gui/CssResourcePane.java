package com.belverix.gui;

import java.awt.Component;
import java.text.MessageFormat;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/** Message boxes whose texts come from the resource file: each message key
  * is a tag of its own with a "title" and a MessageFormat "msg", which may
  * hold HTML. The kind of box is chosen by the method. */
public class CssResourcePane {

  static String title(String key, Object[] args) {
    String title = new CssResourceMan(key).getString("title");
    // A missing title shows the key itself, so the missing resource is still noticeable.
    return (title == null) ? key : format(title, args);
  }

  static String message(String key, Object[] args) {
    String msg = new CssResourceMan(key).getString("msg");
    // The html wrapper makes Swing render markup in msg; a missing msg shows the key.
    return "<html>"+((msg == null) ? key : format(msg, args))+"</html>";
  }

  static String format(String pattern, Object[] args) {
    // Null args format with none; MessageFormat treats single quotes as quoting, so an apostrophe
    // must be written twice.
    return MessageFormat.format(pattern, (args == null) ? new Object[0] : args);
  }

  public static void showError(Component parent, String key, Object[] args) {
    JOptionPane.showMessageDialog(parent, message(key, args), title(key, args), JOptionPane.ERROR_MESSAGE);
  }

  public static void showMessage(Component parent, String key, Object[] args) {
    JOptionPane.showMessageDialog(parent, message(key, args), title(key, args), JOptionPane.INFORMATION_MESSAGE);
  }

  /** @return JOptionPane.YES_OPTION, NO_OPTION or CLOSED_OPTION */
  public static int showYesNo(Component parent, String key, Object[] args) {
    return JOptionPane.showConfirmDialog(parent, message(key, args), title(key, args),
        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
  }

  /** @return JOptionPane.YES_OPTION, NO_OPTION, CANCEL_OPTION or CLOSED_OPTION */
  public static int showYesNoCancel(Component parent, String key, Object[] args) {
    return JOptionPane.showConfirmDialog(parent, message(key, args), title(key, args),
        JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
  }

  /** A dialog with the message and no buttons, which the caller shows and disposes. */
  public static JDialog createInfoDialog(Component parent, String key, Object[] args) {
    // An empty options array leaves the pane without buttons, so the caller must dispose the
    // dialog.
    JOptionPane pane = new JOptionPane(message(key, args), JOptionPane.INFORMATION_MESSAGE,
        JOptionPane.DEFAULT_OPTION, null, new Object[0]);
    return pane.createDialog(parent, title(key, args));
  }
}
