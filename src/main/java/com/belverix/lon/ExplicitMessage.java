package com.belverix.lon;

import com.belverix.util.Debug;
import com.belverix.util.NumberUtils;

import java.io.IOException;

/**
 * Explicit <code>Message</code> for the LON protocol.
 * The data can be between 0 and 20 bytes in length.
 * A class of predefined Neuron messages are provided as static constant,
 * the format of which is unsigned byte only.
 */
public class ExplicitMessage {

    /** Explicit message code. */
    public int msgCode;

    /** Explicit service type. */
    public int service;

    /** Explicit priority. */
    public int priority;

    /** Authentication. */
    public int auth;

    /** Raw data associated with message - format depends upon message code. */
    public byte[] data;

    /** Explicit message command code - Clear Status Message. */
    public static final int CODE_CLEAR_STATUS = 0x53;

    /** Explicit message command code - Write Memory Request. */
    public static final int CODE_WRITE_MEMORY = 0x6e;

    /** Explicit message command code - Checksum Recalculate. */
    public static final int CODE_CHECKSUM_RECALCULATE = 0x6f;

    // The properties below docment most of the Neuron Protocol Specification restrictions -
    // that is they indicate that we will never use anything other than the defaults
    // when constructing an explicit message.

    /** Explicit Service Type - Acknowledged service. */
    public static final int SERVICE_ACKD = 0;

    /** Explicit Priority - No priority. */
    public static final int PRIORITY_NO = 0;

    /** Explicit Priority - High priority. */
    public static final int PRIORITY_HI = 1;

    /** Explicit Authentication - Authentication none. */
    public static final int AUTH_NO = 0;

    /** Maximum data length. */
    public static final int DATA_MAX_LENGTH = 20;


    /**
     * Constructs an empty <code>ExplicitMessage</code>.
     */
    public ExplicitMessage() {
        // The default payload is a full 20-byte zeroed buffer, so toString reports length 20 until
        // data is replaced.
        data = new byte[DATA_MAX_LENGTH];
    }


    /**
     * Constructs an <code>ExplicitMessage</code> with explicit service type,
     * priority, and authentication parameters.
     * @param msgCode       explicit message code
     * @param service       explicit service type
     * @param priority      explicit priority
     * @param auth          explicit authentication
     * @param data          raw data, truncated to 20 bytes
     */
    public ExplicitMessage (int msgCode, int service, int priority, int auth, byte data []) {
        this.msgCode = msgCode;
        this.service = service;
        this.priority = priority;
        this.auth = auth;

        // A null payload becomes an empty array, so toString and other readers can use data.length
        // without a null check; createClearStatus relies on this.
        if (data == null) {
            this.data = new byte[0];
        }
        else {
            // Longer input is cut to its first 20 bytes into a new array; input of 20 bytes or
            // less is kept as the caller's own array, so later changes by the caller show through.
            if (data.length > DATA_MAX_LENGTH) {
                // Truncate to maximum length
                this.data = new byte[DATA_MAX_LENGTH];
                System.arraycopy (data, 0, this.data, 0, DATA_MAX_LENGTH);
            }
            else {
                // Variable length
                this.data = data;
            }
        }
    }


    /**
     * Constructs an <code>ExplicitMessage</code> with standard service type,
     * priority and authentication parameters.
     * @param msgCode       explicit message code
     * @param data          raw data, truncated to 20 bytes
     */
    public ExplicitMessage (int msgCode, byte data []) {
        // Uses acknowledged service, no priority and no authentication.
        this (msgCode, SERVICE_ACKD, PRIORITY_NO, AUTH_NO, data);
    }


    /**
     * Writes string representation of <code>ExplicitMessage</code>,
     * as "msgCode , service , priority , auth , length , 0xdata".
     * @return String comma separated fields
     */
    public String toString() {
        // Example: a clear status message gives "83,0,0,0,0,0x" followed by the hex of an empty
        // array.
        return msgCode + "," + service + "," + priority + "," + auth + "," + data.length
            + "," + "0x" + NumberUtils.byteArrayToHexString(data);
    }


    // Factory methods to create common explicit messages

    /**
     * Creates a Neuron Checksum Recalculate explicit message.
     * @return ExplicitMessage containing the checksum recalculate
     */
    public static ExplicitMessage createCSRecalculate() {
        // The payload is the single byte 0x01.
        return new ExplicitMessage (CODE_CHECKSUM_RECALCULATE, new byte[] { 0x01 });
    }


    /**
     * Creates a Neuron Write Memory explicit message.
     * @param address       the memory address
     * @param data          the data to be written
     * @param flags         the write combination flags
     */
    public static ExplicitMessage createWriteMemory (int address, byte[] data, int flags) {
        // The address becomes an absolute-mode offset and the flags become the form byte. The
        // request keeps at most 11 data bytes, so the payload is at most 16 bytes: mode, two-byte
        // offset, length, form and data.
        WriteMemoryRequest request = new WriteMemoryRequest (address, flags, data);
        NeuronOutputStream nos = new NeuronOutputStream();

        // An IOException is only logged; the message is still built from whatever bytes reached
        // the buffer.
        try {
            request.writeTo (nos);
        }
        catch (IOException ioe) {
            Debug.error (ioe);
        }

        return new ExplicitMessage (CODE_WRITE_MEMORY, nos.toByteArray());
    }


    /**
     * Creates a Neuron Clear Status explicit message.
     * @return ExplicitMessage containing the clear status message
     */
    public static ExplicitMessage createClearStatus() {
        // The null payload is stored as an empty array by the constructor.
        return new ExplicitMessage (CODE_CLEAR_STATUS, null);
    }


    /**
     * Creates an Update Unbound explicit message.
     * There are two variants of the Update unbound explicit message,
     * one for network variable inputs and one for network variable outputs.
     * This method builds an <code>UpdateNvMessage</code> based upon the
     * provided nvIndex and direction.
     */
    public static ExplicitMessage createUpdateUnbindNv (int nvIndex, boolean output, byte []data) {
        // The selector is split across the message: its upper six bits go into the message code
        // and its low byte leads the payload. Example: nvIndex 0 as an output gives selector
        // 0x3FFF, code 0x80 + 0x40 + 0x3F = 0xFF, and a first payload byte of 0xFF.
        UpdateNvMessage update = UpdateNvMessage.createUnbindUpdate (nvIndex, output, data);
        NeuronOutputStream nos = new NeuronOutputStream();

        // An IOException is only logged, as in createWriteMemory.
        try {
            update.writeTo (nos);
        }
        catch (IOException ioe) {
            Debug.error (ioe);
        }

        // The code must come from the same update whose bytes were written, since the two halves
        // of the selector are split between them.
        return new ExplicitMessage (update.getMessageCode(), nos.toByteArray());
    }

} // ExplicitMessage
