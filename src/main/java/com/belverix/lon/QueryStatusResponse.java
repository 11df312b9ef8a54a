package com.belverix.lon;

import java.io.IOException;

/**
 * Lon Query Status Explicit Message Response.
 * Widths of the various fields are limited to same number of bytes
 * as are available in the data of an Explicit LonTalk Message.
 */
public class QueryStatusResponse {

    /** # of outgoing packet errors. */
    public int xmit_errors;

    /** # transaction timeouts. */
    public int transaction_timeouts;

    /** # of received transactions that are too full. */
    public int rcv_transaction_full;

    /** # of incoming lost messages. */
    public int lost_msgs;

    /** # of incoming missed messages. */
    public int missed_msgs;

    /** Reset cause. */
    public int reset_cause;

    /** Node application state. */
    public int node_state;

    /** Neuron ROM code version number. */
    public int version_number;

    /** Last Neuron error code. */
    public int error_log;

    /** Neuron ROM model number. */
    public int model_number;

    /** Applayer state - application loaded, unconfigured */
    public static final int NODE_STATE_appl_uncnfg = 2;

    /** Applayer state - no application, unconfigured */
    public static final int NODE_STATE_no_appl_uncnfg = 3;

    /** Applayer state - application is configured and online */
    public static final int NODE_STATE_cnfg_online = 4;

    /** Applayer state - application is configured and offline */
    public static final int NODE_STATE_cnfg_offline = 6;

    /** Applayer state - application is soft-offline */
    public static final int NODE_STATE_soft_offline = 12;

    /** Applayer state - application is bypassed */
    public static final int NODE_STATE_cnfg_bypass = 140;

    /**
     * Reads a <code>QueryStatusResponse</code> from a byte array.
     * This method calls <code>readFrom(NeuronInputStream)</code> internally,
     * so the data must be in the Neuron data format.
     * @param buf byte array representation of the Neuron Query Status data
     * @throws IOException if error occurs while reading the data.
     */
    public void readFrom (byte[] buf) throws IOException {
        // Reads the bytes through a NeuronInputStream, so the rules of the stream method apply.
        readFrom (new NeuronInputStream (buf));
    }


    /**
     * Reads a <code>QueryStatusResponse</code> from a <code>NeuronInputStream</code>.
     * @param nis the <code>NeuronInputStream</code> containing the Neuron data
     * @throws IOException if error occurs while reading the data.
     */
    public void readFrom (NeuronInputStream nis) throws IOException {
        // The order is fixed: five two-byte counters, then five one-byte fields, 15 bytes in all.
        // Shorter input throws EOFException partway, leaving earlier fields already set.
        xmit_errors 		= nis.readUnsignedLong().intValue();
        transaction_timeouts 	= nis.readUnsignedLong().intValue();
        rcv_transaction_full 	= nis.readUnsignedLong().intValue();
        lost_msgs 			= nis.readUnsignedLong().intValue();
        missed_msgs 		= nis.readUnsignedLong().intValue();
        // Each one-byte field is unsigned, 0..255.
        reset_cause 		= nis.readUnsignedInt().intValue();
        node_state 			= nis.readUnsignedInt().intValue();
        version_number 		= nis.readUnsignedInt().intValue();
        error_log 			= nis.readUnsignedInt().intValue();
        model_number 		= nis.readUnsignedInt().intValue();
    }

} // QueryStatusResponse
