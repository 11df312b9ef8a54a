package com.belverix.lon;

import com.belverix.util.NumberUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes Neuron format data to a stream of bytes.
 * This class writes Neuron data to an underlying stream of bytes.
 * The higher level methods in this class can write data in Neuron
 * format.  There are methods for writing the following types:
 * unsigned long, long, unsigned short, short, unsigned integer,
 * (plain) integer, float.
 * <p>
 * The <code>toByteArray()</code> method can be called to return the byte array.
 * </p>
 */
public class NeuronOutputStream
{
    /** Plain stream writer to which data errors are passed. */
    DataOutputStream output;

    /** Memory buffer used when byte array or string calls are made */
    ByteArrayOutputStream byteBuffer;


    /**
     * Constructor that takes an <code>OutputStream</code> as a parameter.
     * The stream should be Neuron data.
     * @param os the <code>OutputStream</code> into which the data will be written in Neuron format
     */
    public NeuronOutputStream (OutputStream os) {
        // No byte buffer is kept with this constructor.
        this.output = new DataOutputStream (os);
    }


    /**
     * Constructor that does not require an output stream to be supplied.
     * The user can still write into the stream using Neuron format
     * and then obtain a byte array or a string represenation
     * using the <code>toByteArray()</code> and <code>toHexString()</code> methods.
     */
    public NeuronOutputStream() {
        // Only this constructor sets byteBuffer, which toByteArray and toHexString read.
        this.byteBuffer = new ByteArrayOutputStream();
        this.output = new DataOutputStream (this.byteBuffer);
    }


    /**
     * Returns the buffered information as a byte array.
     */
    public byte[] toByteArray() {
        try {
            // Flushes so all written bytes reach the buffer before it is copied; an exception is
            // ignored, as the target is memory.
            output.flush();
        }
        catch (IOException e) {
        }

        return this.byteBuffer.toByteArray();
    }


    /**
     * Returns the buffered information as a hexadecimal string.
     */
    public String toHexString() {
        return NumberUtils.byteArrayToHexString (toByteArray());
    }


    /**
     * Writes the specified byte array to the underlying output stream.
     * This method does not modify the data in any way - there is no byte swapping
     * or changes to size.
     * @param data byte data to write to the underlying output stream
     * @throws IOException if the data could not be written
     */
    public void write (byte[] data) throws IOException {
        output.write (data);
    }


    /**
     * Writes a two byte signed long in "Neuron" format to the stream.
     * For writing a four byte signed integer, see the <code>writeS32_type()</code> method.
     * @param num number to write - only the two least significant bytes are written.
     * @throws IOException if the data could not be written
     */
    public void writeLong (Number num) throws IOException {
        // Only the low 16 bits are written, most significant first. Example: 0x12345 writes 23 45.
        output.writeShort (num.intValue());
    }


    /** Alias for <code>writeLong()</code>. */
    public void writeUnsignedLong (Number num) throws IOException {
        // Writes the same bytes as writeLong; signedness only matters when the value is read back.
        output.writeShort (num.intValue());
    }


    /**
     * Writes a one byte signed short in "Neuron" format to the stream.
     * For writing a four byte signed integer, see the <code>writeS32_type()</code> method.
     * @param num number to write - only the low byte will be written.
     * @throws IOException if the data could not be written
     */
    public void writeShort (Number num) throws IOException {
        // Only the low 8 bits are written. Example: 300 writes 0x2C.
        output.writeByte (num.intValue());
    }


    /**
     * Writes a one byte unsigned short in "Neuron" format to the stream.
     * @param num number to write - only the low byte will be written.
     * @throws IOException if the data could not be written
     */
    public void writeUnsignedShort (Number num) throws IOException {
        // Writes the same byte as writeShort.
        output.writeByte (num.intValue());
    }


    /**
     * Writes a one byte signed integer in "Neuron" format to the stream.
     * <b>Be careful that this is <i>not</i> the default Java integer size -
     * See writeS32_type for four byte signed integers.</b>
     * @param num number to write - only the low byte will be written.
     * @throws IOException if the data could not be written
     */
    public void writeInt (Number num) throws IOException {
        output.writeByte (num.intValue());
    }


    /**
     * Alias for <code>writeInt()</code>: writes a one byte signed integer
     * in "Neuron" format to the stream.
     * @param num number to write - only the low byte will be written.
     * @throws IOException if the data could not be written
     */
    public void writeInteger (Number num) throws IOException {
        writeInt (num);
    }


    /**
     * Writes a one byte unsigned integer in "Neuron" format to the stream.
     * @param num number to write - only the low byte will be written.
     * @throws IOException if the data could not be written
     */
    public void writeUnsignedInt (Number num) throws IOException {
        output.writeByte (num.intValue());
    }


    /**
     * Writes a one byte boolean in "Neuron" format to the stream.
     * @param num number to write - zero = <code>false</code>, non-zero = <code>true</code>
     * @throws IOException if the data could not be written
     */
    public void writeBoolean (Number num) throws IOException {
        // The value is written as is, not reduced to 0 or 1.
        output.writeByte (num.intValue());
    }


    /**
     * Writes a one byte enum in "Neuron" format to the stream.
     * @param num number to write
     * @throws IOException if the data could not be written
     */
    public void writeEnum (Number num) throws IOException {
        output.writeByte (num.intValue());
    }


    /**
     * Writes a four byte 32 bit integer to the stream, in big-endian
     * order.
     * @param num number to write
     * @throws IOException if the data could not be written
     */
    public void writeS32_type (Number num) throws IOException {
        // All four bytes are written, most significant first.
        output.writeInt (num.intValue());
    }


    /**
     * Writes a Neuron FLOAT_IT to the stream, in big-endian
     * order.
     * @param num value to write
     * @throws IOException if the data could not be written
     */
    public void writeFloat_type (Number num) throws IOException {
        // floatValue narrows a double, so precision beyond single precision is lost.
        output.writeFloat (num.floatValue());
    }

} // NeuronOutputStream
