package com.belverix.lon;

import com.belverix.util.NumberUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads Neuron data from a stream of bytes.
 * This class reads Neuron data from an underlying stream of bytes.
 * The higher level methods in this class can read data in big endian Neuron
 * format.  There are methods for reading the
 * following types: unsigned long, long, unsigned short, short, unsigned integer,
 * (plain) integer, float.
 */
public class NeuronInputStream
{
    /** Plain stream reader to which data errors are passed. */
    DataInputStream dataInput;


    /**
     * Constructor that takes a byte input stream as a parameter.
     * The stream should be Neuron data, which will be translated
     * when read from this stream.
     * @param is <code>InputStream</code> containing Neuron data
     */
    public NeuronInputStream (InputStream is) {
        // Every read throws EOFException when the stream ends before the value is complete.
        dataInput = new DataInputStream (is);
    }


    /**
     * Constructor that takes a byte array as a parameter.
     * The stream should be Neuron data, which will be translated
     * when read from this stream.
     * @param data byte array containing Neuron data
     */
    public NeuronInputStream (byte[] data) {
        this (new ByteArrayInputStream (data));
    }


    /**
     * Constructor that takes a hexadecimal string as a parameter.
     * The stream should be Neuron data, which will be translated
     * when read from this stream.
     * @param hexBytes string containing bytes in ASCII hex format
     */
    public NeuronInputStream (String hexBytes) {
        this (NumberUtils.parseHexBytes (hexBytes));
    }


    /**
     * Reads a two byte signed long in "Neuron" format from the stream.
     * For reading a four byte signed integer, see the <code>readS32_type()</code> method.
     * @return value within the range [-32768..32767]
     * @throws IOException if the data could not be read from the stream
     */
    public Number readLong() throws IOException {
        // A Neuron long is a Java short in big-endian order. Example: bytes FF FE give -2.
        return new Integer (dataInput.readShort());
    }


    /**
     * Reads a two byte unsigned long in "Neuron" format from the stream.
     * @return value within the range [0..65535]
     * @throws IOException if the data could not be read from the stream
     */
    public Number readUnsignedLong() throws IOException {
        // Example: bytes FF FE give 65534.
        return new Integer (dataInput.readUnsignedShort());
    }


    /**
     * Reads a one byte signed short in "Neuron" format from the stream.
     * For reading a four byte signed integer, see the <code>readS32_type()</code> method.
     * @return value within the range [-128..127]
     * @throws IOException if the data could not be read from the stream
     */
    public Number readShort() throws IOException {
        // Neuron short and int are both one byte. Example: byte FF gives -1.
        return new Integer (dataInput.readByte());
    }


    /**
     * Reads a one byte unsigned short in "Neuron" format from the stream.
     * @return value within the range [0..255]
     * @throws IOException if the data could not be read from the stream
     */
    public Number readUnsignedShort() throws IOException {
        // Example: byte FF gives 255, where readShort gives -1.
        return new Integer (dataInput.readUnsignedByte());
    }


    /**
     * Reads a one byte signed integer in "Neuron" format from the stream.
     * <b>Be careful that this is <i>not</i> the default Java integer size -
     * See readS32_type for four byte signed integers.</b>
     * @return value within the range [-128..127]
     * @throws IOException if the data could not be read from the stream
     */
    public Number readInt() throws IOException {
        // Same as readShort; a Neuron int is one byte.
        return new Integer (dataInput.readByte());
    }


    /**
     * Alias for <code>readInt()</code>: reads a one byte signed integer
     * in "Neuron" format from the stream.
     * @return value within the range [-128..127]
     * @throws IOException if the data could not be read from the stream
     */
    public Number readInteger() throws IOException {
        return readInt();
    }


    /**
     * Reads a one byte unsigned integer in "Neuron" format from the stream.
     * @return value within the range [0..255]
     * @throws IOException if the data could not be read from the stream
     */
    public Number readUnsignedInt() throws IOException {
        return new Integer (dataInput.readUnsignedByte());
    }


    /**
     * Reads a one byte boolean in "Neuron" format from the stream.
     * @return the boolean value read
     * @throws IOException if the data could not be read from the stream
     */
    public Number readBoolean() throws IOException {
        // The raw signed byte is returned, not reduced to 0 or 1; any non-zero value counts as
        // true.
        return new Integer (dataInput.readByte());
    }


    /**
     * Reads a four byte 32 bit integer from the stream, in big-endian
     * order.
     * @return value within the range [-2^31 .. 2^31 - 1]
     * @throws IOException if the data could not be read from the stream
     */
    public Number readS32_type() throws IOException {
        // Four bytes read as a Java int, most significant byte first.
        return new Integer (dataInput.readInt());
    }


    /**
     * Reads a Neuron FLOAT_IT from the stream.
     * @return the float value read
     * @throws IOException if the data could not be read from the stream
     */
    public Number readFloat_type() throws IOException {
        // Four bytes read as an IEEE 754 single precision float, most significant byte first.
        return new Float (dataInput.readFloat());
    }

} // class NeuronInputStream
