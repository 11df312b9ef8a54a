package com.belverix.event;

/** A document that reports its edits and saves to EditListeners. */
public interface EditProducer {

  void addEditListener(EditListener l);

  void removeEditListener(EditListener l);

  /**
   * Reports an edit to every listener currently added.
   */
  void fireEdit();

  void fireSave();
}
