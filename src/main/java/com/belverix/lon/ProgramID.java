package com.belverix.lon;

/**
 * Neuron Program ID.
 * A Program ID is a 64 bit number defining the device type.
 * From the most significant end, its fields are:
 * <ul>
 * <li>format (4 bits)
 * <li>manufacturer ID (20 bits)
 * <li>device class (16 bits)
 * <li>usage (8 bits)
 * <li>channel type (8 bits)
 * <li>model number (8 bits)
 * </ul>
 */
public class ProgramID
{
    /** Raw value. */
    protected long programID;

    /** Data decoded from value. */
    private byte format;

    /** Data decoded from value. */
    private int manufacturerID;

    /** Data decoded from value. */
    private int deviceClass;

    /** Data decoded from value. */
    private short usage;

    /** Data decoded from value. */
    private short channelType;

    /** Data decoded from value. */
    private short modelNumber;

    // Variables below are used to help search for range of PIDs to upgrade
    /** Lowest value within range. */
    private short modelMin = 0;

    /** Highest value within range. */
    private short modelMax = 255;


    /**
     * Construct a ProgramID from a long value.
     * @param programID the long value to convert
     */
    public ProgramID (long programID) {
        this.programID = programID;
        // Fills the component fields from the raw value; the model range keeps its default 0..255.
        decode();
    }


    /**
     * Construct a ProgramID from a hexadecimal string value.
     * The string may contain a leading "0x" and be of any length,
     * but obviously it must decode to a number that fits into a long.
     * This value is then decoded from the resulting long.
     * @param spid the string to convert
     */
    public ProgramID (String spid) {
        // The string is normalised first, so separators and a "0x" prefix are accepted.
        this (parseLongHex (normalizePID (spid)));
    }


    /**
     * Construct a ProgramID from an long value and a specified model range.
     * The main part of the PID is set from the long value, but the range of
     * models is based upon the passed min/max values.  The purpose of this
     * constructor is to allow ranges to be defined when determining what set of
     * firmware objects match a given target device.
     * @param programID the long value to convert
     * @param min The minimum model number (inclusive)
     * @param max The maximum model number (inclusive)
     */
    public ProgramID (long programID, int min, int max) {
        this (programID);
        // The range is used only by matches; equals and the raw value ignore it.
        modelMin = (short)min;
        modelMax = (short)max;
    }


    /**
     * Constructs a ProgramID from the given values.
     * @param format                format field within ID
     * @param manufacturerID        manufacturer ID
     * @param deviceClass           primary device class
     * @param usage                 secondary network class or usage
     * @param channelType           channel type
     * @param modelNumber           manufacturer specific model number
     */
    public ProgramID (byte format, int manufacturerID, int deviceClass, short usage, short channelType, short modelNumber) {
        this.format = format;
        this.manufacturerID = manufacturerID;
        this.deviceClass = deviceClass;
        this.usage = usage;
        this.channelType = channelType;
        this.modelNumber = modelNumber;

        // encode masks each field to its width, so an oversized value is cut in the raw value but
        // kept whole by the getter; equals compares only the raw value.
        encode();
    }


    /**
     * Decodes the ProgramID from it's raw value.
     */
    private void decode() {
        // Fields are taken from the least significant end. Example: 0x80000A1234050103 gives model
        // 0x03, channel 0x01, usage 0x05, device class 0x1234, manufacturer 0xA, format 8. The
        // shift is signed, but the final 4-bit mask still yields 8.
        long buf = this.programID;
        this.modelNumber = (short)(buf & 0xFF);
        buf = buf >> 8;
        this.channelType = (short)(buf & 0xFF);
        buf = buf >> 8;
        this.usage = (short)(buf & 0xFF);
        buf = buf >> 8;
        this.deviceClass = (int)(buf & 0xFFFF);
        buf = buf >> 16;
        this.manufacturerID = (int)(buf & 0xFFFFF);
        buf = buf >> 20;
        this.format = (byte)(buf & 0xF);
    }


