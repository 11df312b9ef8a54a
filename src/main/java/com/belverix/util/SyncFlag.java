package com.belverix.util;

/** Synchronized flag class. */
public class SyncFlag {

  /** The hidden flag */
  boolean flag;

  /** Creates a new CLEAR SyncFlag. */
  public SyncFlag() { }

  /** Creates a new SyncFlag initialised in the given state.
      <P><EM>This method is NOT synchronized</EM>. */
  public SyncFlag(boolean value) {
    set(value);
  }

  /** Sets the value of this SyncFlag. */
  public synchronized void set(boolean value) {
    // Synchronizing the write and every read makes a value set in one thread visible to readers in
    // others.
    this.flag = value;
  }

  public synchronized boolean get() {
    return flag;
  }

  /**
   * Same result as get.
   */
  public synchronized boolean isSet() {
    return flag;
  }

  public synchronized boolean isClear() {
    return !flag;
  }

}
