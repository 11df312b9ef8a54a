// Stand-in for the LonWorks type catalog, knowing only SNVT_switch, SNVT_lux, SNVT_count,
// SNVT_temp_p and SNVT_occupancy; it knows no configuration property types.
package com.belverix.lns;

import java.util.HashMap;
import java.util.Map;

/**
 * A table of configuration property types (SCPT or UCPT), looked up by program name.
 */
public class Cps
{
    /** One configuration property type. */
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

        /** For example "SCPTmaxSendTime". */
        public String getProgramName() { return programName; }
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
} // Cps
