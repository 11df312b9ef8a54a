// Stand-in for the LonWorks type catalog, knowing only SNVT_switch, SNVT_lux, SNVT_count,
// SNVT_temp_p and SNVT_occupancy. It has no SCPTs and no manufacturer (UNVT/UCPT) types.
package com.belverix.lns;

import com.belverix.lon.ProgramID;

/**
 * The type tables. DataServer loads this class by name to decide whether the dynamic format can
 * be used, so its static set-up must not fail.
 */
public class TypeCatalog
{
    /** Program ID used for data points that have no device. */
    public static ProgramID standardProgramID = new ProgramID (0L);

    /** Enum table selector of the standard enum types. */
    public static final int STANDARD_ENUMS = 0;

    static Nvs snvt = new Nvs();
    static Cps scpt = new Cps();
    static Enums enums = new Enums();

    static {
        snvt.add (new Nvs.Type ("SNVT_switch", "Switch",
            "Level in percent and on/off state", "%"));
        snvt.add (new Nvs.Type ("SNVT_lux", "Illuminance",
            "Light level", "lux"));
        snvt.add (new Nvs.Type ("SNVT_count", "Count",
            "Number of events or items", null));
        snvt.add (new Nvs.Type ("SNVT_temp_p", "Temperature",
            "Temperature in steps of 0.01 degrees", "\u00b0C"));
        snvt.add (new Nvs.Type ("SNVT_occupancy", "Occupancy",
            "Whether the room is in use", null));

        enums.add (new Enums.Type ("occup_t",
            new String[] {"OC_NUL", "OC_OCCUPIED", "OC_UNOCCUPIED", "OC_BYPASS", "OC_STANDBY"},
            new int[] {-1, 0, 1, 2, 3}));
    }

    /** The standard network variable types. */
    public static Nvs getSnvt() {
        return snvt;
    }

    /** The standard configuration property types (none are known). */
    public static Cps getScpt() {
        return scpt;
    }

    /** Manufacturer network variable types: none are available, so always null. */
    public static Nvs getUnvt (ProgramID pid, int scope) {
        return null;
    }

    /** Manufacturer configuration property types: none are available, so always null. */
    public static Cps getUcpt (ProgramID pid, int scope) {
        return null;
    }

    /** The standard enum types. */
    public static Enums getEnums() {
        return enums;
    }
} // TypeCatalog
