// Stand-in for the LonWorks type catalog, knowing only SNVT_switch, SNVT_lux, SNVT_count,
// SNVT_temp_p and SNVT_occupancy.
package com.belverix.lns;

import java.util.HashMap;
import java.util.Map;

/**
 * A table of network variable types (SNVT or UNVT), looked up by program name.
 */
public class Nvs
{
    /** One network variable type. */
    public static class Type
    {
        String programName;
        String name;
        String comment;
        String unit;

        public Type (String programName, String name, String comment, String unit) {
            this.programName = programName;
            this.name = name;
            this.comment = comment;
            this.unit = unit;
        }

        /** For example "SNVT_temp_p". */
        public String getProgramName() { return programName; }
        /** Short readable name. */
        public String getName() { return name; }
        public String getComment() { return comment; }
        /** May be null. */
        public String getUnit() { return unit; }
    } // Type

    Map types = new HashMap();

    public void add (Type type) {
        types.put (type.getProgramName(), type);
    }

    /** @return the type, or null if this table does not know the name */
    public Type getType (String programName) {
        return (Type)types.get (programName);
    }
} // Nvs
