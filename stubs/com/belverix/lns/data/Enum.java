// Stand-in for the LonWorks type catalog, knowing only SNVT_switch, SNVT_lux, SNVT_count,
// SNVT_temp_p and SNVT_occupancy.
package com.belverix.lns.data;

import java.io.IOException;

/**
 * A one byte signed enumeration code. The symbols live in the catalog's enum table and are found
 * with SimpleFormat.findEnumType(getSelector(), getRef()).
 */
public class Enum implements HolderInterface
{
    /** Which enum table: 0 is the standard one. */
    int selector;
    /** Name of the enum type in that table, for example "occup_t". */
    String ref;
    int min;
    int max;
    int code;

    public Enum (int selector, String ref, int min, int max) {
        this.selector = selector;
        this.ref = ref;
        this.min = min;
        this.max = max;
    }

    public int getSelector() { return selector; }
    public String getRef() { return ref; }

    public void readFrom (NeuronInputStream in) throws IOException {
        code = in.readShort().intValue();
    }

    public void writeTo (NeuronOutputStream out) throws IOException {
        out.writeEnum (Integer.valueOf (code));
    }

    public double getMin() { return min; }
    public double getMax() { return max; }
    public int intValue() { return code; }

    /** Sets the code, kept to one signed byte. */
    public void setCode (int code) {
        this.code = (byte)code;
    }

    public String toString() {
        return ref + " " + code;
    }
} // Enum
