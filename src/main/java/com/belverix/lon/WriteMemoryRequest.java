package com.belverix.lon;

import java.io.IOException;

/**
 * Neuron Write Memory Explicit Message.
 * The Write Memory Request Message writes the data in the
 * message into the Neuron Chip memory. 
 */
public class WriteMemoryRequest {
	
	/** Modes of addressing the memory location. */
	public int mode;
	
	/** Offset of the memory location, interpreted according to the mode. */
	public int offset;

	/** Form of request. */
	public int form;
	
	/** Variable length data. */
	public byte[] data;

	/** Maximum data length. */
	public static final int DATA_MAX_LENGTH = 11;

	/** Absolute memory address. */
	public static final int MODE_ABSOLUTE= 0;

	/** Memory location relative to start of read-only memory. */
	public static final int MODE_READ_ONLY_RELATIVE = 1;

	/** Memory location relative to start of configuration memory. */
	public static final int MODE_CONFIG_RELATIVE = 2;

	/** Memory location relative to start of statistics memory. */
	public static final int MODE_STATISTICS_RELATIVE = 3;

	/** No action, CP image and configuration unchanged and no reset. */
	public static final int FORM_NO_ACTION = 0;
	
	/** Affected memory locations included in both CP & configuration checksum. */
	public static final int FORM_BOTH_CS_RECALC = 1;
	
	/** Affected memory locations included in configuration checksum. */
	public static final int FORM_CNFG_CS_RECALC = 4;
	
	/** Only reset, CP image and configuration unchanged. */
	public static final int FORM_ONLY_RESET = 8;
	
	/**
	 * Affected memory locations included in both CP & configuration
	 * checksum, and reset on completion.
	 */
	public static final int FORM_BOTH_CS_RECALC_RESET = 9;

	/** Affected memory locations included in configuration checksum,
	 * and reset on completion.
	 */
	public static final int FORM_CNFG_CS_RECALC_RESET = 12;

	
	/**
	 * Constructs an empty <code>WriteMemoryRequest</code>.
	 */
	public WriteMemoryRequest() {
		// The default payload is an 11-byte zeroed buffer, so writeTo sends a length of 11.
		this.data = new byte[DATA_MAX_LENGTH];
	}
	
	
	/**
	 * Constructs an <code>WriteMemoryRequest</code> with
	 * mode, form and data parameters.
	 * @param mode 		mode of addressing the memory location
	 * @param offset 	offset of memory location
	 * @param form 		form of request
	 * @param data 		data to write
	 */
	public WriteMemoryRequest (int mode, int offset, int form, byte data[]) {		
		this.mode	= mode;
		this.offset	= offset;
		this.form	= form;
		
		if (data == null) {
			this.data = new byte[0];
		}
		else {
			// Longer input is cut to its first 11 bytes; input of 11 bytes or less is kept as the
			// caller's own array.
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
	 * Constructs an <code>WriteMemoryRequest</code> with
	 * default mode parameter.
	 * @param address 	address of memory location
	 * @param form 		form of request
	 * @param data 		data to write
	 */
	public WriteMemoryRequest (int address, int form, byte data[]) {
		// Absolute addressing; the address is used directly as the offset.
		this (MODE_ABSOLUTE, address, form, data);
	}

	
	/**
	 * Constructs an <code>WriteMemoryRequest</code> with
	 * default mode and form parameters.
	 * @param address 	address of memory location
	 * @param data 		data to write
	 */
	public WriteMemoryRequest (int address, byte data[]) {
		this (MODE_ABSOLUTE, address, FORM_NO_ACTION, data);		
	}


	/**
	 * Writes the Write Memory Request to a data stream.
	 * @param nos The data stream to write the message to (big endian)
	 */
	public void writeTo (NeuronOutputStream nos) throws IOException {
		// Layout: mode byte, two-byte offset (most significant first), length byte, form byte,
		// data. Example: offset 0x1234, form 1 and two data bytes give 00 12 34 02 01 followed by
		// the two bytes.
		nos.writeEnum (new Integer (this.mode));
		nos.writeUnsignedLong (new Integer (this.offset));
		// The length comes from the stored data after any cut, so it is never more than 11.
		nos.writeUnsignedInt  (new Integer (this.data.length));
		nos.writeEnum (new Integer (this.form));	
		nos.write (this.data);
	}
	
} // WriteMemoryRequest
