package com.belverix.irc;

import java.util.Arrays;
import java.util.List;

/** An enumeration class to enlist some useful node modes. The class acts like
  * an enumeration type from newer JDKs.
  */
// ============================================================================
public class DeviceState
// ============================================================================
{
  /**
   * Each constant pairs a mode code with a state code; several constants share mode 3 and differ
   * only in state.
   */
  private final String name;
  private byte mode;
  private byte state;

  /** Simple constructor. */
  private DeviceState(	String name,
			int mode,
			int state
  ) {
    this.name	= name;
    // Codes are narrowed to a byte, so only values 0 to 255 survive unchanged as unsigned and 0 to
    // 127 as signed.
    this.mode	= (byte)mode;
    this.state	= (byte)state;
  }

  /** Return the node mode/state as a string. */
  public String toString() {
    return name;
  }

  /** Return the raw mode code. */
  public byte getMode() {
    return mode;
  }

  /** Return the raw state code. */
  public byte getState() {
    return state;
  }
  // --------------------------------------------------------------------------

  // == Class constants ========================================================
  //
  public static final DeviceState APPL_OFFLINE
    = new DeviceState("application offline", 0, 0);

  /**
   * Modes 0 to 2 carry state 0, as the state code applies only to the change-state mode 3.
   */
  public static final DeviceState APPL_ONLINE
    = new DeviceState("application online", 1, 0);

  public static final DeviceState APPL_RESET
    = new DeviceState("application reset", 2, 0);

  public static final DeviceState CHST_APPL_UNCNFG 
    = new DeviceState("change state: unconfigured", 3, 2);

  public static final DeviceState CHST_NO_APPL_UNCNFG 
    = new DeviceState("change state: applicationless unconfigured", 3, 3);

  public static final DeviceState CHST_CNFG_ONLINE
    = new DeviceState("change state: configured online", 3, 4);

  public static final DeviceState CHST_CNFG_OFFLINE
    = new DeviceState("change state: hard offline", 3, 6);
  //----------------------------------------------------------------------

  /** Private constant catalog. */
  private static final DeviceState PRIVATE_VALUES[] = {
    APPL_OFFLINE,
    APPL_ONLINE,
    APPL_RESET,
    CHST_APPL_UNCNFG,
    CHST_NO_APPL_UNCNFG,
    CHST_CNFG_ONLINE,
    CHST_CNFG_OFFLINE,
  };
  //----------------------------------------------------------------------

  /** Return a list of static constants. */
  public static List list() {
    // The returned list is backed by the private array and has a fixed size; adding or removing
    // entries throws.
    return Arrays.asList(PRIVATE_VALUES);
  }

} // DeviceState

// eof