    /**
     * Encodes the ProgramID from it's components into the raw value.
     */
    private void encode() {
        // Packs the fields in the reverse order of decode, most significant first.
        long buf = 0;
        buf |= (this.format & 0xF);
        buf = buf << 20;
        buf |= (this.manufacturerID & 0xFFFFF);
        buf = buf << 16;
        buf |= (this.deviceClass & 0xFFFF);
        buf = buf << 8;
        buf |= (this.usage & 0xFF);
        buf = buf << 8;
        buf |= (this.channelType & 0xFF);
        buf = buf << 8;
        buf |= (this.modelNumber & 0xFF);
        this.programID = buf;
    }

    /**
     * Tests if this <code>ProgramID</code> matches this <code>Object</code>.
     * These are considered equal if the other Object is a ProgramID with the same value,
     * regardless of the components of the id.
     */
    public boolean equals (Object obj) {
        // Only the raw value is compared; the model range takes no part.
        return ((obj instanceof ProgramID) &&
                (((ProgramID)obj).programID == this.programID));
    }


    /** Returns a hashcode for this <code>ProgramID</code>. */
    public int hashCode() {
        // The manufacturer ID is part of the raw value, so equal IDs always have equal hash codes.
        return this.manufacturerID;
    }


    /**
     * Returns a measure of the similarity between these program IDs.
     * This is a rough measure of the similarity between these objects and is loosely
     * weighted - e.g., those components that change frequently, like model number and format,
     * carry the least weight.
     * @param pid The ID to match against.
     * @return A number from 0-6 showing the similarity between the two program IDs
     */
    public int similarity (ProgramID pid) {
        // Counting stops at the first mismatch, in the order manufacturer, device class, usage,
        // channel, model, format. A null pid throws NullPointerException.
        int sim = 0;

        if (this.manufacturerID == pid.manufacturerID) {
            sim++;
            if (this.deviceClass == pid.deviceClass) {
                sim++;
                if (this.usage == pid.usage) {
                    sim++;
                    if (this.channelType == pid.channelType) {
                        sim++;
                        if (this.modelNumber == pid.modelNumber) {
                            sim++;
                            if (this.format == pid.format) {
                                sim++;
                            }
                        }
                    }
                }
            }
        }
        return sim;
    }


    /**
     * Tests if this <code>ProgramID</code> matches the supplied <code>ProgramID</code>.
     * These are considered equal if the basic device data matches and the model
     * number of the supplied ID lies within this ID's model range (this is used to
     * find a new version of a current device based upon the current device program ID).
     * @param pid The ID to match against.
     */
    public boolean matches (ProgramID pid) {
        // Format and this ID's own model number are ignored. With the default range 0..255, any
        // model number matches.
        return (this.manufacturerID == pid.manufacturerID) &&
            (this.deviceClass == pid.deviceClass) &&
            (this.usage == pid.usage) &&
            (this.channelType == pid.channelType) &&
            (this.modelMin <= pid.modelNumber) &&
            (this.modelMax >= pid.modelNumber);
    }


    /**
     * Tests if this <code>ProgramID</code> matches the supplied value.
     * @see #matches(ProgramID) for details.
     * @param pid The ID to match against.
     */
    public boolean matches (long pid) {
        return matches (new ProgramID (pid));
    }


    /**
     * Returns a string representation of this <code>ProgramID</code>.
     */
    public String toString() {
        return "ProgramID: " + toHexString()
            + " [Format:" + format
            + " Manufacturer:" + manufacturerID
            + " Device:" + deviceClass + "/" + usage + "-" + channelType
            + " Model:" + modelNumber + "]";
    }



    /**
     * Returns a hexadecimal string representation of this <code>ProgramID</code>.
     */
    public String toHexString() {
        String result = Long.toHexString (programID).toUpperCase();
        // Pads with leading zeros to 16 digits. Example: 0x52009 gives "0000000000052009".
        int miss = 16 - result.length();
        StringBuffer buf = new StringBuffer (16);

        for (int i=0; i < miss; i++) {
            buf.append ('0');
        }
        buf.append (result);
        return buf.toString();
    }


