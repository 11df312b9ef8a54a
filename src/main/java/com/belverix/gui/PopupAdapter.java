package com.belverix.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/** Opens the popup menu on its component when the platform's popup trigger is pressed. */
public class PopupAdapter extends MouseAdapter {

  protected JComponent component;
  protected JPopupMenu popup = new JPopupMenu();

  public PopupAdapter(JComponent component) {
    this.component = component;
  }

  /** A menu item of the action, with its accelerator and without its icon. */
  protected JMenuItem makeItem(Action a) {
    JMenuItem item = new JMenuItem(a);
    // Menu items drop the action's icon.
    item.setIcon(null);
    if (a instanceof CssResourceAction) {
      item.setAccelerator(((CssResourceAction) a).getAccelerator());
    }
    return item;
  }

  /**
   * Platforms raise the popup trigger on press or on release, so every mouse event is checked.
   */
  public void mousePressed(MouseEvent e) {
    maybeShowPopup(e);
  }

  public void mouseReleased(MouseEvent e) {
    maybeShowPopup(e);
  }

  public void mouseClicked(MouseEvent e) {
    maybeShowPopup(e);
  }

  void maybeShowPopup(MouseEvent e) {
    // A popup already showing is not reopened by a second trigger of the same click.
    if (e.isPopupTrigger() && !popup.isVisible()) {
      popup.show(component, e.getX(), e.getY());
    }
  }
}
