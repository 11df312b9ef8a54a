// Stand-in for the LonWorks type catalog, knowing only SNVT_switch, SNVT_lux, SNVT_count,
// SNVT_temp_p and SNVT_occupancy.
package com.belverix.lns;

import com.belverix.lns.data.Aggregate;
import com.belverix.lns.data.Enum;
import com.belverix.lns.data.HolderInterface;
import com.belverix.lns.data.Scalar;
import com.belverix.lon.ProgramID;

/**
 * Makes empty value holders for type names.
 */
public class TypeHolder
{
    /**
     * Makes a holder for a type name (SNVT, SCPT, UNVT or UCPT).
     * @return a new holder with all values zero, or null for a type this catalog does not know
     */
    public static HolderInterface createValueHolder (String typeName, ProgramID pid, int scope) {
        if (typeName == null)
            return null;
        if ("SNVT_switch".equals (typeName)) {
            return new Aggregate (new Aggregate.Member[] {
                new Aggregate.Member ("value", "Level", "Level in steps of 0.5 %", "%",
                    new Scalar (1, false, 0.5, 1, 0, 100)),
                new Aggregate.Member ("state", "State", "0 off, 1 on, -1 invalid", null,
                    new Scalar (1, true, 1, 0, -1, 1))
            });
        }
        if ("SNVT_lux".equals (typeName) || "SNVT_count".equals (typeName))
            return new Scalar (2, false, 1, 0, 0, 65535);
        if ("SNVT_temp_p".equals (typeName))
            return new Scalar (2, true, 0.01, 2, -273.17, 327.66);
        if ("SNVT_occupancy".equals (typeName))
            return new Enum (TypeCatalog.STANDARD_ENUMS, "occup_t", -1, 3);
        return null;
    }
} // TypeHolder
