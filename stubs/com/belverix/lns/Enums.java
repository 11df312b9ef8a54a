// Stand-in for the LonWorks type catalog, knowing only SNVT_switch, SNVT_lux, SNVT_count,
// SNVT_temp_p and SNVT_occupancy; its one enum type is the one of SNVT_occupancy.
package com.belverix.lns;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A table of enumeration types, looked up by name.
 */
public class Enums
{
    /** One enumeration type: symbols with their codes, in ascending code order. */
    public static class Type
    {
        String name;
        String[] ids;
        int[] codes;

        /** ids[i] has the code codes[i]; both are given in ascending code order. */
        public Type (String name, String[] ids, int[] codes) {
            this.name = name;
            this.ids = ids;
            this.codes = codes;
        }

        public String getName() { return name; }

        /** The symbols (Strings) in ascending code order. */
        public List getOrderedIds() {
            return Collections.unmodifiableList (Arrays.asList (ids));
        }

        /** @return the symbol of a code, or null if the code has none */
        public String getId (int code) {
            for (int i = 0; i < codes.length; i++)
                if (codes[i] == code)
                    return ids[i];
            return null;
        }

        /** @return the code of a symbol, or null if the symbol is unknown */
        public Integer getCode (String id) {
            for (int i = 0; i < ids.length; i++)
                if (ids[i].equals (id))
                    return Integer.valueOf (codes[i]);
            return null;
        }
    } // Type

    Map types = new HashMap();

    public void add (Type type) {
        types.put (type.getName(), type);
    }

    /** @return the type, or null if this table does not know the name */
    public Type getType (String name) {
        return (Type)types.get (name);
    }
} // Enums
