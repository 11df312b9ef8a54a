// Stand-in for the LonWorks type catalog, knowing only SNVT_switch, SNVT_lux, SNVT_count,
// SNVT_temp_p and SNVT_occupancy.
package com.belverix.lns.data;

import java.io.IOException;

/**
 * A scaled integer of one or two bytes: value = raw * scale.
 */
public class Scalar implements HolderInterface
{
    /** Size in bytes, 1 or 2. */
    int size;
    boolean signed;
    /** Engineering value of one raw step, for example 0.01. */
    double scale;
    /** Decimal places shown when formatted, for example 2 for a scale of 0.01. */
    int decimals;
    double min;
    double max;
    /** The raw integer, always within what the size can hold. */
    int raw;

    public Scalar (int size, boolean signed, double scale, int decimals, double min, double max) {
        this.size = size;
        this.signed = signed;
        this.scale = scale;
        this.decimals = decimals;
        this.min = min;
        this.max = max;
    }

    public void readFrom (NeuronInputStream in) throws IOException {
        Number n;
        if (size == 1)
            n = signed ? in.readShort() : in.readUnsignedShort();
        else
            n = signed ? in.readLong() : in.readUnsignedLong();
        raw = n.intValue();
    }

    public void writeTo (NeuronOutputStream out) throws IOException {
        Integer n = Integer.valueOf (raw);
        if (size == 1) {
            if (signed) out.writeShort (n); else out.writeUnsignedShort (n);
        }
        else {
            if (signed) out.writeLong (n); else out.writeUnsignedLong (n);
        }
    }

    public double getMin() { return min; }
    public double getMax() { return max; }
    public int intValue() { return raw; }

    public int getSize() { return size; }
    public double getScale() { return scale; }
    public int getDecimals() { return decimals; }

    public int getRaw() { return raw; }

    /** Sets the raw integer, clamped to what the size can hold (not to min/max). */
    public void setRaw (int value) {
        int bits = 8 * size;
        int lo = signed ? -(1 << (bits - 1)) : 0;
        int hi = signed ? (1 << (bits - 1)) - 1 : (1 << bits) - 1;
        raw = Math.max (lo, Math.min (hi, value));
    }

    public double getValue() {
        return raw * scale;
    }

    /** Sets the engineering value, rounded to the nearest raw step. */
    public void setValue (double value) {
        setRaw ((int)Math.round (value / scale));
    }

    public String toString() {
        return "" + getValue();
    }
} // Scalar
