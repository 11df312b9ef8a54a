// Stand-in for the LonWorks type catalog, knowing only SNVT_switch, SNVT_lux, SNVT_count,
// SNVT_temp_p and SNVT_occupancy (none of them is an array, but callers handle arrays).
package com.belverix.lns.data;

import java.io.IOException;

/**
 * A fixed number of items of one type, read and written in order.
 */
public class Array implements HolderInterface
{
    HolderInterface[] items;

    public Array (HolderInterface[] items) {
        this.items = items;
    }

    public int getSize() { return items.length; }
    public HolderInterface getItem (int i) { return items[i]; }

    public void readFrom (NeuronInputStream in) throws IOException {
        for (int i = 0; i < items.length; i++)
            items[i].readFrom (in);
    }

    public void writeTo (NeuronOutputStream out) throws IOException {
        for (int i = 0; i < items.length; i++)
            items[i].writeTo (out);
    }

    public double getMin() { return Double.NaN; }
    public double getMax() { return Double.NaN; }
    public int intValue() { return 0; }
} // Array
