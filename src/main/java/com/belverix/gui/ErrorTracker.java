package com.belverix.gui;

import java.awt.Component;
import java.awt.Cursor;
import java.util.Vector;

/** Collects the errors of a longer operation, which the caller then reports,
  * and switches the wait cursor of the component's window. */
public class ErrorTracker {

  Component component;
  Vector errors = new Vector();

  public ErrorTracker(Component component) {
    this.component = component;
  }

  /**
   * The error methods are synchronized so one thread can add errors while another reads them.
   */
  public synchronized void addError(Exception e) {
    errors.add(e);
  }

  public synchronized boolean isError() {
    return !errors.isEmpty();
  }

  public synchronized void clearErrors() {
    errors.clear();
  }

  public void setWaitCursor() {
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
  }

  public void setDefaultCursor() {
    setCursor(Cursor.getDefaultCursor());
  }

  void setCursor(Cursor cursor) {
    // The cursor is set on the whole window; a component outside any window gets it directly.
    Component target = javax.swing.SwingUtilities.getWindowAncestor(component);
    if (target == null) {
      target = component;
    }
    target.setCursor(cursor);
  }
}
