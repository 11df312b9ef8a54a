package com.belverix.irc.xif;

import com.belverix.irc.DataPointDirection;
import com.belverix.irc.DataPointInterface;
import com.belverix.irc.ObjectInterface;

import java.util.HashSet;

/**
 * This class exists to exclude certain NVs from the XIF generation process. It
 * contains hard bound logic on which NVs should and should not be included in
 * the XIF.
 */
public class NvExclusionArbiter {
    private static final String[] EXCLUDED_NV_NAMES = new String[] {
                    "nviRequest", "nvoStatus", "nvoFileDirectory",
                    "nvo00FileDir" };

    private HashSet excludedNvNames = new HashSet();

    public NvExclusionArbiter() {
        for (int i = 0; i < EXCLUDED_NV_NAMES.length; i++) {
            excludedNvNames.add(EXCLUDED_NV_NAMES[i]);
        }
    }

    /**
     * Return true if the NV should be added to the read list for the XIF file,
     * false if it should not.
     * 
     * @param point the dp to check.
     * @return boolean the acceptance condition.
     */
    public boolean accept(DataPointInterface point) {
        // Points with the CP direction are rejected before any name rule is checked.
        if (point.getDirection() == DataPointDirection.CP) {
            return false;
        }
        // configuration elements are not allowed into the XIF.
        if (isNci(point)) {
            return false;
        }
        // main node objects are always accepted.
        if (isMainNodeObject(point.getParent())) {
            return true;
        }

        // else check if the name is in the list of rejected nv's.
        return !excludedNvNames.contains(point.getName());
    }

    public boolean isMainNodeObject(ObjectInterface obj) {
        // No object is currently treated as a main node object.
        return false;
    }

    public boolean isNci(DataPointInterface dp) {
        String name = dp.getName();
        if ((name == null) || (name.length() <= 0)) {
            return false;
        }
        // Any name starting with "nci" or with a capital letter is treated as configuration; a
        // null or empty name never is.
        return name.startsWith("nci") || Character.isUpperCase(name.charAt(0));
    }

}
