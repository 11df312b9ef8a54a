package com.belverix.event;

/** Receives the edits and saves of a document producer. */
public interface EditListener {

  /** A field of the source changed; source may be null. */
  void editPerformed(Object source);

  /** The source was saved. */
  void savePerformed(Object source);
}
