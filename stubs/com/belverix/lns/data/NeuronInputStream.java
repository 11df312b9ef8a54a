// Stand-in for the LonWorks type catalog, knowing only SNVT_switch, SNVT_lux, SNVT_count,
// SNVT_temp_p and SNVT_occupancy. This is com.belverix.lon.NeuronInputStream under the name the
// catalog callers import.
package com.belverix.lns.data;

import java.io.InputStream;

/**
 * Reads big-endian Neuron data; see {@link com.belverix.lon.NeuronInputStream}.
 */
public class NeuronInputStream extends com.belverix.lon.NeuronInputStream
{
    public NeuronInputStream (InputStream is) {
        super (is);
    }

    public NeuronInputStream (byte[] data) {
        super (data);
    }

    /** @param hexBytes bytes as hex text, for example "C801" */
    public NeuronInputStream (String hexBytes) {
        super (hexBytes);
    }
} // NeuronInputStream
