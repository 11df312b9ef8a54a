// Stand-in for the LonWorks type catalog, knowing only SNVT_switch, SNVT_lux, SNVT_count,
// SNVT_temp_p and SNVT_occupancy.
package com.belverix.lns;

import com.belverix.lns.data.Aggregate;
import com.belverix.lns.data.Array;
import com.belverix.lns.data.Enum;
import com.belverix.lns.data.HolderInterface;
import com.belverix.lns.data.Scalar;
import com.belverix.lon.ProgramID;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.StringTokenizer;

/**
 * Turns holder values into text and back.
 * <ul>
 * <li>scalars: a plain decimal number with "." and no unit, for example "21.50";
 * <li>enums: the symbol, for example "OC_OCCUPIED" (the code as a number if it has no symbol);
 * <li>structures and arrays: their members' texts separated by spaces, for example "100.5 1".
 * </ul>
 */
public class SimpleFormat
{
    ProgramID pid;
    int scope;

    public SimpleFormat (ProgramID pid, int scope) {
        this.pid = pid;
        this.scope = scope;
    }

    /** @return the enum type, or null if it is not in the standard enum table */
    public Enums.Type findEnumType (int selector, String ref) {
        if (selector != TypeCatalog.STANDARD_ENUMS)
            return null;
        return TypeCatalog.getEnums().getType (ref);
    }

    /** True for a holder of one number (not an enum, structure or array). */
    public boolean isPrimitiveNumber (HolderInterface holder) {
        return holder instanceof Scalar;
    }

    public String format (HolderInterface holder) {
        StringBuffer buf = new StringBuffer();
        format (holder, buf);
        return buf.toString();
    }

    void format (HolderInterface holder, StringBuffer buf) {
        if (holder instanceof Scalar) {
            Scalar sc = (Scalar)holder;
            // value * 10^decimals is a whole number for the scales in use (0.5, 0.01, 1)
            long units = Math.round (sc.getRaw() * sc.getScale() * Math.pow (10, sc.getDecimals()));
            buf.append (new BigDecimal (BigInteger.valueOf (units), sc.getDecimals()).toString());
        }
        else if (holder instanceof Enum) {
            Enum en = (Enum)holder;
            Enums.Type type = findEnumType (en.getSelector(), en.getRef());
            String id = (type == null) ? null : type.getId (en.intValue());
            buf.append (id != null ? id : "" + en.intValue());
        }
        else if (holder instanceof Aggregate) {
            Aggregate ag = (Aggregate)holder;
            for (int i = 0; i < ag.getChildCount(); i++) {
                if (i > 0)
                    buf.append (' ');
                format (ag.getMember (i).getHolder(), buf);
            }
        }
        else if (holder instanceof Array) {
            Array ar = (Array)holder;
            for (int i = 0; i < ar.getSize(); i++) {
                if (i > 0)
                    buf.append (' ');
                format (ar.getItem (i), buf);
            }
        }
    }

    /**
     * Sets the holder from text made by format(). A structure takes one space-separated word per
     * member; members without a word, and any word that cannot be read, keep their value.
     * @return true if every value was set
     */
    public boolean parse (String text, HolderInterface holder) {
        StringTokenizer lex = new StringTokenizer (text == null ? "" : text);
        return parse (lex, holder);
    }

    boolean parse (StringTokenizer lex, HolderInterface holder) {
        if (holder instanceof Aggregate) {
            Aggregate ag = (Aggregate)holder;
            boolean ok = true;
            for (int i = 0; i < ag.getChildCount(); i++)
                ok &= parse (lex, ag.getMember (i).getHolder());
            return ok;
        }
        if (holder instanceof Array) {
            Array ar = (Array)holder;
            boolean ok = true;
            for (int i = 0; i < ar.getSize(); i++)
                ok &= parse (lex, ar.getItem (i));
            return ok;
        }
        if (!lex.hasMoreTokens())
            return false;
        String word = lex.nextToken();
        if (holder instanceof Scalar) {
            try {
                ((Scalar)holder).setValue (Double.parseDouble (word));
                return true;
            }
            catch (NumberFormatException e) {
                return false;
            }
        }
        if (holder instanceof Enum) {
            Enum en = (Enum)holder;
            Enums.Type type = findEnumType (en.getSelector(), en.getRef());
            Integer code = (type == null) ? null : type.getCode (word);
            if (code == null) {
                try {
                    code = Integer.valueOf (word);
                }
                catch (NumberFormatException e) {
                    return false;
                }
            }
            en.setCode (code.intValue());
            return true;
        }
        return false;
    }
} // SimpleFormat
