package com.belverix.irc.xif;

import com.belverix.irc.DeviceInterface;
import com.belverix.irc.ObjectInterface;
import com.belverix.irc.SubbusID;
import com.belverix.util.StringUtils;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Vector;

/**
 * This class assembles and formats a string which provides nci like self
 * documenting information on the main node.
 * <p>
 * The string has a maximum length. So this class will do some compression to
 * ensure the length.
 */
public class NodeSelfDocString {
    public static final int OBJNAME_MAX_LENGTH = 16;

    public static final int NODESD_MAX_LENGTH = 1024;

    // parse object labels. Object names from downlinks are of the formatted
    // type.
    MessageFormat stripFormat = new MessageFormat("{0}[{1,number,integer}]");

    String header = "&3.2";

    String textInfo = "";

    Vector objList = new Vector();

    public void setHeader(String header) {
        this.header = header;
    }

    public void setTextInfo(String info) {
        this.textInfo = info;
    }

    public void addObject(ObjectInterface obj) {
        objList.add(obj);
    }

    /**
     * Return the current nodeSD string representation. This is assembled from
     * the currently set up fields. The assembly process attempts to shorten the
     * result to the desired length in iterations.
     * 
     * @return the nodeSD string value.
     */
    public String toString() {
        String result = "";
        int level = 0;
        // Each pass compiles the whole string again at a higher level. If even the strongest level
        // is still too long, that result is returned unchanged.
        while (level <= MAX_COMPRESS_LEVEL) {
            result = compile(level);
            // The limit is written as a literal here and must be kept equal to NODESD_MAX_LENGTH.
            if (result.length() <= 1024) {
                break;
            }
            level++;
        }

        return result;
    }

    /**
     * Assemble the node self documentation string.
     * <p>
     * 
     * @param compressLevel the level of compression. (0 = no compression, 1 =
     *            remove vowels, underscores and spaces, 2 = keep capitals only,
     *            3 or more = keep the first two capitals only).
     * @return the compressed string.
     */
    public String compile(int compressLevel) {
        NvExclusionArbiter exclude = new NvExclusionArbiter();
        StringBuffer buf = new StringBuffer(NODESD_MAX_LENGTH);
        buf.append(header);

        if (objList.size() > 0) {
            buf.append('@');
            // Step through the object list. Check for duplication and
            // consecutive duplication.
            for (int i = 0; i < objList.size();) {
                ObjectInterface obj = (ObjectInterface) objList.get(i);
                DeviceInterface dev = obj.getParent();

                SubbusID sid = dev.getSubbusId();
                // The device id is the subbus code, up to three template characters, and a
                // two-digit zero-padded index, e.g. code "B", template "ABCD" and index 7 give
                // "BABC07".
                String devID = sid.getCode() + artNum(dev)
                        + StringUtils.fill("" + dev.getIndex(), 2, '0');
                // A DALI device replaces the id entirely with "DA", the line and an unpadded
                // index.
                if (sid.isDali()) {
                    // its a dali device. !!! Normally, single gear numbers are
                    // one digit in length.
                    devID = "DA" + sid.getLine() + "" + dev.getIndex();
                }

                // need to strip off []. We already imply foreign device.
                String objName = stripObjName(obj.getName());
                // next, compress the object name if it is too long.
                String name = compress(objName, compressLevel);
                // When the id plus name would exceed 16 characters, the name is compressed one
                // level harder. The combined result is then cut to 16 characters.
                if ((name.length() + devID.length()) > OBJNAME_MAX_LENGTH) {
                    name = compress(objName, compressLevel + 1);
                }

                name = devID + name;
                // Calc. name.
                if (name.length() > OBJNAME_MAX_LENGTH) {
                    name = name.substring(0, OBJNAME_MAX_LENGTH);
                }

                int lmType = obj.getLmType();
                // Type 5 marks objects that are not main node objects. Since the arbiter accepts
                // none, every type 0 object becomes 5.
                if (lmType == 0 && !exclude.isMainNodeObject(obj)) {
                    // Keep local main node objects out of the SD string.
                    lmType = 5;
                }
                buf.append(lmType);

                // We can create a compact form over consecutive objects with
                // the same type on the same device.
                int count = gatherObjects(i);
                // A run of consecutive objects is written as "[" plus the count and the first
                // object's name, e.g. "[3".
                if (count > 1) {
                    buf.append('[');
                    buf.append(count);
                    buf.append(name);
                    // i must always be incremented by count.
                } else {
                    buf.append(name);
                }

                // Advancing by the run length skips the objects already folded into that run.
                i += count;
                if (i < objList.size()) {
                    buf.append(',');
                }
            }
        }

        if (textInfo != null && textInfo.length() > 0) {
            buf.append(';');
            buf.append(textInfo);
        }

        return buf.toString();
    }

    protected int gatherObjects(int startIndex) {
        int count = 1;
        ObjectInterface startObj = (ObjectInterface) objList.get(startIndex);
        DeviceInterface startDev = startObj.getParent();
        int lmType = startObj.getLmType();
        // !!! SUPPORT DISABLING OF COMPRESSION for non-exportable objects.
        if (lmType < 0) {
            return count;
        }

        // Only start at the next object. i.e. assume count is > 0 and
        // increment.
        for (int i = startIndex + 1; i < objList.size(); i++) {
            ObjectInterface obj = (ObjectInterface) objList.get(i);
            DeviceInterface dev = obj.getParent();
            // Runs compare devices by identity, not by equality.
            if ((obj.getLmType() == lmType) && (dev == startDev)) {
                count++;
            } else {
                break;
            }
        }

        return (count);
    }

    protected String stripObjName(String name) {
        try {
            // Parsing "Name[12]" yields "Name". A name without a bracketed integer is returned
            // unchanged.
            Object result[] = stripFormat.parse(name);
            if (result.length <= 0) {
                return name;
            }
            return result[0].toString();
        } catch (ParseException pe) {
        }
        return name;
    }

    protected String artNum(DeviceInterface dev) {
        String result = "";
        if (dev != null) {
            String tpl = dev.getTemplateRef();
            if (tpl != null) {
                // Result is not the artNumber, but the first 3 characters of
                // the template reference.
                result = tpl.substring(0, Math.min(3, tpl.length()));

            }
        }
        return result;
    }

    /**
     * Extract only the capital letters. This presumes usual naming conventions
     * and will work well with most names starting with a capital.
     */
    protected String extractCapitals(String str) {
        StringBuffer buf = new StringBuffer();
        char src[] = str.toCharArray();
        for (int i = 0; i < src.length; i++) {
            if (Character.isUpperCase(src[i])) {
                buf.append(src[i]);
            }
        }
        return buf.toString();
    }

    int MAX_COMPRESS_LEVEL = 3;

    protected String compress(String name, int level) {
        // nothing to do if input is bad.
        if (name == null || level <= 0) {
            return name;
        }

        String result = name;
        // Otherwise we have work to do.
        switch (level) {
        case 1:
            // Remove vowels, underscores and spaces.
            result = StringUtils.omitChars(name, "aeiouy_ ");
            break;

        case 2:
            result = extractCapitals(name);
            break;

        case 3:
        default:
            // levels of 3 or more are all handled as level 3.
            result = extractCapitals(name);
            // Keeping two capitals means "DimmerLightValue" becomes "DL".
            if (result.length() > 2) {
                // again, truncate length.
                result = result.substring(0, 2);
            }

            break;
        }
        return result;
    }
}
