package com.belverix.lon;

import java.io.IOException;

/**
 * Descriptor of an individual file within Neuron memory.
 * Type <code>TYPE_VALUE</code> is used for file that form the configuration of
 * network accessible data whereas <code>TYPE_TEMPLATE</code> is used to declare
 * a series of fields within a value file.  Normally, the values of the fields
 * are not accessible externally.
 * <p>
 * The <code>version</code> determines the size of the file descriptor.
 * Earlier versions require five bytes - newer versions require six bytes.
 * </p>
 */
public class FileDescriptor
{
    /** Parent directory. */
    FileDirectory parent;

    /** Number of bytes in file. */
    public int	size;

    /** Bitfield defining type of file. */
    public int	type;

    /** Address of file data in memory. */
    public int	pData;

    /** Value file type. */
    public static final int TYPE_VALUE = 1;

    /** Template file type. */
    public static final int TYPE_TEMPLATE = 2;


    /**
     * Constructs an empty <code>FileDescriptor</code>.
     * @param parent parent of this FileDescriptor
     */
    public FileDescriptor (FileDirectory parent) {
        this.parent = parent;
    }


    /**
     * Returns the size in bytes of a file descriptor.
     * @return the size in bytes of a file descriptor
     */
    public int getStructSize() {
    	// The parent must be set. From major version 2 the type field is two bytes, so a
    	// descriptor is 2 (size) + 2 (type) + 2 (address) = 6 bytes; otherwise the one-byte type
    	// gives 5.
    	if (parent.getMajorVersion() >= 2) {
    		return 6;
    	}

    	// Version 1.X
    	return 5;
    }


    /**
     * Reads a <code>FileDescriptor</code> from an input stream.
     * @param nis input stream
     * @throws IOException if I/O error occurs during read operation.
     */
    public void readFrom (NeuronInputStream nis) throws IOException {
        // Fields are read in the order size, type, address, and their widths must agree with
        // getStructSize.
        size = nis.readUnsignedLong().intValue();

        // The parent's version must already be read, because it picks the width of the type field.
        if (parent.getMajorVersion() >= 2) {
        	this.type = nis.readUnsignedLong().intValue();
        }
        else {
        	this.type = nis.readUnsignedInt().intValue();
        }

        this.pData = nis.readUnsignedLong().intValue();
    }


    /**
     * Returns a string description of the file descriptor.
     * @return a string description of the file descriptor
     */
    public String toString()
    {
        String typeStr = "";

        switch (type) {
        case 1:
            typeStr = "\"value\"";
            break;

        case 2:
            typeStr = "\"template\"";
            break;

        default:
            // Unknown types are shown as a decimal number.
            typeStr = Integer.toString(type);
        }

        // The address is shown in hex without leading zeros.
        return "LonMark file type=" + typeStr
            + " addr=0x" + Integer.toString(pData, 16)
            + " size=" + size;
    }


    /**
     * Returns <code>true</code> if this file is of a "value" type,
     * otherwise returns <code>false</code>.
     * @return <code>true</code> if this file is of a "value" type, otherwise <code>false</code>
     */
    public boolean isValue()
    {
        return type == TYPE_VALUE;
    }


    /**
     * Returns <code>true</code> if this file is of a "template" type, otherwise <code>false</code>.
     * @return <code>true</code> if this file is of a "template" type, otherwise <code>false</code>
     */
    public boolean isTemplate()
    {
        return type == TYPE_TEMPLATE;
    }

} // FileDescriptor
