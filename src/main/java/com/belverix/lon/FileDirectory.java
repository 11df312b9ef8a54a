package com.belverix.lon;

import java.io.IOException;

/**
 * Directory of files within Neuron memory.
 * The version is split into nibbles - upper nibble is major
 * version number and low nibble is minor version number.
 */
public class FileDirectory
{
    /** File directory version. */
    public int	version;

    /** Number of files. */
    public int	numFiles;

    /** Array of file descriptors. */
    public FileDescriptor	files[];

    /**
     * Returns the number of bytes preceeding first file descriptor.
     */
    public int getHeaderSize() {
    	// The header is the version byte and the file count byte read by readFrom.
    	return 2;
    }


    /**
     * Returns major version from directory version.
     * @return major version
     */
    public int getMajorVersion() {
        // Example: version 0x21 gives major 2 and minor 1.
        return (version & 0xF0) >> 4;
    }


    /**
     * Returns minor version from directory version.
     * @return minor version
     */
    public int getMinorVersion() {
        return version & 0xF;
    }


    /**
     * Returns any value file defined within this file directory.
     * @return any value file defined within this file directory, or <code>null</code>
     * if there are no value files defined
     */
    public FileDescriptor findValueFile() {
        if (files != null) {
            for (int i=0; i < files.length; i++) {
                if (files[i].isValue()) {
                    return files[i];
                }
            }
        }

        return null;
    }


    /**
     * Reads a <code>FileDirectory</code> from an input stream.
     * @param nis input stream
     * @throws IOException if I/O error occurs during read operation.
     */
    public void readFrom (NeuronInputStream nis) throws IOException {
        // Both bytes are read as signed values, so the file count must lie in 0..127.
        version  = nis.readInt().intValue();
        numFiles = nis.readInt().intValue();

        // Resize array & create empty file descriptors
        this.files = new FileDescriptor[numFiles];
        // The descriptors are only created here, not filled. readFileDescriptorsFrom reads them
        // later, and it needs the version set here because each descriptor's layout depends on it.
        for (int i=0; i < this.files.length; i++) {
            this.files[i] = new FileDescriptor (this);
        }
    }


    /**
     * Reads an array of file descriptors from an input stream.
     * This method can be over-ridden if the file descriptor format changes within
     * different versions of the file directory.
     * @param nis input stream
     * @throws IOException if I/O error occurs during read operation.
     */
    protected void readFileDescriptorsFrom (NeuronInputStream nis) throws IOException {
        // Must run after readFrom, which creates the array and sets the version each descriptor
        // reads against.
        for (int i=0; i < files.length; i++) {
            files[i].readFrom (nis);
        }
    }


    /**
     * Returns a string description of the file directory.
     * @return a string description of the file directory
     */
    public String toString() {
        String result =
            "FileDirectory version: " +
            this.getMajorVersion() + "." + this.getMinorVersion() +
            "\nNumber of files: " + this.numFiles;

        // files is only set by readFrom, so this must be called after it.
        for (int i=0; i < files.length; i++) {
            result += "\n" + files[i];
        }

        return result;
    }

} // FileDirectory