    /**
     * Retrieves the format value (used internally).
     */
    public byte getFormat() {
        return format;
    }


    /**
     * Retrieves the manufacturer ID.
     */
    public int getManufacturerID() {
        return manufacturerID;
    }


    /**
     * Retrieves the primary device class ID.
     */
    public int getDeviceClass() {
        return deviceClass;
    }


    /**
     * Retrieves the secondary device class ID, or usage.
     */
    public short getUsage() {
        return usage;
    }


    /**
     * Retrieves the channel type associated with the device.
     */
    public short getChannelType() {
        return channelType;
    }


    /**
     * Retrieves the model number (see manufacturer).
     */
    public short getModelNumber() {
        return modelNumber;
    }


    /**
     * Retrieve the internal representation of the ID.
     */
    public long getRawData() {
        return programID;
    }


    /**
     * Sets the format value (used internally).
     */
    public void setFormat (byte format) {
        this.format = format;
        encode();
    }


    /**
     * Sets the manufacturer ID.
     */
    public void setManufacturerID (int manufacturerID) {
        this.manufacturerID = manufacturerID;
        encode();
    }


    /**
     * Sets the device class.
     */
    public void setDeviceClass (int deviceClass) {
        this.deviceClass = deviceClass;
        encode();
    }


    /**
     * Sets the device usage (secondary class).
     */
    public void setUsage (short usage) {
        this.usage = usage;
        encode();
    }


    /**
     * Sets the device channel type.
     */
    public void setChannelType (short channelType) {
        this.channelType = channelType;
        encode();
    }


    /**
     * Sets the device model number.
     */
    public void setModelNumber (short modelNumber) {
        this.modelNumber = modelNumber;
        encode();
    }


    /**
     * Increments the model-number, wrapping to zero after 254.
     * The new model number is returned.
     * @return Model number after increment
     */
    public int incrementModelNumber() {
        // Example: 253 becomes 254, and 254 becomes 0.
        modelNumber = (short)((modelNumber + 1) % 255);
        encode();
        return modelNumber;
    }


    /**
     * Decodes a long data value from an hexidecimal representation (e.g., "00052009").
     * @param str String to be formatted into long
     * @return long equivalent of the passed string
     */
    public static long parseLongHex (String str) {
        long val = 0;
        char [] buf = str.toUpperCase().toCharArray();

        for (int i=0; i < buf.length; i++) {
            // Each character adds one nibble; with more than 16 characters the earliest ones are
            // shifted out.
            val = val << 4;

            // Characters from 'A' upward count from 10 and others as digits. Each is masked to
            // four bits, so a character that is not hex is not rejected.
            if (buf[i] >= 0x41) {
                val = val | (((buf[i] - 0x41 + 0xA) & 0xF));
            }
            else {
                val = val | (((buf[i] - 0x30) & 0xF));
            }
        }

        return val;
    }


    /**
     * Normalises a string representation of a Program ID.
     * This method converts the string to uppercase, removes a leading "0x"
     * and drops all characters that are not letters or digits.
     * @param str       input string hexidecimal code
     * @return String   normalised hexidecimal code
     */
    public static String normalizePID (String str) {
        str = str.toUpperCase();
        // The check runs after uppercasing, so both "0x" and "0X" are removed.
        if (str.startsWith ("0X")) {
            str = str.substring (2);
        }

        StringBuffer buf = new StringBuffer (str.length());
        char[] arr = str.toCharArray();
        for (int i=0; i < arr.length; i++) {
            // Separators such as ':', '-' and spaces are dropped. Example: "0x80:00-0a" gives
            // "80000A".
            if (Character.isLetterOrDigit (arr[i])) {
                buf.append (arr[i]);
            }
        }

        return buf.toString();
    }

} // ProgramID
