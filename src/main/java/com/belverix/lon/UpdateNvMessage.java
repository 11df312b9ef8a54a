package com.belverix.lon;

import java.io.IOException;

/**
 * Unbound Update Network Variable Message.
 * Builds the message code and payload used to update an
 * <code>Output</code> or <code>Input</code> network variable in a device,
 * addressed by its network variable selector.
 */
public class UpdateNvMessage {

    /** Network variable is an output, if <code>true</code>, otherwise input. */
    boolean output;
    
    /** Network variable selector. */
    int selector;
    
    /** Network variable data. */
    byte[] data;
    
    /** The highest allowable network variable selector value. */
    public static final int MAX_SELECTOR = 0x3FFF;
    
    /**
     * Constructs an <code>UpdateNvMessage</code> with specified parameters.
     * @param selector      code which identifies which unbound nv to update
     * @param output        <code>true</code> if selector is for an output nv, otherwise <code>false</code>.
     * @param data          nv value to send
     */
    public UpdateNvMessage (int selector, boolean output, byte[] data) {
        this.output = output;
        this.selector = selector;
        // The data is kept by reference, not copied, and is written as is by writeTo.
        this.data = data;
    }
    
    
    /**
     * Creates an update for an unbound network variable, using the selector
     * <code>MAX_SELECTOR</code> - nvIndex.
     */
    public static UpdateNvMessage createUnbindUpdate (int nvIndex, boolean output, byte[] data) {
        // Example: nvIndex 2 gives selector 0x3FFD.
        int selector = MAX_SELECTOR - nvIndex;
        return new UpdateNvMessage (selector, output, data);
    }
    
    
    /**
     * Returns <code>UpdateNvMessage</code> code.
     * The message code is a composite of:
     * <ul>
     * <li>update unbound message code (0x80)
     * <li>nv direction bit
     * <li>nv selector (most significant 6 bits)
     * </ul>
     * @return Update Unbound NV messageCode
     */
    public int getMessageCode() {
        // The output bit and the top selector bits are added, which matches setting them while the
        // selector is at most MAX_SELECTOR.
        int code = 0x80;    // Update unbound NV message code
        if (this.output) {
            code += 0x40;      // Add output direction bit
        }
        
        // Only selector bits 8..13 go into the code. Example: input selector 0x3FFD gives 0x80 +
        // 0x3F = 0xBF.
        return (code + ((this.selector & 0x3F00) >> 8));
    }
    
    
    /**
     * Writes the Update Unbound NV Message to a data stream.
     * This method writes the low byte of the selector and the data.
     * The high bits of the selector are carried in the message code
     * returned by <code>getMessageCode()</code>.
     * @param nos The data stream to write the message to (big endian)
     */
    public void writeTo (NeuronOutputStream nos) throws IOException {
        // Only the low selector byte is written here; the high bits travel in the message code.
        nos.writeUnsignedShort (new Integer (this.selector & 0xFF));
        nos.write (this.data);
    }
    
} // UpdateNvMessage
