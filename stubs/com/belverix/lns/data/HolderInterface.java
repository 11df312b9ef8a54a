// Stand-in for the LonWorks type catalog, knowing only SNVT_switch, SNVT_lux, SNVT_count,
// SNVT_temp_p and SNVT_occupancy.
package com.belverix.lns.data;

import java.io.IOException;

/**
 * A value of a catalog type that reads and writes its own bytes, most significant first.
 * The kinds are Scalar, Enum, Aggregate and Array.
 */
public interface HolderInterface
{
    /** Reads the value; on an error the parts not yet read keep their old values. */
    public void readFrom (NeuronInputStream in) throws IOException;

    /** Writes the value. */
    public void writeTo (NeuronOutputStream out) throws IOException;

    /** Lowest valid value in engineering units (NaN for structures). */
    public double getMin();

    /** Highest valid value in engineering units (NaN for structures). */
    public double getMax();

    /** The stored integer: the raw value of a scalar, the code of an enum, 0 for structures. */
    public int intValue();
} // HolderInterface
