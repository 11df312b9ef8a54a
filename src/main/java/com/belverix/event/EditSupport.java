/*
 * Keeps a duplicate-free, ordered listener list for one source and calls each listener with that
 * source when fireEdit or fireSave runs.
 */
package com.belverix.event;

import java.util.Iterator;
import java.util.Vector;

/** Keeps the listeners of an EditProducer and notifies them with the producer as source. */
public class EditSupport {

  Object source;
  Vector listeners = new Vector();

  public EditSupport(Object source) {
    this.source = source;
  }

  public void addEditListener(EditListener l) {
    if (!listeners.contains(l)) {
      listeners.add(l);
    }
  }

  public void removeEditListener(EditListener l) {
    listeners.remove(l);
  }

  public void fireEdit() {
    // Iterates over a copy, so a listener may add or remove listeners while it is being notified.
    for (Iterator i = new Vector(listeners).iterator(); i.hasNext();) {
      ((EditListener) i.next()).editPerformed(source);
    }
  }

  public void fireSave() {
    for (Iterator i = new Vector(listeners).iterator(); i.hasNext();) {
      ((EditListener) i.next()).savePerformed(source);
    }
  }
}
