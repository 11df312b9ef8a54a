/*
 * Registered as a PropertyChangeListener on an operation, it drives a ProgressMonitor fixed to the
 * range 0 to 100; events with other names or value types are ignored.
 */
package com.belverix.gui;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ProgressMonitor;

/** Shows the "progress" (0..100) that an operation fires in a progress monitor,
  * and its "message" as the note. */
public class PropertyProgressMonitor implements PropertyChangeListener {

  public ProgressMonitor monitor;

  public PropertyProgressMonitor(Component parent, String message, String note) {
    monitor = new ProgressMonitor(parent, message, note, 0, 100);
  }

  public void propertyChange(PropertyChangeEvent evt) {
    Object value = evt.getNewValue();
    if ("progress".equals(evt.getPropertyName()) && value instanceof Number) {
      // Values beyond 100 are passed unchanged, and the monitor closes itself once progress
      // reaches its maximum.
      monitor.setProgress(((Number) value).intValue());
    } else if ("message".equals(evt.getPropertyName()) && value instanceof String) {
      monitor.setNote((String) value);
    }
  }

  public void close() {
    monitor.close();
  }
}
