// Stand-in for the LonWorks type catalog, knowing only SNVT_switch, SNVT_lux, SNVT_count,
// SNVT_temp_p and SNVT_occupancy. This is com.belverix.lon.NeuronOutputStream under the name the
// catalog callers import.
package com.belverix.lns.data;

import java.io.OutputStream;

/**
 * Writes big-endian Neuron data; see {@link com.belverix.lon.NeuronOutputStream}.
 */
public class NeuronOutputStream extends com.belverix.lon.NeuronOutputStream
{
    public NeuronOutputStream (OutputStream os) {
        super (os);
    }

    /** Buffers the data for toByteArray() and toHexString(). */
    public NeuronOutputStream() {
        super();
    }
} // NeuronOutputStream
